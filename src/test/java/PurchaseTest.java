import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Purchases by SMS: in MicroEmulator every send fails, so every purchase answers unpaid;
 * only this test's own call sets SmsSender.sent, and then each purchase grants what tickSmsSend
 * says and keeps it over a restart. The tests run in name order on one file record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
	static GameCanvas c;

	/** Starts on a file record store where stages 1-1 and 1-2 are played (what the results screen writes). */
	@BeforeClass
	public static void startWithTwoStagesPlayed() throws Exception {
		c = RecordsTest.boot();
		c.progressLevel = 2;
		// Stores progress 2 as record 2, as the results screen would, so every later boot starts
		// with stages 1-1 and 1-2 played.
		GameCanvas.recordStore.writeRecord(2, c.buildSaveData());
	}

	static String shownText() throws Exception {
		Field f = TextBox.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(GameCanvas.textBox);
	}

	/** On a purchase screen showing text: confirms, runs the five send frames (the test pays if asked), goes on. */
	static void buy(String text, boolean pay, int back) throws Exception {
		assertEquals(-30, GameCanvas.currentState);
		assertTrue(shownText().startsWith(text));
		GameDriver.press(5);
		assertEquals("短信发送中...", shownText());
		GameDriver.frames(1); // smsStep 3: SmsSender.send, which resets sent
		if (pay) {
			SmsSender.sent = true;
		}
		GameDriver.frames(2); // smsStep 1: tickSmsSend reads sent
		assertEquals(pay ? "wap.game.example" : "短信发送失败！请检查网络，谢谢您的支持！", shownText());
		GameDriver.press(5);
		assertEquals(back, GameCanvas.currentState);
	}

	/** From the title: the store's six items, the survival gate, the stage gate at 1-3, then into a stage. */
	static void storeAndGates(boolean pay) throws Exception {
		GameDriver.press(5);
		assertTrue(GameDriver.until(-6, 20));
		MenuTest.choose(2); // 生存模式
		GameDriver.press(5);
		assertTrue(GameDriver.until(-17, 10));
		GameDriver.press(8);
		GameDriver.press(8);
		GameDriver.press(5);
		// The survival gate's purchase returns to the survival screen (-17), paid or not.
		buy(Texts.shopTexts[8], pay, -17);
		GameDriver.press(11);
		assertTrue(GameDriver.until(-6, 10));
		MenuTest.choose(0); // 继续游戏
		GameDriver.press(5);
		assertTrue(GameDriver.until(-14, 10));
		GameDriver.press(5);
		assertTrue(GameDriver.until(-13, 10));
		// With progress 2, 继续游戏 puts the cursor on the third stage of chapter 1 (stage 1-3).
		assertEquals(2, c.stageIndex);
		GameDriver.press(48);
		assertTrue(GameDriver.until(-31, 10));
		// storyIndex follows the store cursor: item i sits at index i, and 8 moves on to the next.
		for (int i = 0; i < 6; i++) {
			assertEquals(i, c.storyIndex);
			GameDriver.press(5);
			buy(Texts.shopTexts[i], pay, -31);
			GameDriver.press(8);
		}
		GameDriver.press(11);
		assertTrue(GameDriver.until(-13, 10));
		// Unpaid, stage 1-3 stays closed. Starting it opens the purchase prompt instead, so the
		// test moves back to stage 1-2.
		if (!pay) {
			GameDriver.press(5);
			buy(Texts.shopTexts[0], false, -13);
			GameDriver.press(48); // the store still returns to the stage screen after the purchase prompt
			GameDriver.press(11);
			assertEquals(-13, GameCanvas.currentState);
			GameDriver.press(2);
			GameDriver.press(2);
			GameDriver.press(4); // stage 1-2 is open
			GameDriver.press(8);
			GameDriver.press(8);
		}
		GameDriver.press(5);
		assertTrue(GameDriver.until(-7, 10));
		BattleTest.untilBattle();
	}

	/** Lets the stage's time run out: the hero falls and the revive menu opens. */
	static void fall() {
		BattleTest.only(new int[0]);
		// A two-unit limit runs out within the 200 frames allowed below.
		BattleScene.timeLimit = 2;
		assertTrue(GameDriver.until(-32, 200));
	}

	@Test
	public void a_everyPurchaseScreenAnswersUnpaidAndGrantsNothing() throws Exception {
		// Taken before any purchase, so the checks below show that nothing was added.
		byte level = BattleScene.level;
		byte rank = BattleScene.rank;
		storeAndGates(false);
		fall();
		GameDriver.press(5); // 原地复活
		buy(Texts.shopTexts[6], false, -7);
		assertTrue(GameDriver.until(-32, 10));
		GameDriver.press(8);
		GameDriver.press(5); // 立即升级
		buy(Texts.shopTexts[7], false, -7);
		assertTrue(GameDriver.until(-32, 10));
		assertEquals(0, BattleTest.hero().hp);
		assertArrayEquals(new byte[5], c.flags);
		// Record 4 holds five zero bytes, matching the in-memory flags.
		assertArrayEquals(new byte[5], GameCanvas.recordStore.readRecord(4));
		assertEquals(level, BattleScene.level);
		assertEquals(rank, BattleScene.rank);
		assertEquals(15, GameCanvas.maxLevel);
	}

	@Test
	public void b_eachPurchaseGrantsWhenTheTestPaysAndKeepsItOverARestart() throws Exception {
		// The file record store lives on from test a: this boot reads back what that test left.
		c = RecordsTest.boot();
		byte level = BattleScene.level;
		byte rank = BattleScene.rank;
		storeAndGates(true); // store item 0 opened stage 1-3: the gate lets the stage start
		// waveNumber 2 is the third stage, so the paid gate let stage 1-3 start.
		assertEquals(2, BattleScene.waveNumber);
		assertArrayEquals(new byte[] { 2, 1, 1, 1, 1 }, c.flags);
		assertEquals(25, GameCanvas.maxLevel);
		assertEquals(20, GameCanvas.maxArmor);
		assertEquals(level + 3, BattleScene.level);
		assertEquals(rank + 2, BattleScene.rank);
		fall();
		GameDriver.press(5);
		buy(Texts.shopTexts[6], true, -7);
		Sprite hero = BattleTest.hero();
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(BattleScene.maxEnergy, BattleScene.energy);
		// Five frames after the revive, the battle state (-7) still holds: the hero does not fall
		// again at once.
		GameDriver.frames(5);
		assertEquals(-7, GameCanvas.currentState);
		fall();
		GameDriver.press(8);
		GameDriver.press(5);
		buy(Texts.shopTexts[7], true, -7);
		assertEquals(level + 4, BattleScene.level);
		assertEquals(rank + 3, BattleScene.rank);
		assertEquals(hero.maxHp, hero.hp);

		// Clears the in-memory values, so the checks after the boot can only pass if the values
		// come from the record store.
		BattleScene.level = 0;
		BattleScene.rank = 0;
		GameCanvas.maxLevel = 15;
		GameCanvas.maxArmor = 9;
		c = RecordsTest.boot();
		assertArrayEquals(new byte[] { 2, 1, 1, 1, 1 }, c.flags);
		assertEquals(25, GameCanvas.maxLevel);
		assertEquals(20, GameCanvas.maxArmor);
		assertEquals(level + 4, BattleScene.level);
		assertEquals(rank + 3, BattleScene.rank);
	}
}
