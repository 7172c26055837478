import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Music with sound switched on at the prompt. This JVM has no audio line, so
 * MicroEmulator's MIDI player cannot open a sequencer and plays nothing; what is asserted is the
 * player's state (PREFETCHED when loaded or paused, STARTED when playing) and its track.
 * The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
	@BeforeClass
	public static void soundOnAtThePrompt() throws Exception {
		GameDriver.start();
		assertTrue(GameDriver.until(-3, 200));
		GameDriver.frames(20);
		// This runs once before the tests, so every test continues from one game started with
		// sound on.
		GameDriver.press(5); // 是
		assertTrue(GameDriver.until(-5, 200));
	}

	/** Runs frames until stage 1-1 has loaded and its opening cutscene plays. */
	static void untilCutscene() {
		// Bounded at 60 frames so a stage that never reaches state 46 fails instead of hanging.
		for (int i = 0; i < 60 && GameCanvas.battle.curState != 46; i++) {
			GameDriver.frames(1);
		}
		assertEquals(46, GameCanvas.battle.curState);
	}

	static void assertMusic(int track, int state) {
		assertEquals(track, GameCanvas.sound.track);
		assertEquals(state, SoundPlayer.player.getState());
	}

	@Test
	public void a_titleStageResultsAndDefeatMusicFollow() {
		GameDriver.frames(1);
		assertMusic(0, Player.STARTED);
		GameDriver.press(5);
		assertTrue(GameDriver.until(-6, 20));
		GameDriver.press(5); // 新游戏
		assertTrue(GameDriver.until(-14, 10));
		GameDriver.press(5);
		assertTrue(GameDriver.until(-13, 10));
		GameDriver.press(5); // stage 1-1
		assertTrue(GameDriver.until(-7, 10));
		untilCutscene();
		assertMusic(1, Player.STARTED);
		BattleTest.enter(2); // the boss area, as BattleTest enters it
		BattleTest.untilBattle();
		Sprite boss = BattleTest.actor(2);
		BattleTest.only(new int[] { 2 });
		boss.skill3Chance = 0;
		BattleTest.kill(boss);
		GameDriver.frames(2);
		assertEquals(50, GameCanvas.battle.curState);
		assertMusic(3, Player.STARTED);
		// Up to 5 presses, so the exact number of result screens does not matter as long as they
		// end at -13.
		for (int i = 0; i < 5 && GameCanvas.currentState != -13; i++) {
			GameDriver.press(5); // results, stats, back to the stage screen
		}
		assertEquals(-13, GameCanvas.currentState);
		assertMusic(0, Player.STARTED);
		GameDriver.press(5); // stage 1-2: the second stage track
		assertTrue(GameDriver.until(-7, 10));
		BattleTest.untilBattle();
		assertEquals(1, BattleScene.waveNumber);
		assertMusic(2, Player.STARTED);
		BattleTest.only(new int[0]);
		// With only 2 left on the clock, the stage runs out of time within the 200 frames waited
		// for -32, where 放弃 is chosen.
		BattleScene.timeLimit = 2;
		assertTrue(GameDriver.until(-32, 200));
		GameDriver.press(8);
		GameDriver.press(8);
		GameDriver.press(5); // 放弃
		GameDriver.frames(2);
		assertEquals(-7, GameCanvas.currentState);
		assertEquals(42, GameCanvas.battle.curState);
		assertMusic(4, Player.STARTED);
		assertTrue(GameDriver.until(-6, 60)); // game over: the main menu's music
		GameDriver.frames(1);
		assertMusic(0, Player.STARTED);
	}

	@Test
	public void b_hiddenMidletPausesTheMusicUntilTheLeftSoftKey() {
		assertEquals(-6, GameCanvas.currentState);
		// Hiding pauses the player. Showing again does not restart it: only the left soft key at
		// the prompt does.
		GameDriver.canvas.hideNotify();
		assertMusic(0, Player.PREFETCHED);
		GameDriver.canvas.showNotify();
		GameDriver.frames(3);
		GameDriver.press(5);
		assertEquals(1, GameCanvas.audioPrompt); // "请按左软键继续"
		assertMusic(0, Player.PREFETCHED);
		GameDriver.press(10);
		assertEquals(0, GameCanvas.audioPrompt);
		assertMusic(0, Player.STARTED);
	}

	@Test
	public void c_volumeIsAppliedAndSavedAndZeroStopsTheMusic() {
		MenuTest.choose(4); // 声音设置
		GameDriver.press(5);
		assertEquals(2, GameCanvas.currentState);
		// Volume is 6 here, and each right press adds 2, so one press gives 8. Five left presses
		// then take 8 down to 0, the last press held at the floor.
		assertEquals(6, GameCanvas.volume);
		GameDriver.press(6);
		assertEquals(8, GameCanvas.sound.volume);
		GameDriver.press(10);
		assertEquals(8, GameCanvas.recordStore.readRecord(1)[0]);
		assertMusic(0, Player.STARTED);
		GameDriver.press(5);
		for (int i = 0; i < 5; i++) {
			GameDriver.press(4);
		}
		assertEquals(0, GameCanvas.sound.volume);
		GameDriver.press(10);
		assertEquals(-6, GameCanvas.currentState);
		// Zero is saved and switches sound off; the track stays loaded but paused. Two right
		// presses later give 4 and restart it.
		assertEquals(0, GameCanvas.recordStore.readRecord(1)[0]);
		assertTrue(!GameCanvas.soundEnabled);
		GameDriver.frames(5);
		assertMusic(0, Player.PREFETCHED);
		GameDriver.press(5);
		GameDriver.press(6);
		GameDriver.press(6);
		GameDriver.press(10); // 4: sound is on again
		assertEquals(4, GameCanvas.sound.volume);
		assertMusic(0, Player.STARTED);
	}
}
