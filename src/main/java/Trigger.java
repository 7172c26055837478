/**
 * 触发器：条件满足时执行 action（见 BattleScene.runTrigger）。
 */
public class Trigger {
	/**
	 * Data for one action; -1 for the action or target means none.
	 */
	public int action = -1;
	public int param;
	public short targetId = -1;
	public int condition;
	public int status;
}
