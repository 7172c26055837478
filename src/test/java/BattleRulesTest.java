import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the battle rests on, checked on a live stage 1-1 (helpers from BattleTest). */
public class BattleRulesTest {
	@Before
	public void start() throws Exception {
		BattleTest.boot();
		BattleTest.enter(1);
		BattleTest.untilBattle();
		// Only enemy 1 stays in play.
		BattleTest.only(new int[] { 1 });
	}

	@Test
	public void elementTable() {
		BattleScene b = GameCanvas.battle;
		// 1 beats 2, 2 beats 5, 5 beats 3, 3 beats 4, 4 beats 1: half again as much; the other way round, half
		byte[][] strong = { { 1, 2 }, { 2, 5 }, { 5, 3 }, { 3, 4 }, { 4, 1 } };
		for (int i = 0; i < strong.length; i++) {
			assertEquals(150, b.applyElement(100, strong[i][0], strong[i][1], false));
			assertEquals(120, b.applyElement(100, strong[i][0], strong[i][1], true)); // softened against the hero
			assertEquals(50, b.applyElement(100, strong[i][1], strong[i][0], false));
		}
		// Equal elements, element 0, and a pair not in the cycle all leave damage unchanged.
		assertEquals(100, b.applyElement(100, (byte) 3, (byte) 3, false));
		assertEquals(100, b.applyElement(100, (byte) 0, (byte) 2, false));
		assertEquals(100, b.applyElement(100, (byte) 1, (byte) 3, false));
	}

	@Test
	public void damageFollowsAttackDefenceCriticalsAndElements() {
		BattleScene b = GameCanvas.battle;
		World w = b.world;
		Sprite hero = BattleTest.hero();
		Sprite enemy = BattleTest.actor(1);
		int e = 1;
		BattleScene.comboCount = 1;
		// A single blow with no criticals keeps the damage exact.
		BattleScene.critChance = 0;
		assertEquals(4, hero.attack);
		assertEquals(4, hero.element);
		enemy.hp = enemy.maxHp = 500;
		enemy.defense = 5;
		b.dealDamage(0, e, false); // attack x 3 - defence
		assertEquals(500 - (4 * 3 - 5), enemy.hp);
		assertEquals(5, enemy.state); // hurt
		enemy.element = 1; // the hero's element 4 beats 1
		enemy.hp = 500;
		b.dealDamage(0, e, false);
		// (12 - 5) x 3 / 2 = 10, leaving 490.
		assertEquals(500 - (4 * 3 - 5) * 3 / 2, enemy.hp);
		enemy.element = 0;
		enemy.hp = 500;
		BattleScene.critChance = 100;
		b.dealDamage(0, e, false); // critical: 130..199 %
		// 7 x 130 / 100 = 9 and 7 x 199 / 100 = 13, so health ends between 487 and 491.
		assertTrue(enemy.hp <= 500 - 7 * 130 / 100 && enemy.hp >= 500 - 7 * 199 / 100);
		BattleScene.critChance = 0;
		enemy.hp = 500;
		// Cleared so the heavy blow is not lost to invincibility from an earlier hit.
		enemy.invincible = 0;
		b.dealDamage(0, e, true); // heavy: knocked down
		assertEquals(11, enemy.state);
		// a skill: its power x 3 - defence / 7
		hero.state = 9;
		enemy.hp = 500;
		enemy.defense = 14;
		b.dealDamage(0, e, false);
		// Defence 14 / 7 takes away 2.
		assertEquals(500 - (hero.skill3Power * 3 - 2), enemy.hp);
		hero.state = 2;
		// an elite (level 2) is left on 1 health by an ordinary blow
		enemy.level = 2;
		enemy.defense = 0;
		enemy.hp = 3;
		b.dealDamage(0, e, false);
		// A blow of 12 against 3 health still leaves 1.
		assertEquals(1, enemy.hp);
		// the hero always loses at least 1
		hero.defense = 100;
		hero.hp = 50;
		b.dealDamage(e, 0, false);
		// Defence far above attack still costs 1 health.
		assertEquals(49, hero.hp);
		assertTrue(w.effects[0].active > 0); // the sparks and numbers
	}

	@Test
	public void collisionRuleSaysWhichSideResolves() {
		BattleScene b = GameCanvas.battle;
		assertEquals(1, b.collisionRule((short) 0, (short) 2)); // hero handles enemies and items
		assertEquals(-1, b.collisionRule((short) 2, (short) 0));
		assertEquals(1, b.collisionRule((short) 2, (short) 2)); // enemies push each other
		assertEquals(-1, b.collisionRule((short) 6, (short) 2)); // the hero's bullets hit enemies
		assertEquals(0, b.collisionRule((short) 6, (short) 0)); // ... not the hero
		assertEquals(-1, b.collisionRule((short) 7, (short) 0)); // enemy bullets hit the hero
		assertEquals(0, b.collisionRule((short) 7, (short) 2));
		assertEquals(-1, b.collisionRule((short) 4, (short) 0)); // exits
		assertEquals(-1, b.collisionRule((short) 3, (short) 0)); // NPCs
		assertEquals(0, b.collisionRule((short) 4, (short) 2));
	}

