import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Stage 1-1 played through GameCanvas state -7 and the real BattleScene. */
public class BattleTest {
	static World w() {
		return GameCanvas.battle.world;
	}

	static Sprite hero() {
		return w().sprites[w().heroId];
	}

	/** The map actor with the given sprite id (GameData.actors). */
	static Sprite actor(int id) {
		// Searches only map actors; pool slots are not included. Returns null if the id is absent.
		for (int i = 0; i < w().npcCount; i++) {
			if (w().sprites[i].id == id) {
				return w().sprites[i];
			}
		}
		return null;
	}

	static void hold(int key, int n) {
		int code = GameDriver.keyCode(key);
		GameDriver.canvas.keyPressed(code);
		GameDriver.frames(n);
		// The release takes effect on the extra frame.
		GameDriver.canvas.keyReleased(code);
		GameDriver.frames(1);
	}

	/** Goes to the stage screen, then starts a stage at the given map as handleStageMenuKey does. */
	static void enter(int map) {
		// Two frames let the stage screen take over before the fields are set.
		GameCanvas.nextState = -13; // the stage screen, where 开始游戏 starts a stage
		GameDriver.frames(2);
		GameCanvas.gameStarted = false;
		BattleScene.targetMapId = (short) map;
		BattleScene.entryPoint = -1;
		// The stage entry scales this by 10; loadingFadeProgressThenHud expects 180.
		BattleScene.timeLimit = (short) (GameData.stageData[0][3] * 10);
		BattleScene.heroIndex = GameData.stageData[0][4];
		BattleScene.elapsedTime = 0;
		BattleScene.killCount = 0;
		BattleScene.eliteKillCount = 0;
		BattleScene.gainedExp = 0;
		BattleScene.energy = 0;
		BattleScene.survivalMode = false;
		// Cleared so the map's entry events run again, since they need visits below 10.
		for (int i = 0; i < BattleScene.areaVisits.length; ++i) {
			BattleScene.areaVisits[i] = 0;
		}
		BattleScene.waveNumber = 0;
		BattleScene.level = 1;
		BattleScene.rank = 1;
		// State -7 loads and starts the battle.
		GameCanvas.nextState = -7;
		GameDriver.frames(1);
	}

	/** Hits the enemy, kept in front of the hero with 1 health, until it falls. */
	static void kill(Sprite enemy) {
		enemy.hp = 1;
		// Capped at 100 tries. The enemy is placed again every frame, and attacks are pressed only
		// while the hero stands in state 2.
		for (int i = 0; i < 100 && enemy.hp > 0; i++) {
			inFront(enemy, 20);
			if (hero().state == 2) {
				GameDriver.press(5);
			} else {
				GameDriver.frames(1);
			}
		}
		assertEquals(0, enemy.hp);
	}

	static void untilBattle() {
		// Waits until battle state 41 with stateTimer back at 0, for at most 60 frames.
		for (int i = 0; i < 60 && (GameCanvas.battle.curState != 41 || GameCanvas.stateTimer != 0); i++) {
			GameDriver.frames(1);
		}
		assertEquals(41, GameCanvas.battle.curState);
	}

	/** Puts every enemy but the given ones out of play. */
	static void only(int[] ids) {
		for (int i = 1; i < w().npcCount; i++) {
			Sprite s = w().sprites[i];
			// Sprites of type 161 are kept whatever the ids.
			boolean keep = s.type == 161;
			for (int j = 0; j < ids.length; j++) {
				keep |= s.id == ids[j];
			}
			if (!keep) {
				s.state = 0;
			}
		}
	}

	static void inFront(Sprite s, int dx) {
		s.x = hero().x + dx;
		s.y = hero().y;
		// Placed to the hero's right, facing left toward the hero.
		s.dir = 3;
		s.cooldown = 1000;
	}

	@Before
	public void start() throws Exception {
		boot();
	}

	/** Starts the game and goes to the main menu once per JVM. */
	static void boot() throws Exception {
		GameDriver.start();
		// The menu is reached only once per JVM; later calls skip the key presses.
		if (GameCanvas.currentState > -6) {
			assertTrue(GameDriver.until(-3, 300));
			GameDriver.press(5);
			assertTrue(GameDriver.until(-5, 200));
			GameDriver.press(5);
			assertTrue(GameDriver.until(-6, 100));
		}
		// A fixed seed makes criticals and AI repeatable.
		GameCanvas.random = new Random(7);
	}

