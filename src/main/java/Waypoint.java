/**
 * 路点：过场中角色依次走向的位置，到达时执行自身的触发器。
 */
public class Waypoint extends Trigger {
	/**
	 * A position plus a trigger; next holds another waypoint id, and -1 ends the chain.
	 */
	public short id;
	public int x;
	public int y;
	public short next = -1;
}
