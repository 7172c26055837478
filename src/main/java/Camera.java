/**
 * 镜头：跟随目标角色，限制在地图范围内；地图比屏幕小时居中。
 * 战斗区在屏幕 y 32..176（Screen.height 高），镜头坐标是屏幕左上角对应的地图坐标。
 */
public class Camera {
	/**
	 * Places the view over the map on each update. Maps narrower than 176 pixels or shorter than
	 * Screen.height are centred with a negative offset. Larger maps follow the target sprite,
	 * clamped to the map edges. A follow call takes effect at the next update.
	 */
	public int x;
	public int y;

	World world;
	private int target;

	public void reset() {
		this.target = this.world.heroId;
		this.update();
	}

	public void update() {
		Sprite s = this.world.sprites[this.target];
		int w = this.world.cols * this.world.tileWidth;
		int h = this.world.rows * this.world.tileHeight;
		if (w <= 176) {
			// Example: a map 128 pixels wide gives x = -24, which shifts it 24 pixels right.
			this.x = -((176 - w) / 2);
		} else {
			this.x = Math.max(0, Math.min(w - 176, s.x - 88));
		}
		if (h <= Screen.height) {
			this.y = -(32 + (Screen.height - h) / 2);
		} else {
			this.y = Math.max(-32, Math.min(h - Screen.height - 32, s.y - 16 - Screen.height / 2 - 32));
		}
	}

	public void follow(int i) {
		this.target = i;
	}
}