	@Test
	public void loadingFadeProgressThenHud() {
		enter(1);
		boolean faded = false;
		boolean bar = false;
		for (int i = 0; i < 40 && GameCanvas.battle.curState != 41; i++) {
			GameDriver.frames(1);
			faded |= GameCanvas.battle.curState == 40 && GameCanvas.stateTimer > 0;
			// progress bar frame at (33, 96), filled from (34, 97)
			bar |= GameCanvas.stateTimer == 0 && GameDriver.pixel(33, 96) == 0xffffff
					&& GameDriver.pixel(35, 99) == 0xffffff && GameDriver.pixel(140, 99) == 0;
		}
		assertTrue(faded);
		assertTrue(bar);
		untilBattle();
		GameDriver.frames(1);
		assertEquals(16581120, GameDriver.pixel(20, 186)); // health bar
		// Masked so only the kept bits are compared.
		assertEquals(0xfffff8 & 0xffffc8, GameDriver.pixel(100, 186) & 0xffffc8); // digits of health
		assertEquals(0x5a3c14, GameDriver.pixel(16, 2)); // time counter frame
		// 18 x 10 from the stage data.
		assertEquals(180, BattleScene.timeLimit);
		BattleScene.energy = 60;
		GameDriver.frames(1);
		assertEquals(0x013afe, GameDriver.pixel(20, 199)); // energy bar
		// -1 means no enemy has been hit yet.
		assertEquals(-1, BattleScene.lastHitSprite);
		Sprite enemy = actor(1);
		only(new int[] { 1 });
		inFront(enemy, 20);
		GameDriver.press(5);
		GameDriver.frames(3);
		assertEquals(1, BattleScene.lastHitSprite);
		assertTrue(enemy.hp < enemy.maxHp);
		assertEquals(16581120, GameDriver.pixel(93, 21)); // last enemy's health bar
		assertEquals(0xc87828, GameDriver.pixel(140, 6)); // its element icon
	}

	@Test
	public void heroMovesStopsAtWallsAndEdgesAndSlidesRoundCorners() {
		enter(1);
		untilBattle();
		only(new int[0]);
		Sprite h = hero();
		int x0 = h.x;
		hold(6, 5);
		assertTrue(h.x > x0);
		assertEquals(1, h.dir);
		hold(4, 40);
		assertEquals(0, h.box(50)[0]); // left map edge
		assertEquals(1, h.facing());
		// under the wall block (columns 8-9, rows 3-4): up stops at its bottom
		h.x = 136;
		h.y = 100;
		hold(2, 10);
		assertEquals(88, h.y);
		// half under the block's left corner: slides left into the open column, then goes up
		h.x = 125;
		h.y = 100;
		hold(2, 12);
		assertEquals(121, h.x);
		assertTrue(h.y < 80);
		// moving right with the top of the body in the block's row: slides down past the corner
		h.x = 100;
		h.y = 84;
		hold(6, 12);
		assertEquals(88, h.y);
		assertTrue(h.x > 160);
	}

	@Test
	public void attackChainsUpToComboLimit() {
		enter(1);
		untilBattle();
		Sprite enemy = actor(1);
		only(new int[] { 1 });
		inFront(enemy, 20);
		enemy.hp = enemy.maxHp = 1000;
		assertEquals(3, BattleScene.maxCombo);
		GameDriver.press(5);
		assertEquals(4, hero().state);
		assertEquals(1, BattleScene.comboCount);
		GameDriver.press(5); // too early: the window is not open yet
		assertEquals(1, BattleScene.comboCount);
		int chained = 1;
		for (int i = 0; i < 40; i++) {
			if (BattleScene.comboReady > 0) {
				GameDriver.press(5);
				chained = Math.max(chained, BattleScene.comboCount);
				inFront(enemy, 20);
			} else {
				GameDriver.frames(1);
			}
		}
		assertEquals(3, chained);
		// At least 12 per hit, over three hits.
		assertTrue(enemy.hp <= 1000 - 3 * 12);
		GameDriver.frames(20);
		assertEquals(2, hero().state); // back to standing after the last hit
	}

