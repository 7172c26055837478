/*
 * Runs the whole game screen as one MIDP Canvas. run() repaints at least every 62 ms, and each
 * paint() does the frame's work in a fixed order: it consumes the buffered keys, runs the exit
 * hook of the current state, runs the enter hook of nextState, ticks the resulting state and then
 * draws it. Screens are integer state codes kept in the static currentState/nextState pair, and
 * key handlers only write nextState, so every switch takes effect on the following frame. Shared
 * static fields hold ImageBank handles, the battle scene, one text box, the sound player and the
 * record store. Records 1 to 4 keep the volume, the progress stats, the per-stage ranks and the
 * purchase flags.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
	private Main midlet;
	Display display;
	public static Random random;

	public boolean running;
	public boolean paused;

	/**
	 * Frames since the last state change. applyStateChange zeroes it, and updateState counts it up
	 * to 2520 before restarting at 0. Draw code uses frameCounter % 6 / 2 for a 0,0,1,1,2,2 pixel
	 * bob and % 8 / 4 for a blink that is four frames on and four off.
	 */
	public static int frameCounter;
	/**
	 * Per-state timer whose meaning depends on the state. It counts logo frames up, holds the
	 * title slide-in step from 1 to 8, or holds the frames left in a fade.
	 */
	public static int stateTimer;

	/**
	 * State requested for the next frame. Handlers write only this field, and paint() runs the
	 * exit and enter hooks when it differs from currentState. It starts at -2 so the first frame
	 * enters the logo screen.
	 */
	public static int nextState;
	/**
	 * State whose key handler, tick and draw method run this frame. It starts at -1, which no
	 * switch handles, so the first frame does nothing but switch.
	 */
	public static int currentState;
	/**
	 * State left at the last switch. The purchase panel returns here when it closes.
	 */
	public int previousState;
	public int pendingCount;
	public static ImageBank imageBank;
	public static BattleScene battle;
	public static TextBox textBox;
	public static SoundPlayer sound;
	public static SaveStore recordStore;
	public static OptionList optionList;
	public static Font bigFont;
	public static Font font;
	public static int textOffset;
	public static int fontHeight;
	public static byte lineHeight;
	private int keyIndex;
	private int keyCount;
	/**
	 * Key codes from keyReleased, at most five per frame; any further release in the same frame is
	 * dropped. Only the battle and state 3 read them, and handleKeyInput clears the count every
	 * frame.
	 */
	private int[] keyBuffer;
	/**
	 * Last mapped key from keyPressed, or -1. Only one press per frame is seen, because a later
	 * press overwrites an earlier one.
	 */
	private int pressedKey;
	public boolean hasSave;
	public int yesWidth;
	public int noWidth;
	public int buttonHeight;
	public int cursorFrame;
	public int busyFlag;
	/**
	 * 1 while music is playing and 2 when it is stopped but ready. playMusic reads it so that it
	 * never restarts or stops the player twice.
	 */
	public static byte musicMode;
	/**
	 * Volume from 0 to 10 in steps of 2, saved as byte 0 of record 1.
	 */
	public static byte volume;
	public static byte lastMusic;
	public static byte musicTrack;
	/**
	 * Set to 1 when the canvas is hidden while sound is on. paint() then shows only a prompt and
	 * runs no game logic until keyPressed sees mapped key 10.
	 */
	public static byte audioPrompt;
	public static long frameStartMillis;
	public static long nowMillis;
	/**
	 * Start of the current timed span. hideNotify adds nowMillis - pausedAt to elapsedTime.
	 */
	public static long pausedAt;
	public static long elapsedTime;
	/**
	 * Bytes of record 1. Only byte 0, the volume, is read or written here.
	 */
	public static byte[] saveData;
	/**
	 * Image fields hold ImageBank handles, and -1 means the image is not loaded. enterMainMenu and
	 * enterStoryMenu test for -1 before reloading.
	 */
	public static int logoImage = -1;
	public static int titleImage = -1;
	public static int titleImage3 = -1;
	public int selectedRowTmp;
	/**
	 * True from enterBattle until the battle is quit. While it is true, state -6 shows the pause
	 * menu instead of the title menu, and enterBattle keeps the existing scene.
	 */
	public static boolean gameStarted;
	public static boolean resumeFlag;
	/**
	 * Cleared by muting at the volume screen and set again when the volume is above 0. While it is
	 * false, playMusic does nothing and hiding the canvas shows no resume prompt.
	 */
	public static boolean soundEnabled;
	public byte selectedIndex;
	public byte lastIndex;
	/**
	 * Shared by the text screens with two meanings. On the drawPage screens (intro, credits) it is
	 * a page index. On the drawAt screens it is a pixel offset that starts negative, so the text
	 * rolls in from below the box, and grows by 2 each frame.
	 */
	public int textScroll;
	public int loadTotal;
	public int loadIndex;
	public Runtime runtime;
	public static int buttonImage = -1;
	public static int portraitImage = -1;
	public static int sideImage = -1;
	public static int bottomImage = -1;
	public static int edgeTile = -1;
	public static int grassImage = -1;
	public static int wallTile = -1;
	public static int arrowImage = -1;
	/**
	 * One rank per stage for 5 chapters of 4 stages, indexed chapter*4 + stage; -1 means not
	 * completed. Saved as record 3.
	 */
	public static byte[] results = new byte[] { -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	public static int killCount = 0;
	public static int headCount = 0;
	public static byte bestWave = 0;
	SpriteSet menuSpriteSet;
	Sprite[] sprites;
	public static final byte maxSlots = 8;
	byte reviewTab = 0;
	byte reviewRow = 0;
	byte chosenAction = 0;
	byte chapterIndex = 0;
	byte stageIndex = 0;
	byte progressLevel = 0;
	byte focusIndex = 0;
	/**
	 * ImageBank handles of the five summon-list icons. They are loaded on entering the list and
	 * unloaded on leaving it.
	 */
	int[] summonImages = new int[] { -1, -1, -1, -1, -1 };
	/**
	 * Which summon-list items may be chosen; item 0 starts true. enterSummonList sets items 1 to 3
	 * once their conditions hold, and recomputes item 4 on every entry.
	 */
	boolean[] unlocked = new boolean[] { true, false, false, false, false };
	byte roleIndex = 0;
	/**
	 * Number of roles that can be picked without a purchase. enterRoleSelect computes it from
	 * progressLevel and unlockThresholds.
	 */
	byte unlockCount = 5;
	/**
	 * Sub-state of the role screen: -1 while browsing, -2 while a refusal message shows, and 2
	 * then 1 while counting down the frames before the hero switch.
	 */
	byte summonState = -1;
	/**
	 * progressLevel needed for roles 1 to 5; role r reads entry r-1.
	 */
	public static final byte[] unlockThresholds = { 1, 2, 4, 7, 8 };
	String message = "";
	public SmsSender smsSender;
	public int lastChoice;
	/**
	 * Five purchase flags from record 4. Flag [0] at 1 or below locks the stages after the second;
	 * [1] raises the level caps; [2] is only set here; [3] allows role 5; [4] allows survival
	 * before progressLevel 20.
	 */
	public byte[] flags;
	/**
	 * Purchase item from 0 to 8 shown by the text panel. It selects the shop text, the message
	 * that is sent and the reward that is granted.
	 */
	public byte pendingStep = 0;
	/**
	 * Countdown of the purchase panel: 0 while waiting for confirmation, 5 down to 2 while
	 * sending, and 1 when finished.
	 */
	public byte smsStep = 0;
	public static int shopImage = -1;
	public byte storyIndex = 0;
	/**
	 * Store item whose "already owned" notice is showing, or -1 while the list is shown.
	 */
	public byte storySelection = -1;
	/**
	 * Together with maxArmor, caps BattleScene.level and rank at 15 and 9. loadRecords or a
	 * purchase raises them to 25 and 20.
	 */
	public static byte maxLevel = 15;
	public static byte maxArmor = 9;
	/**
	 * State the store menu returns to when key 11 is pressed.
	 */
	public int returnState = 0;
	public byte menuCursor = 0;

	/**
	 * 构造游戏画布 负责初始化界面组件，音频，还有输入处理
	 */
	public GameCanvas(Main midlet, Display display) {
		// Sets currentState to -1 and nextState to -2, so the first paint switches into the logo
		// screen. Fonts and UI images are set up here because the panels drawn by many states read
		// them without checking.
		this.display = display;
		this.midlet = midlet;
		GameCanvas.currentState = -1;
		GameCanvas.nextState = -2;
		this.previousState = GameCanvas.currentState;
		this.keyCount = 0;
		this.keyBuffer = new int[5];
		GameCanvas.bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		GameCanvas.font = GameCanvas.bigFont;
		GameCanvas.fontHeight = GameCanvas.bigFont.getHeight();
		// Line height is at least 20 px. With a 14 px font it is 20, and textOffset becomes (20 -
		// 14) >> 1 = 3 px.
		GameCanvas.lineHeight = (byte) Math.max(20, GameCanvas.fontHeight + 2);
		// 计算文字垂直偏移值
		GameCanvas.textOffset = (GameCanvas.lineHeight - GameCanvas.bigFont.getHeight()) >> 1;
		GameCanvas.imageBank = new ImageBank();
		GameCanvas.gameStarted = false;
		GameCanvas.textBox = new TextBox();
		GameCanvas.textBox.setFont(GameCanvas.bigFont);
		GameCanvas.optionList = new OptionList();
		GameCanvas.musicMode = 0;
		GameCanvas.musicTrack = 1;
		GameCanvas.sound = new SoundPlayer();
		// start() reports whether the track was prepared. musicMode 2 marks it as stopped but
		// ready, so the first playMusic(1) starts playback.
		if (GameCanvas.sound.start(GameCanvas.musicTrack, 0)) {
			GameCanvas.musicMode = 2;
		}
		this.selectedIndex = 0;
		this.lastIndex = 0;
		// 设置显示模式为全屏
		this.setFullScreenMode(true);
		// Widths of the yes/no words plus a 2 px margin. These and buttonHeight are only stored
		// for layout.
		this.yesWidth = GameCanvas.bigFont.stringWidth("是") + 2;
		this.noWidth = GameCanvas.bigFont.stringWidth("否") + 2;
		this.buttonHeight = GameCanvas.bigFont.getHeight() + 2;

		// 这些是加载UI图片
		GameCanvas.buttonImage = ImageBank.load("ui12");
		GameCanvas.sideImage = ImageBank.load("ui14");
		GameCanvas.bottomImage = ImageBank.load("ui15");
		GameCanvas.edgeTile = ImageBank.load("ui17");
		GameCanvas.grassImage = ImageBank.load("ui18");
		GameCanvas.wallTile = ImageBank.load("ui19");
		GameCanvas.arrowImage = ImageBank.load("ui20");
		GameCanvas.shopImage = ImageBank.load("shangdian");
		GameCanvas.random = new Random();
		this.smsSender = new SmsSender(midlet);
		// 没有上次选择
		this.lastChoice = -1;
		this.runtime = Runtime.getRuntime();
		// 开启循环
		this.resumeLoop();
	}

	/**
	 * 释放战斗相关资源
	 */
	public void releaseBattle() {
		// Releases the battle scene if there is one, drops the reference and unloads every
		// ImageBank image. tickFade calls it just before stopping the loop.
		if (GameCanvas.battle != null) {
			GameCanvas.battle.release();
		}
		GameCanvas.battle = null;
		GameCanvas.imageBank.unloadAll();
	}

	public void resumeLoop() {
		this.running = true;
		this.paused = false;
	}

	/**
	 * 停止游戏循环
	 */
	public void stopLoop() {
		this.running = false;
	}

	/**
	 * 控制音乐播放， 失去焦点，比如来电暂停游戏
	 */
	protected void hideNotify() {
		// Called when the canvas loses the screen. Setting paused makes run() skip painting.
		this.paused = true;

		// With sound on, the prompt blocks all logic after return until mapped key 10 is pressed,
		// and the music is stopped through playMusic(2).
		if (GameCanvas.soundEnabled) {
			// 设置继续提示标志
			GameCanvas.audioPrompt = 1;
			// 设置音乐到暂停状态
			playMusic((byte) 2);
		}
		if (gameStarted) {
			BattleScene.exitOnce = false;
			// Adds the play time since pausedAt. showNotify resets pausedAt on return, so the
			// hidden time is not counted.
			elapsedTime += nowMillis - pausedAt;
			// If the battle is in its state 41, the hero is alive and no switch to -30 or below is
			// pending, the game comes back on the pause menu.
			if (battle.curState == 41 && nextState > -30 && battle.world.sprites[battle.world.heroId].hp > 0) {
				nextState = -6;
			}
		}
	}

	/**
	 * 继续游戏
	 */
	protected void showNotify() {
		this.paused = false;
		// Starts a new timing span. nowMillis still holds the last frame's time, because run()
		// does not update it while paused.
		if (gameStarted) {
			// 记录恢复时间
			pausedAt = nowMillis;
		}
	}

	/**
	 * 游戏主循环
	 */
	public void run() {
		// While paused the loop body is skipped entirely, so it spins without painting until
		// showNotify or stopLoop.
		while (this.running) {
			if (!this.paused) {
				frameStartMillis = System.currentTimeMillis();
				nowMillis = frameStartMillis;
				// 请求重绘画面
				this.repaint();
				// 立即渲染到屏幕
				this.serviceRepaints();
				// 控制帧率，每帧至少52毫秒
				while (System.currentTimeMillis() - frameStartMillis < 52L) {
					Thread.yield();
				}
				// 短暂休眠
				try {
					// The 10 ms sleep comes after the 52 ms wait, so every frame takes at least 62
					// ms plus the paint time.
					Thread.sleep(10L);
				} catch (Exception ex) {
				}
			}
		}
		// 退出循环时，通知应用退出
		this.midlet.destroyApp(true);
	}

	/**
	 * 处理状态切换 管理游戏的各个界面状态
	 */
	public void applyStateChange() {
		// Runs after exitCurrentState and before updateState. While a battle exists and nextState
		// is -7, updateScene is called on every frame, because the call comes before the equality
		// check; this includes the return from the pause menu.
		if (GameCanvas.nextState == -7 && gameStarted) {
			// 进入战斗时， 更新战斗场景
			battle.updateScene();
		}
		// Enter hooks run only on a real change of state.
		if (GameCanvas.nextState == GameCanvas.currentState) {
			return;
		}
		if (GameCanvas.currentState == -7) {
			BattleScene.exitOnce = false;
		}

		// Every new state starts with frameCounter at 0.
		GameCanvas.frameCounter = 0;

		// Each case is the enter hook of the new state. The hooks for -10 and -11 only clear or
		// set timers, and several hooks skip their resets when currentState is -10.
		switch (GameCanvas.nextState) {
		case -2: {
			// 重置logo页面
			this.resetLogo();
			break;
		}
		case -3: {
			// 进入背景音乐选择
			this.enterSoundPrompt();
			break;
		}
		case -4: {
			// 加载页面
			this.prepareLoad();
			break;
		}
		case -5: {
			// 开始页面
			this.enterTitle();
			break;
		}
		case -6: {
			// 进入主菜单
			this.enterMainMenu();
			break;
		}
		case -7: {
			// 进入战斗
			this.enterBattle();
			break;
		}
		case -8: {
			this.enterMessage();
			break;
		}
		case -9: {
			this.startFade();
			break;
		}
		case -10: {
			this.tickHelp();
			break;
		}
		case -11: {
			this.startCountdown();
			break;
		}
		case -12: {
			this.enterRoleSelect();
			break;
		}
		case -13: {
			this.enterStageMenu();
			break;
		}
		case -14: {
			this.enterChapterSelect();
			break;
		}
		case -15: {
			this.enterReview();
			break;
		}
		case -16: {
			this.enterSummonList();
			break;
		}
		case -17: {
			this.enterSurvivalMenu();
			break;
		}
		case 2: {
			this.enterVolume();
			break;
		}
		case 3: {
			this.enterBlank();
			break;
		}
		case 4: {
			this.enterCredits();
			break;
		}
		case 1: {
			this.enterIntroText();
			break;
		}
		case -31: {
			this.enterStoryMenu();
			break;
		}
		case -30: {
			this.enterTextMessage();
			break;
		}
		case -32: {
			this.resetMenuCursor();
			break;
		}
		}
		// currentState is updated only after the enter hook, so hooks still see the old state.
		// enterStoryMenu and the checks against -10 rely on this.
		this.previousState = GameCanvas.currentState;
		GameCanvas.currentState = GameCanvas.nextState;
	}

	/**
	 * 更新当前状态
	 */
	public void updateState() {
		// Counts up to 2520 and then restarts at 0.
		if (GameCanvas.frameCounter < 2520) {
			GameCanvas.frameCounter++;
		} else {
			GameCanvas.frameCounter = 0;
		}
		// Tick of the current state. Most menu ticks call playMusic(1), so music that was stopped
		// resumes on the next frame.
		switch (GameCanvas.currentState) {
		case -2: {
			this.updateLogo();
			break;
		}
		case -3: {
			this.tickCountdown();
			break;
		}
		case -4: {
			this.loadStep();
			break;
		}
		case -5: {
			this.tickTitle();
			break;
		}
		case -6: {
			this.tickMainMenu();
			break;
		}
		case -7: {
			this.tickBattle();
			break;
		}
		case -8: {
			this.tickMessage();
			break;
		}
		case -10: {
			this.tickSoundOff();
			break;
		}
		case -9: {
			this.tickFade();
			break;
		}
		case -11: {
			this.updateIntro();
			break;
		}
		case -12: {
			this.tickRoleSelect();
			break;
		}
		case -13: {
			this.tickStageMenu();
			break;
		}
		case -14: {
			this.tickChapterSelect();
			break;
		}
		case -15: {
			this.tickReview();
			break;
		}
		case -16: {
			this.tickSummonList();
			break;
		}
		case -17: {
			this.tickSurvivalMenu();
			break;
		}
		case 2: {
			this.tickVolume();
			break;
		}
		case 3: {
			this.tickBlank();
			break;
		}
		case 4: {
			this.tickCredits();
			break;
		}
		case 1: {
			this.tickInfo();
			break;
		}
		case -31: {
			this.tickStoryMenu();
			break;
		}
		case -30: {
			this.tickSmsSend();
			break;
		}
		case -32: {
			this.tickMenu();
			break;
		}
		}
	}

	/**
	 * 绘制游戏画面
	 * 
	 * @param g 图形对象 这个方法渲染所有游戏元素，包括精灵/背景/UI
	 */
	protected void paint(Graphics g) {
		// While the resume prompt is up, no keys are consumed and no state logic runs.
		if (GameCanvas.audioPrompt == 1) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(16777215);
			g.drawString("请按左软键继续", 88, 94, 17);
			return;
		}
		// Game logic runs inside paint, so every paint, including one the system requests,
		// advances one frame: keys, exit hook, enter hook, tick, then drawing.
		this.handleKeyInput();
		this.exitCurrentState();
		this.applyStateChange();
		this.updateState();
		// Black bars cover any screen area beyond the 176×208 layout.
		g.setColor(0);
		g.fillRect(176, 0, this.getWidth() - 176,
				this.getHeight());
		g.fillRect(0, 208, this.getWidth(), this.getHeight()
				- 208);
		g.setFont(GameCanvas.bigFont);
		switch (GameCanvas.currentState) {
		case -2: {
			// 显示logo页面
			this.drawLogo(g);
			break;
		}
		case -3: {
			this.drawSoundPrompt(g);
			break;
		}
		case -4: {
			this.drawLoadBar(g);
			break;
		}
		// 标题页面
		case -5: {
			this.drawTitle(g);
			break;
		}
		// 进入主菜单
		case -6: {
			this.drawMainMenu(g);
			break;
		}
		case -7: {
			this.drawBattle(g);
			break;
		}
		case -8: {
			this.drawConfirmDialog(g);
			break;
		}
		case -9: {
			this.drawFade(g);
			break;
		}
		case -10: {
			this.drawHelp(g);
			break;
		}
		case -11: {
			this.drawIntro(g);
			break;
		}
		case 3: {
			this.drawBlank(g);
			break;
		}
		case -12: {
			this.drawRoleSelect(g);
			break;
		}
		case -13: {
			this.drawStageMenu(g);
			break;
		}
		case -14: {
			this.drawChapterSelect(g);
			break;
		}
		case -15: {
			this.drawReview(g);
			break;
		}
		case -16: {
			this.drawSummonList(g);
			break;
		}
		case -17: {
			this.drawSurvivalMenu(g);
			break;
		}
		case 1: {
			this.drawIntroText(g);
			break;
		}
		case 4: {
			this.drawCredits(g);
			break;
		}
		case 2: {
			this.drawVolumeBar(g);
			break;
		}
		case -30: {
			this.drawTextPanel(g);
			break;
		}
		case -31: {
			this.drawStoryMenu(g);
			break;
		}
		case -32: {
			this.drawMainMenuList(g);
			break;
		}
		}
	}

	public void exitCurrentState() {
		// Exit hook of the state being left; it runs before the enter hook of nextState. Leaving
		// the sound prompt (-3) is where the record store is loaded, once the player's sound
		// choice is known.
		if (GameCanvas.nextState == GameCanvas.currentState) {
			return;
		}
		switch (GameCanvas.currentState) {
		case -2: {
			this.releaseLogo();
			break;
		}
		case -3: {
			this.loadRecords();
			break;
		}
		case -4: {
			this.exitLoad();
			break;
		}
		case -5: {
			this.exitTitle();
			break;
		}
		case -6: {
			this.exitMainMenu();
			break;
		}
		case 3: {
			this.exitBlank();
			break;
		}
		case -7: {
			this.tickBattleEnd();
			break;
		}
		case -9: {
			this.tickNone();
			break;
		}
		case -10: {
			this.tickExtra();
			break;
		}
		case -11: {
			this.tickEnding();
			break;
		}
		case -12: {
			this.tickEmpty();
			break;
		}
		case -13: {
			this.exitStageMenu();
			break;
		}
		case -14: {
			this.exitChapterSelect();
			break;
		}
		case -15: {
			this.exitReview();
			break;
		}
		case -16: {
			this.releaseSummonImages();
			break;
		}
		case -17: {
			this.exitSurvivalMenu();
			break;
		}
		case -30: {
			this.tickNoop();
			break;
		}
		case -31: {
			this.tickNoop2();
			break;
		}
		case -32: {
			this.tickNoop3();
			break;
		}
		}
	}

	/**
	 * 处理按键事件
	 * 
	 * @param keyCode 按键代码这个方法接收按键事件并转换为游戏按键
	 */
	public void keyPressed(int keyCode) {
		// While the resume prompt shows, only mapped key 10 clears it, and the press is not passed
		// to the game.
		if (GameCanvas.audioPrompt == 1) {
			if (KeyMapper.map(keyCode) == 10) {
				GameCanvas.audioPrompt = 0;
			}
			return;
		}
		this.pressedKey = KeyMapper.map(keyCode);
	}

	/**
	 * 处理按键释放事件
	 * 
	 * @param keyCode 按键代码处理按键释放事件
	 */
	public void keyReleased(int keyCode) {
		// Releases are buffered so the battle can see several in one frame; a sixth release in the
		// same frame is lost.
		if (this.keyCount < 5) {
			this.keyBuffer[this.keyCount++] = KeyMapper.map(keyCode);
		}
	}

	// 下面是处理游戏按键的方法，每个状态对应不同的按键处理器
	/**
	 * 处理所有按键输入
	 */
	public void handleKeyInput() {
		// Sends the single pressed key to the current state's handler. For the battle and state 3
		// it also sends every buffered release. Both are cleared afterwards, so input that is not
		// consumed never carries into the next frame.
		this.keyIndex = 0;
		switch (GameCanvas.currentState) {
		case -2: {
			if (this.pressedKey > -1) {
				this.handleLogoKey(this.pressedKey);
				break;
			}
			break;
		}
		case -3: {
			if (this.pressedKey > -1) {
				this.handleSoundKey(this.pressedKey);
				break;
			}
			break;
		}
		case -5: {
			if (this.pressedKey > -1) {
				this.handleTitleKey(this.pressedKey);
				break;
			}
			break;
		}
		case -6: {
			if (this.pressedKey > -1) {
				this.handleMainMenuKey(this.pressedKey);
				break;
			}
			break;
		}
		case -7: {
			if (this.pressedKey > -1) {
				this.battleKey(this.pressedKey);
			}
			// Releases are delivered after the press of the same frame, in the order they arrived.
			while (this.keyIndex < this.keyCount) {
				this.battleKeyUp(this.keyBuffer[this.keyIndex++]);
			}
			break;
		}
		case 3: {
			if (this.pressedKey > -1) {
				this.handleBlankKey(this.pressedKey);
			}
			while (this.keyIndex < this.keyCount) {
				this.handleBlankKeyRelease(this.keyBuffer[this.keyIndex++]);
			}
			break;
		}
		case -8: {
			if (this.pressedKey > -1) {
				this.handleConfirmKey(this.pressedKey);
				break;
			}
			break;
		}
		case -10: {
			if (this.pressedKey > -1) {
				this.handleExtraKey(this.pressedKey);
				break;
			}
			break;
		}
		case -12: {
			if (this.pressedKey > -1) {
				this.handleRoleKey(this.pressedKey);
				break;
			}
			break;
		}
		case -13: {
			if (this.pressedKey > -1) {
				this.handleStageMenuKey(this.pressedKey);
				break;
			}
			break;
		}
		case -14: {
			if (this.pressedKey > -1) {
				this.handleChapterSelectKey(this.pressedKey);
				break;
			}
			break;
		}
		case -15: {
			if (this.pressedKey > -1) {
				this.handleReviewKey(this.pressedKey);
				break;
			}
			break;
		}
		case -16: {
			if (this.pressedKey > -1) {
				this.handleSummonListKey(this.pressedKey);
				break;
			}
			break;
		}
		case -17: {
			if (this.pressedKey > -1) {
				this.handleSurvivalMenuKey(this.pressedKey);
				break;
			}
			break;
		}
		case -11: {
			if (this.pressedKey > -1) {
				this.handleEndingKey(this.pressedKey);
				break;
			}
			break;
		}
		case 2: {
			if (this.pressedKey > -1) {
				this.handleVolumeKey(this.pressedKey);
				break;
			}
			break;
		}
		case 4: {
			if (this.pressedKey > -1) {
				this.handleCreditsKey(this.pressedKey);
				break;
			}
			break;
		}
		case 1: {
			if (this.pressedKey > -1) {
				this.handleInfoKey(this.pressedKey);
				break;
			}
			break;
		}
		case -30: {
			if (this.pressedKey > -1) {
				this.handleTextPanelKey(this.pressedKey);
				break;
			}
			break;
		}
		case -31: {
			if (this.pressedKey > -1) {
				this.handleStoryMenuKey(this.pressedKey);
				break;
			}
			break;
		}
		case -32: {
			if (this.pressedKey > -1) {
				this.handleMainMenuList(this.pressedKey);
				break;
			}
			break;
		}
		}
		this.keyCount = 0;
		this.pressedKey = -1;
	}

	private void resetLogo() {
		// Coming from state -10 keeps the logo timer, so the sequence continues instead of
		// restarting.
		if (GameCanvas.currentState != -10) {
			GameCanvas.stateTimer = 0;
		}
		GameCanvas.logoImage = -1;
	}

	private void updateLogo() {
		// Every 30 frames the previous logo is freed and "Logo" + (stateTimer/30 + 1) is loaded:
		// timer 0 loads Logo1 and timer 30 loads Logo2. The first name that gives no image moves
		// to the sound prompt, so the number of logos depends on the resources present.
		if (GameCanvas.stateTimer % 30 == 0) {
			if (GameCanvas.logoImage > -1) {
				ImageBank.unload(GameCanvas.logoImage);
				ImageBank.releaseAll();
				GameCanvas.logoImage = -1;
			}
			GameCanvas.logoImage = ImageBank.load("Logo"
					+ (GameCanvas.stateTimer / 30 + 1));
			this.imageBank.preload(GameCanvas.logoImage);
			if (ImageBank.images[GameCanvas.logoImage] == null) {
				// 加载失败 进入 打开声音页面
				GameCanvas.nextState = -3;
			}
		}
		GameCanvas.stateTimer++;
	}

	/**
	 * 绘制logo界面
	 */
	private void drawLogo(Graphics g) {
		// 加载失败直接返回
		if (ImageBank.images[GameCanvas.logoImage] == null) {
			return;
		}
		g.setColor(16777215);
		// 绘制白色背景
		g.fillRect(0, 0, 176, 208);
		// Shift binds more loosely than minus, so x is (176 - width) >> 1; a 100 px wide logo is
		// drawn at x 38. Anchor 20 is TOP|LEFT.
		g.drawImage(ImageBank.images[GameCanvas.logoImage], 176
				- ImageBank.images[GameCanvas.logoImage].getWidth() >> 1,
				208 - ImageBank.images[GameCanvas.logoImage].getHeight() >> 1,
				20);
	}

	private void releaseLogo() {
		ImageBank.unload(GameCanvas.logoImage);
		ImageBank.releaseAll();
		GameCanvas.logoImage = -1;
	}

	private void handleLogoKey(int key) {
		// A key moves on only while stateTimer is 0, and updateLogo raises it on every tick.
		if (GameCanvas.stateTimer != 0) {
			return;
		}
		GameCanvas.nextState = -3;
	}

	private void prepareLoad() {
		if (GameCanvas.currentState != -10) {
			// loadTotal is ImageBank.count + 2, while loadStep preloads indices 0 to count
			// inclusive. The bar therefore ends at (count+1)/(count+2); with count 10 the last
			// value shown is 11/12.
			this.loadTotal = ImageBank.count + 2;
			// 当前图片索引
			this.loadIndex = 0;
		}
	}

	private void exitLoad() {
	}

	private void loadStep() {
		// 还没加载完成
		if (this.loadIndex <= ImageBank.count) {
			this.imageBank.preloadIndex(this.loadIndex);
			this.loadIndex++;
		} else {
			GameCanvas.nextState = -5;
		}
	}

	private void drawLoadBar(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setFont(GameCanvas.bigFont);
		Util.drawProgress(g, 34, 97, 108, 5, 0, 16777215, 16777215,
				this.loadIndex, this.loadTotal);
	}

	private void enterSoundPrompt() {
		// Sound defaults to on. The timer stays 0, so there is no fade, unless the screen is
		// entered from state -10.
		if (GameCanvas.currentState != -10) {
			GameCanvas.stateTimer = 0;
			GameCanvas.soundEnabled = true;
		}
	}

	private void tickCountdown() {
		// Counts a fade down to 0; handleSoundKey ignores keys until it ends.
		if (GameCanvas.stateTimer > 0) {
			GameCanvas.stateTimer--;
		}
	}

	private void drawSoundPrompt(Graphics g) {
		g.setFont(GameCanvas.bigFont);
		// While stateTimer is above 0, a fade is drawn instead of the question. The chosen answer
		// is drawn first in the current color, and the other one after switching to the dim color.
		if (GameCanvas.stateTimer > 0) {
			Util.fade(g, 0, 0, 176, 208, 0, GameCanvas.stateTimer);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(16777215);
			g.drawString("是否打开声音？", 88, 96, 33);
			if (GameCanvas.soundEnabled) {
				g.drawString("是", 44, 112, 17);
				g.setColor(4473924);
				g.drawString("否", 132, 112, 17);
			} else {
				g.drawString("否", 132, 112, 17);
				g.setColor(4473924);
				g.drawString("是", 44, 112, 17);
			}
		}
	}

	public byte[] buildSaveData() {
		// Packs record 2 as 20 bytes: 0–3 killCount, 4–7 headCount, 8 progressLevel, 9 level,
		// 10–13 expAccum, 14 rank, 15–18 rankExp, 19 bestWave. Ints go through Util.intToBytes, so
		// loadSaveData must read them back with Util.bytesToInt at the same offsets.
		byte[] data = new byte[20];
		byte[] bytes = Util.intToBytes(GameCanvas.killCount);
		for (int i = 0; i < 4; i++) {
			data[i] = bytes[i];
		}
		bytes = Util.intToBytes(GameCanvas.headCount);
		for (int j = 0; j < 4; j++) {
			data[j + 4] = bytes[j];
		}
		data[8] = this.progressLevel;
		data[9] = BattleScene.level;
		bytes = Util.intToBytes(BattleScene.expAccum);
		for (int k = 0; k < 4; k++) {
			data[k + 10] = bytes[k];
		}
		data[14] = BattleScene.rank;
		bytes = Util.intToBytes(BattleScene.rankExp);
		for (int l = 0; l < 4; l++) {
			data[l + 15] = bytes[l];
		}
		data[19] = GameCanvas.bestWave;
		return data;
	}

	public void loadSaveData(byte[] data) {
		// Reverses buildSaveData. data must hold at least 20 bytes, or an
		// ArrayIndexOutOfBoundsException is thrown. One 4-byte buffer is reused for every int.
		byte[] intBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			intBytes[i] = data[i];
		}
		GameCanvas.killCount = Util.bytesToInt(intBytes);
		for (int j = 0; j < 4; j++) {
			intBytes[j] = data[j + 4];
		}
		GameCanvas.headCount = Util.bytesToInt(intBytes);
		this.progressLevel = data[8];
		BattleScene.level = data[9];
		for (int k = 0; k < 4; k++) {
			intBytes[k] = data[k + 10];
		}
		BattleScene.expAccum = Util.bytesToInt(intBytes);
		BattleScene.rank = data[14];
		for (int l = 0; l < 4; l++) {
			intBytes[l] = data[l + 15];
		}
		BattleScene.rankExp = Util.bytesToInt(intBytes);
		GameCanvas.bestWave = data[19];
	}

	/**
	 * 载入存档数据，并设置音乐音量
	 */
	private void loadRecords() {
		// Runs when the sound prompt is left. A missing record 1 is created as 2 bytes holding the
		// volume: 6 with sound on, 0 with it off. An existing record keeps its volume when sound
		// is on, raised from 0 to 6, and is overwritten with 0 when sound is off.
		GameCanvas.recordStore = new SaveStore("GameName");
		GameCanvas.saveData = GameCanvas.recordStore.readRecord(1);
		if (GameCanvas.saveData == null) {
			GameCanvas.saveData = new byte[2];
			if (GameCanvas.soundEnabled) {
				GameCanvas.volume = 6;
			} else {
				GameCanvas.volume = 0;
			}
			GameCanvas.saveData[0] = GameCanvas.volume;
			GameCanvas.recordStore.writeRecord(1, GameCanvas.saveData);
		} else {
			if (GameCanvas.soundEnabled) {
				GameCanvas.volume = GameCanvas.saveData[0];
				if (GameCanvas.volume == 0) {
					GameCanvas.volume = 6;
				}
			} else {
				GameCanvas.volume = 0;
				GameCanvas.saveData[0] = GameCanvas.volume;
				GameCanvas.recordStore.writeRecord(1, GameCanvas.saveData);
			}
		}
		// Record 2 is the stats block. When it is missing, the current defaults are written.
		final byte[] statsRecord = GameCanvas.recordStore.readRecord(2);
		if (statsRecord == null) {
			GameCanvas.recordStore.writeRecord(2, this.buildSaveData());
		} else {
			this.loadSaveData(statsRecord);
		}
		// Record 3 replaces the default results array, which is all -1, so its length becomes
		// whatever was stored.
		final byte[] resultsRecord = GameCanvas.recordStore.readRecord(3);
		if (resultsRecord == null) {
			GameCanvas.recordStore.writeRecord(3, GameCanvas.results);
		} else {
			GameCanvas.results = resultsRecord;
		}
		GameCanvas.sound.setVolume(GameCanvas.volume);
		// Record 4 must be exactly 5 bytes. Anything else, including a missing record, is replaced
		// with zeros and saved.
		this.flags = GameCanvas.recordStore.readRecord(4);
		if (this.flags == null || this.flags.length != 5) {
			this.flags = new byte[5];
			for (int i = 4; i >= 0; --i) {
				this.flags[i] = 0;
			}
			GameCanvas.recordStore.writeRecord(4, this.flags);
		}
		// A bought cap raise (flag 1) lifts maxLevel to 25 and maxArmor to 20 at load time.
		if (this.flags[1] != 0) {
			GameCanvas.maxLevel = 25;
			GameCanvas.maxArmor = 20;
		}
	}

	private void handleSoundKey(int key) {
		if (GameCanvas.stateTimer != 0) {
			return;
		}
		// Key 4 picks yes, key 6 picks no, and 5 or 10 confirm and start loading.
		switch (key) {
		case 4: {
			if (!GameCanvas.soundEnabled) {
				GameCanvas.soundEnabled = true;
				break;
			}
			break;
		}
		case 5:
		case 10: {
			GameCanvas.nextState = -4;
			break;
		}
		case 6: {
			if (GameCanvas.soundEnabled) {
				GameCanvas.soundEnabled = false;
				break;
			}
			break;
		}
		}
	}

	private void enterTitle() {
		// Loads the title images, restarts track 1 and builds three menu sprites of type 162 that
		// share one SpriteSet, all placed at (88,168). The image bank is flushed after the loads,
		// as in enterMainMenu and enterStoryMenu.
		GameCanvas.logoImage = ImageBank.load("title1");
		GameCanvas.titleImage = ImageBank.load("title");
		GameCanvas.titleImage3 = ImageBank.load("title3");
		GameCanvas.musicTrack = 1;
		if (GameCanvas.sound.start(GameCanvas.musicTrack, 0)) {
			GameCanvas.musicMode = 2;
		}
		GameCanvas.stateTimer = 0;
		// The sprite set is created once and reused on later visits.
		if (this.menuSpriteSet == null) {
			this.menuSpriteSet = new SpriteSet();
		}
		final short[] menuSpriteTypes = { 162 };
		this.sprites = new Sprite[3];
		this.menuSpriteSet.setTable(menuSpriteTypes.length, menuSpriteTypes);
		for (int i = 0; i < 3; ++i) {
			(this.sprites[i] = new Sprite((short) 162)).bind(this.menuSpriteSet);
			this.sprites[i].state = 1;
			this.sprites[i].x = 88;
			this.sprites[i].y = 168;
			this.sprites[i].setAnimation(1);
		}
		this.imageBank.flush();
	}

	private void tickTitle() {
		this.playMusic((byte) 1);
		// After a key sets stateTimer to 1, it counts up once per frame. At 8 the main menu
		// follows, which gives seven frames of slide-in.
		if (GameCanvas.stateTimer > 0) {
			if (GameCanvas.stateTimer == 8) {
				GameCanvas.nextState = -6;
			} else {
				GameCanvas.stateTimer++;
			}
		}
	}

	private void drawTitle(Graphics g) {
		this.drawStripes(g);
		if (GameCanvas.stateTimer > 0) {
			// With t = stateTimer, the logo is clipped to height 208 - 88t/8 - titleHeight/2, so
			// it shrinks from the bottom as the title rises.
			g.setClip(0, 0, 176, 208 - 88 * GameCanvas.stateTimer / 8
					- ImageBank.images[GameCanvas.titleImage].getHeight() / 2);
		}
		g.drawImage(ImageBank.images[GameCanvas.logoImage], 0, 0, 20);
		g.setClip(0, 0, 176, 208);
		// The title is bottom-centered (anchor 33) at y = 208 - 88*min(t,6)/6. That is 208 at t 0
		// and 120 from t 6 on, the same spot drawMainMenu uses.
		g.drawImage(ImageBank.images[GameCanvas.titleImage], 88,
				208 - 88
						* ((GameCanvas.stateTimer > 6) ? 6
								: GameCanvas.stateTimer) / 6, 33);
		if (GameCanvas.stateTimer > 0) {
			// slideStep runs from 0 to 3 as t goes from 5 to 8. At step 3 the panel is exactly
			// (0,0,176,208) and the borders sit flush, matching the main menu frame.
			final int slideStep = (GameCanvas.stateTimer < 5) ? 0
					: (GameCanvas.stateTimer - 5);
			final int slideSteps = 3;
			this.drawPanel(g, -ImageBank.images[GameCanvas.edgeTile]
					.getWidth()
					+ ImageBank.images[GameCanvas.edgeTile].getWidth() * slideStep / slideSteps,
					-20 + 20 * slideStep / slideSteps, 176 + ImageBank.images[GameCanvas.edgeTile]
							.getWidth()
							* 2
							- ImageBank.images[GameCanvas.edgeTile].getWidth()
							* 2 * slideStep / slideSteps, 248 - 40 * slideStep / slideSteps, -1);
			final int halfSide = ImageBank.images[GameCanvas.sideImage].getWidth() / 2;
			g.setClip(-halfSide + halfSide * slideStep / slideSteps, 0, halfSide, 208);
			g.drawImage(ImageBank.images[GameCanvas.sideImage], -halfSide + halfSide * slideStep
					/ slideSteps, 0, 20);
			g.setClip(176 - halfSide * slideStep / slideSteps, 0, halfSide, 208);
			g.drawImage(ImageBank.images[GameCanvas.sideImage], 176 - halfSide * slideStep
					/ slideSteps - halfSide, 0, 20);
			final int halfBottom = ImageBank.images[GameCanvas.bottomImage].getWidth() / 2;
			g.setClip(-halfBottom + halfBottom * slideStep / slideSteps, 0, halfBottom, 208);
			g.drawImage(ImageBank.images[GameCanvas.bottomImage],
					-halfBottom + halfBottom * slideStep / slideSteps, 208, 36);
			g.setClip(176 - halfBottom * slideStep / slideSteps, 0, halfBottom, 208);
			g.drawImage(ImageBank.images[GameCanvas.bottomImage], 176 - halfBottom * slideStep
					/ slideSteps - halfBottom, 208, 36);
		}
		// The menu button and its label appear from t 3.
		if (GameCanvas.stateTimer > 2) {
			this.sprites[0].update();
			this.sprites[0].draw(g, 0, 0);
			g.setClip(0, 0, 176, 208);
			Util.drawOutlined(
					g,
					Texts.titleMenu[this.progressLevel == 0 ? 1 : 0],
					this.sprites[0].x, this.sprites[0].y
							- GameCanvas.font.getHeight() / 2, 17, 14211288,
					4671303);
		}
		// The "press any key" hint blinks four frames on and four off, and only until a key is
		// pressed.
		if (GameCanvas.stateTimer == 0 && GameCanvas.frameCounter % 8 / 4 == 0) {
			Util.drawOutlined(g, "按任意键继续", 88, 200, 33, 16711680, 16777215);
		}
	}

	private void exitTitle() {
		// Only the logo image is freed; the title images stay loaded for the main menu.
		ImageBank.unload(GameCanvas.logoImage);
		GameCanvas.logoImage = -1;
		ImageBank.releaseAll();
	}

	private void handleTitleKey(int key) {
		// Any key starts the slide-in. With no progress, the selection starts at index 1, skipping
		// index 0 of the title menu.
		if (GameCanvas.stateTimer == 0) {
			GameCanvas.stateTimer = 1;
			if (this.progressLevel == 0) {
				this.selectedIndex = 1;
				this.lastIndex = 1;
			} else {
				this.selectedIndex = 0;
				this.lastIndex = 0;
			}
		}
	}

	private void enterMainMenu() {
		// While a battle runs this is the pause menu, and the selection goes back to the first
		// row. Otherwise it is the title menu: selectedIndex keeps its earlier value, the title
		// images are reloaded if a battle freed them, and the sprites are reset.
		if (GameCanvas.gameStarted) {
			this.selectedIndex = 0;
			this.sprites[0].setAnimation(3);
			this.sprites[1].setAnimation(1);
		} else {
			if (GameCanvas.sound.start(1, 0)) {
				GameCanvas.musicMode = 2;
			}
			for (int i = 0; i < 3; ++i) {
				this.sprites[i].state = 1;
				this.sprites[i].x = 88;
				this.sprites[i].y = 168;
				this.sprites[i].setAnimation(1);
			}
			if (GameCanvas.titleImage == -1) {
				GameCanvas.titleImage = ImageBank.load("title");
				GameCanvas.titleImage3 = ImageBank.load("title3");
				this.imageBank.flush();
			}
			// Animation 2 is used on the title menu, while the pause and sub-screens use 3 for the
			// highlighted button.
			this.sprites[0].setAnimation(2);
		}
	}

	private void tickMainMenu() {
		this.playMusic((byte) 1);
	}

	public void drawStripes(Graphics g) {
		final int bgColor = 590032;
		final int stripeColor = 327798;
		final int stripeHeight = 4;
		g.setColor(bgColor);
		g.fillRect(0, 0, 176, 208);
		g.setColor(stripeColor);
		// Fills the area, then draws 4 px stripes every 8 px starting at y 4.
		for (int i = stripeHeight; i < 208; i += stripeHeight * 2) {
			g.fillRect(0, i, 176, stripeHeight);
		}
	}

	private void drawMainMenu(Graphics g) {
		// Paused: the battle scene is drawn behind the menu. Both sprites are moved to each row in
		// turn, 34 px apart from y 40. The selected row uses sprite 0 with two guide lines, and
		// the other rows use sprite 1.
		if (GameCanvas.gameStarted) {
			GameCanvas.battle.renderScene(g);
			final int firstRowY = 40;
			this.sprites[1].update();
			this.sprites[0].update();
			for (int i = 0; i < Texts.pauseMenu.length; ++i) {
				this.sprites[0].y = firstRowY + i * 34;
				this.sprites[1].y = firstRowY + i * 34;
				if (i == this.selectedIndex) {
					g.setClip(0, 0, 176, 208);
					g.setColor(6215679);
					g.drawLine(this.sprites[0].x - 48,
							this.sprites[0].y - 14,
							this.sprites[0].x + 48,
							this.sprites[0].y - 14);
					g.drawLine(this.sprites[0].x - 48,
							this.sprites[0].y + 11,
							this.sprites[0].x + 48,
							this.sprites[0].y + 11);
					this.sprites[0].draw(g, 0, 0);
				} else {
					this.sprites[1].draw(g, 0, 0);
				}
				g.setClip(0, 0, 176, 208);
				if (i == this.selectedIndex) {
					Util.drawOutlined(
							g,
							Texts.pauseMenu[i],
							this.sprites[0].x,
							this.sprites[0].y
									- GameCanvas.font.getHeight() / 2, 17,
							16777215, 9857305);
				} else {
					Util.drawOutlined(
							g,
							Texts.pauseMenu[i],
							this.sprites[0].x,
							this.sprites[0].y
									- GameCanvas.font.getHeight() / 2, 17,
							14211288, 4671303);
				}
			}
		} else {
			this.drawStripes(g);
			g.setClip(0, 0, 176, 208);
			// The title image, drawn at its final slide-in spot, stays visible behind the title
			// menu.
			g.drawImage(ImageBank.images[GameCanvas.titleImage], 88, 120, 33);
			drawPanel(g, 0, 0, 176, 208, -1);
			drawSideBorders(g);
			g.setClip(0, 0, 176, 208);
			g.setColor(6215679);
			g.drawLine(this.sprites[0].x - 48, this.sprites[0].y - 14,
					this.sprites[0].x + 48, this.sprites[0].y - 14);
			g.drawLine(this.sprites[0].x - 48, this.sprites[0].y + 11,
					this.sprites[0].x + 48, this.sprites[0].y + 11);
			this.sprites[0].update();
			this.sprites[0].draw(g, 0, 0);
			g.setClip(0, 0, 176, 208);
			Util.drawOutlined(g, Texts.titleMenu[this.selectedIndex],
					this.sprites[0].x, this.sprites[0].y
							- GameCanvas.font.getHeight() / 2, 17, 16777215,
					9857305);
			// Both arrows come from one image. The upper clip at 142, over an image drawn at 134,
			// shows image rows 8–15; the lower clip shows rows 0–7. Both bob by frameCounter % 6 /
			// 2.
			g.setClip(81, 142 - GameCanvas.frameCounter % 6 / 2, 14, 8);
			g.drawImage(ImageBank.images[GameCanvas.titleImage3], 81, 134
					- GameCanvas.frameCounter % 6 / 2, 0);
			g.setClip(81, 186 + GameCanvas.frameCounter % 6 / 2, 14, 8);
			g.drawImage(ImageBank.images[GameCanvas.titleImage3], 81, 186
					+ GameCanvas.frameCounter % 6 / 2, 0);
		}
	}

	private void exitMainMenu() {
	}

	private void handleMainMenuKey(int key) {
		// Key 2 moves up, key 8 moves down, and 5 or 10 select. In the title menu with
		// progressLevel 0, index 0 is never reached: moving up onto 0 wraps to the last entry, and
		// moving down past the end wraps to 1.
		switch (key) {
		case 2: {
			if (GameCanvas.gameStarted) {
				--this.selectedIndex;
				if (this.selectedIndex < 0) {
					this.selectedIndex = (byte) (Texts.pauseMenu.length - 1);
				}
			} else {
				--this.selectedIndex;
				if (this.progressLevel == 0) {
					if (this.selectedIndex == 0) {
						this.selectedIndex = (byte) (Texts.titleMenu.length - 1);
					}
				} else if (this.selectedIndex == -1) {
					this.selectedIndex = (byte) (Texts.titleMenu.length - 1);
				}
				this.lastIndex = this.selectedIndex;
			}
			break;
		}
		case 5:
		case 10: {
			if (GameCanvas.gameStarted) {
				// Pause menu rows: 0 resumes, 1 opens role select, 2 the volume screen, 3 the
				// intro text, and 4 confirms quitting the battle.
				switch (this.selectedIndex) {
				case 0: {
					GameCanvas.nextState = -7;
					return;
				}
				case 1: {
					GameCanvas.nextState = -12;
					return;
				}
				case 3: {
					GameCanvas.nextState = 1;
					return;
				}
				case 2: {
					GameCanvas.nextState = 2;
					return;
				}
				case 4: {
					this.chosenAction = 2;
					GameCanvas.nextState = -8;
					return;
				}
				}
				return;
			}
			// Title menu rows: 0 opens chapter select; 1 opens chapter select too, or, once there
			// is progress, confirms a reset; 2 survival, 3 review, 4 volume, 5 intro text, 6
			// credits, 7 confirms exiting. chosenAction picks the confirm text and its effect.
			switch (this.selectedIndex) {
			case 7: {
				this.chosenAction = 1;
				GameCanvas.nextState = -8;
				return;
			}
			case 0: {
				GameCanvas.nextState = -14;
				return;
			}
			case 1: {
				if (this.progressLevel == 0) {
					GameCanvas.nextState = -14;
					return;
				}
				this.chosenAction = 0;
				GameCanvas.nextState = -8;
				return;
			}
			case 2: {
				// Survival starts with the first button focused and mode 0.
				this.focusIndex = 0;
				this.stageIndex = 0;
				GameCanvas.nextState = -17;
				return;
			}
			case 3: {
				GameCanvas.nextState = -15;
				return;
			}
			case 4: {
				GameCanvas.nextState = 2;
				return;
			}
			case 5: {
				GameCanvas.nextState = 1;
				return;
			}
			case 6: {
				GameCanvas.nextState = 4;
				return;
			}
			}
			return;
		}
		case 8: {
			if (GameCanvas.gameStarted) {
				++this.selectedIndex;
				if (this.selectedIndex > Texts.pauseMenu.length - 1) {
					this.selectedIndex = 0;
				}
			} else {
				++this.selectedIndex;
				if (this.selectedIndex > Texts.titleMenu.length - 1) {
					if (this.progressLevel == 0) {
						this.selectedIndex = 1;
					} else {
						this.selectedIndex = 0;
					}
				}
				this.lastIndex = this.selectedIndex;
			}
			break;
		}
		}
	}

	private void startCountdown() {
		// Sets a negative timer unless the state is entered from -10.
		if (GameCanvas.currentState == -10) {
			return;
		}
		GameCanvas.stateTimer = -8;
	}

	private void updateIntro() {
	}

	private void drawIntro(Graphics g) {
	}

	private void tickEnding() {
	}

	private void handleEndingKey(int key) {
	}

	private void enterVolume() {
		this.resetSpritePosition();
	}

	private void tickVolume() {
		this.playMusic((byte) 1);
	}

	private void drawVolumeBar(Graphics g) {
		// Five bars of height 12, 24 … 60 px, spaced 16 px apart from x 46. volume >> 1 of them
		// are filled, so volume 6 fills three.
		drawPanel(g, 0, 0, 176, 208, -2);
		this.drawLabelButton(g, Texts.titleMenu[4]);
		g.setColor(16768895);
		int barsX = 46;
		int baseY = 140;
		for (int i = 0; i < 5; ++i) {
			if (i < GameCanvas.volume >> 1) {
				g.fillRect(barsX + (i << 4) + 1, baseY - 1 - (i + 1) * 12, 13,
						(i + 1) * 12);
			}
			g.drawLine(barsX + (i << 4) + 1, baseY, barsX + (i << 4) + 15, baseY);
			g.drawLine(barsX + (i << 4) + 15, baseY, barsX + (i << 4) + 15, baseY - (i + 1)
					* 12 + 2);
		}
		drawSideBorders(g);
		drawSoftKey(g, 10, 166, 202, (byte) 1);
	}

	private void handleVolumeKey(int key) {
		switch (key) {
		case 4: {
			// Key 4 lowers and key 6 raises the volume by 2 within 0..10, applied at once; key 10
			// confirms.
			GameCanvas.volume -= 2;
			if (GameCanvas.volume <= 0) {
				GameCanvas.volume = 0;
			}
			GameCanvas.sound.setVolume(GameCanvas.volume);
			break;
		}
		case 6: {
			GameCanvas.volume += 2;
			if (GameCanvas.volume >= 10) {
				GameCanvas.volume = 10;
			}
			GameCanvas.sound.setVolume(GameCanvas.volume);
			break;
		}
		case 10: {
			// Confirming at volume 0 turns sound off and stops any music that is playing. The
			// volume is then saved to record 1 and the menu follows; with a battle running, that
			// is the pause menu.
			if (GameCanvas.volume > 0) {
				GameCanvas.soundEnabled = true;
			} else {
				GameCanvas.soundEnabled = false;
				if (GameCanvas.musicMode == 1) {
					GameCanvas.musicMode = 2;
					GameCanvas.sound.stop();
				}
			}
			GameCanvas.saveData[0] = GameCanvas.volume;
			GameCanvas.recordStore.writeRecord(1, GameCanvas.saveData);
			GameCanvas.nextState = -6;
			break;
		}
		}
	}

	private void enterIntroText() {
		// The text box height leaves room for the top and bottom border images. textScroll is used
		// here as a page index.
		GameCanvas.textBox.setSize(146, 192
				- ImageBank.images[GameCanvas.sideImage].getHeight()
				- ImageBank.images[GameCanvas.bottomImage].getHeight());
		GameCanvas.textBox.setText("游戏介绍%n%经过十二年的轮回地球又将再次面临最黑暗的时期，邪恶的影界怪物们伺机统治善良的人类，用大量污染物研制出一个个污染兽，制造环境污染与社会混乱。%n%作为光影村后人的5个男孩，不得不穿上远古流传下来的铠甲，成为铠甲勇士，接受宿命的安排，承担起拯救地球，拯救人类的重任。%n%%n%操作：%n%2/4/6/8——人物移动%n%5——攻击%n%1——技能1%n%3——技能2%n%7——封印技能%n%9——地图%n%左软键——系统菜单%n%右软键——超值商店");
		GameCanvas.textBox.setColor(16777215);
		this.textScroll = 0;
		this.resetSpritePosition();
	}

	private void tickInfo() {
		this.playMusic((byte) 1);
	}

	private void drawIntroText(Graphics g) {
		drawPanel(g, 0, 0, 176, 208, -2);
		this.drawLabelButton(g, Texts.titleMenu[5]);
		GameCanvas.textBox
				.drawPage(g, 13, ImageBank.images[GameCanvas.sideImage]
						.getHeight() + 8, 17, this.textScroll, true);
		// The page counter and arrows appear only when there is more than one page. Each arrow is
		// an 8 px wide clip of arrowImage and bobs outward.
		if (GameCanvas.textBox.pageCount() > 1) {
			final int pagerY = 182;
			g.drawString(new StringBuffer().append(this.textScroll + 1).append(
					" / ").append(GameCanvas.textBox.pageCount()).toString(),
					88, pagerY + (14 - GameCanvas.font.getHeight()) / 2, 17);
			g.setClip(56 - GameCanvas.frameCounter % 6 / 2, pagerY, 8, 14);
			g.drawImage(ImageBank.images[GameCanvas.arrowImage], 48
					- GameCanvas.frameCounter % 6 / 2, pagerY, 20);
			g.setClip(112 + GameCanvas.frameCounter % 6 / 2, pagerY, 8, 14);
			g.drawImage(ImageBank.images[GameCanvas.arrowImage], 112
					+ GameCanvas.frameCounter % 6 / 2, pagerY, 20);
		}
		drawSideBorders(g);
		drawSoftKey(g, 10, 166, 202, (byte) 2);
	}

	private void handleInfoKey(int key) {
		// Keys 4 and 6 turn pages with wrap-around, and key 11 goes back to the menu.
		switch (key) {
		case 4: {
			if (GameCanvas.textBox.pageCount() > 1) {
				--this.textScroll;
				if (this.textScroll < 0) {
					this.textScroll = GameCanvas.textBox.pageCount() - 1;
				}
				break;
			}
			break;
		}
		case 6: {
			if (GameCanvas.textBox.pageCount() > 1) {
				++this.textScroll;
				if (this.textScroll > GameCanvas.textBox.pageCount() - 1) {
					this.textScroll = 0;
				}
				break;
			}
			break;
		}
		case 11: {
			GameCanvas.nextState = -6;
			break;
		}
		}
	}

	void resetSpritePosition() {
		// Puts sprite 0 at the heading position (88,30) that drawLabelButton uses.
		this.sprites[0].state = 1;
		this.sprites[0].x = 88;
		this.sprites[0].y = 30;
		this.sprites[0].setAnimation(3);
	}

	void drawLabelButton(Graphics g, String text) {
		// Two guide lines, 96 px wide and 14 px above and 11 px below the sprite, frame the
		// heading. The text is centered on the sprite with its middle on sprite y.
		this.sprites[0].update();
		g.setColor(6215679);
		g.drawLine(this.sprites[0].x - 48, this.sprites[0].y - 14,
				this.sprites[0].x + 48, this.sprites[0].y - 14);
		g.drawLine(this.sprites[0].x - 48, this.sprites[0].y + 11,
				this.sprites[0].x + 48, this.sprites[0].y + 11);
		this.sprites[0].draw(g, 0, 0);
		g.setClip(0, 0, 176, 208);
		Util.drawOutlined(g, text, this.sprites[0].x, this.sprites[0].y
				- GameCanvas.font.getHeight() / 2, 17, 16777215, 9857305);
	}

	private void enterCredits() {
		// Uses the same layout and paging as the intro text.
		GameCanvas.textBox.setSize(146, 192
				- ImageBank.images[GameCanvas.sideImage].getHeight()
				- ImageBank.images[GameCanvas.bottomImage].getHeight());
		GameCanvas.textBox
				.setText("铠甲勇士%n%版本号 1.0%n%版权：星河互动工作室%n%内容提供:星河互动工作室%n%主页：%n%www.game.example%n%邮箱：%n%support@game.example%n%客服电话：%n%000-00000000%n%");
		GameCanvas.textBox.setColor(16777215);
		this.textScroll = 0;
		this.resetSpritePosition();
	}

	private void tickCredits() {
		this.playMusic((byte) 1);
	}

	private void drawCredits(Graphics g) {
		drawPanel(g, 0, 0, 176, 208, -2);
		this.drawLabelButton(g, Texts.titleMenu[6]);
		GameCanvas.textBox
				.drawPage(g, 13, ImageBank.images[GameCanvas.sideImage]
						.getHeight() + 8, 17, this.textScroll, true);
		if (GameCanvas.textBox.pageCount() > 1) {
			final int pagerY = 182;
			g.drawString(new StringBuffer().append(this.textScroll + 1).append(
					" / ").append(GameCanvas.textBox.pageCount()).toString(),
					88, pagerY + (14 - GameCanvas.font.getHeight()) / 2, 17);
			g.setClip(56 - GameCanvas.frameCounter % 6 / 2, pagerY, 8, 14);
			g.drawImage(ImageBank.images[GameCanvas.arrowImage], 48
					- GameCanvas.frameCounter % 6 / 2, pagerY, 20);
			g.setClip(112 + GameCanvas.frameCounter % 6 / 2, pagerY, 8, 14);
			g.drawImage(ImageBank.images[GameCanvas.arrowImage], 112
					+ GameCanvas.frameCounter % 6 / 2, pagerY, 20);
		}
		drawSideBorders(g);
		drawSoftKey(g, 10, 166, 202, (byte) 2);
	}

	private void handleCreditsKey(int key) {
		switch (key) {
		case 4: {
			if (GameCanvas.textBox.pageCount() > 1) {
				--this.textScroll;
				if (this.textScroll < 0) {
					this.textScroll = GameCanvas.textBox.pageCount() - 1;
				}
				break;
			}
			break;
		}
		case 6: {
			if (GameCanvas.textBox.pageCount() > 1) {
				++this.textScroll;
				if (this.textScroll > GameCanvas.textBox.pageCount() - 1) {
					this.textScroll = 0;
				}
				break;
			}
			break;
		}
		case 11: {
			GameCanvas.nextState = -6;
			break;
		}
		}
	}

	private void enterBlank() {
	}

	private void exitBlank() {
	}

	private void tickBlank() {
	}

	private void drawBlank(Graphics g) {
	}

	private void handleBlankKey(int key) {
	}

	private void handleBlankKeyRelease(int key) {
	}

	private void enterBattle() {
		// Coming back from the pause menu keeps the existing scene. A new battle sets the bullet
		// pool before the scene is created, frees the title images, replaces any previous scene,
		// loads the HUD images and calls init.
		if (GameCanvas.gameStarted) {
			return;
		}
		// The pool size is read when the scene is built: 65 in survival, 50 otherwise.
		if (BattleScene.survivalMode) {
			GameData.bulletPoolSize = 65;
		} else {
			GameData.bulletPoolSize = 50;
		}
		ImageBank.unload(GameCanvas.logoImage);
		ImageBank.unload(GameCanvas.titleImage);
		ImageBank.unload(GameCanvas.titleImage3);
		GameCanvas.logoImage = -1;
		GameCanvas.titleImage = -1;
		GameCanvas.titleImage3 = -1;
		ImageBank.releaseAll();
		if (GameCanvas.battle != null) {
			GameCanvas.battle.release();
			GameCanvas.battle = null;
		}
		GameCanvas.battle = new BattleScene(this);
		BattleScene.extraImage = ImageBank.load("Number01");
		BattleScene.digitImage = ImageBank.load("Number04");
		BattleScene.frameImage = ImageBank.load("ui1");
		BattleScene.barCapImage = ImageBank.load("ui2");
		BattleScene.barTileImage = ImageBank.load("ui3");
		BattleScene.gaugeImage = ImageBank.load("ui5");
		BattleScene.iconImage = ImageBank.load("ui6");
		BattleScene.counterImage = ImageBank.load("ui7");
		BattleScene.shadowImage = ImageBank.load("yingzi");
		GameCanvas.portraitImage = ImageBank.load("touxiang");
		GameCanvas.battle.init();
		// resumeFlag chooses resuming from a saved record (checkRecord(1)) over building the scene
		// with updateScene. pausedAt starts a new timing span.
		if (!GameCanvas.resumeFlag) {
			GameCanvas.battle.updateScene();
		} else {
			BattleScene.checkRecord(1);
			GameCanvas.pausedAt = GameCanvas.nowMillis;
		}
		// From here on, applyStateChange also calls updateScene on every frame where nextState is
		// -7.
		GameCanvas.gameStarted = true;
	}

	private void tickBattle() {
		GameCanvas.battle.tickScene();
	}

	private void drawBattle(Graphics g) {
		GameCanvas.battle.renderScene(g);
	}

	private void tickBattleEnd() {
		if (GameCanvas.gameStarted) {
			return;
		}
	}

	private void battleKey(int key) {
		GameCanvas.battle.onKey(key);
	}

	private void battleKeyUp(int key) {
		GameCanvas.battle.onKeyRelease(key);
	}

	public void enterReview() {
		this.resetSpritePosition();
		this.reviewTab = 0;
		this.reviewRow = 0;
	}

	public void tickReview() {
		this.playMusic((byte) 1);
	}

	/**
	 * 绘制文本按钮
	 * 
	 * @param g         图形对象
	 * @param color     背景颜色
	 * @param textColor 文字颜色
	 * @param x         X坐标
	 * @param y         Y坐标
	 * @param text      按钮文本
	 */
	public void drawTextButton(Graphics g, int color, int textColor, int x,
			int y, String text) {
		// Width is the text width + 10 and height the font height + 4, so the text sits 5 px in
		// and 2 px down; the corner arcs are 20 px.
		final int width = GameCanvas.font.stringWidth(text) + 10;
		final int height = GameCanvas.font.getHeight() + 4;
		g.setColor(color);
		g.fillRoundRect(x, y, width, height, 20, 20);
		g.setColor(textColor);
		g.drawString(text, x + 5, y + 2, 0);
	}

	public void drawReview(Graphics g) {
		drawPanel(g, 0, 0, 176, 208, -2);
		this.drawLabelButton(g, Texts.titleMenu[3]);
		g.setClip(0, 0, 176, 208);
		final int tabY = 56;
		final int leftTabW = GameCanvas.font.stringWidth("关卡评价") + 10;
		// The active tab uses the first color pair, and the other tab the dim pair.
		this.drawTextButton(g, (this.reviewTab == 0) ? 6829065 : 3684408,
				(this.reviewTab == 0) ? 16757077 : 11184810,
				44 - leftTabW / 2, tabY, "关卡评价");
		final int rightTabW = GameCanvas.font.stringWidth("战斗总览") + 10;
		this.drawTextButton(g, (this.reviewTab != 0) ? 6829065 : 3684408,
				(this.reviewTab != 0) ? 16757077 : 11184810,
				132 - rightTabW / 2, tabY, "战斗总览");
		if (this.reviewTab == 0) {
			final int upArrowY = 75;
			g.setClip(81, upArrowY - GameCanvas.frameCounter % 6 / 2, 14, 8);
			g.drawImage(ImageBank.images[GameCanvas.titleImage3], 81,
					upArrowY - 8 - GameCanvas.frameCounter % 6 / 2, 0);
			final int downArrowY = 188;
			g.setClip(81, downArrowY + GameCanvas.frameCounter % 6 / 2, 14, 8);
			g.drawImage(ImageBank.images[GameCanvas.titleImage3], 81, downArrowY
					+ GameCanvas.frameCounter % 6 / 2, 0);
			g.setClip(0, 0, 176, 208);
			final int firstRowY = 85;
			// Shows the four stages of chapter reviewRow, with result index reviewRow*4 + i. Rank
			// r is colored with rankColors[r/2], so rank 5 uses color 2.
			for (int i = 0; i < 4; ++i) {
				g.setColor(8184575);
				g.drawString(Texts.stageNames[this.reviewRow][i], 44,
						firstRowY + i * 20, 17);
				if (GameCanvas.results[this.reviewRow * 4 + i] > -1) {
					Util.drawOutlined(
							g,
							Texts.rankNames[GameCanvas.results[this.reviewRow * 4
									+ i]],
							132,
							firstRowY + i * 20,
							17,
							GameData.rankColors[GameCanvas.results[this.reviewRow * 4 + i] / 2], 0);
				} else {
					g.drawString("未完成", 132, firstRowY + i * 20, 17);
				}
			}
		} else {
			g.setClip(0, 0, 176, 208);
			// The second tab shows the kill totals and the best survival wave from the saved
			// stats.
			int rowY = 90;
			g.setColor(8184575);
			g.drawString("击败异能兽数", 30, rowY, 20);
			g.setColor(2031360);
			g.drawString(new StringBuffer().append(GameCanvas.killCount)
					.toString(), 118, rowY, 20);
			rowY = 120;
			g.setColor(8184575);
			g.drawString("击败头目数", 30, rowY, 20);
			g.setColor(2031360);
			g.drawString(new StringBuffer().append(GameCanvas.headCount)
					.toString(), 118, rowY, 20);
			rowY = 150;
			g.setColor(8184575);
			g.drawString("死亡模式", 30, rowY, 20);
			g.setColor(2031360);
			g.drawString(new StringBuffer().append(GameCanvas.bestWave)
					.toString(), 118, rowY, 20);
		}
		drawSideBorders(g);
		drawSoftKey(g, 10, 166, 202, (byte) 2);
	}

	private void exitReview() {
	}

	public void handleReviewKey(int key) {
		switch (key) {
		case 2: {
			// Keys 2 and 8 step through chapters 0 to 4 with wrap-around, 4 or 6 switch the tab,
			// and 11 goes back.
			--this.reviewRow;
			if (this.reviewRow < 0) {
				this.reviewRow = 4;
				break;
			}
			break;
		}
		case 4:
		case 6: {
			++this.reviewTab;
			this.reviewTab %= 2;
			break;
		}
		case 8: {
			++this.reviewRow;
			if (this.reviewRow > 4) {
				this.reviewRow = 0;
				break;
			}
			break;
		}
		case 11: {
			GameCanvas.nextState = -6;
			break;
		}
		}
	}

	public void enterMessage() {
		// The text depends on chosenAction set by the menu: 0 reset, 1 exit, 2 quit the battle.
		GameCanvas.textBox.setSize(156, 208);
		GameCanvas.textBox.setText(Texts.messages[this.chosenAction]);
		GameCanvas.textBox.setColor(16777215);
	}

	public void tickMessage() {
		this.playMusic((byte) 1);
	}

	public void drawConfirmDialog(Graphics g) {
		drawPanel(g, 0, 0, 176, 208, -2);
		GameCanvas.textBox.drawPage(g, 10, 94, 17, 0, true);
		drawSideBorders(g);
		drawSoftKey(g, 10, 166, 202, (byte) 1);
		drawSoftKey(g, 10, 166, 202, (byte) 2);
	}

	public void handleConfirmKey(int key) {
		// 5 or 10 carry out chosenAction; 11 cancels back to the menu for every action.
		switch (key) {
		case 5:
		case 10: {
			switch (this.chosenAction) {
			case 0: {
				// Reset: every rank goes back to -1, and progress, level, experience and rank go
				// back to their starting values. killCount, headCount and bestWave are kept,
				// because buildSaveData writes their current values.
				for (int i = 0; i < GameCanvas.results.length; ++i) {
					GameCanvas.results[i] = -1;
				}
				GameCanvas.recordStore.writeRecord(3, GameCanvas.results);
				this.progressLevel = 0;
				BattleScene.level = 1;
				BattleScene.expAccum = 0;
				BattleScene.rank = 1;
				BattleScene.rankExp = 0;
				GameCanvas.recordStore.writeRecord(2, this.buildSaveData());
				GameCanvas.nextState = -14;
				break;
			}
			case 1: {
				// Exit: stops the loop and destroys the app at once.
				this.stopLoop();
				this.midlet.destroyApp(true);
				break;
			}
			case 2: {
				// Quit the battle: with gameStarted false, state -6 shows the title menu, and the
				// selection is set as the title screen sets it.
				GameCanvas.battle.release();
				if (this.progressLevel == 0) {
					this.selectedIndex = 1;
					this.lastIndex = 1;
				} else {
					this.selectedIndex = 0;
					this.lastIndex = 0;
				}
				GameCanvas.gameStarted = false;
				GameCanvas.nextState = -6;
				break;
			}
			}
			break;
		}
		case 11: {
			switch (this.chosenAction) {
			case 2: {
				GameCanvas.nextState = -6;
				break;
			}
			case 0: {
				GameCanvas.nextState = -6;
				break;
			}
			case 1: {
				GameCanvas.nextState = -6;
				break;
			}
			}
			break;
		}
		}
	}

	private void tickHelp() {
	}

	private void tickSoundOff() {
		this.playMusic((byte) 2);
	}

	private void drawHelp(Graphics g) {
	}

	private void tickExtra() {
	}

	private void handleExtraKey(int key) {
	}

	private void startFade() {
		// Lasts 20 frames; then tickFade frees the battle and stops the loop, after which run()
		// calls destroyApp.
		GameCanvas.stateTimer = 20;
	}

	private void tickFade() {
		if (GameCanvas.stateTimer > 0) {
			GameCanvas.stateTimer--;
			if (GameCanvas.stateTimer == 0) {
				this.releaseBattle();
				this.stopLoop();
			}
		}
	}

	private void drawFade(Graphics g) {
	}

	private void tickNone() {
	}

	private void handleFor(int key) {
	}

	private void handleChar(int key) {
	}

	/**
	 * 控制音乐
	 * 
	 * @param action 0停止并回到开头，1播放，2暂停
	 */
	public void playMusic(byte action) {
		// Does nothing with sound off. Action 0 stops and rewinds, 2 stops, and 1 starts only when
		// nothing is playing, so it can be called every frame. Tracks numbered 2 or less loop
		// forever; higher tracks play once.
		if (!GameCanvas.soundEnabled) {
			return;
		}
		// 停止音乐
		if (action == 0) {
			if (GameCanvas.musicMode == 1) {
				GameCanvas.musicMode = 2;
				GameCanvas.sound.stop();
				GameCanvas.sound.seek(0L);
			}
		} else if (action == 2) {
			if (GameCanvas.musicMode == 1) {
				GameCanvas.musicMode = 2;
				GameCanvas.sound.stop();
			}
		} else if (action == 1 && GameCanvas.musicMode != 1) {

			// 设置音量并循环播放
			GameCanvas.sound.setVolume(GameCanvas.volume);
			if (GameCanvas.sound.track <= 2) {
				// 无限循环播放
				GameCanvas.sound.playLoop(-1);
			} else {
				// 播放一次
				GameCanvas.sound.playLoop(1);
			}
			GameCanvas.musicMode = 1;
		}
	}

	/**
	 * 绘制软键按钮，s为1画左键，为2画右键
	 */
	public static void drawSoftKey(Graphics g, int x, int x2, int y, byte s) {
		// For s 1, clips to the left half of buttonImage, anchored bottom-left at (x,y). For s 2,
		// clips to the right half, anchored bottom-right at (x2,y). Other values draw nothing.
		if (s == 1) {
			g.setClip(x, y - ImageBank.images[GameCanvas.buttonImage].getHeight(),
					ImageBank.images[GameCanvas.buttonImage].getWidth() / 2,
					ImageBank.images[GameCanvas.buttonImage].getHeight());
			g.drawImage(ImageBank.images[GameCanvas.buttonImage], x, y, 36);
		} else if (s == 2) {
			g.setClip(x2 - ImageBank.images[GameCanvas.buttonImage].getWidth() / 2,
					y - ImageBank.images[GameCanvas.buttonImage].getHeight(),
					ImageBank.images[GameCanvas.buttonImage].getWidth() / 2,
					ImageBank.images[GameCanvas.buttonImage].getHeight());
			g.drawImage(ImageBank.images[GameCanvas.buttonImage], x2, y, 40);
		}
	}

	private void enterChapterSelect() {
		// Opens at the chapter of the furthest stage, min(progressLevel,19)/4; progress 9 opens
		// chapter 2.
		final int[] rowYs = { 30, 106, 144 };
		for (int i = 0; i < 3; ++i) {
			this.sprites[i].state = 1;
			this.sprites[i].x = 88;
			this.sprites[i].y = rowYs[i];
			this.sprites[i].setAnimation(1);
		}
		this.sprites[0].setAnimation(3);
		final int boxHeight = 140;
		this.chapterIndex = (byte) (((this.progressLevel > 19) ? 19
				: this.progressLevel) / 4);
		GameCanvas.textBox.setSize(156, boxHeight - 14);
		GameCanvas.textBox.setFont(GameCanvas.font);
		GameCanvas.textBox
				.setText(Texts.chapterTexts[this.chapterIndex]);
		GameCanvas.textBox.setColor(16777215);
		// A scrolling text starts one box height (126 px) below the top, so it rolls in from
		// below.
		if (GameCanvas.textBox.pageCount() > 1) {
			this.textScroll = -(boxHeight - 14);
		}
		// Clears selectedRow, which the summon list leaves holding the chosen item.
		BattleScene.selectedRow = 0;
	}

	private void tickChapterSelect() {
		this.playMusic((byte) 1);
	}

	private void drawChapterSelect(Graphics g) {
		drawPanel(g, 0, 0, 176, 208, -2);
		final int titleY = 20;
		g.drawString(Texts.chapterNames[this.chapterIndex], 88,
				titleY + (14 - GameCanvas.font.getHeight()) / 2, 17);
		g.setClip(40 - GameCanvas.frameCounter % 6 / 2, titleY, 8, 14);
		g.drawImage(ImageBank.images[GameCanvas.arrowImage], 32
				- GameCanvas.frameCounter % 6 / 2, titleY, 20);
		g.setClip(128 + GameCanvas.frameCounter % 6 / 2, titleY, 8, 14);
		g.drawImage(ImageBank.images[GameCanvas.arrowImage], 128
				+ GameCanvas.frameCounter % 6 / 2, titleY, 20);
		final int boxY = 40;
		final int boxHeight = 140;
		g.setClip(0, boxY, 176, boxHeight);
		g.setColor(3618);
		g.fillRect(0, boxY, 176, boxHeight);
		// Top edge tiles and bottom grass tiles frame the text box across the full width.
		for (int i = 0; i < 176; i += ImageBank.images[GameCanvas.edgeTile].getWidth()) {
			g.drawImage(ImageBank.images[GameCanvas.edgeTile], i, boxY, 20);
			g.drawImage(ImageBank.images[GameCanvas.grassImage], i, boxY
					+ boxHeight - 4, 20);
		}
		// Chapters after the furthest one show a fixed locked text instead of their story.
		if (this.chapterIndex <= ((this.progressLevel > 19) ? 19
				: this.progressLevel) / 4) {
			if (GameCanvas.textBox.pageCount() > 1) {
				this.textScroll += 2;
				// The scroll restarts once the text has moved 10 px past its own height.
				if (this.textScroll > GameCanvas.textBox.textHeight() + 10) {
					this.textScroll = -(boxHeight - 14);
				}
				GameCanvas.textBox.drawAt(g, 10, boxY + 7 - this.textScroll);
			} else {
				GameCanvas.textBox.drawAt(g, 10, boxY + 7);
			}
		} else {
			g.setColor(16777215);
			g.drawString(Texts.chapterTexts[6], 88, boxY + boxHeight / 2 - 10, 17);
		}
		g.setClip(0, 0, 176, 208);
		g.drawImage(ImageBank.images[GameCanvas.shopImage], 88, 204, 33);
		drawSideBorders(g);
		drawSoftKey(g, 10, 166, 202, (byte) 1);
		drawSoftKey(g, 10, 166, 202, (byte) 2);
	}

	private void handleChapterSelectKey(int key) {
		// Confirm opens the stage menu only for an unlocked chapter. On the furthest chapter it
		// preselects the furthest stage, min(progressLevel,19) % 4, so progress 9 selects stage 1;
		// earlier chapters start at stage 0.
		boolean chapterChanged = false;
		switch (key) {
		case 5:
		case 10: {
			if (this.chapterIndex <= (
					(this.progressLevel > 19) ? 19
					: this.progressLevel) / 4) {
				GameCanvas.nextState = -13;
				if (this.chapterIndex == ((this.progressLevel > 19) ? 19
						: this.progressLevel) / 4) {
					this.stageIndex = (byte) (((this.progressLevel > 19) ? 19
							: this.progressLevel) % 4);
					break;
				}
				this.stageIndex = 0;
				break;
			}
			break;
		}
		case 11: {
			GameCanvas.nextState = -6;
			break;
		}
		// Keys 4 and 6 cycle through chapters 0 to 4 and reload the text below; key 48 opens the
		// store, and key 11 goes back.
		case 4: {
			// 进入上一章
			--this.chapterIndex;
			if (this.chapterIndex < 0) {
				this.chapterIndex = 4;
			}
			chapterChanged = true;
			break;
		}
		case 6: {
			++this.chapterIndex;
			if (this.chapterIndex > 4) {
				this.chapterIndex = 0;
			}
			chapterChanged = true;
			break;
		}
		case 48: {
			GameCanvas.nextState = -31;
			break;
		}
		}
		// Reloads the chapter text. A multi-page text restarts 146 px below the top.
		if (chapterChanged) {
			GameCanvas.textBox
					.setText(Texts.chapterTexts[this.chapterIndex]);
			if (GameCanvas.textBox.pageCount() > 1) {
				this.textScroll = -146;
			}
		}
	}

	private void exitChapterSelect() {
	}

	/**
	 * 进入关卡详情选择
	 */
	private void enterStageMenu() {
		// Shows the text for stage chapterIndex*4 + stageIndex. Sprites 0 to 2 are the rows at y
		// 20, 150 and 178, with row 2 focused, and survival mode is turned off.
		this.imageBank.flush();
		int textWidth = 156;
		int textHeight = 70;
		GameCanvas.textBox.setSize(textWidth, textHeight);
		GameCanvas.textBox.setFont(GameCanvas.font);
		GameCanvas.textBox.setText(Texts.stageTexts[this.chapterIndex * 4 + this.stageIndex]);
		GameCanvas.textBox.setColor(8184575);
		if (GameCanvas.textBox.pageCount() > 1) {
			this.textScroll = -textHeight;
		}
		int[] rowYs = new int[] { 20, 150, 178 };
		for (int i = 0; i < 3; ++i) {
			this.sprites[i].state = 1;
			this.sprites[i].x = 88;
			this.sprites[i].y = rowYs[i];
			this.sprites[i].setAnimation(1);
		}
		this.sprites[2].setAnimation(3);
		// 当前选择
		this.focusIndex = 2;
		BattleScene.survivalMode = false;
	}

	private void tickStageMenu() {
		this.playMusic((byte) 1);
	}

	private void drawStageMenu(Graphics g) {
		drawPanel(g, 0, 0, 176, 208, -2);
		for (int i = 0; i < 3; ++i) {
			this.sprites[i].update();
			if (this.focusIndex == i) {
				g.setClip(0, 0, 176, 208);
				g.setColor(6215679);
				g.drawLine(this.sprites[i].x - 48, this.sprites[i].y - 14,
						this.sprites[i].x + 48, this.sprites[i].y - 14);
				g.drawLine(this.sprites[i].x - 48, this.sprites[i].y + 11,
						this.sprites[i].x + 48, this.sprites[i].y + 11);
			}
			this.sprites[i].draw(g, 0, 0);
			g.setClip(0, 0, 176, 208);
			Util.drawOutlined(g, Texts.stageButtons[i],
					this.sprites[i].x, this.sprites[i].y
							- GameCanvas.font.getHeight() / 2, 17,
					(this.focusIndex == i) ? 16777215 : 14211288,
					(this.focusIndex == i) ? 9857305 : 4671303);
		}
		// The stage name sits 20 px below row 0. Its arrows appear only while that row is focused,
		// placed 8 px beyond half of (name width + 20).
		final int nameY = this.sprites[0].y + 20;
		Util.drawOutlined(g, Texts.stageNames[this.chapterIndex][this.stageIndex],
				88, nameY + (14 - GameCanvas.font.getHeight()) / 2, 17, 16777215, 9857305);
		if (this.focusIndex == 0) {
			final int halfNameW = (GameCanvas.font.stringWidth(Texts.stageNames[this.chapterIndex][this.stageIndex]) + 20) / 2;
			g.setClip(88 - halfNameW - 8 - GameCanvas.frameCounter % 6 / 2, nameY, 8, 14);
			g.drawImage(ImageBank.images[GameCanvas.arrowImage], 88 - halfNameW - 16
					- GameCanvas.frameCounter % 6 / 2, nameY, 20);
			g.setClip(88 + halfNameW + GameCanvas.frameCounter % 6 / 2, nameY, 8, 14);
			g.drawImage(ImageBank.images[GameCanvas.arrowImage], 88 + halfNameW
					+ GameCanvas.frameCounter % 6 / 2, nameY, 20);
		}
		int difficultyY = this.sprites[0].y + 87;
		g.setClip(0, 0, 176, 208);
		// Style is 2*(difficulty - 1), plus 1 when the stage is past the furthest one. Only the
		// low bit is read, and it selects the dim color for a locked stage.
		int difficultyStyle = (GameData.stageData[this.chapterIndex * 4 + this.stageIndex][2] - 1) * 2;
		if (this.chapterIndex * 4 + this.stageIndex > ((this.progressLevel > 19) ? 19
				: this.progressLevel)) {
			++difficultyStyle;
		}
		final int textX = 10;
		final int textY = this.sprites[0].y + 40;
		final int textW = 156;
		final int textH = 70;
		g.setClip(textX, textY, textW, textH);
		// A locked stage shows the fixed locked text instead of its description.
		if (this.chapterIndex * 4 + this.stageIndex > ((this.progressLevel > 19) ? 19
				: this.progressLevel)) {
			g.setColor(8184575);
			g.drawString(Texts.chapterTexts[6], textX + textW / 2,
					textY + textH / 2 - 10, 17);
		} else if (GameCanvas.textBox.pageCount() > 1) {
			this.textScroll += 2;
			if (this.textScroll > GameCanvas.textBox.textHeight() + 10) {
				this.textScroll = -textH;
			}
			GameCanvas.textBox.drawAt(g, textX, textY - this.textScroll);
		} else {
			GameCanvas.textBox.drawAt(g, textX, textY);
		}
		g.setClip(0, 0, 176, 208);
		g.setColor((difficultyStyle & 1) == 0 ? 16768512 : 4473924);
		g.drawString("难度：" + GameData.stageData[this.chapterIndex * 4 + this.stageIndex][2], 88, difficultyY, 17);
		g.drawImage(ImageBank.images[GameCanvas.shopImage], 88, 204, 33);
		drawSideBorders(g);
		drawSoftKey(g, 10, 166, 202, (byte) 1);
		drawSoftKey(g, 10, 166, 202, (byte) 2);
	}

	private void handleStageMenuKey(int key) {
		boolean stageChanged = false;
		switch (key) {
		case 5:
		case 10: {
			// Focus 1 opens the summon list, and focus 2 starts the stage if it is unlocked.
			// Unless flag 0 is above 1, only stages 0 and 1 start directly; a later stage opens
			// the purchase panel at item 0.
			if (this.focusIndex == 1) {
				GameCanvas.nextState = -16;
				break;
			}
			if (this.focusIndex == 2) {
				if (this.chapterIndex * 4 + this.stageIndex > ((this.progressLevel > 19) ? 19
						: this.progressLevel)) {
					break;
				}
				if (this.flags[0] <= 1 && this.chapterIndex * 4 + this.stageIndex > 1) {
					this.pendingStep = 0;
					GameCanvas.nextState = -30;
					break;
				}
				// Sets up the battle from stageData for stage n = chapter*4 + stage: column 0 is
				// the map, column 3 times 10 the time limit, and column 4 the hero. The per-battle
				// counters are reset, and waveNumber holds n.
				GameCanvas.nextState = -7;
				BattleScene.targetMapId = (short) GameData.stageData[this.chapterIndex * 4 + this.stageIndex][0];
				BattleScene.entryPoint = -1;
				BattleScene.timeLimit = (short) (GameData.stageData[this.chapterIndex * 4 + this.stageIndex][3] * 10);
				BattleScene.heroIndex = GameData.stageData[this.chapterIndex * 4 + this.stageIndex][4];
				BattleScene.elapsedTime = 0;
				BattleScene.killCount = 0;
				BattleScene.eliteKillCount = 0;
				BattleScene.gainedExp = 0;
				BattleScene.transformed = false;
				BattleScene.energy = 0;
				BattleScene.survivalMode = false;
				for (int i = 0; i < BattleScene.areaVisits.length; ++i) {
					BattleScene.areaVisits[i] = 0;
				}
				BattleScene.waveNumber = (byte) (this.chapterIndex * 4 + this.stageIndex);
				break;
			}
			break;
		}
		case 11: {
			GameCanvas.nextState = -14;
			break;
		}
		case 2: {
			// Keys 2 and 8 move focus within rows 0 to 2, putting animation 3 on the newly focused
			// sprite and 1 on the one it left.
			if (this.focusIndex > 0) {
				--this.focusIndex;
				this.sprites[this.focusIndex].setAnimation(3);
				this.sprites[this.focusIndex + 1].setAnimation(1);
				break;
			}
			break;
		}
		case 8: {
			if (this.focusIndex < 2) {
				++this.focusIndex;
				this.sprites[this.focusIndex].setAnimation(3);
				this.sprites[this.focusIndex - 1].setAnimation(1);
				break;
			}
			break;
		}
		case 4: {
			// Keys 4 and 6 change the stage only while row 0 is focused, wrapping within the four
			// stages of the chapter.
			if (this.focusIndex == 0) {
				--this.stageIndex;
				if (this.stageIndex < 0) {
					this.stageIndex = 3;
				}
				stageChanged = true;
				break;
			}
			break;
		}
		case 6: {
			if (this.focusIndex == 0) {
				++this.stageIndex;
				if (this.stageIndex > 3) {
					this.stageIndex = 0;
				}
				stageChanged = true;
				break;
			}
			break;
		}
		case 48: {
			GameCanvas.nextState = -31;
			break;
		}
		}
		// Reloads the stage text with the same size and starting offset as enterStageMenu.
		if (stageChanged) {
			int textWidth = 156;
			int textHeight = 70;
			GameCanvas.textBox.setSize(textWidth, textHeight);
			GameCanvas.textBox.setFont(GameCanvas.font);
			GameCanvas.textBox.setText(Texts.stageTexts[this.chapterIndex * 4 + this.stageIndex]);
			GameCanvas.textBox.setColor(8184575);
			if (GameCanvas.textBox.pageCount() > 1) {
				this.textScroll = -textHeight;
			}
		}
	}

	private void exitStageMenu() {
	}

	private void enterSurvivalMenu() {
		// focusIndex keeps the caller's value: 0 from the title menu, 2 when coming back from the
		// summon list.
		GameCanvas.textBox.setSize(156, 70);
		GameCanvas.textBox.setFont(GameCanvas.font);
		GameCanvas.textBox.setText("每个回合，关卡中会不停地刷怪，考验你的极限生存能力！");
		GameCanvas.textBox.setColor(8184575);
		if (GameCanvas.textBox.pageCount() > 1) {
			this.textScroll = -70;
		}
		int[] rowYs = new int[] { 20, 150, 178 };
		for (int i = 0; i < 3; ++i) {
			this.sprites[i].state = 1;
			this.sprites[i].x = 88;
			this.sprites[i].y = rowYs[i];
			this.sprites[i].setAnimation(1);
		}
		this.sprites[this.focusIndex].setAnimation(3);
		// The summon list reads this flag to decide which menu to return to.
		BattleScene.survivalMode = true;
	}

	private void tickSurvivalMenu() {
		this.playMusic((byte) 1);
	}

	private void drawSurvivalMenu(Graphics g) {
		drawPanel(g, 0, 0, 176, 208, -2);
		for (int i = 0; i < 3; ++i) {
			this.sprites[i].update();
			if (this.focusIndex == i) {
				g.setClip(0, 0, 176, 208);
				g.setColor(6215679);
				g.drawLine(this.sprites[i].x - 48, this.sprites[i].y - 14,
						this.sprites[i].x + 48, this.sprites[i].y - 14);
				g.drawLine(this.sprites[i].x - 48, this.sprites[i].y + 11,
						this.sprites[i].x + 48, this.sprites[i].y + 11);
			}
			this.sprites[i].draw(g, 0, 0);
			g.setClip(0, 0, 176, 208);
			Util.drawOutlined(g, Texts.survivalButtons[i],
					this.sprites[i].x, this.sprites[i].y - GameCanvas.font.getHeight() / 2,
					17,
					(this.focusIndex == i) ? 16777215 : 14211288,
					(this.focusIndex == i) ? 9857305 : 4671303);
		}
		final int modeNameY = this.sprites[0].y + 20;
		// stageIndex picks the mode name; the title menu sets it to 0 before entering.
		Util.drawOutlined(g, Texts.survivalModes[this.stageIndex],
				88, modeNameY + (14 - GameCanvas.font.getHeight()) / 2, 17,
				16777215, 9857305);
		g.setClip(0, 0, 176, 208);
		g.setColor(6289663);
		final int textX = 10;
		final int textY = this.sprites[0].y + 40;
		final int textW = 156;
		final int textH = 70;
		g.setClip(textX, textY, textW, textH);
		if (GameCanvas.textBox.pageCount() > 1) {
			this.textScroll += 2;
			if (this.textScroll > GameCanvas.textBox.textHeight() + 10) {
				this.textScroll = -textH;
			}
			GameCanvas.textBox.drawAt(g, textX, textY - this.textScroll);
		} else {
			GameCanvas.textBox.drawAt(g, textX, textY);
		}
		drawSideBorders(g);
		drawSoftKey(g, 10, 166, 202, (byte) 1);
		drawSoftKey(g, 10, 166, 202, (byte) 2);
	}

	private void handleSurvivalMenuKey(int key) {
		switch (key) {
		case 5:
		case 10: {
			if (this.focusIndex == 1) {
				GameCanvas.nextState = -16;
				break;
			}
			if (this.focusIndex == 2) {
				// Survival needs progressLevel above 19 or purchase flag 4; otherwise the purchase
				// panel opens at item 8.
				if (this.progressLevel <= 19 && this.flags[4] == 0) {
					this.pendingStep = 8;
					GameCanvas.nextState = -30;
					break;
				}
				GameCanvas.nextState = -7;
				// Survival battle: map 100, entry point -2, a negative time limit, hero 0, fresh
				// spawn tables and wave 0.
				BattleScene.targetMapId = 100;
				BattleScene.entryPoint = -2;
				BattleScene.timeLimit = -30;
				BattleScene.heroIndex = 0;
				BattleScene.elapsedTime = 0;
				BattleScene.killCount = 0;
				BattleScene.eliteKillCount = 0;
				BattleScene.gainedExp = 0;
				BattleScene.transformed = false;
				BattleScene.energy = 0;
				BattleScene.survivalMode = true;
				for (int i = 0; i < BattleScene.areaVisits.length; ++i) {
					BattleScene.areaVisits[i] = 0;
				}
				BattleScene.spawnTableA = new byte[BattleScene.spawnTableASize];
				BattleScene.spawnTableB = new byte[BattleScene.spawnTableBSize];
				BattleScene.spawnTableC = new byte[BattleScene.spawnTableCSize];
				BattleScene.waveNumber = 0;
				break;
			}
			break;
		}
		case 11: {
			GameCanvas.nextState = -6;
			break;
		}
		case 2: {
			if (this.focusIndex > 0) {
				--this.focusIndex;
				this.sprites[this.focusIndex].setAnimation(3);
				this.sprites[this.focusIndex + 1].setAnimation(1);
				break;
			}
			break;
		}
		case 8: {
			if (this.focusIndex < 2) {
				++this.focusIndex;
				this.sprites[this.focusIndex].setAnimation(3);
				this.sprites[this.focusIndex - 1].setAnimation(1);
				break;
			}
			break;
		}
		}
	}

	private void exitSurvivalMenu() {
	}

	/**
	 * 初始化召唤列表
	 */
	private void enterSummonList() {
		// Unlock rules: item 1 once progressLevel is past 19, item 2 after more than 2000 combined
		// kills, item 3 once bestWave is past 30, and item 4 only while every result is 5 or more.
		BattleScene.selectedRow = 0;
		if (this.progressLevel > 19) {
			this.unlocked[1] = true;
		}

		if (GameCanvas.killCount + GameCanvas.headCount > 2000) {
			this.unlocked[2] = true;
		}

		if (GameCanvas.bestWave > 30) {
			this.unlocked[3] = true;
		}

		this.unlocked[4] = true;

		for (int i = 0; i < GameCanvas.results.length; ++i) {
			if (GameCanvas.results[i] < 5) {
				this.unlocked[4] = false;
				break;
			}
		}

		// Layout uses a 16 px margin, an 8 px gap, a 32 px icon and a 6 px scroll bar. Each text
		// column is 176 - 32 - 6 - 16 - 32 = 90 px, and the list is 130 px wide and 108 px high,
		// with rows two lines tall.
		int margin = 16;
		int gap = 8;
		int iconW = 32;

		final String[] lines = new String[2];

		final int[] colWidths = new int[2];
		colWidths[0] = 176 - margin * 2 - 6 - gap * 2 - iconW;
		colWidths[1] = colWidths[0];

		GameCanvas.optionList.setLayout(176 - margin * 2 - 6 - gap, 108, GameCanvas.font,
				176 - margin * 2 - 6 - gap, GameCanvas.lineHeight << 1, 0, colWidths);

		// Texts.armorPairs holds two lines per item, so item i takes entries 2i and 2i+1.
		for (int i = 0; i < Texts.armorPairs.length / 2; ++i) {
			lines[0] = Texts.armorPairs[i * 2];
			lines[1] = Texts.armorPairs[i * 2 + 1];
			// 设置列表项
			GameCanvas.optionList.setItem(i, lines);
		}

		this.sprites[0].setAnimation(3);

		// Loads icons zhaohuan1 to zhaohuan5, one per item, flushing the bank after each load.
		for (int i = 0; i < this.summonImages.length; ++i) {
			this.summonImages[i] = ImageBank.load(new StringBuffer()
					.append("zhaohuan").append(i + 1).toString());
			imageBank.flush();
		}
		GameCanvas.textBox.setSize(156, 208);
		GameCanvas.textBox.setFont(GameCanvas.bigFont);
		GameCanvas.textBox.setText(Texts.unlockMessages[0]);
		GameCanvas.textBox.setColor(16777215);
	}

	private void tickSummonList() {
		this.playMusic((byte) 1);
	}

	/**
	 * 绘制召唤列表
	 * 
	 * @param g 图形对象
	 */
	private void drawSummonList(Graphics g) {
		drawPanel(g, 0, 0, 176, 208, -2);
		this.sprites[0].update();
		g.setColor(6215679);
		g.drawLine(this.sprites[0].x - 48, this.sprites[0].y - 14,
				this.sprites[0].x + 48, this.sprites[0].y - 14);
		g.drawLine(this.sprites[0].x - 48, this.sprites[0].y + 11,
				this.sprites[0].x + 48, this.sprites[0].y + 11);
		this.sprites[0].draw(g, 0, 0);
		g.setClip(0, 0, 176, 208);
		g.setColor(16777215);
		Util.drawOutlined(g, Texts.stageButtons[1],
				this.sprites[0].x, this.sprites[0].y
						- GameCanvas.font.getHeight() / 2, 17,
				16777215, 9857305);

		// Draws rows from first up to min(total, first + visible), with row y = 60 +
		// rowHeight*(row - first). Each item has two text lines and an icon vertically centered on
		// the left (anchor 6).
		final int visibleEnd = Math.min(GameCanvas.optionList.total,
				GameCanvas.optionList.first + GameCanvas.optionList.visible);
		for (int row = GameCanvas.optionList.first; row < visibleEnd; ++row) {
			boolean selected = row == GameCanvas.optionList.cursor;
			final int rowY = 60 + GameCanvas.optionList.rowHeight
					* (row - GameCanvas.optionList.first);
			g.setClip(0, 0, 176, 208);
			final int margin = 16;
			final int gap = 8;
			final int iconW = 32;
			g.setColor(16768512);
			OptionList.drawItem(g, GameCanvas.optionList.items[row].lines[0], margin
					+ iconW + gap, rowY + GameCanvas.textOffset, 176 - margin * 2 - 6 - gap * 2 - iconW,
					GameCanvas.lineHeight, 20, selected);
			g.setColor(6289663);
			OptionList.drawItem(g, GameCanvas.optionList.items[row].lines[1], margin
					+ iconW + gap, rowY
					+ GameCanvas.lineHeight + GameCanvas.textOffset,
					176 - margin * 2 - 6 - gap * 2 - iconW, GameCanvas.lineHeight, 20, selected);
			g.setClip(0, 0, 176, 208);
			if (selected) {
				g.drawRect(15, rowY + GameCanvas.textOffset - 1,
						GameCanvas.optionList.highlightWidth + 2,
						GameCanvas.optionList.rowHeight + 2);
			}
			g.drawImage(ImageBank.images[this.summonImages[row]], margin + gap / 2, rowY
					+ GameCanvas.textOffset + GameCanvas.optionList.rowHeight / 2, 6);
		}
		g.setClip(0, 0, 176, 208);
		// The bar sits at x 154 and is as tall as the list view.
		drawScrollBar(g, 154, 60, 6,
				GameCanvas.optionList.viewHeight, GameCanvas.optionList.first,
				Math.min(GameCanvas.optionList.first + GameCanvas.optionList.visible,
						GameCanvas.optionList.total),
				GameCanvas.optionList.total);
		// A nonzero selectedRow means the detail popup is open. The value -(i+1) encodes item i,
		// so -3 opens item 2.
		if (BattleScene.selectedRow != 0) {
			final int armorIndex = -BattleScene.selectedRow - 1;
			final int panelH = GameCanvas.textBox.textHeight() + 10;
			drawPanel(g, -10, (208 - panelH) / 2, 196, panelH, 0);
			// An unlocked item shows the first page of its text; a locked one draws the whole
			// requirement text.
			if (this.unlocked[armorIndex]) {
				GameCanvas.textBox.drawPage(g, 10, (208 - panelH) / 2 + 5, 17, 0, true);
			} else {
				GameCanvas.textBox.drawAt(g, 10, (208 - panelH) / 2 + 5);
			}
		}
		g.setClip(0, 0, 176, 208);
		g.drawImage(ImageBank.images[GameCanvas.shopImage], 88, 204, 33);
		drawSideBorders(g);
		drawSoftKey(g, 10, 166, 202, (byte) 1);
		// The right soft key is hidden while the popup is open.
		if (BattleScene.selectedRow == 0) {
			drawSoftKey(g, 10, 166, 202, (byte) 2);
		}
	}

	/**
	 * 绘制滚动条
	 * 
	 * @param start 可见区域的起始项
	 * @param end   可见区域的结束项
	 * @param total 总项数
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int w, int h,
			int start, int end, int total) {
		// 水蓝色
		g.setColor(65535);
		// 画矩形
		g.drawRect(x, y, w, h);
		// 水平线
		g.drawLine(x, y + 2, x + w, y + 2);
		g.drawLine(x, y + 4, x + w, y + 4);
		g.drawLine(x, y + h - 2, x + w, y + h - 2);
		g.drawLine(x, y + h - 4, x + w, y + h - 4);
		// The thumb spans from y+4+(h-8)*start/total to y+4+(h-8)*end/total. With h 108, start 0,
		// end 3 and total 5, it is 60 px tall from y+4. total must be positive, or the division
		// throws.
		g.fillRect(x, y + 4 + (h - 8) * start / total, w, (h - 8) * end / total
				- (h - 8) * start / total);
	}

	/**
	 * 打开对应的选择框
	 */
	private void handleSummonListKey(int key) {
		switch (key) {
		case 2:
		case 8: {
			// While the list is shown, keys 2 and 8 move the cursor. The first confirm opens the
			// popup for the cursor item. The second turns selectedRow into that item's index and,
			// if the item is unlocked, returns to the survival or stage menu with the choice kept
			// in selectedRow; a locked item just closes the popup.
			if (BattleScene.selectedRow == 0) {
				optionList.moveCursor(key);
			}
			break;
		}
		case 5:
		case 10: {
			if (BattleScene.selectedRow == 0) {
				BattleScene.selectedRow = (byte) -(GameCanvas.optionList.cursor + 1);
				final int armorIndex = -BattleScene.selectedRow - 1;
				if (this.unlocked[armorIndex]) {
					GameCanvas.textBox.setText(Texts.unlockMessages[0]);
				} else {
					// The requirement text is two fixed parts plus the part for this item, at
					// index 2 + item.
					GameCanvas.textBox.setText(new StringBuffer()
							.append(Texts.unlockMessages[1])
							.append(Texts.unlockMessages[2])
							.append(Texts.unlockMessages[2 + armorIndex]).toString());
				}
				break;
			}
			BattleScene.selectedRow = (byte) (-BattleScene.selectedRow - 1);
			if (this.unlocked[BattleScene.selectedRow]) {
				if (BattleScene.survivalMode) {
					this.focusIndex = 2;
					GameCanvas.nextState = -17;
				} else {
					GameCanvas.nextState = -13;
				}
			} else {
				BattleScene.selectedRow = 0;
				break;
			}
			break;
		}
		case 11: {
			// Key 11 is ignored while the popup is open; otherwise it goes back to the menu that
			// opened the list.
			if (BattleScene.selectedRow != 0) {
				break;
			}
			if (BattleScene.survivalMode) {
				this.focusIndex = 2;
				GameCanvas.nextState = -17;
				break;
			}
			GameCanvas.nextState = -13;
			break;
		}
		case 48: {
			GameCanvas.nextState = -31;
			break;
		}
		}
	}

	private void releaseSummonImages() {
		for (int i = 0; i < this.summonImages.length; ++i) {
			ImageBank.unload(this.summonImages[i]);
		}
		ImageBank.releaseAll();
	}

	private void enterRoleSelect() {
		// unlockCount ends as 1 plus the number of thresholds met. Progress 4 meets 1, 2 and 4,
		// giving 4, so roles 0 to 3 need no purchase; progress 8 gives 6.
		for (this.unlockCount = 1; this.unlockCount < GameCanvas.unlockThresholds.length + 1
				&& this.progressLevel >= GameCanvas.unlockThresholds[this
						.unlockCount - 1]; ++this.unlockCount) {
		}
		this.roleIndex = BattleScene.heroIndex;
		this.summonState = -1;
		GameCanvas.textBox.setSize(136, 80);
		GameCanvas.textBox.setFont(GameCanvas.bigFont);
		GameCanvas.textBox.setText(Texts.roleTexts[this.roleIndex]);
		GameCanvas.textBox.setColor(8184575);
		this.textScroll = 0;
		if (GameCanvas.textBox.pageCount() > 1) {
			this.textScroll = -80;
		}
		// After a transformation in this battle, role 5 is excluded even when progress would
		// unlock it.
		if (BattleScene.transformed && this.unlockCount == 6) {
			this.unlockCount = 5;
		}
		this.resetSpritePosition();
	}

	private void tickRoleSelect() {
		this.playMusic((byte) 1);
		// A confirm sets summonState to 2, and this tick lowers it to 1 in the same frame. The
		// next frame reaches 0, switches the hero in the battle and returns to the pause menu, so
		// the message shows for two frames.
		if (this.summonState > 0) {
			--this.summonState;
			if (this.summonState == 0) {
				GameCanvas.battle.switchHero(BattleScene.heroIndex, this.roleIndex);
				BattleScene.heroIndex = this.roleIndex;
				GameCanvas.nextState = -6;
			}
		}
	}

	private void drawRoleSelect(Graphics g) {
		g.setClip(0, 0, 176, 208);
		// Any summonState other than -1 covers the screen with a one-line message strip.
		if (this.summonState != -1) {
			g.setColor(0);
			g.fillRect(0, 89, 176, 30);
			g.setColor(16777215);
			g.drawString(this.message, 88, 104 - GameCanvas.font.getHeight() / 2, 17);
		} else {
			drawPanel(g, 0, 0, 176, 208, -2);
			this.drawLabelButton(g, "切换角色");
			final int nameY = 53;
			g.drawString(Texts.roleNames[this.roleIndex], 88, nameY
					+ (14 - GameCanvas.font.getHeight()) / 2, 17);
			g.setClip(40 - GameCanvas.frameCounter % 6 / 2, nameY, 8, 14);
			g.drawImage(ImageBank.images[GameCanvas.arrowImage], 32
					- GameCanvas.frameCounter % 6 / 2, nameY, 20);
			g.setClip(128 + GameCanvas.frameCounter % 6 / 2, nameY, 8, 14);
			g.drawImage(ImageBank.images[GameCanvas.arrowImage], 128
					+ GameCanvas.frameCounter % 6 / 2, nameY, 20);
			final int panelH = 124;
			drawPanel(g, 0, 208 - panelH, 176, panelH, 3618);
			g.setClip(20, 208 - panelH + 10, 136, 80);
			if (GameCanvas.textBox.pageCount() > 1) {
				this.textScroll += 2;
				if (this.textScroll > GameCanvas.textBox.textHeight() + 10) {
					this.textScroll = -80;
				}
				GameCanvas.textBox.drawAt(g, 20, 208 - panelH + 10 - this.textScroll);
			} else {
				GameCanvas.textBox.drawAt(g, 20, 208 - panelH + 10);
			}
			drawSideBorders(g);
			drawSoftKey(g, 10, 166, 202, (byte) 1);
			drawSoftKey(g, 10, 166, 202, (byte) 2);
		}
	}

	private void handleRoleKey(int key) {
		// Keys are ignored during the switch countdown. At -2, a confirm or key 11 closes the
		// message.
		if (this.summonState > -1) {
			return;
		}
		boolean roleChanged = false;
		switch (key) {
		case 5:
		case 10: {
			if (this.summonState == -1) {
				// Choosing the current hero just returns. Free roles, and role 5 with purchase
				// flag 3, start the switch; otherwise a refusal message is built.
				if (this.roleIndex == BattleScene.heroIndex) {
					GameCanvas.nextState = -6;
					break;
				}
				if (this.roleIndex < this.unlockCount) {
					this.summonState = 2;
					this.message = Texts.messages[3];
					break;
				}
				if (this.flags[3] != 0 && this.roleIndex == 5) {
					this.summonState = 2;
					this.message = Texts.messages[3];
					break;
				}
				// 设置召唤状态
				this.summonState = -2;
				// A transformed hero is refused role 5. Otherwise the message names the stage
				// "(t-1)/4+1 - (t-1)%4+1" for threshold t: role 3 has t 4 and reads 1-4. Role 0
				// never gets here, because unlockCount is at least 1.
				if (BattleScene.transformed && this.roleIndex == 5) {
					this.message = "帝皇侠每关只能召唤一次";
					break;
				}
				//根据当前解锁数量和 玩家 关卡信息进行提示信息
				this.message = new StringBuffer().append("需要到")
						.append((GameCanvas.unlockThresholds[this.roleIndex - 1] - 1) / 4 + 1)
						.append("-")
						.append((GameCanvas.unlockThresholds[this.roleIndex - 1] - 1) % 4 + 1)
						.append("关后召唤").toString();
				break;
			} else {
				this.summonState = -1;
				break;
			}
		}
		case 4: {
			if (this.summonState == -1) {
				// 切换到前一个角色
				--this.roleIndex;
				// Roles wrap through 0 to 5, and the role text is reloaded below.
				if (this.roleIndex <= -1) {
					this.roleIndex = 5;
				}
				roleChanged = true;
				break;
			}
			break;
		}
		case 6: {
			if (this.summonState == -1) {
				// 切换到后一个角色
				++this.roleIndex;
				if (this.roleIndex >= 6) {
					this.roleIndex = 0;
				}
				roleChanged = true;
				break;
			}
			break;
		}
		case 11: {
			if (this.summonState == -1) {
				GameCanvas.nextState = -6;
				break;
			}
			this.summonState = -1;
			break;
		}
		}
		if (roleChanged) {
			GameCanvas.textBox.setText(Texts.roleTexts[this.roleIndex]);
			if (GameCanvas.textBox.pageCount() > 1) {
				this.textScroll = -80;
			}
		}
	}

	private void tickEmpty() {
	}

	/**
	 * 绘制带边框的面板
	 * 
	 * @param g 绘图对象
	 * @param x x坐标
	 * @param y y坐标
	 * @param w 宽度
	 * @param h 高度
	 * @param fillColor 填充颜色 -2为显示背景条纹，-1为无填充色
	 */
	public void drawPanel(Graphics g, int x, int y, int w, int h,
			int fillColor) {
		// Sets the full clip, fills according to fillColor (0 or more is a solid color, -2 the
		// stripes, other negatives nothing), then draws the frame. The clip is left at (x,y,w,h),
		// so callers reset it before drawing elsewhere.
		int topTile = GameCanvas.edgeTile;
		int wallTileA = GameCanvas.wallTile;
		int grassTileA = GameCanvas.grassImage;
		g.setClip(0, 0, 176, 208);
		if (fillColor >= 0) {
			// 绘制颜色
			g.setColor(fillColor);
			g.fillRect(x, y, w, h);
		} else if (fillColor == -2) {
			drawStripes(g);
		}
		// 绘制两边的墙
		int tileH = ImageBank.images[wallTileA].getHeight();
		int halfTileW = ImageBank.images[wallTileA].getWidth() / 2;
		int remain = h;
		int row = 0;
		// Wall tiles stack down both sides: the tile's left half on the left edge and its right
		// half on the right edge. The last row is clipped to what remains, so h 208 with 48 px
		// tiles gives four full rows and one of 16 px.
		while (remain > 0) {
			// 绘制左侧墙
			g.setClip(x, y + row * tileH, halfTileW,
					(remain > tileH) ? tileH : remain);
			g.drawImage(ImageBank.images[wallTileA], x, y + row * tileH, 20);
			// 绘制右侧墙
			g.setClip(x + w - halfTileW, y + row * tileH, halfTileW,
					(remain > tileH) ? tileH : remain);
			g.drawImage(ImageBank.images[wallTileA], x + w - halfTileW * 2, y
					+ row * tileH, 20);
			remain -= tileH;
			++row;
		}
		// 绘制上下边框
		g.setClip(x, y, w, h);
		int tileW = ImageBank.images[topTile].getWidth();
		// Draws ceil(w/tileW) columns of top tiles. The grass tiles are anchored bottom-left at
		// y+h, so they sit inside the bottom edge.
		for (int col = 0; col < w / tileW + ((w % tileW == 0) ? 0 : 1); ++col) {
			g.drawImage(ImageBank.images[topTile], x + col * tileW, y, 20);
			g.drawImage(ImageBank.images[grassTileA], x + col * tileW, y + h, 36);
		}
		// 绘制左右边线
		g.setColor(16777215);
		g.drawLine(x, y, x, h + y);
		g.drawLine(x + w - 1, y, x + w - 1, h + y);
	}

	/**
	 * 绘制边框
	 */
	public static void drawSideBorders(Graphics g) {
		// Draws the left half of sideImage at the left edge and, anchored top-right at 176, its
		// right half at the right edge. bottomImage is split the same way, anchored to the bottom
		// at 208.
		int halfSide = ImageBank.images[GameCanvas.sideImage].getWidth() / 2;
		g.setClip(0, 0, halfSide, 208);
		g.drawImage(ImageBank.images[GameCanvas.sideImage], 0, 0, 20);
		g.setClip(176 - halfSide, 0, halfSide, 208);
		g.drawImage(ImageBank.images[GameCanvas.sideImage], 176, 0, 24);
		// 底部边框
		int halfBottom = ImageBank.images[GameCanvas.bottomImage].getWidth() / 2;
		g.setClip(0, 0, halfBottom, 208);
		g.drawImage(ImageBank.images[GameCanvas.bottomImage], 0, 208, 36);
		g.setClip(176 - halfBottom, 0, halfBottom, 208);
		g.drawImage(ImageBank.images[GameCanvas.bottomImage], 176, 208, 40);
	}

	public void enterTextMessage() {
		// Opens the purchase panel for pendingStep. Item 7 also shows the current level and rank
		// against their caps.
		this.smsStep = 0;
		GameCanvas.textBox.setSize(156, 178);
		GameCanvas.textBox.setFont(GameCanvas.bigFont);
		String text = Texts.shopTexts[this.pendingStep];
		if (this.pendingStep == 7) {
			text = new StringBuffer()
					.append(text)
					.append("%n%你目前人物的等级/等级上限：")
					.append(BattleScene.level)
					.append("/")
					.append(GameCanvas.maxLevel)
					.append("%n%你目前铠甲的等级/等级上限：")
					.append(BattleScene.rank)
					.append("/")
					.append(GameCanvas.maxArmor).toString();
		}
		GameCanvas.textBox.setText(text);
		GameCanvas.textBox.setColor(16777215);
		this.textScroll = 0;
		if (GameCanvas.textBox.pageCount() > 1) {
			this.textScroll = -178;
		}
	}

	public void tickSmsSend() {
		this.playMusic((byte) 1);
		// A confirm sets smsStep to 5, and this tick lowers it to 4 in the same frame, showing the
		// sending text. At 3 one of two messages is sent, chosen by whether the item is 6. At 2 it
		// waits one frame, and at 1 it checks SmsSender.sent and grants the reward. smsStep then
		// stays at 1.
		if (this.smsStep > 1) {
			--this.smsStep;
			if (this.smsStep == 4) {
				GameCanvas.textBox.setText("短信发送中...");
			} else if (this.smsStep == 3) {
				if (this.pendingStep == 6) {
					this.smsSender.send("SMS_CODE_1", "10600000000");
				} else {
					this.smsSender.send("SMS_CODE_2", "10600000001");
				}
			} else if (this.smsStep == 2) {
			} else if (this.smsStep == 1) {
				SmsSender smsLocal = this.smsSender;
				if (SmsSender.sent) {
					GameCanvas.textBox.setText("wap.game.example");
					// Rewards by item: 0 sets flag 0 to 2, 1 raises the caps, 2 adds 3 levels, 3
					// adds 2 armor ranks, and 4 and 5 set flags 2 and 3. Item 7 adds one of each
					// and, having no break, also runs case 6, which restores full health and
					// energy and sets invincible to 50. Item 8 sets flag 4.
					switch (this.pendingStep) {
					case 0: {
						this.flags[0] = 2;
						break;
					}
					case 1: {
						this.flags[1] = 1;
						GameCanvas.maxLevel = 25;
						GameCanvas.maxArmor = 20;
						break;
					}
					case 2: {
						// The result is clamped to the cap: level 14 with cap 15 becomes 17, then
						// 15.
						BattleScene.level += 3;
						if (BattleScene.level > GameCanvas.maxLevel) {
							BattleScene.level = GameCanvas.maxLevel;
						}
						// Hero stats are rebuilt from the new level. The catch keeps the level
						// change when there is no battle hero to update.
						if (running) {
							try {
								GameData.initUnitStats(GameCanvas.battle.world.sprites[GameCanvas.battle.world.heroId]);
								GameData.applyStartBonus(GameCanvas.battle.world.sprites[GameCanvas.battle.world.heroId]);
								GameCanvas.battle.world.sprites[GameCanvas.battle.world.heroId].hp = GameCanvas.battle.world.sprites[GameCanvas.battle.world.heroId].maxHp;
							} catch (RuntimeException ex) {
							}
						}
						break;
					}
					case 3: {
						BattleScene.rank += 2;
						if (BattleScene.rank > GameCanvas.maxArmor) {
							BattleScene.rank = GameCanvas.maxArmor;
						}
						if (running) {
							try {
								GameData.initUnitStats(GameCanvas.battle.world.sprites[GameCanvas.battle.world.heroId]);
								GameData.applyStartBonus(GameCanvas.battle.world.sprites[GameCanvas.battle.world.heroId]);
							} catch (RuntimeException ex2) {
							}
						}
						break;
					}
					case 4: {
						this.flags[2] = 1;
						break;
					}
					case 5: {
						this.flags[3] = 1;
						break;
					}
					case 7: {
						++BattleScene.level;
						if (BattleScene.level > GameCanvas.maxLevel) {
							BattleScene.level = GameCanvas.maxLevel;
						}
						++BattleScene.rank;
						if (BattleScene.rank > GameCanvas.maxArmor) {
							BattleScene.rank = GameCanvas.maxArmor;
						}
						GameData.initUnitStats(GameCanvas.battle.world.sprites[GameCanvas.battle.world.heroId]);
						GameData.applyStartBonus(GameCanvas.battle.world.sprites[GameCanvas.battle.world.heroId]);
					}
					case 6: {
						GameCanvas.battle.world.sprites[GameCanvas.battle.world.heroId].state = 2;
						GameCanvas.battle.world.sprites[GameCanvas.battle.world.heroId].hp = GameCanvas.battle.world.sprites[GameCanvas.battle.world.heroId].maxHp;
						BattleScene.energy = BattleScene.maxEnergy;
						GameCanvas.battle.world.sprites[GameCanvas.battle.world.heroId].invincible = 50;
						break;
					}
					case 8: {
						this.flags[4] = 1;
						break;
					}
					}
					// Flags are saved to record 4 and stats to record 2 right after a success.
					GameCanvas.recordStore.writeRecord(4, this.flags);
					GameCanvas.recordStore.writeRecord(2, this.buildSaveData());
				} else {
					// On failure, no reward is granted and nothing is saved.
					GameCanvas.textBox.setText("短信发送失败！请检查网络，谢谢您的支持！");
				}
			}
		}
	}

	public void tickNoop() {
	}

	public void drawTextPanel(Graphics g) {
		drawPanel(g, 0, 0, 176, 208, -2);
		final int n = 10;
		final int n2 = 10;
		final int n3 = 178;
		g.setClip(0, n2, 176, n3);
		// A single-page text is centered vertically at y = 10 + (178 - textHeight)/2. The left
		// soft key shows at steps 0 and 1, and the right one only before sending.
		if (GameCanvas.textBox.pageCount() > 1) {
			this.textScroll += 2;
			if (this.textScroll > GameCanvas.textBox.textHeight() + 10) {
				this.textScroll = -(n3 - 10);
			}
			GameCanvas.textBox.drawAt(g, n, n2 - this.textScroll);
		} else {
			final int n4 = n2 + (178 - GameCanvas.textBox.textHeight()) / 2;
			GameCanvas.textBox.drawAt(g, n, n4);
		}
		drawSideBorders(g);
		if (this.smsStep <= 1) {
			drawSoftKey(g, 24, 152, 200, (byte) 1);
		}
		if (this.smsStep == 0) {
			drawSoftKey(g, 24, 152, 200, (byte) 2);
		}
	}

	public void handleTextPanelKey(int key) {
		// Confirm at step 0 starts sending. Confirm at step 1 closes the panel, going into the
		// battle for items 6 and 7 and back to previousState otherwise. Key 11 goes back at any
		// step; since only this state ticks the countdown, leaving before step 1 skips the reward
		// check.
		boolean b = false;
		switch (key) {
		case 5:
		case 10: {
			if (this.smsStep == 0) {
				this.smsStep = 5;
				break;
			}
			if (this.smsStep == 1) {
				b = true;
				if (this.pendingStep == 6 || this.pendingStep == 7) {
					b = false;
					GameCanvas.nextState = -7;
					break;
				}
				break;
			}
			break;
		}
		case 11: {
			b = true;
			break;
		}
		}
		if (b) {
			// Every item from 0 to 8 returns to the state that opened the panel.
			switch (this.pendingStep) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8: {
				GameCanvas.nextState = this.previousState;
				break;
			}
			}
		}
	}

	public void enterStoryMenu() {
		// Coming from a state above -30 records it as returnState and starts at item 0. Coming
		// back from the purchase panel (-30) keeps both, because this check runs before
		// currentState changes.
		this.storySelection = -1;
		if (GameCanvas.currentState > -30) {
			this.returnState = GameCanvas.currentState;
			this.storyIndex = 0;
		}
		GameCanvas.textBox.setSize(156, 60);
		GameCanvas.textBox.setFont(GameCanvas.bigFont);
		String text = Texts.storeTexts[this.storyIndex];
		// Items 2 and 3 also show the level or armor rank against its cap.
		if (this.storyIndex == 2) {
			text = new StringBuffer().append(text)
					.append("%n%你目前人物的等级/等级上限：")
					.append(BattleScene.level).append("/").append(GameCanvas.maxLevel).toString();
		} else if (this.storyIndex == 3) {
			text = new StringBuffer().append(text)
					.append("%n%你目前铠甲的等级/等级上限：")
					.append(BattleScene.rank).append("/").append(GameCanvas.maxArmor).toString();
		}
		GameCanvas.textBox.setText(text);
		GameCanvas.textBox.setColor(16777215);
		this.textScroll = 0;
		if (GameCanvas.textBox.pageCount() > 1) {
			this.textScroll = -60;
		}
		// A battle frees titleImage3, so it is reloaded here for the arrows.
		if (GameCanvas.titleImage3 == -1) {
			GameCanvas.titleImage3 = ImageBank.load("title3");
			this.imageBank.flush();
		}
	}

	public void tickStoryMenu() {
		this.playMusic((byte) 1);
	}

	public void tickNoop2() {
	}

	public void drawStoryMenu(Graphics g) {
		// While a notice is selected, only its one-line strip is drawn over the previous frame,
		// with the borders and soft keys on top.
		if (this.storySelection > -1) {
			g.setColor(0);
			g.fillRect(0, 89, 176, 30);
			g.setColor(16777215);
			g.drawString(Texts.storeNotices[this.storySelection], 88, 104 - GameCanvas.font.getHeight() / 2, 17);
		} else {
			drawPanel(g, 0, 0, 176, 208, -2);
			final int n = 40;
			Util.drawOutlined(g, Texts.storeNames[this.storyIndex], 88, n,
					17, 16777215, 9857305);
			// As in the title menu, the upper arrow shows rows 8–15 of titleImage3 and the lower
			// arrow rows 0–7, both bobbing by frameCounter % 6 / 2.
			g.setClip(81, n - 8 - 8 - GameCanvas.frameCounter % 6 / 2, 14, 8);
			g.drawImage(ImageBank.images[GameCanvas.titleImage3], 81, n - 8 - 16
					- GameCanvas.frameCounter % 6 / 2, 0);
			g.setClip(81, n + 20 + GameCanvas.frameCounter % 6 / 2, 14, 8);
			g.drawImage(ImageBank.images[GameCanvas.titleImage3], 81, n + 20
					+ GameCanvas.frameCounter % 6 / 2, 0);
			final int n2 = 104;
			drawPanel(g, 0, 208 - n2, 176, n2, 3618);
			g.setClip(10, 208 - n2 + 10, 156, 60);
			if (GameCanvas.textBox.pageCount() > 1) {
				this.textScroll += 2;
				if (this.textScroll > GameCanvas.textBox.textHeight() + 10) {
					this.textScroll = -60;
				}
				GameCanvas.textBox.drawAt(g, 10, 208 - n2 + 10 - this.textScroll);
			} else {
				GameCanvas.textBox.drawAt(g, 10, 208 - n2 + 10);
			}
		}
		drawSideBorders(g);
		drawSoftKey(g, 24, 152, 200, (byte) 1);
		drawSoftKey(g, 24, 152, 200, (byte) 2);
	}

	public void handleStoryMenuKey(int key) {
		// While a notice is up, 5, 10 or 11 close it.
		if (this.storySelection > -1) {
			switch (key) {
			case 5:
			case 10:
			case 11: {
				this.storySelection = -1;
				break;
			}
			}
		} else {
			boolean b = false;
			switch (key) {
			case 5:
			case 10: {
				// Items 0 to 5 open the purchase panel while not yet owned or, for items 2 and 3,
				// while below the cap. Otherwise, or for any other item, the notice for this item
				// is shown.
				switch (this.storyIndex) {
				case 0: {
					if (this.flags[0] <= 1) {
						this.pendingStep = 0;
						GameCanvas.nextState = -30;
						break;
					}
					break;
				}
				case 1: {
					if (this.flags[1] == 0) {
						this.pendingStep = 1;
						GameCanvas.nextState = -30;
						break;
					}
					break;
				}
				case 2: {
					if (BattleScene.level < GameCanvas.maxLevel) {
						this.pendingStep = 2;
						GameCanvas.nextState = -30;
						break;
					}
					break;
				}
				case 3: {
					if (BattleScene.rank < GameCanvas.maxArmor) {
						this.pendingStep = 3;
						GameCanvas.nextState = -30;
						break;
					}
					break;
				}
				case 4: {
					if (this.flags[2] == 0) {
						this.pendingStep = 4;
						GameCanvas.nextState = -30;
						break;
					}
					break;
				}
				case 5: {
					if (this.flags[3] == 0) {
						this.pendingStep = 5;
						GameCanvas.nextState = -30;
						break;
					}
					break;
				}
				}
				// Tests whether an item case above requested the purchase panel.
				if (GameCanvas.nextState != -30) {
					this.storySelection = this.storyIndex;
					break;
				}
				break;
			}
			case 11: {
				GameCanvas.nextState = this.returnState;
				break;
			}
			case 2: {
				// Keys 2 and 8 cycle through the items with wrap-around and rebuild the text the
				// same way enterStoryMenu does.
				--this.storyIndex;
				if (this.storyIndex < 0) {
					this.storyIndex = (byte) (Texts.storeNames.length - 1);
				}
				b = true;
				break;
			}
			case 8: {
				++this.storyIndex;
				if (this.storyIndex > Texts.storeNames.length - 1) {
					this.storyIndex = 0;
				}
				b = true;
				break;
			}
			}
			if (b) {
				GameCanvas.textBox.setSize(156, 60);
				GameCanvas.textBox.setFont(GameCanvas.bigFont);
				String text = Texts.storeTexts[this.storyIndex];
				if (this.storyIndex == 2) {
					text = new StringBuffer()
							.append(text)
							.append("%n%你目前人物的等级/等级上限：")
							.append(BattleScene.level)
							.append("/")
							.append(GameCanvas.maxLevel)
							.toString();
				} else if (this.storyIndex == 3) {
					text = new StringBuffer()
							.append(text)
							.append("%n%你目前铠甲的等级/等级上限：")
							.append(BattleScene.rank)
							.append("/")
							.append(GameCanvas.maxArmor)
							.toString();
				}
				GameCanvas.textBox.setText(text);
				GameCanvas.textBox.setColor(16777215);
				this.textScroll = 0;
				if (GameCanvas.textBox.pageCount() > 1) {
					this.textScroll = -60;
				}
			}
		}
	}

	public void resetMenuCursor() {
		this.menuCursor = 0;
	}

	public void tickMenu() {
		this.playMusic((byte) 1);
	}

	public void tickNoop3() {
	}

	public void drawMainMenuList(Graphics g) {
		drawPanel(g, 0, 0, 176, 208, -2);
		final int n = 70;
		// Rows are drawn every 26 px from y 70, and the cursor row is outlined.
		for (int i = 0; i < Texts.extraMenu.length; ++i) {
			if (i == this.menuCursor) {
				Util.drawOutlined(g, Texts.extraMenu[i], 88, n + i * 26,
						17, 16777215, 9857305);
			} else {
				g.setColor(14211288);
				g.drawString(Texts.extraMenu[i], 88, n + i * 26, 17);
			}
		}
		drawSideBorders(g);
		drawSoftKey(g, 24, 152, 200, (byte) 1);
	}

	public void handleMainMenuList(int key) {
		// Rows 0 and 1 open the purchase panel for items 6 and 7. Row 2 returns to the battle and
		// sets the battle's nextState to 42. No back key is handled on this screen.
		switch (key) {
		case 2: {
			--this.menuCursor;
			if (this.menuCursor < 0) {
				this.menuCursor = (byte) (Texts.extraMenu.length - 1);
				break;
			}
			break;
		}
		case 5:
		case 10: {
			switch (this.menuCursor) {
			case 0: {
				this.pendingStep = 6;
				GameCanvas.nextState = -30;
				break;
			}
			case 1: {
				this.pendingStep = 7;
				GameCanvas.nextState = -30;
				break;
			}
			case 2: {
				GameCanvas.nextState = -7;
				GameCanvas.battle.nextState = 42;
				break;
			}
			}
			break;
		}
		case 8: {
			++this.menuCursor;
			if (this.menuCursor > Texts.extraMenu.length - 1) {
				this.menuCursor = 0;
				break;
			}
			break;
		}
		}
	}
}
