/*
 * Each test boots the game through BattleTest and resets progress, the bought flag flags[3], sound
 * and the transformation. It then enters stage 1-1's area 1 and waits for the battle. The pause
 * menu reuses the main-menu state -6 with gameStarted still true, and its rows 0 to 4 continue,
 * switch role, open sound settings, open help and go back to the main menu. Pixel checks at (20,
 * 186) show that the battle's health bar is still drawn beneath the menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Pause menu, role switch, leaving the game, falling and the store, driven over stage 1-1. */
public class PauseTest {
	static GameCanvas c;

	static Sprite hero() {
		return BattleTest.hero();
	}

	@Before
	public void start() throws Exception {
		BattleTest.boot();
		c = GameDriver.canvas;
		c.progressLevel = 0;
		c.flags[3] = 0;
		// With sound off, hiding and showing the canvas opens the pause menu directly instead of
		// the audio prompt.
		GameCanvas.soundEnabled = false;
		BattleScene.transformed = false; // as the stage screen starts a stage
		BattleTest.enter(1);
		BattleTest.untilBattle();
		BattleTest.only(new int[0]);
	}

	/** From the battle, opens the pause menu and moves its cursor to the row. */
	static void pause(int row) {
		GameDriver.press(10);
		assertEquals(-6, GameCanvas.currentState);
		assertTrue(GameCanvas.gameStarted);
		for (int i = 0; i < row; i++) {
			GameDriver.press(8);
		}
		assertEquals(row, c.selectedIndex);
	}

	static int image(String name) {
		return ImageBank.find(name, -1);
	}

	@Test
	public void pauseOverTheBattleAndContinue() {
		Sprite h = hero();
		h.x = 120;
		h.hp = 70;
		int limit = BattleScene.timeLimit;
		pause(0);
		// Sixty paused frames change neither the battle state, nor the time limit, nor the hero's
		// position.
		GameDriver.frames(60);
		assertEquals(41, GameCanvas.battle.curState);
		assertEquals(limit, BattleScene.timeLimit); // the battle stands still
		assertEquals(120, h.x);
		assertEquals(16581120, GameDriver.pixel(20, 186)); // the battle's health bar under the menu
		assertEquals(6215679, GameDriver.pixel(60, 40 - 14)); // the line over the chosen row
		GameDriver.press(8);
		GameDriver.press(2);
		GameDriver.press(5);
		assertEquals(-7, GameCanvas.currentState);
		// After 25 frames of battle the time limit has dropped by one, while the hero's health and
		// position stay as set.
		GameDriver.frames(25);
		assertEquals(41, GameCanvas.battle.curState);
		assertEquals(limit - 1, BattleScene.timeLimit);
		assertEquals(70, h.hp);
		assertEquals(120, h.x);
	}

	@Test
	public void switchRoleToAnUnlockedHero() {
		c.progressLevel = 1; // stage 1-1 cleared: hero 2 unlocked
		pause(1);
		GameDriver.press(5);
		assertEquals(-12, GameCanvas.currentState);
		// On the role screen (-12) key 6 moves right; index 2 is locked at progress 1, and the
		// second key 5 dismisses its message.
		GameDriver.press(6);
		GameDriver.press(6); // hero 3: locked
		GameDriver.press(5);
		assertEquals("需要到1-2关后召唤", c.message);
		GameDriver.press(5);
		GameDriver.press(4);
		assertEquals(1, c.roleIndex);
		GameDriver.press(5);
		assertEquals(Texts.messages[3], c.message);
		assertTrue(GameDriver.until(-6, 5));
		assertEquals(1, BattleScene.heroIndex);
		assertEquals(GameData.heroTypes[1], hero().type);
		// Switching loads the new hero's images and releases the old hero's.
		assertNotNull(ImageBank.images[image("hero2_1")]);
		assertNull(ImageBank.images[image("hero1_1")]);
		GameDriver.press(5);
		GameDriver.frames(3);
		assertEquals(-7, GameCanvas.currentState);
		assertEquals(2, GameCanvas.battle.world.sprites[0].element); // hero 2's stats
		GameDriver.press(5);
		assertEquals(4, hero().state); // fights as the new hero
	}

	@Test
	public void soundSettingsAndHelpComeBackToThePause() {
		pause(2);
		GameDriver.press(5);
		assertEquals(2, GameCanvas.currentState);
		GameDriver.press(10);
		assertEquals(-6, GameCanvas.currentState);
		assertTrue(GameCanvas.gameStarted);
		pauseRow(3);
		GameDriver.press(5);
		assertEquals(1, GameCanvas.currentState);
		GameDriver.frames(2);
		GameDriver.press(11);
		assertEquals(-6, GameCanvas.currentState);
		GameDriver.frames(2);
		assertEquals(16581120, GameDriver.pixel(20, 186));
		GameDriver.press(5);
		assertEquals(-7, GameCanvas.currentState);
		assertEquals(41, GameCanvas.battle.curState);
	}