	@Test
	public void tilesOneAndEightBlock() {
		World w = GameCanvas.battle.world;
		// (130, 50) is column 8, row 3, and (230, 100) is column 14, row 6.
		assertEquals(1, w.tileAt(130, 50)); // the wall block
		assertEquals(8, w.tileAt(230, 100)); // water
		assertEquals(0, w.tileAt(100, 100));
		assertEquals(1, w.tileAt(-1, 100)); // outside the map
		// y 144 is row 9, just past the map's rows.
		assertEquals(1, w.tileAt(100, 9 * 16));
		int[] box = { 100, 60, 14, 8 }; // right edge at 114, the block starts at 128
		assertEquals(14, w.clampMove(0, box, 1, 20, 0));
		assertEquals(20, w.clampMove(0, box, 1, 20, 1)); // free
		assertEquals(20, w.clampMove(0, box, 1, 20, 2)); // only the map's edge
		int[] up = { 100, 40, 14, 8 };
		assertEquals(8, w.clampMove(0, up, 0, 20, 0)); // the top wall rows end at 32
		int[] water = { 200, 100, 14, 8 };
		// Water starts at x 224; the right edge at 213 can move 10.
		assertEquals(10, w.clampMove(0, water, 1, 20, 0));
		assertEquals(20, w.clampMove(0, water, 1, 20, 3)); // bullets fly over water
		int[] edge = { 3, 100, 14, 8 };
		// x 3 can move left only 3 before the map edge.
		assertEquals(3, w.clampMove(0, edge, 3, 10, 2));
	}

	/** Ends the stage with the hero on hp percent and seconds left; returns the grade. */
	static int grade(int hp, int secondsLeft) {
		BattleTest.enter(2);
		BattleTest.untilBattle();
		Sprite hero = BattleTest.hero();
		hero.hp = hero.maxHp * hp / 100;
		// Seconds left in the stage; state 50 is the results screen.
		BattleScene.timeLimit = (short) secondsLeft;
		GameCanvas.battle.nextState = 50;
		GameDriver.frames(1);
		assertEquals(50, GameCanvas.battle.curState);
		// results[0] holds the grade.
		return GameCanvas.results[0];
	}

	@Test
	public void gradeFromTimeAndHealth() {
		// 20 + time left / 10 x 3 + health / 10 x 4: up to 30 E, 50 D, 70 C, 85 B, 95 A, above S
		assertEquals(0, grade(10, 10)); // 27
		assertEquals(1, grade(20, 10)); // 31
		assertEquals(2, grade(70, 10)); // 51
		assertEquals(3, grade(80, 100)); // 82
		assertEquals(4, grade(90, 100)); // 86
		assertEquals(4, grade(60, 170)); // 95
		assertEquals(5, grade(70, 170)); // 99
		assertTrue(grade(10, -1) <= 2); // no time limit (-1): time points from the time taken, no division by zero
	}

	/** From the results, gains exp and goes to the stats screen. */
	static void gain(int exp) {
		grade(100, 100);
		// Set after the results appear; pressing 5 applies it.
		BattleScene.gainedExp = exp;
		GameDriver.press(5);
		assertEquals(51, GameCanvas.battle.curState);
	}

	@Test
	public void experienceRaisesLevelAndRank() {
		BattleScene.expAccum = 0;
		BattleScene.rankExp = 0;
		// Exactly 1000 does not pass the level 1 cost, so the level stays 1.
		gain(1000); // must pass level x 1000
		assertEquals(1, BattleScene.level);
		assertEquals(1000, BattleScene.expAccum);
		BattleScene.expAccum = 0;
		BattleScene.rankExp = 0;
		// Rank 1 costs 1600, leaving 1 over.
		gain(1601); // level 1 -> 2 with 601 over; rank needs rank x 1600
		assertEquals(2, BattleScene.level);
		assertEquals(601, BattleScene.expAccum);
		assertEquals(2, BattleScene.rank);
		assertEquals(1, BattleScene.rankExp);
		BattleScene.level = 14;
		BattleScene.rank = 9;
		BattleScene.expAccum = 0;
		BattleScene.rankExp = 0;
		BattleTest.enter(2); // enter() resets level and rank: set them after
		BattleTest.untilBattle();
		BattleScene.level = 14;
		BattleScene.rank = 9;
		GameCanvas.battle.nextState = 50;
		GameDriver.frames(1);
		BattleScene.gainedExp = 100000;
		GameDriver.press(5);
		// The level stops at the cap, and spare exp stops at the cap x 1000.
		assertEquals(GameCanvas.maxLevel, BattleScene.level); // capped at 15
		assertEquals(15 * 1000, BattleScene.expAccum);
		assertEquals(GameCanvas.maxArmor, BattleScene.rank);
		// rankExp is held at 9 x 1600.
		assertEquals(9 * 1600, BattleScene.rankExp);
	}
}
