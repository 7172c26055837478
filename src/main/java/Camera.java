/**
 * 镜头：跟随目标角色，限制在地图范围内。（骨架：待实现）
 */
public class Camera {
	public int x;
	public int y;

	public void reset() {
	}

	public void update() {
	}

	public void follow(int i) {
	}
}