	/**
	 * Unlike pause, this expects the pause menu to be open already with its cursor on row 0.
	 */
	static void pauseRow(int row) {
		for (int i = 0; i < row; i++) {
			GameDriver.press(8);
		}
		assertEquals(row, c.selectedIndex);
	}

	@Test
	public void backToMainMenuAsksThenEndsTheBattle() {
		pause(4);
		GameDriver.press(5);
		assertEquals(-8, GameCanvas.currentState);
		GameDriver.press(11); // no
		assertEquals(-6, GameCanvas.currentState);
		assertTrue(GameCanvas.gameStarted);
		pauseRow(4);
		// The first key 5 reopens the question and the second confirms; the battle world is
		// released and gameStarted is cleared.
		GameDriver.press(5);
		GameDriver.press(5); // yes
		GameDriver.frames(3);
		assertEquals(-6, GameCanvas.currentState);
		assertFalse(GameCanvas.gameStarted);
		assertNull(GameCanvas.battle.world);
		// a new stage starts cleanly after the released one
		BattleTest.enter(1);
		BattleTest.untilBattle();
		GameDriver.frames(3);
		assertEquals(16581120, GameDriver.pixel(20, 186));
	}

	@Test
	public void leavingTheGameDuringTheFightPauses() {
		c.hideNotify();
		c.showNotify();
		GameDriver.frames(1);
		assertEquals(-6, GameCanvas.currentState);
		GameDriver.press(5);
		assertEquals(-7, GameCanvas.currentState);
		// with sound on: a prompt until the left soft key
		GameCanvas.soundEnabled = true;
		c.hideNotify();
		c.showNotify();
		// For three frames the battle state stays and the corner pixel at (2, 2) is black, until a
		// key brings up the prompt.
		GameDriver.frames(3);
		assertEquals(-7, GameCanvas.currentState);
		assertEquals(0, GameDriver.pixel(2, 2));
		GameDriver.press(5);
		assertEquals(1, GameCanvas.audioPrompt);
		GameDriver.press(10);
		assertEquals(0, GameCanvas.audioPrompt);
		assertEquals(-6, GameCanvas.currentState);
		assertEquals(16581120, GameDriver.pixel(20, 186));
		// not while the hero falls (as the left soft key): no pause menu, and no role switch to stand up again
		GameDriver.press(5);
		GameCanvas.soundEnabled = false;
		// Hp 0 with state 11 is the fall that fall() uses; hiding now does not pause, and the
		// dying animation still ends in the revive menu (-32).
		hero().hp = 0;
		GameCanvas.battle.setState(0, (byte) 11);
		c.hideNotify();
		c.showNotify();
		GameDriver.frames(1);
		assertEquals(-7, GameCanvas.currentState);
		assertTrue(GameDriver.until(-32, 60));
	}

	/** Knocks the hero down with no health; the dying animation ends in the revive menu. */
	static void fall() {
		hero().hp = 0;
		GameCanvas.battle.setState(0, (byte) 11);
		assertTrue(GameDriver.until(-32, 60));
		assertEquals(0, hero().state);
	}

	@Test
	public void heroFallsAndGivesUp() {
		fall();
		// Revive-menu row 2 gives up: the battle fades through state 42, ends at 44 and lands on
		// the main menu with gameStarted cleared.
		GameDriver.press(8);
		GameDriver.press(8);
		assertEquals(2, c.menuCursor);
		GameDriver.press(5);
		boolean faded = false;
		for (int i = 0; i < 40 && GameCanvas.currentState != -6; i++) {
			GameDriver.frames(1);
			faded |= GameCanvas.currentState == -7 && GameCanvas.battle.curState == 42;
		}
		assertTrue(faded);
		assertEquals(44, GameCanvas.battle.curState);
		assertEquals(-6, GameCanvas.currentState);
		assertFalse(GameCanvas.gameStarted);
		GameDriver.frames(3);
		assertEquals(-6, GameCanvas.currentState);
	}

	@Test
	public void storeFromTheBattleAndBack() {
		hero().x = 110;
		GameDriver.press(11);
		assertEquals(-31, GameCanvas.currentState);
		// Buying without payment leads to state -30; two key 5 presses around six frames bring the
		// store back with flags[1] still 0.
		GameDriver.press(8);
		GameDriver.press(5); // buy, unpaid: back to the store
		assertEquals(-30, GameCanvas.currentState);
		GameDriver.press(5);
		GameDriver.frames(6);
		GameDriver.press(5);
		assertEquals(-31, GameCanvas.currentState);
		assertEquals(0, c.flags[1]);
		GameDriver.press(11);
		assertEquals(-7, GameCanvas.currentState);
		GameDriver.frames(2);
		assertEquals(41, GameCanvas.battle.curState);
		assertTrue(GameCanvas.gameStarted);
		assertEquals(110, hero().x);
		assertEquals(16581120, GameDriver.pixel(20, 186));
	}

