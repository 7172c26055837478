import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The twenty stages: their data, each played from the stage screen to its results, chapters, records, THE END. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest {
	static Sprite hero() {
		World w = GameCanvas.battle.world;
		return w.sprites[w.heroId];
	}

	/** Ids of the maps a stage passes through, following the exits from its start map (World.loadMap reads them). */
	@Test
	public void a_everyStageLoadsWithEntriesExitsAndAnEnd() throws Exception {
		GameDriver.start();
		for (int s = 0; s < 20; s++) {
			short[][] rooms = GameData.mapRooms[s];
			// Every room but one has a link.
			assertEquals(rooms.length - 1, GameData.mapLinks[s].length);
			boolean[] areas = new boolean[rooms.length];
			int map = GameData.stageData[s][0];
			int entry = -1;
			boolean ends = false;
			assertTrue(GameData.stageData[s][2] >= 1);
			assertTrue(GameData.stageData[s][3] > 0);
			// At most one pass per room, so exits that loop back still end the walk. The areas
			// check below catches a room entered twice.
			for (int n = 0; n <= rooms.length && !ends; n++) {
				World w = new World();
				w.loadMap("" + map);
				w.loadLayer(0);
				// The entry waypoint is the one named by the previous map's exit, or -1 for the
				// stage's first map.
				BattleScene.entryPoint = (short) entry;
				w.prepare(0, false);
				Sprite h = w.sprites[w.heroId];
				assertTrue("entry " + entry + " of map " + map, entry == -1 || h.x == waypoint(w, entry).x);
				assertEquals(0, w.tileAt(h.x, h.y - 1)); // the hero stands on open ground
				assertFalse(areas[BattleScene.areaIndex]);
				areas[BattleScene.areaIndex] = true;
				int exits = 0;
				for (int i = 1; i < w.npcCount; i++) {
					Trigger t = w.sprites[i].trigger;
					if (t.action == -3) {
						exits++;
						map = t.param;
						entry = t.targetId;
						assertNotNull(GameData.maps[map]);
					}
					// The stage ends in a map with an actor of type 26 to 35 whose death
					// (condition 2) runs action -24.
					ends |= t.action == -24 && t.condition == 2 && w.sprites[i].type >= 26 && w.sprites[i].type <= 35;
				}
				// Every other map has exactly one exit.
				assertEquals(ends ? 0 : 1, exits);
			}
			assertTrue("stage " + s + " ends", ends);
			for (int i = 0; i < areas.length; i++) {
				assertTrue("stage " + s + " room " + i, areas[i]);
			}
		}
	}

	static Waypoint waypoint(World w, int id) {
		for (int i = 0; i < w.waypointCount; i++) {
			if (w.waypoints[i].id == id) {
				return w.waypoints[i];
			}
		}
		return null;
	}

	/** Clears each area with the hero's own hits, walks into its exit, and kills the last area's boss. */
	static void play(int stage) {
		// At most four areas. State 50 (the results) stops the walk early.
		for (int area = 0; area < 4 && GameCanvas.battle.curState != 50; area++) {
			StoryTest.skipEvent(); // the safe area's entering event in stage 1-1
			World w = GameCanvas.battle.world;
			Sprite exit = null;
			for (int i = 1; i < w.npcCount; i++) {
				Sprite e = w.sprites[i];
				if (e.type == 161) {
					exit = e;
				} else if (e.state != 0 && e.type <= 35) {
					// One hp, so a single landed hit kills.
					e.hp = 1;
					e.skill3Chance = 0; // no dodge
					for (int k = 0; k < 100 && e.hp > 0; k++) {
						// The hero is kept at full health and the enemy is held still in front of
						// him, facing him, with a long cooldown, so it cannot kill him or move
						// away.
						hero().hp = hero().maxHp;
						e.x = hero().x + 20;
						e.y = hero().y;
						e.dir = 3;
						e.cooldown = 1000;
						BattleScene.energy = BattleScene.maxEnergy;
						if (hero().state == 2) {
							GameDriver.press(e.level == 2 ? 7 : 5); // only a skill finishes an elite of level 2
						} else {
							GameDriver.frames(1);
						}
					}
					assertEquals("stage " + stage + " enemy " + e.type, 0, e.hp);
				}
			}
			GameDriver.frames(2);
			if (exit != null) {
				assertTrue(BattleScene.waveClear);
				if (BattleScene.currentMapId == 4) {
					assertTrue(hint()); // 按9键查看地图 once the area is clear
				}
				// Placed 30 pixels short of the exit, then key 6 is held for ten frames to walk
				// into it. State 40 follows.
				hero().x = exit.x - 30;
				hero().y = exit.y;
				int code = GameDriver.keyCode(6);
				GameDriver.canvas.keyPressed(code);
				GameDriver.frames(10);
				GameDriver.canvas.keyReleased(code);
				GameDriver.frames(1);
				assertEquals(40, GameCanvas.battle.curState);
			}
		}
		assertEquals("stage " + stage, 50, GameCanvas.battle.curState);
	}

	/** Each stage from the stage screen to its results and stats, then on to the next stage or chapter as onStatsKey says. */
	@Test
	public void b_eachStageFromTheStageScreenToItsResultsThenTheNextStageOrChapter() throws Exception {
		BattleTest.boot();
		GameCanvas canvas = GameDriver.canvas;
		// Without this, the stage gate at 1-3 would ask for a purchase.
		canvas.flags[0] = 2; // what the paid 开启关卡 grant sets
		GameDriver.press(5); // 新游戏 with no progress: the chapter screen
		assertEquals(-14, GameCanvas.currentState);
		GameDriver.press(5);
		for (int s = 0; s < 20; s++) {
			assertEquals(-13, GameCanvas.currentState);
			// Stage s is stage s % 4 of chapter s / 4. For example, s = 6 is the third stage of
			// chapter 1.
			assertEquals(s / 4, canvas.chapterIndex);
			assertEquals(s % 4, canvas.stageIndex);
			GameDriver.press(5); // 开始游戏
			assertEquals(-7, GameCanvas.currentState);
			assertEquals(GameData.stageData[s][0], BattleScene.targetMapId);
			assertEquals(s, BattleScene.waveNumber);
			play(s);
			assertTrue(GameCanvas.results[s] >= 0);
			GameDriver.press(5);
			assertEquals(51, GameCanvas.battle.curState);
			for (int k = 0; k < 3 && GameCanvas.currentState == -7 && GameCanvas.battle.curState == 51; k++) {
				GameDriver.press(5); // a level-up popup takes one more press
			}
			GameDriver.frames(2);
			assertEquals(s + 1, canvas.progressLevel);
			// After 5-4 comes THE END (43). After a chapter's fourth stage, the chapter screen
			// opens on the next chapter.
			if (s == 19) {
				assertEquals(43, GameCanvas.battle.curState);
			} else if (s % 4 == 3) {
				assertEquals(-14, GameCanvas.currentState);
				assertEquals(s / 4 + 1, canvas.chapterIndex);
				GameDriver.press(5);
			}
		}
		// Byte 8 of record 2 is the progress: all 20 stages.
		assertEquals(20, GameCanvas.recordStore.readRecord(2)[8]);
	}

	/** THE END after 5-4; a key goes to the main menu with 继续游戏 chosen. */
	@Test
	public void c_theEndThenTheMainMenu() {
		assertEquals(43, GameCanvas.battle.curState);
		GameDriver.frames(1);
		boolean text = false;
		for (int x = 60; x < 116; x++) {
			for (int y = 89; y < 89 + GameCanvas.fontHeight; y++) {
				text |= GameDriver.pixel(x, y) != 0;
			}
		}
		assertTrue(text);
		assertEquals(0, GameDriver.pixel(88, 150));
		GameDriver.press(5);
		GameDriver.frames(1);
		assertEquals(-6, GameCanvas.currentState);
		assertEquals(0, GameDriver.canvas.selectedIndex);
		assertEquals("继续游戏", Texts.titleMenu[GameDriver.canvas.selectedIndex]);
	}

	/** 游戏记录 lists every stage's grade in its rank colour. */
	@Test
	public void d_recordsShowTheGradeOfEveryStagePlayed() {
		MenuTest.choose(3);
		GameDriver.press(5);
		assertEquals(-15, GameCanvas.currentState);
		byte[] saved = GameCanvas.recordStore.readRecord(3);
		for (int row = 0; row < 5; row++) {
			GameDriver.frames(1);
			for (int i = 0; i < 4; i++) {
				int s = row * 4 + i;
				assertEquals(GameCanvas.results[s], saved[s]);
				// the grade is drawn in its rank colour: another colour there changes its pixels
				int colour = GameData.rankColors[GameCanvas.results[s] / 2];
				long shown = StoryTest.area(110, 85 + i * 20, 45, GameCanvas.fontHeight);
				GameData.rankColors[GameCanvas.results[s] / 2] = 0xff00ff;
				GameDriver.frames(1);
				assertTrue("stage " + s, shown != StoryTest.area(110, 85 + i * 20, 45, GameCanvas.fontHeight));
				// Restores the table, since it is static and shared with later tests.
				GameData.rankColors[GameCanvas.results[s] / 2] = colour;
				GameDriver.frames(1);
			}
			// 8 turns to the next row of four stages.
			GameDriver.press(8);
		}
	}

	/** The red outline of the minimap hint (drawn from y 100, on green ground). */
	static boolean hint() {
		GameDriver.frames(1);
		boolean seen = false;
		for (int x = 40; x < 136; x++) {
			for (int y = 100; y < 100 + GameCanvas.fontHeight; y++) {
				int c = GameDriver.pixel(x, y);
				seen |= (c >> 16) > 0xa0 && (c >> 8 & 255) < 0x40 && (c & 255) < 0x40;
			}
		}
		return seen;
	}

	/** Each channel within 24 of the colour (the font is drawn smoothed). */
	static boolean near(int c, int colour) {
		// Shifts 0, 8 and 16 compare blue, green and red. Bits above 24 are not compared.
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((c >> shift & 255) - (colour >> shift & 255)) > 24) {
				return false;
			}
		}
		return true;
	}
}
