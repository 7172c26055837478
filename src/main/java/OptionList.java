/*
 * Keeps a scrollable list of multi-line items with a cursor and a window of visible rows.
 * setLayout sizes the window and resets the counters. setItem fills entries, growing the array and
 * total as needed. moveCursor wraps the cursor and slides first so the cursor stays inside the
 * window. drawItem is a static helper that draws one clipped cell.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 可滚动的选项列表，每项有若干行文字。
 */
public class OptionList {
	public static class Item {
		public String[] lines;
	}

	public Item[] items = new Item[0];
	public int total;
	public int cursor;
	public int first;
	public int visible;
	public int rowHeight;
	public int highlightWidth;
	public int viewHeight;
	public Font font;
	public int[] colWidths;

	/**
	 * 设置列表的宽、高、字体、选中框宽度、行高和各列宽度，并清空列表。
	 */
	public void setLayout(int w, int h, Font f, int highlightWidth, int rowHeight,
			int unused, int[] colWidths) {
		this.font = f;
		this.highlightWidth = highlightWidth;
		this.rowHeight = rowHeight;
		this.colWidths = colWidths;
		// At least one row is visible even when h is smaller than rowHeight, and rowHeight must be
		// non-zero. For example, h 100 with rowHeight 16 gives 6 rows and a viewHeight of 96.
		this.visible = Math.max(1, h / rowHeight);
		this.viewHeight = this.visible * rowHeight;
		// Only the counters are reset here; the items array stays as it is, and later setItem
		// calls overwrite its entries.
		this.total = 0;
		this.cursor = 0;
		this.first = 0;
	}

	/** 设置第 i 项（复制各行文字）。 */
	public void setItem(int i, String[] lines) {
		if (i >= this.items.length) {
			Item[] n = new Item[i + 1];
			System.arraycopy(this.items, 0, n, 0, this.items.length);
			this.items = n;
		}
		this.items[i] = new Item();
		this.items[i].lines = new String[lines.length];
		System.arraycopy(lines, 0, this.items[i].lines, 0, lines.length);
		if (i >= this.total) {
			this.total = i + 1;
		}
	}

	/** 2 上移，8 下移，循环，并让光标保持在可见范围内。 */
	public void moveCursor(int key) {
		if (this.total == 0) {
			return;
		}
		if (key == 2) {
			// Adding total - 1 before the modulo moves the cursor back one place without going
			// negative. With total 5 and cursor 0 the cursor becomes 4, and with visible 3 the
			// check below then sets first to 2.
			this.cursor = (this.cursor + this.total - 1) % this.total;
		} else if (key == 8) {
			this.cursor = (this.cursor + 1) % this.total;
		}
		if (this.cursor < this.first) {
			this.first = this.cursor;
		} else if (this.cursor >= this.first + this.visible) {
			this.first = this.cursor - this.visible + 1;
		}
	}

	/** 在宽 w、高 h 的格子内画一行文字。 */
	public static void drawItem(Graphics g, String text, int x, int y, int w,
			int h, int anchor, boolean selected) {
		// Anchor 17 is HCENTER|TOP and 20 is LEFT|TOP. Afterwards the clip is widened again to the
		// full 176x208 screen rather than restored to the caller's clip.
		g.setClip(x, y, w, h);
		if ((anchor & Graphics.HCENTER) != 0) {
			g.drawString(text, x + w / 2, y, 17);
		} else {
			g.drawString(text, x, y, 20);
		}
		g.setClip(0, 0, 176, 208);
	}
}
