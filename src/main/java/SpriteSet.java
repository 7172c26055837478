/**
 * 一组角色类型共用的动画数据。（骨架：待实现）
 */
public class SpriteSet {
	public short[] types = new short[0];

	public void setTable(int n, short[] types) {
		this.types = new short[n];
		System.arraycopy(types, 0, this.types, 0, n);
	}
}
