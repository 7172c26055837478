/*
 * Answers the sound prompt with key 6 then key 5, and checks that the volume is 0 both in
 * GameCanvas.volume and in the first byte of record 1. Title track 0 is loaded, and after the new
 * game, chapter and stage presses stage track 1 is loaded, yet the player stays PREFETCHED and
 * never reaches STARTED.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound switched off at the prompt: the tracks are loaded as the code asks, none starts. */
public class MusicOffTest {
	@Test
	public void soundOffAtThePromptNothingPlaysAndNothingFails() throws Exception {
		GameDriver.start();
		assertTrue(GameDriver.until(-3, 200));
		GameDriver.frames(20);
		GameDriver.press(6); // 否
		GameDriver.press(5);
		assertTrue(GameDriver.until(-5, 200));
		assertEquals(0, GameCanvas.volume);
		assertEquals(0, GameCanvas.recordStore.readRecord(1)[0]);
		GameDriver.frames(5);
		assertEquals(0, GameCanvas.sound.track);
		assertEquals(Player.PREFETCHED, SoundPlayer.player.getState());
		GameDriver.press(5);
		assertTrue(GameDriver.until(-6, 20));
		GameDriver.press(5); // 新游戏
		GameDriver.press(5);
		GameDriver.press(5); // stage 1-1
		assertTrue(GameDriver.until(-7, 10));
		MusicTest.untilCutscene();
		GameDriver.frames(5);
		assertEquals(1, GameCanvas.sound.track);
		assertEquals(Player.PREFETCHED, SoundPlayer.player.getState());
		assertTrue(GameCanvas.musicMode != 1);
	}
}
