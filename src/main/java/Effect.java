/*
 * Holds one short-lived visual. play starts a cross-shaped spark coloured by kind, and showText or
 * showNumber starts text above a sprite. Each update counts active down by one and raises text one
 * pixel. draw renders whichever of the two was started last, offset by the camera.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 特效：受击火花（类型 160，kind 1 命中 2 暴击 3 格挡 4 主角受伤 5/6 技能 7 拾取）、伤害数字与道具名。
 */
public class Effect {
	/**
	 * Frames left: play sets 6 and text sets 16, and update stops counting down at 0.
	 */
	public int active;

	private static final int[] SPARK_COLORS = { 0xffffff, 0xffffff, 0xffff00, 0xa0a0a0, 0xff2020, 0x40ffff, 0x40ffff,
			0x40ff40 };
	/** 文字样式 0 伤害，1 暴击，2 道具名（Styles.itemText）。 */
	private static final int[] TEXT_COLORS = { 0xffffff, 0xffff00, 0x40ff40 };

	private World world;
	private short type;
	private int kind;
	private int x;
	private int y;
	private String text;
	private int style;

	Effect(World world) {
		this.world = world;
	}

	public void play(short type, int kind, int x, int y) {
		this.type = type;
		this.kind = kind;
		this.x = x;
		this.y = y - 16;
		this.text = null;
		this.active = 6;
	}

	public void showNumber(int id, int value, int style) {
		this.showText(id, "" + value, style);
	}

	public void showText(int id, String text, int style) {
		this.text = text;
		this.style = style;
		this.x = this.world.sprites[id].x;
		this.y = this.world.sprites[id].y - 36;
		this.active = 16;
	}

	public void update() {
		if (this.active > 0) {
			this.active--;
			if (this.text != null) {
				this.y--;
			}
		}
	}

	public void draw(Graphics g, int camX, int camY) {
		g.setClip(0, 0, 176, 208);
		int sx = this.x - camX;
		int sy = this.y - camY;
		if (this.text != null) {
			// style % 3 keeps any style within the three text colours, and anchor 17 centres the
			// text on x at its top edge.
			Util.drawOutlined(g, this.text, sx, sy, 17, TEXT_COLORS[this.style % 3], 0);
			return;
		}
		// The radius is 4 at active 6 and grows to 10 at active 0, so the spark widens as it runs
		// out.
		int r = 10 - this.active;
		// kind & 7 keeps the index within the eight spark colours.
		g.setColor(SPARK_COLORS[this.kind & 7]);
		g.drawLine(sx - r, sy, sx + r, sy);
		g.drawLine(sx, sy - r, sx, sy + r);
		g.drawLine(sx - r / 2, sy - r / 2, sx + r / 2, sy + r / 2);
		g.drawLine(sx - r / 2, sy + r / 2, sx + r / 2, sy - r / 2);
	}
}
