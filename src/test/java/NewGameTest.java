/*
 * Tests run in name order on one game, and each continues where the last one left it. Test a ends
 * on the chapter screen (-14) and b enters the stage screen (-13). Tests c and d return to the
 * stage screen, and e opens the store from three screens. The locked chapters, stages and entries
 * follow from the progress 0 that test a leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 新游戏/继续游戏 and the screens behind it: chapters, stages, summons, the store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
	@Test
	public void a_newGameAsksThenErasesSavedProgress() throws Exception {
		GameCanvas canvas = MenuTest.toMenu();
		// Progress 5 is saved first so that the erase can be seen; record 2 keeps the progress at
		// byte 8.
		canvas.progressLevel = 5;
		GameCanvas.results[0] = 3;
		GameCanvas.recordStore.writeRecord(2, canvas.buildSaveData());
		MenuTest.choose(1);
		GameDriver.press(5);
		assertEquals(-8, GameCanvas.currentState);
		GameDriver.press(11);
		assertEquals(-6, GameCanvas.currentState);
		assertEquals(5, GameCanvas.recordStore.readRecord(2)[8]);
		// The cursor is still on the entry, so the first press reopens the question and the second
		// confirms it.
		GameDriver.press(5);
		GameDriver.press(5);
		assertEquals(-14, GameCanvas.currentState);
		assertEquals(0, canvas.progressLevel);
		assertEquals(0, GameCanvas.recordStore.readRecord(2)[8]);
		assertEquals(-1, GameCanvas.recordStore.readRecord(3)[0]);
	}

	@Test
	public void b_chapterSelect() {
		GameCanvas canvas = GameDriver.canvas;
		assertEquals(0, canvas.chapterIndex);
		// Five chapters wrap: left from 0 gives 4, and right twice gives 0 then 1.
		GameDriver.press(4);
		assertEquals(4, canvas.chapterIndex);
		GameDriver.press(6);
		GameDriver.press(6);
		assertEquals(1, canvas.chapterIndex);
		GameDriver.press(5); // locked: stays
		assertEquals(-14, GameCanvas.currentState);
		GameDriver.press(4);
		GameDriver.press(5);
		assertEquals(-13, GameCanvas.currentState);
	}

	@Test
	public void c_stageSelect() {
		GameCanvas canvas = GameDriver.canvas;
		assertEquals(2, canvas.focusIndex);
		GameDriver.press(6); // only the stage row turns stages
		assertEquals(0, canvas.stageIndex);
		GameDriver.press(2);
		GameDriver.press(2);
		assertEquals(0, canvas.focusIndex);
		// Row 0 turns four stages with wrap-around: left from 0 gives 3, and right twice gives 0
		// then 1.
		GameDriver.press(4);
		assertEquals(3, canvas.stageIndex);
		GameDriver.press(6);
		GameDriver.press(6);
		assertEquals(1, canvas.stageIndex);
		GameDriver.press(8);
		GameDriver.press(8);
		GameDriver.press(5); // stage 2 is locked without progress
		assertEquals(-13, GameCanvas.currentState);
	}

	@Test
	public void d_summonList() {
		OptionList list = GameCanvas.optionList;
		GameDriver.press(2);
		GameDriver.press(5);
		assertEquals(-16, GameCanvas.currentState);
		assertEquals(5, list.total);
		// Four presses reach the last of five entries and scroll the window so that it ends at
		// entry 4; a fifth press wraps to entry 0 and scrolls back to the top.
		for (int i = 0; i < 4; i++) {
			GameDriver.press(8);
		}
		assertEquals(4, list.cursor);
		assertTrue(list.first > 0 && list.first + list.visible == 5);
		GameDriver.press(8);
		assertEquals(0, list.cursor);
		assertEquals(0, list.first);
		GameDriver.press(8);
		GameDriver.press(5); // locked entry: its text opens, then closes
		assertEquals(-2, BattleScene.selectedRow);
		// While the locked entry's text is open, key 8 leaves the cursor on 1, and key 5 only
		// closes the text.
		GameDriver.press(8);
		assertEquals(1, list.cursor);
		GameDriver.press(5);
		assertEquals(0, BattleScene.selectedRow);
		assertEquals(-16, GameCanvas.currentState);
		GameDriver.press(2);
		GameDriver.press(5); // unlocked entry: its text opens, then it is chosen
		assertEquals(-1, BattleScene.selectedRow);
		GameDriver.press(5);
		assertEquals(-13, GameCanvas.currentState);
	}

	@Test
	public void e_storeFromEachScreen() {
		int[] from = { -13, -16, -14 };
		for (int s = 0; s < from.length; s++) {
			if (s == 1) {
				GameDriver.press(2);
				GameDriver.press(5);
			}
			if (s == 2) {
				GameDriver.press(11);
				GameDriver.press(11);
			}
			assertEquals(from[s], GameCanvas.currentState);
			GameDriver.press(48);
			assertEquals(-31, GameCanvas.currentState);
			assertEquals(0, GameDriver.canvas.storyIndex);
			// Down, then up twice, wraps the cursor through 0, 1, 0 and 5, and storyIndex is back
			// at 0 each time the store opens.
			GameDriver.press(8);
			GameDriver.press(2);
			GameDriver.press(2);
			assertEquals(5, GameDriver.canvas.storyIndex);
			GameDriver.press(11);
			assertEquals(from[s], GameCanvas.currentState);
		}
	}
}
