/*
 * Checks that volume, progress, kill count and stage grades survive a restart through
 * MicroEmulator's file record store, and that the save record round-trips field by field. boot
 * starts the MIDlet headless, stops its own loop so GameDriver's frames decide every update and
 * paint, gets past the opening screens and returns the canvas. The tests run in name order: b uses
 * the canvas that a's boot left in GameDriver.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Volume, progress and grades go to the record store and come back after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {
	/** Starts the MIDlet on MicroEmulator's file record store (under a fresh user.home), once or again. */
	static GameCanvas boot() throws Exception {
		// user.home is set only on the first boot, so a later boot in the same JVM reopens the
		// same record files, while the fresh directory under target keeps out records from earlier
		// runs.
		if (GameDriver.canvas == null) {
			System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "rms").toAbsolutePath().toString());
		}
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "--usesystemclassloader", "Main" });
		GameDriver.midlet = (Main) org.microemu.MIDletBridge.getCurrentMIDlet();
		GameDriver.canvas = GameDriver.midlet.canvas;
		GameDriver.canvas.stopLoop();
		Thread.sleep(300);
		// The tests draw frames into this 176x208 image and read their pixels back from it.
		GameDriver.screen = Image.createImage(176, 208);
		GameDriver.graphics = GameDriver.screen.getGraphics();
		// the first canvas was hidden, which asks for the left soft key
		GameDriver.canvas.keyPressed(-6);
		assertTrue(GameDriver.until(-3, 200));
		GameDriver.press(5);
		assertTrue(GameDriver.until(-5, 200));
		return GameDriver.canvas;
	}

	@Test
	public void a_progressGradesAndVolumeSurviveARestart() throws Exception {
		GameCanvas canvas = boot();
		GameDriver.press(5);
		assertTrue(GameDriver.until(-6, 20));
		// what the volume screen and the battle's results screen write
		GameCanvas.recordStore.writeRecord(1, new byte[] { 8 });
		canvas.progressLevel = 6;
		GameCanvas.killCount = 321;
		GameCanvas.results[5] = 4;
		GameCanvas.recordStore.writeRecord(2, canvas.buildSaveData());
		GameCanvas.recordStore.writeRecord(3, GameCanvas.results);
		// Clearing the statics means the checks after the reboot can pass only with values loaded
		// from the store.
		GameCanvas.volume = 0;
		GameCanvas.killCount = 0;
		GameCanvas.results = new byte[20];

		canvas = boot();
		assertEquals(6, canvas.progressLevel);
		assertEquals(8, GameCanvas.volume);
		assertEquals(321, GameCanvas.killCount);
		assertEquals(4, GameCanvas.results[5]);
		// results[4] reads -1 rather than the 0 of the fresh array, so the whole array was
		// replaced from record 3.
		assertEquals(-1, GameCanvas.results[4]);
		GameDriver.press(5);
		assertTrue(GameDriver.until(-6, 20));
		assertEquals(0, canvas.selectedIndex); // 继续游戏
		GameDriver.press(5);
		assertEquals(-14, GameCanvas.currentState);
		// Progress 6 is stage index 6, and 6 / 4 gives chapter 1.
		assertEquals(1, canvas.chapterIndex);
	}

	@Test
	public void b_saveDataRoundTrip() throws Exception {
		GameCanvas canvas = GameDriver.canvas;
		SaveStore store = new SaveStore("RoundTrip");
		// A store under a new name has no record 2 yet, so readRecord gives null.
		assertNull(store.readRecord(2));
		canvas.progressLevel = 19;
		// 0x12345678 needs all four bytes, -2 checks the sign, 70000 is above 65535 and 255 must
		// not come back as a signed byte.
		GameCanvas.killCount = 0x12345678;
		GameCanvas.headCount = -2;
		GameCanvas.bestWave = 31;
		BattleScene.level = 25;
		BattleScene.expAccum = 70000;
		BattleScene.rank = 20;
		BattleScene.rankExp = 255;
		store.writeRecord(2, canvas.buildSaveData());
		canvas.progressLevel = 0;
		GameCanvas.killCount = GameCanvas.headCount = BattleScene.expAccum = BattleScene.rankExp = 0;
		GameCanvas.bestWave = BattleScene.level = BattleScene.rank = 0;
		byte[] record = store.readRecord(2);
		assertEquals(20, record.length);
		canvas.loadSaveData(record);
		assertEquals(19, canvas.progressLevel);
		assertEquals(0x12345678, GameCanvas.killCount);
		assertEquals(-2, GameCanvas.headCount);
		assertEquals(31, GameCanvas.bestWave);
		assertEquals(25, BattleScene.level);
		assertEquals(70000, BattleScene.expAccum);
		assertEquals(20, BattleScene.rank);
		assertEquals(255, BattleScene.rankExp);
		byte[] flags = { 2, 1, 0, 1, 0 };
		store.writeRecord(4, flags);
		assertArrayEquals(flags, store.readRecord(4));
		// Writing record 4 left record 2 as it was.
		assertArrayEquals(record, store.readRecord(2));
	}
}