	@Test
	public void specialSkillSpendsEnergyWhichRefills() {
		enter(1);
		untilBattle();
		Sprite enemy = actor(1);
		only(new int[] { 1 });
		inFront(enemy, 60);
		// One below the 50 the skill costs: 60 drops to 10.
		BattleScene.energy = 49;
		GameDriver.press(7);
		assertEquals(2, hero().state);
		BattleScene.energy = 60;
		GameDriver.press(7);
		assertEquals(9, hero().state);
		assertEquals(10, BattleScene.energy);
		boolean knocked = false;
		for (int i = 0; i < 12; i++) {
			GameDriver.frames(1);
			knocked |= enemy.state == 11;
		}
		assertTrue(knocked); // the skill's bullet (type 76) hits heavy
		int e = BattleScene.energy;
		GameDriver.frames(45);
		// Refills by 3 over 45 frames.
		assertEquals(e + 3, BattleScene.energy);
	}

	/** Runs the AI with an unhurt hero left of the enemy; returns the states seen (bit per state). */
	static int watch(Sprite enemy, int frames) {
		int seen = 0;
		boolean faced = false;
		for (int i = 0; i < frames; i++) {
			hero().hp = hero().maxHp;
			hero().state = 2;
			// close enough to strike for the first half, then at skill range
			hero().x = enemy.x - (i < frames / 2 ? 30 : 90);
			hero().y = enemy.y;
			GameDriver.frames(1);
			// One bit per state number seen.
			seen |= 1 << enemy.state;
			faced |= enemy.x > hero().x && enemy.facing() == 1;
		}
		assertTrue(faced);
		return seen;
	}

	@Test
	public void enemiesOfEachFamilyWalkFaceAttackAndUseSkills() {
		enter(1);
		untilBattle();
		only(new int[] { 1, 3 });
		actor(3).x = 1000; // out of sight: not updated
		actor(1).x = 250;
		int basic = watch(actor(1), 300);
		assertTrue((basic & 1 << 3) != 0);
		assertTrue((basic & 1 << 4) != 0);
		actor(1).state = 0;
		actor(3).x = 250;
		int skilled = watch(actor(3), 600);
		assertTrue((skilled & 1 << 3) != 0);
		// Either skill state, 7 or 8.
		assertTrue((skilled & (1 << 7 | 1 << 8)) != 0);
		enter(2);
		untilBattle();
		only(new int[] { 2 });
		actor(2).x = 250;
		int boss = watch(actor(2), 600);
		assertTrue((boss & 1 << 3) != 0);
		assertTrue((boss & 1 << 4) != 0);
		assertTrue((boss & 1 << 8) != 0);
	}

	@Test
	public void hurtKnockdownDyingKillsDropsAndItems() {
		enter(1);
		untilBattle();
		Sprite enemy = actor(2); // drops an item
		only(new int[] { 2 });
		hero().hp = 10;
		inFront(enemy, 20);
		enemy.hp = 30;
		int seen = 0;
		int anims = 0;
		for (int i = 0; i < 80 && enemy.state != 0; i++) {
			if (hero().state == 2) {
				inFront(enemy, 20);
				GameDriver.press(5);
			} else {
				GameDriver.frames(1);
			}
			seen |= 1 << enemy.state;
			// Bits 1, 2 and 4 mark the hurt, knockdown and dying animations.
			anims |= enemy.state == 5 && enemy.anim >= 17 && enemy.anim <= 18 ? 1 : 0;
			anims |= enemy.state == 11 && enemy.anim >= 35 && enemy.anim <= 36 ? 2 : 0;
			anims |= enemy.state == 6 && enemy.anim >= 19 && enemy.anim <= 20 ? 4 : 0;
		}
		assertEquals(1 << 5 | 1 << 11 | 1 << 6, seen & (1 << 5 | 1 << 11 | 1 << 6));
		assertEquals(7, anims);
		assertEquals(0, enemy.state);
		assertEquals(1, BattleScene.killCount);
		// This kill gives 20 exp.
		assertEquals(20, BattleScene.gainedExp);
		int drops = 0;
		for (int i = w().npcCount; i < w().sprites.length; i++) {
			// The drop fills a pool slot past the map actors.
			drops += w().sprites[i].type == 46 ? 1 : 0;
		}
		assertEquals(1, drops);
		// items 41-47 as onTouch says: attack buff, full energy, full health
		Sprite h = hero();
		GameDriver.frames(10);
		assertTrue(h.hp > 10); // the dropped item 46 flew to the hero
		GameCanvas.battle.spawnBullet(-1, (short) 41, 0, 0, (byte) -1, 0);
		GameCanvas.battle.spawnBullet(-1, (short) 44, 0, 0, (byte) -1, 0);
		GameDriver.frames(2);
		// The attack buff is half the hero's attack.
		assertEquals(h.attack / 2, BattleScene.attackBonus);
		assertEquals(BattleScene.maxEnergy, BattleScene.energy);
		GameCanvas.battle.spawnBullet(-1, (short) 45, 0, 0, (byte) -1, 0);
		GameDriver.frames(2);
		assertEquals(h.maxHp, h.hp);
	}

