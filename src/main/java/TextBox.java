/*
 * Lays out text into display lines and draws them. Each setter that changes the font, size or text
 * reruns layout, so lines always matches the current width. Layout splits on %n% and then wraps
 * each paragraph greedily by the font's measured width. Paging divides the lines by the box
 * height, and drawPage and drawAt share drawLines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 自动换行的文字框：setText 中 %n% 表示换行（结尾的 %n% 不另起空行），
 * 按框的宽度折行、按高度分页。
 */
public class TextBox {
	private Font font = Font.getDefaultFont();
	private int color = 16777215;
	private int width = 176;
	private int height = 208;
	private String text = "";
	private String[] lines = new String[0];

	public void setFont(Font f) {
		this.font = f;
		this.layout();
	}

	public void setColor(int c) {
		this.color = c;
	}

	/** 设置框的宽度和高度。 */
	public void setSize(int w, int h) {
		this.width = w;
		this.height = h;
		this.layout();
	}

	public void setText(String s) {
		this.text = s;
		this.layout();
	}

	private void layout() {
		Vector v = new Vector();
		String rest = this.text;
		// rest turns null only after the last paragraph has been taken, which ends the loop.
		while (rest != null) {
			int cut = rest.indexOf("%n%");
			String para = cut < 0 ? rest : rest.substring(0, cut);
			rest = cut < 0 ? null : rest.substring(cut + 3);
			// A trailing %n% leaves an empty last paragraph, which is dropped: "ab%n%" gives one
			// line. An empty text still gives one empty line, because v is empty at that point.
			if (rest == null && para.length() == 0 && v.size() > 0) {
				break;
			}
			int start = 0;
			do {
				int end = start;
				// This extends end while the characters from start through end still fit in the
				// width.
				while (end < para.length()
						&& this.font.substringWidth(para, start, end - start + 1) <= this.width) {
					end++;
				}
				// When a single character is wider than the box, it is still placed alone on its
				// own line so the loop always advances.
				if (end == start && end < para.length()) {
					end++;
				}
				// The do-while emits one line even for an empty paragraph, so "%n%%n%" yields a
				// blank line.
				v.addElement(para.substring(start, end));
				start = end;
			} while (start < para.length());
		}
		this.lines = new String[v.size()];
		v.copyInto(this.lines);
	}

	private int lineHeight() {
		return this.font.getHeight() + 2;
	}

	private int linesPerPage() {
		return Math.max(1, this.height / this.lineHeight());
	}

	public int pageCount() {
		// This is a ceiling division: 10 lines at 4 per page give 3 pages.
		return (this.lines.length + this.linesPerPage() - 1) / this.linesPerPage();
	}

	/** 全部文字的高度。 */
	public int textHeight() {
		return this.lines.length * this.lineHeight();
	}

	/** 画一页；anchor 含 HCENTER 时每行在框内居中。 */
	public void drawPage(Graphics g, int x, int y, int anchor, int page,
			boolean flag) {
		int per = this.linesPerPage();
		// The page's range is cut at the line count, so the last page may be short, and a page
		// past the end draws nothing.
		this.drawLines(g, x, y, anchor, page * per,
				Math.min(this.lines.length, (page + 1) * per));
	}

	/** 从 (x, y) 开始画全部文字。 */
	public void drawAt(Graphics g, int x, int y) {
		this.drawLines(g, x, y, 20, 0, this.lines.length);
	}

	private void drawLines(Graphics g, int x, int y, int anchor, int from,
			int to) {
		g.setFont(this.font);
		g.setColor(this.color);
		for (int i = from; i < to; i++) {
			if ((anchor & Graphics.HCENTER) != 0) {
				// When centring, each line is centred on the middle of the box width using anchor
				// HCENTER|TOP (17).
				g.drawString(this.lines[i], x + this.width / 2, y, 17);
			} else {
				g.drawString(this.lines[i], x, y, 20);
			}
			y += this.lineHeight();
		}
	}
}
