import javax.microedition.lcdui.Graphics;

/**
 * 特效：受击火花、伤害数字与道具名。（骨架：待实现）
 */
public class Effect {
	public int active;

	public void play(short type, int kind, int x, int y) {
	}

	public void showNumber(int id, int value, int style) {
	}

	public void showText(int id, String text, int style) {
	}

	public void update() {
	}

	public void draw(Graphics g, int camX, int camY) {
	}
}