	@Test
	public void timeLimitRunsDownAndTheHeroFalls() {
		enter(1);
		untilBattle();
		only(new int[0]);
		BattleScene.timeLimit = 2;
		// 21 frames take one second off the limit.
		GameDriver.frames(21);
		assertEquals(1, BattleScene.timeLimit);
		boolean fell = false;
		for (int i = 0; i < 100 && GameCanvas.currentState == -7; i++) {
			GameDriver.frames(1);
			fell |= hero().state == 11 && hero().hp == 0;
		}
		assertTrue(fell);
		// State -32 follows the hero's fall.
		assertEquals(-32, GameCanvas.currentState);
	}

	@Test
	public void clearedAreaShowsGoOpensExitAndMinimap() {
		enter(1);
		untilBattle();
		Sprite exit = actor(10);
		hero().x = exit.x - 30;
		hero().y = exit.y;
		hold(6, 10); // not clear yet: the exit stays shut
		assertEquals(41, GameCanvas.battle.curState);
		hero().x = 100;
		kill(actor(1));
		kill(actor(2));
		kill(actor(3));
		assertTrue(BattleScene.waveClear);
		boolean go = false;
		for (int i = 0; i < 8; i++) {
			GameDriver.frames(1);
			for (int x = 70; x < 106; x++) {
				for (int y = 50; y < 50 + GameCanvas.fontHeight; y++) {
					go |= StagesTest.near(GameDriver.pixel(x, y), 0xff0000); // outline of "GO"
				}
			}
		}
		assertTrue(go);
		hero().x = exit.x - 30;
		hero().y = exit.y;
		hold(6, 10);
		untilBattle();
		assertEquals(2, BattleScene.currentMapId);
		assertEquals(1, BattleScene.areaIndex);
		// Visits of 10 or more stop area 0's entry events from running again.
		assertTrue(BattleScene.areaVisits[0] >= 10);
		// Key 9 opens the map screen (52) and key 11 closes it; two presses of 9 also return to
		// 41.
		GameDriver.press(9);
		assertEquals(52, GameCanvas.battle.curState);
		GameDriver.frames(1);
		assertEquals(9305974, GameDriver.pixel(110, 70)); // this room
		assertEquals(16766548, GameDriver.pixel(40, 70)); // the cleared room
		GameDriver.press(11);
		assertEquals(41, GameCanvas.battle.curState);
		GameDriver.press(9);
		GameDriver.press(9);
		assertEquals(41, GameCanvas.battle.curState);
	}

	@Test
	public void bossDeathEndsTheStageWithResultsStatsAndSave() {
		enter(2);
		untilBattle();
		Sprite boss = actor(2);
		only(new int[] { 2 });
		boss.skill3Chance = 0; // no dodge
		kill(boss);
		GameDriver.frames(2);
		assertEquals(50, GameCanvas.battle.curState);
		assertEquals(1, BattleScene.eliteKillCount);
		// 180 s left: 20 + 54 time points + 40 for full health = 114 -> S
		assertEquals(5, GameCanvas.results[0]);
		BattleScene.gainedExp = 2000;
		GameDriver.press(5);
		assertEquals(51, GameCanvas.battle.curState);
		assertEquals(2, BattleScene.level);
		assertEquals(2, BattleScene.rank);
		GameDriver.press(5); // shows the popup
		assertEquals(51, GameCanvas.battle.curState);
		GameDriver.press(5);
		GameDriver.frames(2);
		assertEquals(-13, GameCanvas.currentState);
		assertEquals(1, GameDriver.canvas.progressLevel);
		// The stage's grade S is stored in record 3.
		assertEquals(5, GameCanvas.recordStore.readRecord(3)[0]);
		assertEquals(2, GameCanvas.recordStore.readRecord(2)[9]);
		assertFalse(GameCanvas.battle.curState == 41);
	}
}
