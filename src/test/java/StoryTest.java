import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Story: the event of stage 1-1's first area (map 0), the old man who talks, triggers and event actions. */
public class StoryTest {
	static BattleScene b() {
		return GameCanvas.battle;
	}

	@Before
	public void start() throws Exception {
		BattleTest.boot();
	}

	/** Enters stage 1-1, which starts in the safe area, map 0. */
	static void enterStage() {
		BattleTest.enter(GameData.stageData[0][0]);
		// Waits up to 40 frames for the event state (46).
		for (int i = 0; i < 40 && b().curState != 46; i++) {
			GameDriver.frames(1);
		}
		assertEquals(46, b().curState);
		assertEquals(0, BattleScene.targetMapId);
	}

	/** Plays the entering event through, skipping its dialog and script. */
	static void skipEvent() {
		// Stops only in battle (41) with no event running and the state timer at 0. Meanwhile, 11
		// closes a dialog (47) and 10 skips a script (45). The loop is capped at 300 frames.
		for (int i = 0; i < 300 && (b().curState != 41 || Hud.isRunning() || GameCanvas.stateTimer != 0); i++) {
			if (b().curState == 47) {
				GameDriver.press(11);
			} else if (b().curState == 45) {
				GameDriver.press(10);
			} else {
				GameDriver.frames(1);
			}
		}
		assertEquals(41, b().curState);
	}

