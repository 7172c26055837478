/*
 * Static helpers for drawing and game code: bounded random numbers, rectangle overlap, a striped
 * fade, a progress bar, outlined text, digits cut from a strip image, and big-endian int/byte
 * conversion. drawProgress and drawNumber restore the full 176×208 clip afterwards, while fade
 * leaves its own clip set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 公用的绘图与数值工具。
 */
public class Util {
	/** 返回 0..n-1 的随机数。 */
	public static int random(int n) {
		if (n <= 0) {
			return 0;
		}
		// >>> 1 clears the sign bit, so the remainder is never negative.
		return (GameCanvas.random.nextInt() >>> 1) % n;
	}

	/** 两个 {x, y, w, h} 矩形相交时返回 1，否则 0。 */
	public static int intersects(int[] a, int[] b) {
		// Rectangles with no area never intersect, which is how a zero-width attack box means no
		// hit.
		if (a[2] <= 0 || a[3] <= 0 || b[2] <= 0 || b[3] <= 0) {
			return 0;
		}
		// Edges that only touch do not count: a at x 0 with width 10 and b at x 10 do not overlap.
		if (a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3]
				&& b[1] < a[1] + a[3]) {
			return 1;
		}
		return 0;
	}

	/**
	 * 百叶窗式淡入淡出：|step| 从 8 到 0，遮住的条纹由满到无。
	 */
	public static void fade(Graphics g, int x, int y, int w, int h, int color,
			int step) {
		int n = Math.min(8, Math.abs(step));
		if (n == 0) {
			return;
		}
		g.setClip(x, y, w, h);
		g.setColor(color);
		for (int i = y; i < y + h; i += 8) {
			// Each 8-pixel band gets an n-pixel stripe, so step 8 covers everything and step 4
			// covers half.
			g.fillRect(x, i, w, n);
		}
	}

	/** 进度条：边框颜色 frame，填充颜色 fill，背景颜色 back。 */
	public static void drawProgress(Graphics g, int x, int y, int w, int h,
			int back, int frame, int fill, int value, int total) {
		g.setClip(x - 1, y - 1, w + 2, h + 2);
		g.setColor(back);
		g.fillRect(x, y, w, h);
		g.setColor(frame);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
		g.setColor(fill);
		if (total > 0) {
			// The fill is proportional and capped at total: w 40, value 3 and total 4 fill 30
			// pixels.
			g.fillRect(x, y, w * Math.min(value, total) / total, h);
		}
		g.setClip(0, 0, 176, 208);
	}

	/** 带描边的文字。 */
	public static void drawOutlined(Graphics g, String text, int x, int y,
			int anchor, int color, int outline) {
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * 用 11 格数字图（0-9 和 '/'）绘制数字，anchor 为 17 时以 x 居中，
	 * 24 时右对齐，其余左对齐。
	 */
	public static void drawNumber(Graphics g, int image, int value, int x,
			int y, int digitWidth, int gap, int minDigits, int anchor) {
		Image img = ImageBank.images[image];
		String s = String.valueOf(Math.max(0, value));
		while (s.length() < minDigits) {
			s = "0" + s;
		}
		// The total width leaves out the trailing gap: 3 digits of width 6 with gap 1 give 20.
		int w = s.length() * (digitWidth + gap) - gap;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		for (int i = 0; i < s.length(); i++) {
			int d = s.charAt(i) - '0';
			g.setClip(x, y, digitWidth, img.getHeight());
			// The strip is shifted left by d digit widths and clipped to one cell, so only digit d
			// shows.
			g.drawImage(img, x - d * digitWidth, y, 20);
			x += digitWidth + gap;
		}
		g.setClip(0, 0, 176, 208);
	}

	public static byte[] intToBytes(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8),
				(byte) v };
	}

	public static int bytesToInt(byte[] b) {
		// & 255 undoes sign extension, so bytesToInt(intToBytes(v)) returns v.
		return (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8
				| b[3] & 255;
	}
}
