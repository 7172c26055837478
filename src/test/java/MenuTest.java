/*
 * Drives one shared game, started through GameDriver, across the front-end screens and the main
 * menu, and checks GameCanvas.currentState and the cursor and page fields after simulated key
 * presses. The tests run in name order. Every test after the first enters through toMenu, so each
 * test must end back on the main menu (state -6) for the next one. choose steers the menu cursor
 * downward. The help, records and exit tests open an entry from there and leave by the right soft
 * key or a confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front-end screens from the logo to the main menu and the main menu's own screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static GameCanvas canvas;

	/** Starts the game once and brings it to the main menu. */
	static GameCanvas toMenu() throws Exception {
		// The first call presses key 5 at the prompt (-3) and at the screen after loading (-5) to
		// reach the menu; later calls only check the state.
		if (canvas == null) {
			canvas = GameDriver.start();
			assertTrue(GameDriver.until(-3, 200));
			GameDriver.press(5);
			assertTrue(GameDriver.until(-5, 200));
			GameDriver.press(5);
			assertTrue(GameDriver.until(-6, 20));
		}
		assertEquals(-6, GameCanvas.currentState);
		return canvas;
	}

	/** Moves the main menu's cursor down to the given entry of Texts.titleMenu. */
	static void choose(int index) {
		// Key 8 wraps from the last entry to the first, so eight presses pass every entry; an
		// entry the menu skips, such as 0 without progress, fails the assert.
		for (int i = 0; i < 8 && GameDriver.canvas.selectedIndex != index; i++) {
			GameDriver.press(8);
		}
		assertEquals(index, GameDriver.canvas.selectedIndex);
	}

	@Test
	public void a_logoSoundPromptLoadingTitleMenu() throws Exception {
		canvas = GameDriver.start();
		GameDriver.frames(2);
		assertEquals(-2, GameCanvas.currentState);
		assertTrue(GameDriver.until(-3, 200));
		GameDriver.press(5);
		assertEquals(-4, GameCanvas.currentState);
		// One press both leaves the prompt and runs one frame, so loading has started but not
		// finished.
		assertTrue(canvas.loadIndex > 0 && canvas.loadIndex < canvas.loadTotal);
		assertTrue(GameDriver.until(-5, 100));
		GameDriver.frames(8);
		assertEquals(-5, GameCanvas.currentState);
		GameDriver.press(2);
		assertTrue(GameDriver.until(-6, 20));
		assertEquals(1, canvas.selectedIndex);
		// no progress: the entry 继续游戏 is skipped both ways
		GameDriver.press(2);
		assertEquals(7, canvas.selectedIndex);
		GameDriver.press(8);
		assertEquals(1, canvas.selectedIndex);
	}

	@Test
	public void b_helpAndAboutTurnPages() throws Exception {
		toMenu();
		int[][] screens = { { 5, 1 }, { 6, 4 } };
		for (int s = 0; s < 2; s++) {
			choose(screens[s][0]);
			GameDriver.press(5);
			assertEquals(screens[s][1], GameCanvas.currentState);
			int pages = GameCanvas.textBox.pageCount();
			int lines = PurchaseTest.shownText().split("%n%").length; // a line a paragraph at least
			// Lines per page: for example, images 40 and 20 high and fontHeight 12 give (192 - 40
			// - 20) / 14 = 9, and 20 lines then need at least (20 + 8) / 9 = 3 pages.
			int perPage = (192 - ImageBank.images[GameCanvas.sideImage].getHeight()
					- ImageBank.images[GameCanvas.bottomImage].getHeight()) / (GameCanvas.fontHeight + 2);
			assertTrue(pages >= (lines + perPage - 1) / perPage);
			GameDriver.press(6);
			assertEquals(1 % pages, canvas.textScroll);
			// Two left presses from page 1 wrap through page 0 to the last page.
			GameDriver.press(4);
			GameDriver.press(4);
			assertEquals(pages - 1, canvas.textScroll);
			GameDriver.press(11);
			assertEquals(-6, GameCanvas.currentState);
		}
	}

	@Test
	public void d_recordsTabsAndChapters() throws Exception {
		toMenu();
		GameCanvas.killCount = 123;
		choose(3);
		GameDriver.press(5);
		assertEquals(-15, GameCanvas.currentState);
		GameDriver.press(8);
		assertEquals(1, canvas.reviewRow);
		GameDriver.press(2);
		GameDriver.press(2);
		assertEquals(4, canvas.reviewRow);
		GameDriver.press(8);
		GameDriver.press(8);
		assertEquals(1, canvas.reviewRow);
		GameDriver.press(6);
		assertEquals(1, canvas.reviewTab);
		long shown = StoryTest.area(118, 90, 58, GameCanvas.fontHeight); // 击败异能兽数: 123
		GameCanvas.killCount = 0;
		GameDriver.frames(1);
		assertTrue(shown != StoryTest.area(118, 90, 58, GameCanvas.fontHeight));
		GameDriver.press(4);
		assertEquals(0, canvas.reviewTab);
		GameDriver.press(11);
		assertEquals(-6, GameCanvas.currentState);
	}

	@Test
	public void e_exitAsksThenEndsTheMidlet() throws Exception {
		toMenu();
		// GameDriver's own stop of the loop already ended the MIDlet once: clear that mark
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		destroyed.setBoolean(GameDriver.midlet, false);
		choose(7);
		GameDriver.press(5);
		assertEquals(-8, GameCanvas.currentState);
		GameDriver.press(11);
		assertEquals(-6, GameCanvas.currentState);
		assertFalse(destroyed.getBoolean(GameDriver.midlet));
		GameDriver.press(5);
		GameDriver.press(5);
		assertFalse(canvas.running);
		assertTrue(destroyed.getBoolean(GameDriver.midlet));
	}
}