	/** Sum of the pixels of a screen rectangle, to tell drawings apart. */
	static long area(int x, int y, int w, int h) {
		long sum = 0;
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				// Folded as sum * 31 + pixel, so the same pixels in another order give another
				// value. Overflow simply wraps.
				sum = sum * 31 + GameDriver.pixel(i, j);
			}
		}
		return sum;
	}

	/** Rightmost yellow (hint) pixel in the bottom-left hint row, -1 when none. */
	static int hintRight() {
		int right = -1;
		for (int y = 184 - GameCanvas.lineHeight; y < 184; y++) {
			for (int x = 0; x < 176; x++) {
				if (StagesTest.near(GameDriver.pixel(x, y), 0xffff00)) {
					right = Math.max(right, x);
				}
			}
		}
		return right;
	}

	/** Runs the given event table through Hud as event 0. */
	static void runOwnEvent(short[][][] table) {
		// Building a Hud with a table makes that table the event table. Tests that call this
		// restore GameData.scriptTable in finally.
		new Hud(b(), table);
		Hud.start(0);
	}

	@Test
	public void stageStartEventPlaysCutsceneDialogScriptHintThenBattle() {
		Texts.dialogTexts[0] = "1%n%2%n%3%n%4%n%5%n%6%n%7%n%8"; // eight lines: two pages or more with any font
		enterStage();
		assertTrue(Hud.isRunning());
		Sprite oldMan = BattleTest.actor(1);
		boolean watchedHimWhileHeroCame = false;
		for (int i = 0; i < 80 && b().curState == 46; i++) {
			GameDriver.frames(1);
			// 88 is half the 176-pixel screen: the camera centres on the old man while the hero
			// walks.
			watchedHimWhileHeroCame |= b().world.camera.x == oldMan.x - 88 && BattleTest.hero().state == 3;
		}
		assertTrue(watchedHimWhileHeroCame);
		assertEquals(180, BattleTest.hero().x); // walked along waypoints 1 and 2
		assertEquals(1, oldMan.facing()); // turned to the hero
		// the dialog: 5 turns its page, the right soft key closes it
		assertEquals(47, b().curState);
		assertTrue(GameCanvas.textBox.pageCount() > 1);
		long page = area(24, 68, 128, 60);
		GameDriver.press(5);
		assertEquals(47, b().curState);
		assertTrue(page != area(24, 68, 128, 60));
		GameDriver.press(11);
		GameDriver.frames(1);
		assertEquals(46, b().curState);
		// the script: speaker and line, 5 turns to the next line, the left soft key skips the rest
		for (int i = 0; i < 10 && b().curState != 45; i++) {
			GameDriver.frames(1);
		}
		assertEquals(45, b().curState);
		// The speaker's name box sits just above y 144, one font height plus 10 tall.
		int nameY = 144 - (GameCanvas.fontHeight + 10);
		long speaker = area(0, nameY, 100, GameCanvas.fontHeight + 10);
		long line = area(24, 148, 120, 40);
		GameDriver.press(5);
		GameDriver.frames(1);
		assertEquals(45, b().curState);
		assertTrue(speaker != area(0, nameY, 100, GameCanvas.fontHeight + 10)); // 老人, then the hero
		assertTrue(line != area(24, 148, 120, 40));
		GameDriver.press(10);
		assertEquals(46, b().curState);
		// the hint slides in at the bottom left
		int first = -1;
		int last = -1;
		for (int i = 0; i < 8; i++) {
			GameDriver.frames(1);
			int r = hintRight();
			if (r >= 0 && first < 0) {
				first = r;
			}
			last = r;
		}
		// A right edge that grows from frame to frame is the hint sliding in.
		assertTrue(first > 0 && last > first);
		// then the battle goes on, the camera back on the hero
		for (int i = 0; i < 60 && (b().curState != 41 || Hud.isRunning()); i++) {
			GameDriver.frames(1);
		}
		assertEquals(41, b().curState);
		assertFalse(Hud.isRunning());
		BattleTest.hold(4, 5);
		assertTrue(BattleTest.hero().x < 180);
		// The camera centres on the hero, but never goes left of 0.
		assertEquals(Math.max(0, BattleTest.hero().x - 88), b().world.camera.x);
	}

	@Test
	public void walkingUpToTheOldManAndPressing5OpensTalkMenu() {
		enterStage();
		skipEvent();
		Sprite hero = BattleTest.hero();
		hero.x = 100;
		int six = GameDriver.keyCode(6);
		GameDriver.canvas.keyPressed(six);
		for (int i = 0; i < 30 && hero.x < 178; i++) {
			GameDriver.frames(1);
		}
		GameDriver.canvas.keyReleased(six);
		GameDriver.frames(2);
		assertEquals(41, b().curState); // walking up alone opens nothing
		GameDriver.press(5);
		GameDriver.frames(1);
		assertEquals(48, b().curState);
		assertEquals(2, GameCanvas.optionList.total);
		assertEquals("对话", GameCanvas.optionList.items[0].lines[0]);
		assertEquals("清除污染兽", GameCanvas.optionList.items[1].lines[0]);
		assertEquals(0xffffff, GameDriver.pixel(20, 48 + GameCanvas.lineHeight + 4)); // the cursor on 对话
		// Down, then up, leaves the cursor on 对话.
		GameDriver.press(8);
		GameDriver.press(2);
		// 对话 runs his script (two lines), then back to the battle
		GameDriver.press(5);
		GameDriver.frames(1);
		assertEquals(45, b().curState);
		assertEquals(1, GameData.findScript(0, 1));
		GameDriver.press(5);
		GameDriver.frames(1);
		assertEquals(45, b().curState);
		GameDriver.press(5);
		GameDriver.frames(1);
		assertEquals(41, b().curState);
		// he talks again; the right soft key closes the menu
		GameDriver.frames(3);
		GameDriver.press(5);
		GameDriver.frames(1);
		assertEquals(48, b().curState);
		GameDriver.press(11);
		assertEquals(41, b().curState);
	}

	@Test
	public void triggersFireOnTouchDeathHealthAndEliteKills() {
		BattleTest.enter(1);
		BattleTest.untilBattle();
		BattleTest.only(new int[] { 1, 2, 3 });
		// on touch (condition 1): shake
		Sprite touched = BattleTest.actor(1);
		touched.trigger.action = -12;
		touched.trigger.condition = 1;
		touched.trigger.status = 1;
		BattleTest.inFront(touched, 40);
		GameDriver.frames(1);
		assertEquals(0, b().shakeTicks);
		// 40 pixels away is not a touch, and no shake starts. At 4 pixels it is.
		BattleTest.inFront(touched, 4);
		GameDriver.frames(1);
		assertTrue(b().shakeTicks > 0);
		touched.state = 0;
		// on death (condition 2): action 41 marks quest 41 done
		Sprite dying = BattleTest.actor(2);
		dying.trigger.action = 41;
		dying.trigger.condition = 2;
		dying.trigger.status = 1;
		BattleTest.inFront(dying, 20);
		dying.hp = dying.maxHp;
		GameDriver.press(5);
		GameDriver.frames(6);
		// A hit that leaves it alive does not finish quest 41. Only the death sets its status to
		// 4.
		assertTrue(dying.hp > 0);
		assertEquals(1, Quests.quests[41].status);
		BattleTest.kill(dying);
		assertEquals(4, Quests.quests[41].status);
		// at a health percentage (condition 50): flag 3
		Sprite hurt = BattleTest.actor(3);
		hurt.trigger.action = -17;
		hurt.trigger.param = 3;
		hurt.trigger.condition = 50;
		hurt.trigger.status = 1;
		// 60 % health: above the 50 % threshold, so the trigger must wait for a hit.
		hurt.hp = hurt.maxHp * 60 / 100;
		int hp = hurt.hp;
		for (int i = 0; i < 40 && hurt.hp * 100 / hurt.maxHp > 50; i++) {
			BattleTest.inFront(hurt, 20);
			assertEquals(0, Quests.flags[3]);
			if (BattleTest.hero().state == 2) {
				GameDriver.press(5);
			} else {
				GameDriver.frames(1);
			}
		}
		// Still alive: the trigger fired on health, not on death.
		assertTrue(hurt.hp < hp && hurt.hp > 0);
		assertEquals(1, Quests.flags[3]);
		// after a number of elite kills (-26 on death, param = event * 100 + kills)
		hurt.trigger.action = -26;
		hurt.trigger.param = 2;
		hurt.trigger.condition = 2;
		hurt.trigger.status = 1;
		hurt.level = 2; // an elite: only the special skill finishes it
		// One elite kill is short of the two required, so running the trigger early starts
		// nothing.
		BattleScene.eliteKillCount = 1;
		Trigger early = new Trigger();
		early.action = -26;
		early.param = 2;
		b().runTrigger(early, -1, -1);
		assertFalse(Hud.isRunning());
		hurt.hp = 1;
		for (int i = 0; i < 40 && hurt.hp > 0; i++) {
			BattleTest.inFront(hurt, 30);
			if (BattleTest.hero().state == 2) {
				// Keeps enough energy for the skill (key 7), the only way to finish a level-2
				// elite.
				BattleScene.energy = 50;
				GameDriver.press(7);
			} else {
				GameDriver.frames(1);
			}
		}
		assertEquals(2, BattleScene.eliteKillCount);
		assertTrue(Hud.isRunning());
		// Stops the started event so it does not run on into the next test.
		Hud.reset();
	}

	@Test
	public void eventActionsShakeFadeFollowChangeMusicAndSound() {
		enterStage();
		skipEvent();
		try {
			runOwnEvent(new short[][][] { { { -4, 0, -1, 0 }, { -12, 0, -1, 3 }, { -13, 0, 1, 2 }, { -19, 0, -1, 12 },
					{ -19, 0, -1, 12 }, { -11, 3, -1, 0 }, { -7, 2, -1, 0 }, { -5, 0, -1, 0 } } });
			boolean shook = false;
			for (int i = 0; i < 4; i++) {
				GameDriver.frames(1);
				shook |= b().shakeOffset != 0;
			}
			assertTrue(shook);
			assertEquals(46, b().curState);
			GameDriver.frames(2);
			assertEquals(BattleTest.actor(1).x - 88, b().world.camera.x); // follows the old man
			assertTrue(GameDriver.pixel(88, 100) != 0);
			for (int i = 0; i < 12 && GameDriver.pixel(88, 100) != 0; i++) {
				GameDriver.frames(1);
			}
			assertEquals(0, GameDriver.pixel(20, 60)); // faded out to black
			for (int i = 0; i < 20 && GameDriver.pixel(88, 100) == 0; i++) {
				GameDriver.frames(1);
			}
			assertTrue(GameDriver.pixel(20, 60) != 0); // faded back in
			for (int i = 0; i < 30 && b().curState != 41; i++) {
				GameDriver.frames(1);
			}
			assertEquals(3, GameCanvas.sound.track); // the music changed to track 3
			assertEquals(41, b().curState);
			assertFalse(Hud.isRunning());
		} finally {
			// Puts the game's own event table back, even if a check failed.
			new Hud(b(), GameData.scriptTable);
		}
	}

	@Test
	public void eventWaitsWhileItsScriptRunsThenGoesOn() {
		BattleTest.enter(1);
		BattleTest.untilBattle();
		try {
			runOwnEvent(new short[][][] { { { -8, 1, -1, 0 }, { 42, 0, -1, 0 } } });
			GameDriver.frames(2);
			assertEquals(45, b().curState);
			for (int i = 0; i < 5; i++) {
				// Hud.update is called directly. During the script, the event does not advance to
				// its next step.
				Hud.update(); // as if the event ran on during the script
			}
			assertEquals(1, Quests.quests[42].status);
			GameDriver.press(5);
			GameDriver.frames(1);
			assertEquals(1, Quests.quests[42].status);
			GameDriver.press(5);
			GameDriver.frames(1);
			assertEquals(41, b().curState);
			GameDriver.frames(1);
			// The quest's step runs only on the frame after the script closes.
			assertEquals(4, Quests.quests[42].status); // the step after the script
			GameDriver.frames(1);
			assertFalse(Hud.isRunning());
		} finally {
			new Hud(b(), GameData.scriptTable);
		}
	}

	@Test
	public void checkConditionReadsWayKeyQuestHealthAndClear() {
		BattleTest.enter(1);
		BattleTest.untilBattle();
		BattleScene s = b();
		assertTrue(s.checkCondition(1, 1)); // on touch
		assertFalse(s.checkCondition(1, 2));
		assertTrue(s.checkCondition(2, 2)); // on death
		assertFalse(s.checkCondition(2, 1));
		// The quest id sits above three condition bits: 43 * 8 + 1 = 345.
		int afterQuest = 43 << 3 | 1; // on touch once quest 43 is done
		assertFalse(s.checkCondition(afterQuest, 1));
		Quests.quests[43].status = 4;
		assertTrue(s.checkCondition(afterQuest, 1));
		BattleScene.attackPressed = false; // on touch with 5 pressed
		assertFalse(s.checkCondition(5, 1));
		BattleScene.attackPressed = true;
		assertTrue(s.checkCondition(5, 1));
		BattleScene.attackPressed = false;
		// True from 11 % up to 50 %. False at 51 % and at 10 %.
		assertTrue(s.checkCondition(50, 50)); // health at most 50 %, above 10 %
		assertTrue(s.checkCondition(50, 11));
		assertFalse(s.checkCondition(50, 51));
		assertFalse(s.checkCondition(50, 10));
		assertTrue(s.checkCondition(7, 7)); // left the touch
		assertFalse(s.checkCondition(7, 1));
		BattleScene.clearPhase = 0; // area clear
		assertFalse(s.checkCondition(-1, 1));
		BattleScene.clearPhase = 1;
		assertTrue(s.checkCondition(-1, 1));
		// Put back to 0 because clearPhase is static.
		BattleScene.clearPhase = 0;
	}

	@Test
	public void resolveTargetIsOwnerActorByIdOrFallback() {
		BattleTest.enter(1);
		BattleTest.untilBattle();
		Trigger t = new Trigger();
		t.targetId = -1;
		// -1 picks the last argument. An id that exists picks that actor's slot. An unknown id, or
		// -2, falls back to the middle argument.
		assertEquals(5, b().resolveTarget(t, 7, 5));
		t.targetId = 3;
		int i = b().resolveTarget(t, 7, 5);
		assertEquals(3, b().world.sprites[i].id);
		t.targetId = 99;
		assertEquals(7, b().resolveTarget(t, 7, 5));
		t.targetId = -2;
		assertEquals(7, b().resolveTarget(t, 7, 5));
	}
}
