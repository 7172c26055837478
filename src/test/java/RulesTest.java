/*
 * Checks TextBox line breaking, wrapping and paging with the game font, and OptionList layout,
 * cursor moves, scrolling and wrap-around.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules the menu screens rest on: text paging, list scrolling. */
public class RulesTest {
	@Test
	public void textBoxBreaksWrapsAndPages() throws Exception {
		GameDriver.start();
		Font font = GameCanvas.font;
		int line = font.getHeight() + 2;
		TextBox box = new TextBox();
		box.setFont(font);
		// Five wide characters per line, and a height one pixel over two lines, so each page holds
		// two lines.
		box.setSize(font.stringWidth("汉汉汉汉汉"), 2 * line + 1);
		// The text is 一, 二, an empty line and 三 (4 lines), and 4 lines at 2 per page give 2 pages.
		box.setText("一%n%二%n%%n%三%n%");
		assertEquals(4 * line, box.textHeight()); // the closing %n% adds no line
		assertEquals(2, box.pageCount());
		// Eleven characters at five per line wrap as 5 + 5 + 1, giving 3 lines.
		box.setText("汉汉汉汉汉汉汉汉汉汉汉");
		assertEquals(3 * line, box.textHeight());
		box.setSize(font.stringWidth("汉汉汉汉汉"), 3 * line);
		assertEquals(1, box.pageCount());
		box.setText("");
		assertEquals(1, box.pageCount());
	}

	@Test
	public void optionListScrollsAndWraps() {
		OptionList list = new OptionList();
		// A height of 70 with rows of 20 shows 3 rows, since 70 / 20 = 3.
		list.setLayout(100, 70, null, 100, 20, 0, new int[] { 100 });
		assertEquals(3, list.visible);
		String[] line = { "" };
		for (int i = 0; i < 5; i++) {
			line[0] = "项" + i;
			list.setItem(list.total, line);
		}
		assertEquals(5, list.total);
		assertEquals("项0", list.items[0].lines[0]); // the lines were copied
		// Each step is key, cursor, first row shown. Down from 2 to 3 scrolls first to 1. Down
		// from 4 wraps to 0 and first 0. Up from 0 wraps to 4 with first 2, which holds until the
		// cursor reaches 1, above the shown rows.
		int[][] steps = { { 8, 1, 0 }, { 8, 2, 0 }, { 8, 3, 1 }, { 8, 4, 2 }, { 8, 0, 0 },
				{ 2, 4, 2 }, { 2, 3, 2 }, { 2, 2, 2 }, { 2, 1, 1 } };
		for (int i = 0; i < steps.length; i++) {
			list.moveCursor(steps[i][0]);
			assertArrayEquals(new int[] { steps[i][1], steps[i][2] }, new int[] { list.cursor, list.first });
		}
		list.setLayout(100, 70, null, 100, 20, 0, new int[] { 100 });
		// Laying the list out again empties it.
		assertEquals(0, list.total);
	}
}
