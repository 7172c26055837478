import javax.microedition.lcdui.Graphics;

/**
 * 一个区域的地图：图块、角色、路点与特效。（骨架：待实现）
 */
public class World {
	public int cols;
	public int rows;
	public int colShift = 4;
	public int rowShift = 4;
	public int tileWidth = 16;
	public int tileHeight = 16;
	public int layerCount;
	public Sprite[] sprites = new Sprite[0];
	public int heroId;
	public int npcCount;
	public Waypoint[] waypoints = new Waypoint[0];
	public int waypointCount;
	public Effect[] effects = new Effect[10];
	public Camera camera = new Camera();
	public SpriteSet iconSet = new SpriteSet();

	public void loadMap(String name) {
	}

	public void loadLayer(int i) {
	}

	public void prepare(int n, boolean b) {
	}

	public void reset() {
	}

	public void release() {
	}

	public void draw(Graphics g, int layer, int camX, int camY) {
	}

	public int tileAt(int px, int py) {
		return 0;
	}

	public int clampMove(int id, int[] box, int dir, int step, int moveMode) {
		return step;
	}
}