	@Test
	public void storeAfterAPaidReviveReturnsToTheBattle() {
		// One frame applies nextState, so the store opens from the chapter screen and the right
		// soft key returns there.
		GameCanvas.nextState = -14; // the store was last opened from the chapter screen
		GameDriver.frames(1);
		GameDriver.press(48);
		GameDriver.press(11);
		assertEquals(-14, GameCanvas.currentState);
		BattleTest.enter(1);
		BattleTest.untilBattle();
		fall();
		// Two presses on revive row 0 start the paid revive.
		GameDriver.press(5);
		GameDriver.press(5);
		GameDriver.frames(2); // the SMS is sent (and fails) ...
		SmsSender.sent = true; // ... this test pays
		GameDriver.frames(3);
		assertEquals(hero().maxHp, hero().hp);
		GameDriver.press(5);
		assertEquals(-7, GameCanvas.currentState);
		SmsSender.sent = false;
		// After the revive, the store returns to the battle rather than to the chapter screen it
		// was last opened from.
		GameDriver.press(11);
		assertEquals(-31, GameCanvas.currentState);
		GameDriver.press(11);
		assertEquals(-7, GameCanvas.currentState);
		GameDriver.frames(2);
		assertEquals(2, hero().state);
	}

	@Test
	public void rolesUnlockByProgressAndHero6OncePerStage() {
		GameDriver.press(10);
		// unlocked[p] is the hero count the role screen computes at progress p; for example,
		// progress 7 gives 5 and progress 8 gives 6. Setting nextState to -12 and running a frame
		// opens that screen.
		byte[] unlocked = { 1, 2, 3, 3, 4, 4, 4, 5, 6, 6 };
		for (int p = 0; p < unlocked.length; p++) {
			c.progressLevel = (byte) p;
			GameCanvas.nextState = -12;
			GameDriver.frames(1);
			assertEquals(unlocked[p], c.unlockCount);
			GameCanvas.nextState = -6;
			GameDriver.frames(1);
		}
		pauseRow(1);
		GameDriver.press(5);
		// Left from hero 1 wraps to hero 6 (index 5), which sets transformed.
		GameDriver.press(4); // hero 6
		GameDriver.press(5);
		assertTrue(GameDriver.until(-6, 5));
		assertEquals(5, BattleScene.heroIndex);
		assertTrue(BattleScene.transformed);
		pauseRow(1);
		GameDriver.press(5);
		GameDriver.press(6); // back to hero 1
		GameDriver.press(5);
		assertTrue(GameDriver.until(-6, 5));
		assertEquals(0, BattleScene.heroIndex);
		pauseRow(1);
		GameDriver.press(5);
		// Once hero 6 has been used on this stage, only five heroes count as unlocked, and
		// choosing hero 6 shows a message instead.
		assertEquals(5, c.unlockCount);
		GameDriver.press(4);
		GameDriver.press(5);
		assertEquals("帝皇侠每关只能召唤一次", c.message);
		c.flags[3] = 1; // bought: summoned again
		GameDriver.press(5);
		GameDriver.press(5);
		assertTrue(GameDriver.until(-6, 5));
		assertEquals(5, BattleScene.heroIndex);
		// a locked hero still names its stage after hero 6 was used
		c.progressLevel = 1;
		pauseRow(1);
		GameDriver.press(5);
		GameDriver.press(6);
		GameDriver.press(6);
		GameDriver.press(6);
		GameDriver.press(5);
		assertEquals("需要到1-2关后召唤", c.message);
	}

	@Test
	public void switchHeroStatsToAndFromHero6() {
		Sprite h = hero();
		BattleScene b = GameCanvas.battle;
		assertEquals(100, h.maxHp);
		h.hp = 60;
		// Between ordinary heroes, switchHero keeps hp and maxHp and takes type, element and
		// attack from the new hero.
		b.switchHero(0, 2);
		assertEquals(GameData.heroTypes[2], h.type);
		assertEquals(3, h.element);
		assertEquals(100, h.maxHp);
		assertEquals(60, h.hp);
		assertEquals(4, h.attack);
		// Hero 6 gets 200 maxHp at full health, attack 8 and speed 9, and the old hp of 60 is kept
		// in BattleScene.savedHp.
		b.switchHero(2, 5);
		assertEquals(GameData.heroTypes[5], h.type);
		assertEquals(200, h.maxHp);
		assertEquals(200, h.hp);
		assertEquals(8, h.attack);
		assertEquals(9, h.speed);
		assertEquals(60, BattleScene.savedHp);
		// drains a twentieth every 30 frames while not bought
		GameDriver.frames(30);
		// 200 / 20 = 10 per drain, so 200 becomes 190 after 30 frames.
		assertEquals(190, h.hp);
		c.flags[3] = 1;
		GameDriver.frames(60);
		assertEquals(190, h.hp);
		c.flags[3] = 0;
		// Leaving hero 6 restores hp 60 from savedHp and maxHp 100, and loads the first hero's
		// images again.
		b.switchHero(5, 0);
		assertEquals(GameData.heroTypes[0], h.type);
		assertEquals(100, h.maxHp);
		assertEquals(60, h.hp);
		assertEquals(4, h.attack);
		assertEquals(6, h.speed);
		assertNotNull(ImageBank.images[image("hero1_1")]);
		GameDriver.frames(2);
	}
}
