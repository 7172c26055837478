import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 生存模式 (state -17): its screen, waves on map 100, the fall, the result and what it saves (on the file record store). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SurvivalTest {
	static World w() {
		return GameCanvas.battle.world;
	}

	static Sprite hero() {
		return w().sprites[w().heroId];
	}

	/** From the main menu to the survival screen, then 开始游戏. */
	static void start() {
		MenuTest.choose(2);
		GameDriver.press(5);
		assertEquals(-17, GameCanvas.currentState);
		GameDriver.press(8);
		GameDriver.press(8);
		GameDriver.press(5);
	}

	/** Enemies of the wave in play (pool slots), by type. */
	static int count(int type) {
		int n = 0;
		// Wave enemies live in the pool slots after the map's actors (npcCount on).
		for (int i = w().npcCount; i < w().sprites.length; i++) {
			Sprite s = w().sprites[i];
			// A negative type counts every enemy type from 6 to 35.
			n += s.state != 0 && s.hp > 0 && (s.type == type || type < 0 && s.type >= 6 && s.type <= 35) ? 1 : 0;
		}
		return n;
	}

	/** Kills one enemy of the wave with the hero's hits; returns its slot. */
	static int killOne() {
		for (int i = w().npcCount; i < w().sprites.length; i++) {
			Sprite e = w().sprites[i];
			if (e.state != 0 && e.hp > 0 && e.type >= 6 && e.type <= 35) {
				e.hp = 1;
				for (int k = 0; k < 100 && e.hp > 0; k++) {
					hero().hp = hero().maxHp;
					e.x = hero().x + 20;
					e.y = hero().y;
					e.dir = 3;
					e.cooldown = 1000;
					if (hero().state == 2) {
						GameDriver.press(5);
					} else {
						GameDriver.frames(1);
					}
				}
				assertEquals(0, e.hp);
				return i;
			}
		}
		return -1;
	}

	static int[] counter() {
		int[] rgb = new int[40 * 24];
		// The 40x24 area at (20, 2), where the wave counter is drawn.
		GameDriver.screen.getRGB(rgb, 0, 40, 20, 2, 40, 24);
		return rgb;
	}

	/** Knocks the hero down and gives up in the menu that opens (放弃): the defeat fade, then the survival result. */
	static void fall() {
		hero().hp = 0;
		GameCanvas.battle.setState(w().heroId, (byte) 11);
		assertTrue(GameDriver.until(-32, 100));
		// Two steps down to 放弃.
		GameDriver.press(8);
		GameDriver.press(8);
		GameDriver.press(5);
		for (int i = 0; i < 60 && GameCanvas.battle.curState != 53; i++) {
			GameDriver.frames(1);
		}
		assertEquals(53, GameCanvas.battle.curState);
	}

	/** The survival screen: its rules, and the summon list it opens and comes back from (PurchaseTest answers its purchase). */
	@Test
	public void a_survivalScreenShowsItsRulesAndTheSummonList() throws Exception {
		RecordsTest.boot();
		GameDriver.press(5);
		assertTrue(GameDriver.until(-6, 20));
		// A fixed seed, so the waves come out the same on every run.
		GameCanvas.random = new Random(7);
		MenuTest.choose(2);
		GameDriver.press(5);
		assertEquals(-17, GameCanvas.currentState);
		boolean rules = false; // the rules text, in its colour, between the first two buttons
		for (int x = 10; x < 166; x++) {
			for (int y = 60; y < 130; y++) {
				rules |= StagesTest.near(GameDriver.pixel(x, y), 8184575);
			}
		}
		assertTrue(rules);
		GameDriver.press(8);
		GameDriver.press(5); // 召唤铠甲: the summon list, and back
		assertEquals(-16, GameCanvas.currentState);
		GameDriver.press(11);
		assertEquals(-17, GameCanvas.currentState);
		assertEquals(2, GameDriver.canvas.focusIndex);
		GameDriver.press(11);
		assertEquals(-6, GameCanvas.currentState);
	}

	@Test
	public void b_wavesFromBothSidesCounterUpBossAtWaveEleven() {
		GameDriver.canvas.progressLevel = 20;
		start();
		assertEquals(-7, GameCanvas.currentState);
		BattleTest.untilBattle();
		assertTrue(BattleScene.survivalMode);
		assertEquals(100, BattleScene.currentMapId);
		// Test d relies on this pool size of 65.
		assertEquals(65, GameData.bulletPoolSize);
		boolean left = false;
		boolean right = false;
		int kills = 0;
		for (int wave = 0; wave < 3; wave++) {
			assertEquals(wave, BattleScene.waveNumber);
			GameDriver.frames(1);
			int[] shown = counter();
			for (int k = 0; k < 40 && BattleScene.waveNumber == wave; k++) {
				for (int i = w().npcCount; i < w().sprites.length; i++) {
					Sprite s = w().sprites[i];
					if (s.state != 0 && s.hp > 0 && s.type <= 35) {
						// Beyond 10 pixels past either side of the 176-pixel view: sent in from
						// off screen.
						left |= s.x < w().camera.x - 10;
						right |= s.x > w().camera.x + 186;
					}
				}
				killOne();
				kills++;
			}
			assertEquals(wave + 1, BattleScene.waveNumber);
			GameDriver.frames(1);
			assertFalse(java.util.Arrays.equals(shown, counter()));
		}
		assertTrue(left && right);
		// 6 + 4 * 0 / 3 = 6, 6 + 4 / 3 = 7, 6 + 8 / 3 = 8.
		assertEquals(6 + 7 + 8, kills); // 6 + 4 * wave / 3 each, the rest sent as the first ones fall
		assertEquals(kills, BattleScene.killCount);
		// an enemy sent in a wave is not brought back or healed by the map actors' respawn delay
		Sprite s = null;
		for (int i = w().npcCount; s == null; i++) {
			s = w().sprites[i].state != 0 && w().sprites[i].type <= 35 ? w().sprites[i] : null;
		}
		s.hp = 3;
		s.cooldown = 1000;
		// 320 frames held 120 pixels from the hero, with a long cooldown: time enough for the
		// respawn delay to act if it touched this enemy.
		for (int i = 0; i < 320; i++) {
			hero().hp = hero().maxHp;
			s.x = hero().x + 120;
			GameDriver.frames(1);
		}
		assertEquals(3, s.hp);
		// Wave 11 gets a boss because (11 - 1) % 10 == 0.
		BattleScene.waveNumber = 10;
		for (int i = 0; i < 40 && BattleScene.waveNumber == 10; i++) {
			killOne();
		}
		assertEquals(1, count(31)); // the boss of wave 11 (as waveNumber counts)
		for (int i = 0; i < 40 && BattleScene.waveNumber == 11; i++) {
			killOne();
		}
		assertEquals(0, count(31));
		assertTrue(BattleScene.eliteKillCount >= 1);
	}

	@Test
	public void c_theFallShowsTheResultThenFiveSavesAndGoesToTheMenu() {
		// waveNumber counts from 0, so the number of waves reached is one more.
		int waves = BattleScene.waveNumber + 1;
		int kills = BattleScene.killCount;
		int elites = BattleScene.eliteKillCount;
		fall();
		GameDriver.frames(1);
		assertEquals(waves, GameCanvas.bestWave);
		assertEquals(kills, GameCanvas.killCount);
		assertEquals(elites, GameCanvas.headCount);
		GameDriver.press(5);
		GameDriver.frames(2);
		assertEquals(-6, GameCanvas.currentState);
		assertEquals(0, GameDriver.canvas.selectedIndex); // 继续游戏
		byte[] saved = GameCanvas.recordStore.readRecord(2);
		assertEquals(waves, saved[19]);
		assertEquals(kills, saved[3]);
		assertEquals(elites, saved[7]);
	}

	/** A fallen wave enemy keeps its pool slot while the HUD shows its bar, so no bullet fired meanwhile takes it. */
	@Test
	public void d_aFallenEnemysBarNeverReadsABulletsSlot() {
		start();
		BattleTest.untilBattle();
		int slot = killOne();
		assertEquals(slot, BattleScene.lastHitSprite);
		while (BattleScene.lastHitTimer > 0) {
			// Whenever the fallen enemy's slot reads free, fires up to 65 bullets (the pool size)
			// so one would take that slot while its bar is still shown.
			for (int k = 0; k < 65 && w().sprites[slot].state == 0; k++) {
				GameCanvas.battle.spawnBullet(-1, (short) 83, hero().x, hero().y - 100, (byte) 1, 1);
			}
			hero().hp = hero().maxHp;
			GameDriver.frames(1);
		}
		fall();
		GameDriver.press(5);
		GameDriver.frames(2);
	}

	/** spawnWave: 6 + 4w/3 enemies, part of them sent at once (4 + w/5, at most 10), a boss when (w - 1) % 10 == 0. */
	@Test
	public void e_spawnWaveCountsByWave() {
		start();
		BattleTest.untilBattle();
		// For example, w = 10 gives 6 + 40 / 3 = 19 enemies: 4 + 2 sent, 8 + 5 left. w = 31 gives
		// 6 + 124 / 3 = 47: 10 sent, 37 left, plus a boss.
		int[][] expected = { // w, A and B sent, A and B left, boss
				{ 0, 4, 1, 1, 0, 0 }, { 1, 4, 1, 2, 0, 0 }, { 10, 4, 2, 8, 5, 0 }, { 11, 4, 2, 8, 6, 1 },
				{ 21, 5, 3, 14, 12, 1 }, { 30, 6, 4, 19, 17, 0 }, { 31, 6, 4, 20, 17, 1 } };
		for (int k = 0; k < expected.length; k++) {
			for (int i = w().npcCount; i < w().sprites.length; i++) {
				// The pool is emptied first, so the counts are this wave's alone.
				w().sprites[i].state = 0;
			}
			BattleScene.waveNumber = (byte) expected[k][0];
			GameCanvas.battle.spawnWave();
			assertEquals(expected[k][1], count(8) + count(13));
			assertEquals(expected[k][2], count(18) + count(23));
			assertEquals(expected[k][3], BattleScene.spawnCounts[0]);
			assertEquals(expected[k][4], BattleScene.spawnCounts[1]);
			assertEquals(expected[k][5], count(31));
		}
	}

	/** The result adds the run's kills to the totals and keeps the best wave. */
	@Test
	public void f_bestWaveAndTotalsUpdate() {
		assertEquals(41, GameCanvas.battle.curState);
		int kills = GameCanvas.killCount;
		int best = GameCanvas.bestWave;
		// A run ending below the best wave leaves the best as it was.
		BattleScene.waveNumber = (byte) (best - 3);
		BattleScene.killCount = 5;
		BattleScene.eliteKillCount = 1;
		int elites = GameCanvas.headCount;
		fall();
		assertEquals(best, GameCanvas.bestWave);
		assertEquals(kills + 5, GameCanvas.killCount);
		assertEquals(elites + 1, GameCanvas.headCount);
		GameDriver.press(5);
		GameDriver.frames(2);
		start();
		BattleTest.untilBattle();
		// Reaching wave best + 4 (counted from 0) makes best + 5 the new best.
		BattleScene.waveNumber = (byte) (best + 4);
		fall();
		assertEquals(best + 5, GameCanvas.bestWave);
		// The second run killed nothing, so the total stays the same.
		assertEquals(kills + 5, GameCanvas.killCount);
	}
}
