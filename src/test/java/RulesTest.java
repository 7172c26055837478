import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules the menu screens rest on: text paging, list scrolling, key mapping. */
public class RulesTest {
	@Test
	public void textBoxBreaksWrapsAndPages() throws Exception {
		GameDriver.start();
		Font font = GameCanvas.font;
		int line = font.getHeight() + 2;
		TextBox box = new TextBox();
		box.setFont(font);
		box.setPosition(font.stringWidth("汉汉汉汉汉"), 2 * line + 1);
		box.setText("一%n%二%n%%n%三%n%");
		assertEquals(4 * line, box.textHeight()); // the closing %n% adds no line
		assertEquals(2, box.pageCount());
		box.setText("汉汉汉汉汉汉汉汉汉汉汉");
		assertEquals(3 * line, box.textHeight());
		box.setPosition(font.stringWidth("汉汉汉汉汉"), 3 * line);
		assertEquals(1, box.pageCount());
		box.setText("");
		assertEquals(1, box.pageCount());
	}

	@Test
	public void optionListScrollsAndWraps() {
		OptionList list = new OptionList();
		list.setLayout(100, 70, null, 100, 20, 0, new int[] { 100 });
		assertEquals(3, list.visible);
		String[] line = { "" };
		for (int i = 0; i < 5; i++) {
			line[0] = "项" + i;
			list.setItem(list.total, line);
		}
		assertEquals(5, list.total);
		assertEquals("项0", list.items[0].lines[0]); // the lines were copied
		int[][] steps = { { 8, 1, 0 }, { 8, 2, 0 }, { 8, 3, 1 }, { 8, 4, 2 }, { 8, 0, 0 },
				{ 2, 4, 2 }, { 2, 3, 2 }, { 2, 2, 2 }, { 2, 1, 1 } };
		for (int i = 0; i < steps.length; i++) {
			list.moveCursor(steps[i][0]);
			assertArrayEquals(new int[] { steps[i][1], steps[i][2] }, new int[] { list.cursor, list.first });
		}
		list.setLayout(100, 70, null, 100, 20, 0, new int[] { 100 });
		assertEquals(0, list.total);
	}

	@Test
	public void keysMapToGameKeys() {
		int[] codes = { Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM9,
				-1, -2, -3, -4, -5, -6, -7, Canvas.KEY_STAR, Canvas.KEY_POUND };
		int[] keys = { 48, 1, 2, 5, 9, 2, 8, 4, 6, 5, 10, 11, -1, -1 };
		for (int i = 0; i < codes.length; i++) {
			assertEquals(keys[i], KeyMapper.map(codes[i]));
		}
	}
}
