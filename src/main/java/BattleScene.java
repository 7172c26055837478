/*
 * Runs the battle side of the game as a state machine whose states are numbered 40 to 53.
 * updateScene runs the entry step of a new state once, when nextState differs from curState.
 * tickScene and renderScene dispatch each frame on curState, and onKey and onKeyRelease route
 * input. Any nextState below 40 is handed to GameCanvas.nextState while the scene keeps its
 * current state. runLoadStep spreads stage loading over several frames; after that, tickBattle
 * drives hero input, enemy AI, collisions, damage and triggers. Much of the shared state is static
 * and read by other classes (level, energy, waveNumber, the bonus values). Per-sprite data lives
 * in world.sprites by id: NPC slots come first, followed by the bullet pool.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 战斗（核心流程）场景。
 */
public final class BattleScene {

    /** 所属游戏主画布。 */
    GameCanvas canvas;
    /** 当前战斗场景使用的地图。 */
    World world;
    /** 当前战斗场景使用的 HUD。 */
    Hud hud;

    public static boolean isDemo = false;
    public static boolean exitOnce = false;
    /**
     * Sprite id of the last non-hero target that dealDamage hit, or -1 for none. drawHud shows its
     * health gauge while this is above -1. tickBattle sets it back to -1 when lastHitTimer counts
     * down to 0.
     */
    public static short lastHitSprite = -1;
    /**
     * Ticks left before the target gauge is hidden. It is refilled to 30 on every hit and on every
     * heal tick of a skill.
     */
    public static short lastHitTimer = -1;
    /**
     * Damage added up on lastHitSprite while hits keep landing on the same sprite. drawBar shows
     * it as a trail beside the health bar and shrinks it by max/25 on each draw.
     */
    public static short lastHitDamage = -1;
    /**
     * Damage taken by the hero, added up in dealDamage and drawn as the trail on the hero's health
     * bar. It shrinks in drawBar the same way lastHitDamage does.
     */
    public static short heroDamage = -1;
    public static byte selectedRow = 0;
    /**
     * Player level. enterStats raises it while expAccum exceeds level*1000, up to
     * GameCanvas.maxLevel, and drawStats shows 80 + level*20 beside it.
     */
    public static byte level = 1;
    /**
     * Experience counted toward the next level. It is reduced by level*1000 on each level gained,
     * and clamped to that threshold once the maximum level is reached.
     */
    public static int expAccum = 0;
    /**
     * Rank, which enterStats raises while rankExp exceeds rank*1600, up to GameCanvas.maxArmor.
     * drawStats derives the attack, defence, critical and combo figures from it.
     */
    public static byte rank = 1;
    public static int rankExp = 0;
    /**
     * Temporary pickup bonuses, set in onTouch to half of the hero's matching stat. tickSprites
     * clears them together when bonusTimer reaches 0.
     */
    public static byte attackBonus = 0;
    public static byte defenseBonus = 0;
    public static byte speedBonus = 0;
    /**
     * Base critical chance in percent, added to critBonus in dealDamage. levelUpHero sets it to 10
     * + (level-1)*15/10.
     */
    public static byte critChance = 0;
    public static byte critBonus = 0;
    /**
     * Ticks left on the pickup bonuses. A pickup sets it to 3000, tickSprites counts it down, and
     * drawHud shows buffIcon while it is positive.
     */
    public static short bonusTimer = 0;
    /**
     * HUD icon placed at (150, 202) in init. onTouch switches it to the picked item type 41 to 43.
     */
    public static Sprite buffIcon;
    public static boolean transformed = false;
    /**
     * Hero hit points from before the switch into form 5. switchHero and enterResults put them
     * back.
     */
    public static short savedHp = 0;
    /**
     * How many more times the form-5 drain in updateHero leaves the hero at 1 HP instead of
     * knocking them down. switchHero resets it to 5.
     */
    public static byte transformLives = 5;
    /**
     * Special-attack energy, kept between 0 and maxEnergy. It gains 1 every 15 battle frames, 3
     * per normal hit the hero lands and 9 per hit the hero takes (capped at 100 there). Key 7
     * spends 50.
     */
    public static short energy = 0;
    public static short maxEnergy = 100;
    /**
     * Index of the current area in areaVisits. drawMap highlights the room at this index.
     */
    public static byte areaIndex = 0;
    /**
     * Per-area counters; a value above 9 marks the area as cleared. Trigger -3 adds 10 once on
     * leaving a cleared area, advanceVisits adds 1 to every area, and advanceVisits compares the
     * value modulo 10 against a sprite's level.
     */
    public static byte[] areaVisits = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Enemies still to be sent in the current survival wave: entry 0 draws from spawnTableA and
     * entry 1 from spawnTableB. Any positive entry keeps checkAreaClear from marking the wave
     * clear. resetRound zeroes the array.
     */
    public static byte[] spawnCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Base y for spawned and respawned enemies. A random 0 to 99 (or 0 to 69 for respawns) is
     * added to it.
     */
    public static int spawnY = 0;
    /** 当前区域是否已清场。 */
    public static boolean waveClear = false;
    /**
     * startStage clears these two flags. While a flag is set, applyAreaState preloads that hero's
     * images and switchHero keeps them loaded when switching away.
     */
    public static boolean hasHero3 = false;
    public static boolean hasHero5 = false;
    public static boolean survivalMode = false;
    /**
     * Enemy type tables for survival spawns. Each paired size field gives how many leading entries
     * Util.random picks from; table C supplies the boss.
     */
    public static byte[] spawnTableA;
    public static byte spawnTableASize = 2;
    public static byte[] spawnTableB;
    public static byte spawnTableBSize = 2;
    public static byte[] spawnTableC;
    public static byte spawnTableCSize = 1;
    /**
     * Zero-based survival wave index, shown as waveNumber + 1. It sets the wave size in spawnWave
     * and the music track parity in playStageMusic.
     */
    public static byte waveNumber;
    /**
     * Stage clock in seconds. While positive, tickBattle counts it down once per 20 frames and
     * kills the hero at 0. enterResults scores it differently when it is not positive, and drawHud
     * shows it when it is 0 or more.
     */
    public static short timeLimit = -1;
    /**
     * Seconds spent in battle, advanced once per 20 frames and capped at 10000. drawResults shows
     * it as minutes and seconds.
     */
    public static short elapsedTime = 0;
    /**
     * Kills of enemy types 6 and above, counted in changeHp. The elite count also needs type 26 or
     * above, or a level above 1. Both totals are added to the GameCanvas totals when a run ends.
     */
    public static short killCount = 0;
    public static short eliteKillCount = 0;
    /**
     * Sum of expValue over kills this stage. enterResults zeroes it when the stage was already
     * cleared before, and enterStats doubles it when flags[2] is set.
     */
    public static int gainedExp = 0;
    /**
     * Index into GameData.heroTypes for the current hero. Index 5 is the boosted form that
     * switchHero creates.
     */
    public static byte heroIndex = 0;
    /**
     * Longest attack chain. When comboCount equals it, tryAttack turns the hero's light hits into
     * heavy ones.
     */
    public static byte maxCombo = 3;
    /**
     * Current step of the hero's attack chain. Key 5 advances it only while comboReady is
     * positive, and zeroes comboReady on each advance.
     */
    public static byte comboCount;
    public static byte comboReady;
    public static final byte MAX_SKILL = 10;
    /**
     * Image handles from ImageBank; -1 means nothing is loaded. release unloads each one and sets
     * it back to -1.
     */
    public static int extraImage = -1;
    public static int digitImage = -1;
    public static int frameImage = -1;
    public static int barCapImage = -1;
    public static int barTileImage = -1;
    public static int gaugeImage = -1;
    public static int iconImage = -1;
    public static int counterImage = -1;
    public static int shadowImage = -1;
    /**
     * Scene state numbers. Values from 40 to 53 are handled here; a nextState below 40 belongs to
     * GameCanvas.
     */
    protected int curState;
    protected int nextState;
    protected int prevState;
    /**
     * State to enter once the load fade ends: 46 when a Hud script is running, otherwise 41.
     */
    private int stateAfterLoad;
    /**
     * targetMapId is the map to load, chosen by trigger -3. runLoadStep copies it into
     * currentMapId at its final step. setupMode gives -2 and -1 special control modes, and
     * applyAreaState treats map 0 as always clear.
     */
    public static short currentMapId;
    public static short targetMapId;
    public static int entryPoint;
    /**
     * Ids of sprites near the camera, sorted by collectVisible. The array is allocated at load
     * with room for every NPC and bullet slot.
     */
    private int visibleCount;
    private int[] visibleSprites;
    /**
     * Held direction codes with the newest at index 0 and -1 for empty: 0 is up, 1 right, 2 down,
     * 3 left. moveHero always acts on index 0, so releasing the newest key falls back to the one
     * held before it.
     */
    public byte[] keyHistory;
    /**
     * scriptId selects a script in GameData.scripts. scriptLine indexes its lines; each line holds
     * a speaker at [0] and a text index at [1].
     */
    private int scriptId;
    private int scriptLine;
    /**
     * Hud slot that finishScript resumes. -1 means no resume, and only values from 0 to 19 are
     * resumed.
     */
    private int hudSlot;
    /**
     * Left and right margin for script text. init derives textWidth from it as 176 - 2*marginX,
     * which is 136 for a margin of 20.
     */
    private int marginX;
    private int dialogY;
    private int textWidth;
    private int textHeight;
    public int loadStep;
    public int historyLen;
    /**
     * Quest menu data from GameData.collectTargets. Entry 0 is the number of cursor positions;
     * entries 1 onward are quest ids.
     */
    public int[] menuItems;
    public int menuCursor;
    public int talkSprite;
    public short talkTarget;
    public int selectedQuest;
    public int menuX;
    public byte menuMode;
    public int rowGap;
    public boolean isPaused;
    /**
     * Screen shake: shakeTicks counts down and shakeOffset alternates between +2 and -2. The map,
     * sprites and shadows are drawn shifted by the offset.
     */
    public int shakeTicks;
    public int shakeOffset;
    /**
     * Black border widths that center a map smaller than the screen. runLoadStep computes them.
     */
    public int borderX;
    public int borderY;
    /**
     * Bit 1 enables normal attack keys and bit 2 enables clear detection in updateClearState;
     * setupMode picks the value per map.
     */
    public static byte controlMode;
    public static short heroType;
    /**
     * fadeMode 1 is normal view and 2 is held at fadeColor. fadeTicks is a signed countdown that
     * tickScene moves toward 0: positive fades out to the color, negative fades back in.
     */
    public byte fadeMode;
    public int fadeColor;
    public int fadeTicks;
    /**
     * While positive, each kill counts it down through countKill, and Hud script killEvent starts
     * when it reaches 0. respawnEnemies only works while it is 0 or below.
     */
    public int killsUntilEvent;
    public int killEvent;
    /**
     * Five hint slots. A slot's timer counts down inside drawMessages, and its text is dropped
     * when the timer reaches 0.
     */
    private String[] messages;
    private byte[] messageTimers;
    private String dialogText;
    /**
     * Set when key 5 or 7 is pressed in battle, and cleared at the end of tickBattle after
     * collisions have run. Trigger conditions with bit 4 set, and talking to an NPC, need it.
     */
    public static boolean attackPressed;
    public static boolean normalStage;
    public static int waveEffectTick;
    public static int waveEffectLimit;
    public static int layoutTop;
    /**
     * Ticks during which tickBattle stops after its bookkeeping, so the hero and AI freeze.
     * updateClearState sets it to 14 when the area is emptied.
     */
    public byte eventPause;
    /**
     * 0 until updateClearState finds every group-2 sprite gone, then 1. Trigger condition -1 tests
     * it.
     */
    public static byte clearPhase;
    public int overlayTicks;
    /**
     * Scratch value for the damage being worked out in dealDamage.
     */
    private short damage;
    private int[] pathX;
    private int[] pathY;
    /**
     * Scratch values for moveTo: the sprite's box and this call's per-axis step.
     */
    private int[] moveBox;
    private int stepX;
    private int stepY;
    private int[] menuWidths;
    private String[] menuLine;

    /**
     * Set when a combo step starts. The next battle tick moves the hero 3 px forward, then clears
     * the flag.
     */
    boolean comboNudge = false;
    int resultImage = -1;
    /** 升级提示是否触发。 */
    boolean leveledUp = false;
    /** 提升排名提示是否触发。 */
    boolean rankedUp = false;
    /**
     * Stats popup state. -2 means a rank-up popup is waiting and -1 a level-up popup; the first
     * confirm turns it positive so drawStats shows it. 0 means none.
     */
    byte levelPopup = 0;
    short statsTicks = 0;
    /**
     * Minimap rectangles for the current stage, each [x, y, width, height]. Rooms index the same
     * way as areaVisits.
     */
    short[][] mapRooms;
    short[][] mapLinks;
    int mapMinX;
    int mapWidth;
    int mapMinY;
    int mapHeight;
    /**
     * Position in the drawFlash pattern, or -1 when no flash is running. While it is 0 or more,
     * respawns, enemy AI and collisions pause.
     */
    int flashIndex = -1;
    int flashLength = 100;
    /**
     * Two colors that the flash pattern entries 0 and 1 select.
     */
    int[] flashColors = {16711680, 16777215};

    /**
     * 使用所属画布创建世界与 Hud，并调用 HeroData.init()。
     */
    public BattleScene(GameCanvas owner) {
        canvas = owner;
        world = new World();
        hud = new Hud(this, GameData.scriptTable);
        // The Hud is given this scene and the script table, so the world must already exist when
        // the Hud is built.
        HeroData.init();
    }

    /**
     * 初始化默认运行参数。
     */
    public void init() {
        // prevState and curState start at -1 and nextState at 40. The next updateScene therefore
        // runs resetRound and enters the load state.
        prevState = -1;
        curState = -1;
        nextState = 40;
        // All four direction slots start empty.
        keyHistory = new byte[4];
        for (int i = 3; i >= 0; i--) {
            keyHistory[i] = -1;
        }
        shakeTicks = 0;
        isPaused = false;
        shakeOffset = 0;
        scriptId = 0;
        scriptLine = 0;
        hudSlot = 0;
        marginX = 20;
        // 176 is the screen width used throughout this class, and the screen height is 208.
        textWidth = 176 - (marginX << 1);
        textHeight = 50;
        borderX = 0;
        borderY = 0;
        visibleSprites = null;
        visibleCount = 0;
        rowGap = 1;
        loadStep = 0;
        controlMode = 0;
        messages = new String[5];
        messageTimers = new byte[5];
        historyLen = 8;
        dialogText = null;
        attackPressed = false;
        menuItems = null;
        menuCursor = 0;
        talkSprite = 0;
        talkTarget = 0;
        selectedQuest = 0;
        menuX = 0;
        normalStage = true;
        layoutTop = 44;
        // World, quest and hero data are reset before buffIcon binds to world.iconSet.
        world.reset();
        Quests.reset();
        HeroData.reset();
        buffIcon = new Sprite((short) -1);
        buffIcon.x = 150;
        buffIcon.y = 202;
        buffIcon.bind(world.iconSet);
        currentMapId = -1;
        // On resume, entryPoint -1 is used instead of an entry point carried over from earlier.
        if (GameCanvas.resumeFlag) {
            entryPoint = -1;
        }
        GameCanvas.stateTimer = -4;
        // controlMode returns to 1 here; setupMode sets the real value when the stage loads.
        stateAfterLoad = 40;
        controlMode = 1;
    }

    /**
     * 释放本场景占用的资源。
     */
    public void release() {
        // Each image is unloaded and its handle set back to -1, the value the fields start with.
        ImageBank.unload(extraImage);
        extraImage = -1;
        ImageBank.unload(digitImage);
        digitImage = -1;
        ImageBank.unload(frameImage);
        frameImage = -1;
        ImageBank.unload(barCapImage);
        barCapImage = -1;
        ImageBank.unload(barTileImage);
        barTileImage = -1;
        ImageBank.unload(gaugeImage);
        gaugeImage = -1;
        ImageBank.unload(iconImage);
        iconImage = -1;
        ImageBank.unload(counterImage);
        counterImage = -1;
        ImageBank.unload(shadowImage);
        shadowImage = -1;
        ImageBank.releaseAll();
        HeroData.release();
        // world and hud are set to null, so nothing may draw or tick against them after this call.
        // The checks skip them if an earlier call already released them.
        if (world != null) {
            world.release();
            world = null;
        }
        if (hud != null) {
            Hud.release();
            hud = null;
        }
    }

    /**
     * 切换到新状态时执行该状态的进入处理。
     */
    public void updateScene() {
        // Entry handlers run only on a change of state.
        if (nextState == curState) {
            return;
        }
        // Held directions are cleared so a key held across the change does not keep the hero
        // walking.
        for (int i = 3; i >= 0; i--) {
            keyHistory[i] = -1;
        }
        // frameCounter restarts at 0, so work timed by modulo (every 15th, 20th or 30th frame)
        // restarts its count in the new state.
        GameCanvas.frameCounter = 0;
        switch (nextState) {
            case 40:
                resetRound();
                break;
            case 41:
                enterBattle();
                break;
            case 42:
                enterDefeat();
                break;
            case 43:
                enterTheEnd();
                break;
            case 45:
                enterScript();
                break;
            case 46:
                enterCutscene();
                break;
            case 47:
                enterDialog();
                break;
            case 48:
                enterQuestMenu();
                break;
            case 50:
                enterResults();
                break;
            case 51:
                enterStats();
                break;
            case 52:
                enterMap();
                break;
            case 53:
                enterSurvivalResult();
                break;
            default:
                break;
        }
        // prevState is updated after the entry handler, so an entry handler still sees the
        // previous values.
        prevState = curState;
        curState = nextState;
    }

    /**
     * 每帧更新当前状态；小于 40 的状态交给画布处理。
     */
    public void tickScene() {
        // fadeTicks moves one step toward 0 from either sign on every tick, whatever the state.
        if (fadeTicks > 0) {
            fadeTicks--;
        } else if (fadeTicks < 0) {
            fadeTicks++;
        }
        switch (curState) {
            case 40:
                tickFadeIn();
                break;
            case 41:
                tickBattle();
                break;
            case 42:
                tickDefeat();
                break;
            case 43:
                tickTheEnd();
                break;
            case 44:
                tickGameOver();
                break;
            case 45:
                tickScript();
                break;
            case 46:
                tickCutscene();
                break;
            case 47:
                tickDialog();
                break;
            case 48:
                tickQuestMenu();
                break;
            case 50:
                tickResults();
                break;
            case 51:
                tickStats();
                break;
            case 52:
                tickMap();
                break;
            case 53:
                tickSurvivalResult();
                break;
            default:
                break;
        }
        // A target below 40 belongs to GameCanvas. It is handed over, and nextState is put back so
        // updateScene sees no change here.
        if (nextState < 40) {
            GameCanvas.nextState = nextState;
            nextState = curState;
        }
    }

    /**
     * 绘制当前场景内容。
     */
    public void renderScene(Graphics graphics) {
        switch (curState) {
            case 40:
                drawFade(graphics);
                break;
            case 41:
                drawBattle(graphics);
                break;
            case 42:
                drawDefeat(graphics);
                break;
            case 43:
                drawTheEnd(graphics);
                break;
            case 44:
                drawBlack(graphics);
                break;
            case 45:
                drawScript(graphics);
                break;
            case 46:
                drawCutscene(graphics);
                break;
            case 47:
                drawDialog(graphics);
                break;
            case 48:
                drawQuestMenu(graphics);
                break;
            case 50:
                drawResults(graphics);
                break;
            case 51:
                drawStats(graphics);
                break;
            case 52:
                drawMap(graphics);
                break;
            case 53:
                drawSurvivalResult(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * 处理按键按下消息。
     */
    public void onKey(int key) {
        switch (curState) {
            case 41:
                handleKey(key);
                break;
            case 42:
                onDefeatKey(key);
                break;
            case 43:
                onTheEndKey(key);
                break;
            case 45:
                onScriptKey(key);
                break;
            case 47:
                onDialogKey(key);
                break;
            case 48:
                onQuestMenuKey(key);
                break;
            case 50:
                onResultsKey(key);
                break;
            case 51:
                onStatsKey(key);
                break;
            case 52:
                onMapKey(key);
                break;
            case 53:
                onSurvivalResultKey(key);
                break;
            default:
                break;
        }
        // Same handoff as in tickScene, since key handlers may also pick a GameCanvas state.
        if (nextState < 40) {
            GameCanvas.nextState = nextState;
            nextState = curState;
        }
    }

    /**
     * 处理按键松开消息：从方向键队列中移除对应方向。
     */
    public void onKeyRelease(int key) {
        int direction = -1;
        if (curState == 41) {
            // Keys 2, 6, 8 and 4 map to direction codes 0 up, 1 right, 2 down and 3 left.
            switch (key) {
                case 2:
                    direction = 0;
                    break;
                case 4:
                    direction = 3;
                    break;
                case 6:
                    direction = 1;
                    break;
                case 8:
                    direction = 2;
                    break;
                default:
                    break;
            }
            if (direction != -1) {
                int i;
                // Finds the released direction. For example, [1, 0, -1, -1] with key 6 released
                // finds index 0, and the shift leaves [0, -1, -1, -1], so the hero turns back to
                // up.
                for (i = 0; i < 4 && keyHistory[i] != direction; i++) {
                }
                // When the direction is not found, i ends at 4 and nothing shifts; only slot 3 is
                // cleared.
                for (; i < 3; i++) {
                    keyHistory[i] = keyHistory[i + 1];
                }
                keyHistory[3] = -1;
            }
        }
    }

    private void resetRound() {
        // Seven ticks of fade-out run in tickFadeIn before loading begins at stateTimer 0.
        GameCanvas.stateTimer = 7;
        isPaused = false;
        loadStep = 0;
        clearPhase = 0;
        killsUntilEvent = 0;
        bonusTimer = 0;
        attackBonus = 0;
        defenseBonus = 0;
        speedBonus = 0;
        critBonus = 0;
        lastHitTimer = -1;
        lastHitSprite = -1;
        for (int i = 0; i < spawnCounts.length; i++) {
            spawnCounts[i] = 0;
        }
    }

    private void tickFadeIn() {
        canvas.playMusic((byte) 1);
        // Positive stateTimer fades out and zero loads one step per tick. Negative fades in; when
        // it reaches -1 the scene switches to stateAfterLoad.
        if (GameCanvas.stateTimer > 0) {
            GameCanvas.stateTimer--;
        } else if (GameCanvas.stateTimer == 0) {
            // Shake and fade are reset on every loading tick so a new stage starts without either.
            shakeTicks = 0;
            shakeOffset = 0;
            fadeMode = 1;
            fadeColor = 0;
            fadeTicks = 0;
            runLoadStep();
        } else if (GameCanvas.stateTimer < 0) {
            GameCanvas.stateTimer++;
            if (GameCanvas.stateTimer == -1) {
                nextState = stateAfterLoad;
            }
        }
    }

    /**
     * 分帧加载关卡：每次调用执行一步。
     */
    private void runLoadStep() {
        // Step 0 resets the Hud and loads the map. Steps 1 to layerCount+1 load layers 0 to
        // layerCount. Steps layerCount+2 to layerCount+5 set up the hero, the camera and borders,
        // the sprites, and the exit. For layerCount 2 that is eight calls, steps 0 to 7.
        if (loadStep == 0) {
            Hud.reset();
            startStage();
            loadStep = 1;
        } else if (loadStep <= world.layerCount + 1) {
            world.loadLayer(loadStep - 1);
            loadStep++;
        } else if (loadStep == world.layerCount + 2) {
            // Room for every NPC and bullet slot, the most that collectVisible can list.
            visibleSprites = new int[world.npcCount + GameData.bulletPoolSize];
            // The hero is bound only on the first load. Saved data is loaded on resume and reset
            // otherwise, and the hero then starts at full health.
            if (HeroData.hero == null) {
                HeroData.hero = world.sprites[world.heroId];
                if (GameCanvas.resumeFlag) {
                    HeroData.load();
                } else {
                    HeroData.reset();
                }
                world.sprites[world.heroId].hp = world.sprites[world.heroId].maxHp;
                HeroData.currentHp[0] = HeroData.fullHp[0];
            }
            // Unlocks the hero in case an earlier scene locked movement.
            world.sprites[world.heroId].locked = false;
            loadStep++;
        } else if (loadStep == world.layerCount + 3) {
            world.camera.reset();
            // Centers a narrow map. For example, 8 columns with colShift 4 give 128 px, so borderX
            // is (176 - 128) >> 1 = 24.
            if (world.cols << world.colShift < 176) {
                borderX = 176 - (world.cols << world.colShift) >> 1;
            } else {
                borderX = 0;
            }
            if (world.rows << world.rowShift < Screen.height) {
                // 32 px is kept at the top and bottom for the HUD, plus half of any spare height
                // when the map is shorter than the screen.
                borderY = 32 + (Screen.height - (world.rows << world.rowShift) >> 1);
            } else {
                borderY = 32;
            }
            loadStep++;
        } else if (loadStep == world.layerCount + 4) {
            collectVisible();
            updateQuestMarks();
            if (survivalMode) {
                spawnWave();
            }
            applyAreaState();
            loadStep++;
        } else if (loadStep == world.layerCount + 5) {
            // A running Hud script means the stage opens as a cutscene.
            if (Hud.isRunning()) {
                stateAfterLoad = 46;
            } else {
                stateAfterLoad = 41;
            }
            // Fade mode 2 means the screen is held at a solid color. The fade-in is skipped and
            // the state switches at once; otherwise a 7-tick fade-in runs.
            if (fadeMode == 2) {
                fadeTicks = 0;
                nextState = stateAfterLoad;
            } else {
                GameCanvas.stateTimer = -7;
            }
            // currentMapId changes only after the load has finished.
            currentMapId = targetMapId;
        }
    }

    private void drawFade(Graphics graphics) {
        if (GameCanvas.stateTimer > 0) {
            // The fade amount is the remaining stateTimer, so the screen darkens as the countdown
            // runs.
            Util.fade(graphics, 0, 0, 176, 208, 0, GameCanvas.stateTimer);
        } else if (GameCanvas.stateTimer == 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            // The bar is full at loadStep layerCount+5, the last load step.
            Util.drawProgress(graphics, 34, 97, 108, 5, 0, 16777215, 16777215, loadStep, world.layerCount + 5);
        } else if (GameCanvas.stateTimer < 0) {
            drawMapLayers(graphics);
            Util.fade(graphics, 0, 0, 176, 208, 0, GameCanvas.stateTimer);
        }
    }

    public void enterBattle() {
    }

    private void tickBattle() {
        canvas.playMusic((byte) 1);
        // A positive timer counts down and switches to stateAfterLoad at 1; a negative timer is a
        // fade-in. No gameplay runs during either.
        if (GameCanvas.stateTimer > 0) {
            GameCanvas.stateTimer--;
            if (GameCanvas.stateTimer == 1) {
                nextState = stateAfterLoad;
            }
            return;
        }
        if (GameCanvas.stateTimer < 0) {
            GameCanvas.stateTimer++;
            return;
        }
        // The offset is 2 on even frames and 2 - 4 = -2 on odd ones, until shakeTicks reaches 0.
        if (shakeTicks > 0) {
            shakeTicks--;
            if (shakeTicks > 0) {
                shakeOffset = 2 - ((GameCanvas.frameCounter & 1) << 2);
            } else {
                shakeOffset = 0;
            }
        }
        if (lastHitTimer > 0) {
            lastHitTimer--;
            if (lastHitTimer == 0) {
                lastHitSprite = -1;
            }
        }
        // Once per 20 frames, taken here as one second.
        if (GameCanvas.frameCounter % 20 == 0) {
            if (elapsedTime < 10000) {
                elapsedTime++;
            }
            if (timeLimit > 0) {
                timeLimit--;
                if (timeLimit == 0) {
                    // Running out of time knocks the hero down with zero health.
                    world.sprites[world.heroId].hp = 0;
                    setState(world.heroId, (byte) 11);
                }
            }
        }
        // The clear check runs first because it may start eventPause. The HUD, visible list and
        // animations keep updating during the pause, but hero and actor logic below do not.
        updateClearState();
        Hud.update();
        collectVisible();
        tickSprites();
        if (comboNudge) {
            // x - ((facing<<1)-1)*3 gives +3 for facing 0 and -3 for facing 1, so the hero steps
            // forward.
            moveTo(world.heroId, world.sprites[world.heroId].x - ((world.sprites[world.heroId].facing() << 1) - 1) * 3,
                    world.sprites[world.heroId].y, 3, false);
            comboNudge = false;
        }
        if (eventPause > 0) {
            return;
        }
        updateHero();
        updateActors();
        world.camera.update();
        // Cleared only after collisions, so touch triggers this frame can see the press.
        attackPressed = false;
    }

    public void drawBattle(Graphics graphics) {
        // Nothing is drawn on a frame where a change of state is pending.
        if (nextState != 41) {
            return;
        }
        drawMapLayers(graphics);
        // During the clear pause only the overlay is drawn on top of the map.
        if (eventPause > 0) {
            drawOverlay(graphics);
            return;
        }
        if (overlayTicks > 0) {
            drawTip(graphics);
        }
        if (nextState == 41) {
            drawMessages(graphics);
        }
        if (GameCanvas.stateTimer != 0) {
            Util.fade(graphics, 0, 0, 176, 208, 0, GameCanvas.stateTimer);
        }
    }

    /**
     * 移除方向键队列中与队首重复的方向。
     */
    private void removeDuplicateKey() {
        // Runs after a direction is pushed to index 0 and drops any older copy. For example, [1,
        // 0, 1, -1] becomes [1, 0, -1, -1].
        for (int i = 3; i > 0; i--) {
            if (keyHistory[i] == keyHistory[0]) {
                for (int j = i; j < 3; j++) {
                    keyHistory[j] = keyHistory[j + 1];
                }
                keyHistory[3] = -1;
            }
        }
    }

    private void handleKey(int key) {
        // Input is ignored while a change of state is pending, during an event pause, or while a
        // fade runs.
        if (nextState != curState) {
            return;
        }
        if (eventPause != 0) {
            return;
        }
        if (GameCanvas.stateTimer != 0) {
            return;
        }
        switch (key) {
            case 2:
                // Directions are queued only in states 2, 3, 4, 5, 7, 8, 9 and 10. The new one
                // goes to the front and any older copy is removed.
                if (world.sprites[world.heroId].state == 2 || world.sprites[world.heroId].state == 3
                        || world.sprites[world.heroId].state == 4 || world.sprites[world.heroId].state == 7
                        || world.sprites[world.heroId].state == 8 || world.sprites[world.heroId].state == 9
                        || world.sprites[world.heroId].state == 5 || world.sprites[world.heroId].state == 10) {
                    for (int i = 3; i > 0; i--) {
                        keyHistory[i] = keyHistory[i - 1];
                    }
                    keyHistory[0] = 0;
                    removeDuplicateKey();
                }
                break;
            case 4:
                if (world.sprites[world.heroId].state == 2 || world.sprites[world.heroId].state == 3
                        || world.sprites[world.heroId].state == 4 || world.sprites[world.heroId].state == 7
                        || world.sprites[world.heroId].state == 8 || world.sprites[world.heroId].state == 9
                        || world.sprites[world.heroId].state == 5 || world.sprites[world.heroId].state == 10) {
                    for (int i = 3; i > 0; i--) {
                        keyHistory[i] = keyHistory[i - 1];
                    }
                    keyHistory[0] = 3;
                    removeDuplicateKey();
                }
                break;
            case 5:
                // Attack needs control bit 1 or 2 and a living hero. From standing or walking it
                // starts state 4 as combo step 1; during state 4 it chains only while comboReady
                // is set and the chain is below maxCombo.
                if (((controlMode & 1) == 1 || (controlMode & 2) == 2) && world.sprites[world.heroId].hp > 0) {
                    if (world.sprites[world.heroId].state != 2 && world.sprites[world.heroId].state != 3) {
                        if (world.sprites[world.heroId].state == 4 && comboCount < maxCombo && comboReady > 0) {
                            comboReady = 0;
                            comboCount++;
                            // Combo animations follow the first attack in pairs. Step 2 facing 1
                            // is 5 + 1 + 2 = 8.
                            world.sprites[world.heroId].setAnimation(
                                    5 + world.sprites[world.heroId].facing() + (comboCount - 1 << 1));
                            // Frame -1 makes the new animation run from its start.
                            world.sprites[world.heroId].frame = -1;
                            comboNudge = true;
                        }
                    } else {
                        setState(world.heroId, (byte) 4);
                        world.sprites[world.heroId].frame = -1;
                        comboCount = 1;
                        comboReady = 0;
                    }
                }
                // Set even when no attack started, so talk and touch triggers see the press.
                attackPressed = true;
                break;
            case 6:
                if (world.sprites[world.heroId].state == 2 || world.sprites[world.heroId].state == 3
                        || world.sprites[world.heroId].state == 4 || world.sprites[world.heroId].state == 7
                        || world.sprites[world.heroId].state == 8 || world.sprites[world.heroId].state == 9
                        || world.sprites[world.heroId].state == 5 || world.sprites[world.heroId].state == 10) {
                    for (int i = 3; i > 0; i--) {
                        keyHistory[i] = keyHistory[i - 1];
                    }
                    keyHistory[0] = 1;
                    removeDuplicateKey();
                }
                break;
            case 7:
                // The special attack costs 50 energy and needs standing or walking. The hero
                // enters state 9 with 30 ticks of invincibility, except in form 5, and a 6-step
                // black flash starts.
                if (((controlMode & 1) == 1 || (controlMode & 2) == 2) && world.sprites[world.heroId].hp > 0
                        && (world.sprites[world.heroId].state == 2 || world.sprites[world.heroId].state == 3)
                        && energy >= 50) {
                    if (heroIndex != 5) {
                        world.sprites[world.heroId].invincible = 30;
                    }
                    energy -= 50;
                    comboCount = 0;
                    setState(world.heroId, (byte) 9);
                    world.sprites[world.heroId].frame = -1;
                    flashIndex = 0;
                    flashLength = 6;
                    flashColors[0] = 0;
                    flashColors[1] = 0;
                }
                attackPressed = true;
                break;
            case 8:
                if (world.sprites[world.heroId].state == 2 || world.sprites[world.heroId].state == 3
                        || world.sprites[world.heroId].state == 4 || world.sprites[world.heroId].state == 7
                        || world.sprites[world.heroId].state == 8 || world.sprites[world.heroId].state == 9
                        || world.sprites[world.heroId].state == 5 || world.sprites[world.heroId].state == 10) {
                    for (int i = 3; i > 0; i--) {
                        keyHistory[i] = keyHistory[i - 1];
                    }
                    keyHistory[0] = 2;
                    removeDuplicateKey();
                }
                break;
            case 9:
                if (!survivalMode && world.sprites[world.heroId].hp > 0) {
                    // The minimap is not available in survival mode.
                    nextState = 52;
                    for (int i = 0; i < keyHistory.length; i++) {
                        keyHistory[i] = -1;
                    }
                }
                break;
            case 10:
                if (world.sprites[world.heroId].hp > 0) {
                    for (int i = 0; i < keyHistory.length; i++) {
                        keyHistory[i] = -1;
                    }
                    // Hands control to GameCanvas state -6 with the queue cleared.
                    GameCanvas.nextState = -6;
                }
                break;
            case 11:
                GameCanvas.nextState = -31;
                break;
            default:
                break;
        }
    }

    /**
     * 切换当前主角并同步相关资源与属性。
     */
    void switchHero(int fromHero, int toHero) {
        // Switching to the same hero does nothing.
        if (fromHero == toHero) {
            return;
        }
        // Unloads the old hero's images. The images for heroes 3 and 4 stay loaded when the stage
        // flags say they are needed.
        switch (fromHero) {
            case 0:
                ImageBank.unload(ImageBank.find("hero1_1", -1));
                break;
            case 1:
                ImageBank.unload(ImageBank.find("hero2_1", -1));
                break;
            case 2:
                ImageBank.unload(ImageBank.find("hero4", -1));
                break;
            case 3:
                if (!hasHero3) {
                    ImageBank.unload(ImageBank.find("hero3_1", -1));
                }
                break;
            case 4:
                if (!hasHero5) {
                    ImageBank.unload(ImageBank.find("hero5_1", -1));
                }
                break;
            case 5:
                ImageBank.unload(ImageBank.find("hero6", -1));
                // Leaving form 5 halves maxHp and attack, restores the saved health and removes
                // the +3 speed.
                world.sprites[world.heroId].maxHp = world.sprites[world.heroId].maxHp / 2;
                world.sprites[world.heroId].attack = (short) (world.sprites[world.heroId].attack / 2);
                world.sprites[world.heroId].hp = savedHp;
                world.sprites[world.heroId].speed -= 3;
                break;
            default:
                break;
        }
        // Images are released and flushed before the new hero's sheet is preloaded.
        ImageBank.releaseAll();
        GameCanvas.imageBank.flush();
        switch (toHero) {
            case 0:
                GameCanvas.imageBank.preload(ImageBank.find("hero1_1", -1));
                break;
            case 1:
                GameCanvas.imageBank.preload(ImageBank.find("hero2_1", -1));
                break;
            case 2:
                GameCanvas.imageBank.preload(ImageBank.find("hero4", -1));
                break;
            case 3:
                GameCanvas.imageBank.preload(ImageBank.find("hero3_1", -1));
                break;
            case 4:
                GameCanvas.imageBank.preload(ImageBank.find("hero5_1", -1));
                break;
            case 5:
                GameCanvas.imageBank.preload(ImageBank.find("hero6", -1));
                // Entering form 5 saves current health, then doubles maxHp and attack and fills
                // health. A maxHp of 120 becomes 240 with 240 HP; switching back gives 120 max and
                // the saved HP.
                savedHp = (short) world.sprites[world.heroId].hp;
                transformLives = 5;
                world.sprites[world.heroId].maxHp = world.sprites[world.heroId].maxHp * 2;
                world.sprites[world.heroId].attack = (short) (world.sprites[world.heroId].attack * 2);
                world.sprites[world.heroId].hp = world.sprites[world.heroId].maxHp;
                world.sprites[world.heroId].speed += 3;
                transformed = true;
                break;
            default:
                break;
        }
        // Type and frames are swapped before GameData re-applies unit stats and start bonuses to
        // the new type.
        world.sprites[world.heroId].type = GameData.heroTypes[toHero];
        world.sprites[world.heroId].reloadFrames();
        heroIndex = (byte) toHero;
        GameData.initUnitStats(world.sprites[world.heroId]);
        GameData.applyStartBonus(world.sprites[world.heroId]);
        setState(world.heroId, (byte) 2);
    }

    private void enterScript() {
        GameCanvas.textBox.setFont(GameCanvas.font);
        GameCanvas.textBox.setSize(textWidth, textHeight);
        GameCanvas.textBox.setColor(8184575);
        canvas.textScroll = 0;
        scriptLine = 0;
        // The text index comes from entry [1] of the current script line.
        GameCanvas.textBox.setText(Texts.scriptLines[GameData.scripts[scriptId][scriptLine][1]]);
        // Clears the hero's invincibility and cooldown as the script starts.
        HeroData.hero.invincible = 0;
        HeroData.hero.cooldown = 0;
    }

    private void tickScript() {
        canvas.playMusic((byte) 1);
        // Once the reader has paged past the end of a line, the next line is loaded, or the script
        // finishes after the last one.
        if (canvas.textScroll >= GameCanvas.textBox.pageCount()) {
            if (scriptLine < GameData.scripts[scriptId].length - 1) {
                scriptLine++;
                canvas.textScroll = 0;
                GameCanvas.textBox.setText(Texts.scriptLines[GameData.scripts[scriptId][scriptLine][1]]);
            } else {
                finishScript();
            }
        }
    }

    private void drawScript(Graphics graphics) {
        drawMapLayers(graphics);
        graphics.setClip(0, 0, 176, 208);
        dialogY = 144;
        canvas.drawPanel(graphics, 0, dialogY, 176, 64, 3618);
        // The clip shows only the right half of the portrait, which is anchored at the
        // bottom-right corner.
        graphics.setClip(176 - ImageBank.images[GameCanvas.portraitImage].getWidth() / 2, 0,
                ImageBank.images[GameCanvas.portraitImage].getWidth() / 2, 208);
        graphics.drawImage(ImageBank.images[GameCanvas.portraitImage], 176, 208, 40);
        graphics.setClip(0, 0, 176, 208);
        int speaker = GameData.scripts[scriptId][scriptLine][0];
        // 13 表示当前主角
        if (speaker == 13) {
            // Form 5 uses the same name entry as hero 0.
            if (heroIndex >= 5) {
                speaker = 1;
            } else {
                speaker = heroIndex + 1;
            }
        }
        // The name plate sits just above the dialog panel, one font height plus 10 px tall.
        canvas.drawPanel(graphics, 0, dialogY - (GameCanvas.fontHeight + 10), 100, GameCanvas.fontHeight + 10, 3618);
        graphics.setColor(8184575);
        graphics.drawString(Texts.speakerNames[speaker], 50, dialogY - (GameCanvas.fontHeight + 5), 17);
        graphics.setClip(0, 0, 176, 208);
        if (canvas.textScroll < GameCanvas.textBox.pageCount()) {
            GameCanvas.textBox.drawPage(graphics, marginX + 4, dialogY + 4, 20, canvas.textScroll, true);
        }
    }

    private void onScriptKey(int key) {
        switch (key) {
            case 5:
                // Key 5 turns a page and key 10 ends the whole script.
                canvas.textScroll++;
                break;
            case 10:
                finishScript();
                break;
            default:
                break;
        }
    }

    /**
     * 剧本结束后返回进入前的状态。
     */
    private void finishScript() {
        // Coming from a cutscene or battle, the Hud slot is resumed and that state restored.
        // Coming from the quest menu always leads to battle, with completeQuest run in some status
        // and report cases. Any other previous state leaves nextState as it is.
        if (prevState != 46 && prevState != 41) {
            if (prevState == 48) {
                if (menuCursor == 0) {
                    nextState = 41;
                } else if (Quests.quests[selectedQuest].status == 1) {
                    if (Texts.questReports[selectedQuest - 40] == "") {
                        nextState = 41;
                        completeQuest(selectedQuest, -1);
                    } else {
                        nextState = 41;
                    }
                } else if (Quests.quests[selectedQuest].status == 3) {
                    if (Quests.quests[selectedQuest].kind != 0 && Texts.questReports[selectedQuest - 40] != "") {
                        nextState = 41;
                    } else {
                        nextState = 41;
                        completeQuest(selectedQuest, -1);
                    }
                }
            }
        } else {
            if (hudSlot > -1 && hudSlot < 20) {
                Hud.resume(hudSlot);
            }
            nextState = prevState;
        }
    }

    private void enterCutscene() {
        // Bullet pool slots are emptied so no projectile carries into the cutscene.
        for (int n = world.npcCount; n < world.npcCount + GameData.bulletPoolSize; n++) {
            world.sprites[n].state = 0;
        }
    }

    private void tickCutscene() {
        canvas.playMusic((byte) 1);
        if (GameCanvas.stateTimer > 0) {
            GameCanvas.stateTimer--;
            if (GameCanvas.stateTimer == 1) {
                nextState = stateAfterLoad;
            }
            return;
        }
        if (GameCanvas.stateTimer < 0) {
            GameCanvas.stateTimer++;
            return;
        }
        // During the long flash of trigger -25 the cutscene skips every even frame, so it runs at
        // half speed.
        if (flashIndex > -1 && flashLength > 20 && GameCanvas.frameCounter % 2 == 0) {
            return;
        }
        if (shakeTicks > 0) {
            shakeTicks--;
            if (shakeTicks > 0) {
                shakeOffset = 2 - ((GameCanvas.frameCounter & 1) << 2);
            } else {
                shakeOffset = 0;
            }
        }
        Hud.update();
        collectVisible();
        tickSprites();
        updateCutsceneActors();
        // Walking sprites that follow waypoints move toward the current one. When moveTo reports
        // arrival or a block, the waypoint's trigger runs if its condition passes, and the sprite
        // moves on to the next waypoint.
        for (int i = visibleCount - 1; i >= 0; i--) {
            int id = visibleSprites[i];
            if (world.sprites[id].state == 3 && world.sprites[id].waypoint > -1
                    && !moveTo(id, world.waypoints[world.sprites[id].waypoint].x,
                    world.waypoints[world.sprites[id].waypoint].y, world.sprites[id].speed, true)) {
                if (checkCondition(world.waypoints[world.sprites[id].waypoint].condition, 1)) {
                    runTrigger(world.waypoints[world.sprites[id].waypoint],
                            resolveTarget(world.waypoints[world.sprites[id].waypoint], id, -1), -1);
                }
                world.sprites[id].waypoint = world.waypoints[world.sprites[id].waypoint].next;
            }
        }
        world.camera.update();
    }

    private void drawCutscene(Graphics graphics) {
        // After a fade to color has finished, the screen is only a solid fill until trigger -19
        // fades back.
        if (fadeTicks == 0 && fadeMode == 2) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(fadeColor);
            graphics.fillRect(0, 0, 176, 208);
            return;
        }
        drawMapLayers(graphics);
        graphics.setClip(0, 0, 176, 208);
        drawMessages(graphics);
        if (fadeTicks != 0) {
            Util.fade(graphics, 0, 0, 176, 208, fadeColor, fadeTicks);
        }
        if (GameCanvas.stateTimer != 0) {
            Util.fade(graphics, 0, 0, 176, 208, 0, GameCanvas.stateTimer);
        }
    }

    private void enterDialog() {
        canvas.textScroll = 0;
        GameCanvas.textBox.setSize(128, 60);
        GameCanvas.textBox.setFont(GameCanvas.font);
        GameCanvas.textBox.setText(dialogText);
        GameCanvas.textBox.setColor(16777215);
    }

    private void tickDialog() {
        canvas.playMusic((byte) 1);
        if (canvas.textScroll >= GameCanvas.textBox.pageCount()) {
            // Returns to the cutscene if the dialog came from there, otherwise to battle.
            if (prevState == 46) {
                nextState = 46;
            } else {
                nextState = 41;
            }
        }
        // Sprites keep animating behind the dialog.
        tickSprites();
    }

    private void drawDialog(Graphics graphics) {
        // Skips the frame between the last page and the change of state.
        if (canvas.textScroll >= GameCanvas.textBox.pageCount()) {
            return;
        }
        drawMapLayers(graphics);
        graphics.setClip(0, 0, 176, 208);
        canvas.drawPanel(graphics, 10, 58, 156, 80, 0);
        GameCanvas.textBox.drawPage(graphics, 24, 68, 20, canvas.textScroll, true);
        GameCanvas.drawSoftKey(graphics, 88 - ImageBank.images[GameCanvas.arrowImage].getWidth() / 4, 28, 138, (byte) 1);
    }

    private void onDialogKey(int key) {
        switch (key) {
            case 5:
            case 10:
                canvas.textScroll++;
                break;
            case 11:
                canvas.textScroll = GameCanvas.textBox.pageCount();
                break;
            default:
                break;
        }
    }

    private void enterQuestMenu() {
        menuCursor = 0;
        menuX = 16;
        this.menuLine = new String[1];
        menuWidths = new int[1];
        menuWidths[0] = 64;
        // The list height allows menuItems[0] + 1 rows.
        GameCanvas.optionList.setLayout(menuWidths[0], (menuItems[0] + 1) * GameCanvas.lineHeight, GameCanvas.font,
                menuWidths[0], GameCanvas.lineHeight, 0, menuWidths);
        // Sprite type 181 opens a quest-only menu (mode 1) with no talk row; the last cursor
        // position there exits. Other NPCs get mode 0 with a talk row first.
        if (world.sprites[talkSprite].type == 181) {
            menuMode = 1;
            selectedQuest = menuItems[menuCursor + 1];
        } else {
            menuMode = 0;
            selectedQuest = -1;
            this.menuLine[0] = "对话";
            GameCanvas.optionList.setItem(GameCanvas.optionList.total, this.menuLine);
        }
        for (int i = 1; i < menuItems[0]; i++) {
            this.menuLine[0] = Texts.questNames[menuItems[i] - 40];
            // Accepted quests that are complete, and quests with status 3, get a completed mark.
            if (Quests.quests[menuItems[i]].status == 2 && Quests.isComplete(menuItems[i])
                    || Quests.quests[menuItems[i]].status == 3) {
                menuLine[0] = new StringBuffer().append(menuLine[0]).append("(完成)").toString();
            }
            GameCanvas.optionList.setItem(GameCanvas.optionList.total, this.menuLine);
        }
    }

    private void tickQuestMenu() {
        canvas.playMusic((byte) 1);
        tickSprites();
    }

    private void drawQuestMenu(Graphics graphics) {
        int top = 48;
        drawMapLayers(graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(GameCanvas.font);
        graphics.setColor(16777215);
        // The highlight bar sits one row below top for each cursor step, matching the item rows
        // drawn below.
        graphics.fillRect(menuX + 2, top + GameCanvas.lineHeight * (menuCursor + 1) + 2, GameCanvas.optionList.highlightWidth - 4,
                GameCanvas.lineHeight - 4);
        graphics.setColor(0);
        for (int i = 0; i < GameCanvas.optionList.total; i++) {
            boolean selected = i == menuCursor;
            OptionList.drawItem(graphics, GameCanvas.optionList.items[i].lines[0], menuX + 4,
                    top + GameCanvas.lineHeight * (i + 1), menuWidths[0], GameCanvas.lineHeight, 17, selected);
        }
        if (GameCanvas.stateTimer != 0) {
            Util.fade(graphics, 0, 0, 176, 208, 0, GameCanvas.stateTimer);
        }
    }

    private void onQuestMenuKey(int key) {
        if (GameCanvas.stateTimer != 0) {
            return;
        }
        switch (key) {
            case 2:
                // Adding count-1 and taking the modulo moves back one with wrap-around. With 3
                // positions, cursor 0 goes to 2.
                menuCursor = (menuCursor + (menuItems[0] - 1)) % menuItems[0];
                if (menuMode == 0) {
                    // In mode 0, cursor 0 is the talk row and cursor k selects quest menuItems[k].
                    if (menuCursor > 0) {
                        selectedQuest = menuItems[menuCursor];
                        break;
                    }
                    selectedQuest = -1;
                    break;
                }
                if (menuMode == 1) {
                    // In mode 1, cursor c selects menuItems[c+1], and the last position selects
                    // nothing.
                    if (menuCursor == menuItems[0] - 1) {
                        selectedQuest = -1;
                        break;
                    }
                    selectedQuest = menuItems[menuCursor + 1];
                }
                break;
            case 5:
            case 10:
                // The talk row runs the NPC's script with no Hud resume.
                if (menuMode == 0 && menuCursor == 0) {
                    scriptId = GameData.findScript(currentMapId, talkTarget);
                    hudSlot = -1;
                    nextState = 45;
                    break;
                }
                if (menuMode == 1 && menuCursor == menuItems[0] - 1) {
                    nextState = 41;
                    break;
                }
                // Quest ids 102 and above go to selectSpecial.
                if (selectedQuest >= 102) {
                    selectSpecial(selectedQuest);
                    break;
                }
                if (Quests.quests[selectedQuest].status == 1 || Quests.quests[selectedQuest].status != 3) {
                }
                break;
            case 8:
                menuCursor = (menuCursor + 1) % menuItems[0];
                if (menuMode == 0) {
                    if (menuCursor > 0) {
                        selectedQuest = menuItems[menuCursor];
                        break;
                    }
                    selectedQuest = -1;
                    break;
                }
                if (menuMode == 1) {
                    if (menuCursor == menuItems[0] - 1) {
                        selectedQuest = -1;
                        break;
                    }
                    selectedQuest = menuItems[menuCursor + 1];
                }
                break;
            case 11:
                nextState = 41;
                break;
            default:
                break;
        }
    }

    private void enterDefeat() {
        // The defeat fade lasts 28 ticks.
        GameCanvas.stateTimer = 28;
        // The old player is stopped and dropped before a new one starts track 4. musicMode becomes
        // 2 only when start succeeds.
        if (GameCanvas.sound != null) {
            GameCanvas.sound.stop();
            GameCanvas.sound = null;
        }
        System.gc();
        GameCanvas.sound = new SoundPlayer();
        if (GameCanvas.sound.start(1, 4)) {
            GameCanvas.musicMode = 2;
        }
    }

    private void tickDefeat() {
        canvas.playMusic((byte) 1);
        if (GameCanvas.stateTimer > 0) {
            GameCanvas.stateTimer--;
            if (GameCanvas.stateTimer == 1) {
                // When the fade ends, survival goes to its results screen; otherwise the game-over
                // state returns to GameCanvas.
                if (survivalMode) {
                    nextState = 53;
                } else {
                    nextState = 44;
                    ImageBank.releaseAll();
                }
            }
        }
    }

    private void drawDefeat(Graphics graphics) {
        if (GameCanvas.stateTimer != 0) {
            Util.fade(graphics, 0, 0, 176, 208, 0, GameCanvas.stateTimer);
        }
    }

    private void onDefeatKey(int key) {
    }

    private void enterTheEnd() {
    }

    private void tickTheEnd() {
    }

    private void drawTheEnd(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.drawString("THE END", 88, 89, 17);
    }

    private void onTheEndKey(int key) {
        switch (key) {
            case 5:
            case 10:
            case 11:
                // With no progress the canvas cursor is put on entry 1, otherwise on entry 0,
                // before returning to GameCanvas state -6.
                if (canvas.progressLevel == 0) {
                    canvas.selectedIndex = 1;
                    canvas.lastIndex = 1;
                } else {
                    canvas.selectedIndex = 0;
                    canvas.lastIndex = 0;
                }
                GameCanvas.gameStarted = false;
                GameCanvas.nextState = -6;
                break;
            default:
                break;
        }
    }

    private void enterSurvivalResult() {
        // Kills are added to the lifetime totals, and the best wave is kept as a one-based number.
        GameCanvas.killCount += killCount;
        GameCanvas.headCount += eliteKillCount;
        if (GameCanvas.bestWave < waveNumber + 1) {
            GameCanvas.bestWave = (byte) (waveNumber + 1);
        }
        // Resources are released here; the result screen draws only panels and text.
        release();
        canvas.resetSpritePosition();
    }

    private void tickSurvivalResult() {
    }

    private void drawSurvivalResult(Graphics graphics) {
        canvas.drawPanel(graphics, 0, 0, 176, 208, 3618);
        canvas.drawLabelButton(graphics, Texts.survivalLabels[0]);
        int labelX = 24;
        int rowY = 60;
        int valueX = 154;
        graphics.setColor(8184575);
        // Anchor 20 is top-left and 24 is top-right, so labels line up on the left and values on
        // the right.
        graphics.drawString(Texts.survivalLabels[1], labelX, rowY, 20);
        graphics.drawString("" + (waveNumber + 1), valueX, rowY, 24);
        rowY += 26;
        graphics.drawString(Texts.survivalLabels[2], labelX, rowY, 20);
        graphics.drawString("" + killCount, valueX, rowY, 24);
        rowY += 26;
        graphics.drawString(Texts.survivalLabels[3], labelX, rowY, 20);
        graphics.drawString("" + eliteKillCount, valueX, rowY, 24);
        GameCanvas.drawSideBorders(graphics);
        GameCanvas.drawSoftKey(graphics, 10, 166, 202, (byte) 1);
    }

    private void onSurvivalResultKey(int key) {
        switch (key) {
            case 5:
            case 10: {
                nextState = 44;
                // Progress is saved to record 2, then state 44 goes back to GameCanvas.
                GameCanvas.recordStore.writeRecord(2, canvas.buildSaveData());
                break;
            }
            default:
                break;
        }
    }

    /**
     * 结算关卡评价。
     */
    private void enterResults() {
        // The results track (1, 3) replaces the current music.
        if (GameCanvas.sound != null) {
            GameCanvas.sound.stop();
            GameCanvas.sound = null;
        }
        System.gc();
        GameCanvas.sound = new SoundPlayer();
        if (GameCanvas.sound.start(1, 3)) {
            GameCanvas.musicMode = 2;
        }
        int baseScore = 20;
        short timeScore;
        // With time left, the score is timeLimit/10*3, so 90 seconds gives 27. Otherwise the
        // absolute value is a par time. With timeLimit -60 and 200 seconds used, (600 - 200) / 20
        // * 3 = 60, and negative results become 0.
        if (timeLimit > 0) {
            timeScore = (short) (timeLimit / 10 * 3);
        } else {
            timeScore = (short) ((Math.abs(timeLimit) * 10 - elapsedTime) / Math.max(1, Math.abs(timeLimit) / 3) * 3);
            if (timeScore < 0) {
                timeScore = 0;
            }
        }
        short score = (short) (timeScore + baseScore);
        // Form 5 is graded on its saved health, not on the doubled pool.
        if (heroIndex == 5) {
            world.sprites[world.heroId].hp = savedHp;
        }
        // Health adds up to 40 points in steps of 4 per 10 percent. For example, 60 of 120 HP with
        // a score of 47 gives 47 + 20 = 67, which is grade 2.
        short total = (short) (score
                + world.sprites[world.heroId].hp * 100 / world.sprites[world.heroId].maxHp / 10 * 4);
        int grade;
        if (total <= 30) {
            grade = 0;
        } else if (total <= 50) {
            grade = 1;
        } else if (total <= 70) {
            grade = 2;
        } else if (total <= 85) {
            grade = 3;
        } else if (total <= 95) {
            grade = 4;
        } else {
            grade = 5;
        }
        // Results are stored per stage, four stages to a chapter.
        GameCanvas.results[canvas.chapterIndex * 4 + canvas.stageIndex] = (byte) grade;
        GameCanvas.killCount += killCount;
        GameCanvas.headCount += eliteKillCount;
        // Hit points are read above because release drops the world here.
        release();
        if (heroIndex == 5) {
            heroIndex = 0;
        }
        resultImage = ImageBank.load("ui5");
        GameCanvas.imageBank.flush();
        // A stage that was already cleared gives no experience.
        if (canvas.progressLevel >= canvas.chapterIndex * 4 + canvas.stageIndex + 1) {
            gainedExp = 0;
        }
        canvas.resetSpritePosition();
    }

    private void tickResults() {
        canvas.playMusic((byte) 1);
    }

    private void drawResults(Graphics graphics) {
        canvas.drawPanel(graphics, 0, 0, 176, 208, 3618);
        canvas.drawLabelButton(graphics, Texts.resultLabels[0]);
        int titleX = 88;
        int rowY = 44;
        graphics.drawString(Texts.chapterNames[canvas.chapterIndex] + "    " + Texts.stageNames[canvas.chapterIndex][canvas.stageIndex],
                titleX, rowY, 17);
        int labelX = 24;
        rowY += 24;
        int valueX = 154;
        graphics.setColor(8184575);
        graphics.drawString(Texts.resultLabels[1], labelX, rowY, 20);
        graphics.drawString("" + killCount, valueX, rowY, 24);
        rowY += 24;
        graphics.drawString(Texts.resultLabels[2], labelX, rowY, 20);
        graphics.drawString("" + eliteKillCount, valueX, rowY, 24);
        rowY += 24;
        graphics.drawString(Texts.resultLabels[3], labelX, rowY, 20);
        String seconds;
        // Seconds are zero-padded, so 125 seconds shows as 2 : 05.
        if (elapsedTime % 60 > 9) {
            seconds = "" + elapsedTime % 60;
        } else {
            seconds = "0" + elapsedTime % 60;
        }
        graphics.drawString(elapsedTime / 60 + " : " + seconds, valueX, rowY, 24);
        rowY += 24;
        graphics.drawString(Texts.resultLabels[4], labelX, rowY, 20);
        // " x2" is shown when flags[2] is set; enterStats applies the doubling.
        graphics.drawString("" + gainedExp + (canvas.flags[2] != 0 ? " x2" : ""), valueX, rowY, 24);
        rowY += 24;
        graphics.drawString(Texts.resultLabels[5], labelX, rowY, 20);
        // Each rank color covers two grades.
        Util.drawOutlined(graphics, Texts.rankNames[GameCanvas.results[canvas.chapterIndex * 4 + canvas.stageIndex]], valueX,
                rowY, 24, GameData.rankColors[GameCanvas.results[canvas.chapterIndex * 4 + canvas.stageIndex] / 2], 0);
        GameCanvas.drawSideBorders(graphics);
        GameCanvas.drawSoftKey(graphics, 10, 166, 202, (byte) 1);
    }

    private void onResultsKey(int key) {
        switch (key) {
            case 5:
            case 10:
                nextState = 51;
                break;
            default:
                break;
        }
    }

    /**
     * 发放经验，处理升级与升阶。
     */
    private void enterStats() {
        rankedUp = false;
        leveledUp = false;
        // Double experience applies before both counters are raised.
        if (canvas.flags[2] != 0) {
            gainedExp *= 2;
        }
        expAccum += gainedExp;
        rankExp += gainedExp;
        // Level threshold example: level 2 with 2400 experience loses 2000 and becomes level 3
        // with 400 left. At the maximum level the counter is clamped to the threshold, which ends
        // the loop.
        while (expAccum > level * 1000) {
            if (level < GameCanvas.maxLevel) {
                expAccum -= level * 1000;
                level++;
                leveledUp = true;
                continue;
            }
            expAccum = level * 1000;
        }
        // Rank uses the same loop with 1600 per rank and GameCanvas.maxArmor as the cap.
        while (rankExp > rank * 1600) {
            if (rank < GameCanvas.maxArmor) {
                rankExp -= rank * 1600;
                rank++;
                rankedUp = true;
                continue;
            }
            rankExp = rank * 1600;
        }
        statsTicks = 0;
        // A negative value means a popup is waiting; rank-up takes priority over level-up.
        levelPopup = (byte) (rankedUp ? -2 : leveledUp ? -1 : 0);
    }

    private void tickStats() {
    }

    private void drawStats(Graphics graphics) {
        canvas.drawPanel(graphics, 0, 0, 176, 208, 3618);
        canvas.drawLabelButton(graphics, Texts.resultLabels[0]);
        int left = 20;
        int rowY = 44;
        graphics.setColor(8184575);
        graphics.drawString(Texts.statLabels[0] + " : " + level + "    " + Texts.statLabels[2] + " : " + (80 + level * 20),
                left, rowY, 20);
        rowY += 24;
        graphics.drawImage(ImageBank.images[resultImage], left, rowY, 20);
        drawBar(graphics, left + 5, rowY + 2, 76, expAccum, level * 1000, 16757248, 15793920, -1, false);
        rowY += 20;
        graphics.setColor(2031360);
        graphics.drawString(Texts.statLabels[10] + " : " + rank, left, rowY, 20);
        rowY += 24;
        graphics.drawImage(ImageBank.images[resultImage], left, rowY, 20);
        drawBar(graphics, left + 5, rowY + 2, 76, rankExp, rank * 1600, 16757248, 15793920, -1, false);
        rowY += 16;
        graphics.setColor(2031360);
        // Combo length is 3, plus 1 each past ranks 1, 3 and 5, so rank 4 gives 5 and the most is
        // 6.
        int comboLength = 3;
        if (rank > 1) {
            comboLength++;
        }
        if (rank > 3) {
            comboLength++;
        }
        if (rank > 5) {
            comboLength++;
        }
        graphics.drawString(Texts.statLabels[3] + " : " + (4 + GameData.triangularSum(rank - 1)) + "    "
                + Texts.statLabels[5] + " : " + comboLength, left, rowY, 20);
        rowY += 24;
        // Critical chance is 10 + (rank-1)*15/10 percent, so rank 3 shows 13%.
        graphics.drawString(Texts.statLabels[4] + " : " + (10 + (rank - 1) * 15 / 10) + "%    " + Texts.statLabels[6]
                + " : " + (3 + GameData.triangularSum(rank - 1)), left, rowY, 20);
        // The popup appears only after the first confirm has turned levelPopup positive.
        if (levelPopup > 0) {
            int popupHeight = 80;
            int popupY = 104 - popupHeight / 2;
            canvas.drawPanel(graphics, -15, popupY, 206, popupHeight, 3618);
            graphics.setColor(16777215);
            graphics.drawString(Texts.statLabels[7], 88, popupY + popupHeight / 4, 17);
            if (levelPopup == 1) {
                graphics.drawString(Texts.statLabels[8], 88, popupY + popupHeight * 3 / 5, 17);
            } else if (levelPopup == 2) {
                graphics.drawString(Texts.statLabels[9], 88, popupY + popupHeight * 3 / 5, 17);
            }
        }
        GameCanvas.drawSideBorders(graphics);
        GameCanvas.drawSoftKey(graphics, 10, 166, 202, (byte) 1);
    }

    private void onStatsKey(int key) {
        switch (key) {
            case 5:
            case 10:
                // The first confirm with a waiting popup only shows it. The next confirm records
                // progress and moves on: to the next stage, the next chapter, or THE END after the
                // last chapter.
                if (levelPopup >= 0) {
                    if (canvas.progressLevel < canvas.chapterIndex * 4 + canvas.stageIndex + 1) {
                        canvas.progressLevel = (byte) (canvas.chapterIndex * 4 + canvas.stageIndex + 1);
                    }
                    if (canvas.stageIndex < 3) {
                        selectedRow = 0;
                        GameCanvas.nextState = -13;
                        // When returning to the chapter of the furthest progress, the stage cursor
                        // goes to the next uncleared stage. Clearing chapter 1 stage 2 sets
                        // progress to 7, and 7 % 4 selects stage 3.
                        if (canvas.chapterIndex == canvas.progressLevel / 4) {
                            canvas.stageIndex = (byte) (canvas.progressLevel % 4);
                        } else {
                            canvas.stageIndex = 0;
                        }
                        GameCanvas.gameStarted = false;
                    } else if (canvas.chapterIndex < 4) {
                        GameCanvas.nextState = -14;
                        GameCanvas.gameStarted = false;
                        canvas.chapterIndex++;
                        canvas.stageIndex = 0;
                    } else {
                        nextState = 43;
                    }
                    ImageBank.unload(resultImage);
                    resultImage = -1;
                    ImageBank.releaseAll();
                    // Saves progress and the results table before music track 0 starts.
                    GameCanvas.recordStore.writeRecord(2, canvas.buildSaveData());
                    GameCanvas.recordStore.writeRecord(3, GameCanvas.results);
                    if (GameCanvas.sound.start(1, 0)) {
                        GameCanvas.musicMode = 2;
                    }
                    break;
                }
                levelPopup = (byte) Math.abs(levelPopup);
                break;
            default:
                break;
        }
    }

    /**
     * 计算小地图边界并准备关卡说明文字。
     */
    private void enterMap() {
        mapRooms = GameData.mapRooms[canvas.chapterIndex * 4 + canvas.stageIndex];
        mapLinks = GameData.mapLinks[canvas.chapterIndex * 4 + canvas.stageIndex];
        // Bounds start at 1000 and 0, so room coordinates are expected below 1000.
        mapMinX = 1000;
        mapMinY = 1000;
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < mapRooms.length; i++) {
            if (mapMinX > mapRooms[i][0]) {
                mapMinX = mapRooms[i][0];
            }
            if (maxX < mapRooms[i][0] + mapRooms[i][2]) {
                maxX = mapRooms[i][0] + mapRooms[i][2];
            }
            if (mapMinY > mapRooms[i][1]) {
                mapMinY = mapRooms[i][1];
            }
            if (maxY < mapRooms[i][1] + mapRooms[i][3]) {
                maxY = mapRooms[i][1] + mapRooms[i][3];
            }
        }
        mapWidth = maxX - mapMinX;
        mapHeight = maxY - mapMinY;
        GameCanvas.textBox.setSize(136, 60);
        GameCanvas.textBox.setFont(GameCanvas.font);
        GameCanvas.textBox.setText(Texts.stageIntros[canvas.chapterIndex * 4 + canvas.stageIndex]);
        GameCanvas.textBox.setColor(8184575);
        canvas.textScroll = 0;
        // A text longer than one page starts 60 px below the panel so drawMap can scroll it up.
        if (GameCanvas.textBox.pageCount() > 1) {
            canvas.textScroll = -60;
        }
        canvas.resetSpritePosition();
        // Sprite 0 is then moved to y = 24.
        canvas.sprites[0].y = 24;
    }

    private void tickMap() {
    }

    private void drawMap(Graphics graphics) {
        canvas.drawPanel(graphics, 0, 0, 176, 208, 3618);
        canvas.drawLabelButton(graphics, "地图");
        int offsetX = 0;
        int offsetY = 30;
        for (int i = 0; i < mapRooms.length; i++) {
            graphics.setColor(0);
            graphics.fillRect(mapRooms[i][0] + offsetX, mapRooms[i][1] + offsetY, mapRooms[i][2], mapRooms[i][3]);
            // Colors: current area, cleared area (visits above 9), and other rooms. The legend
            // below uses the same three colors.
            if (areaIndex == i) {
                graphics.setColor(9305974);
            } else if (areaVisits[i] > 9) {
                graphics.setColor(16766548);
            } else {
                graphics.setColor(7949098);
            }
            graphics.fillRect(mapRooms[i][0] + 2 + offsetX, mapRooms[i][1] + 2 + offsetY, mapRooms[i][2] - 4,
                    mapRooms[i][3] - 4);
        }
        for (int i = 0; i < mapLinks.length; i++) {
            graphics.setColor(16766548);
            graphics.fillRect(mapLinks[i][0] + offsetX, mapLinks[i][1] + offsetY, mapLinks[i][2], mapLinks[i][3]);
        }
        int[] legendColors = {9305974, 16766548, 7949098};
        int legendX = 12;
        int legendY = offsetY + 170;
        for (int i = 0; i < 3; i++) {
            graphics.setColor(legendColors[i]);
            graphics.fillRect(legendX, legendY, 10, 10);
            graphics.setColor(16777215);
            graphics.drawString(Texts.mapLegend[i], legendX + 12, legendY + 5 - GameCanvas.font.getHeight() / 2, 20);
            // Each legend entry starts after the width of the previous label.
            legendX += 12 + GameCanvas.font.stringWidth(Texts.mapLegend[i]) + 5;
        }
        int panelHeight = 86;
        canvas.drawPanel(graphics, 0, 208 - panelHeight, 176, panelHeight, 3618);
        graphics.setClip(20, 208 - panelHeight + 10, 136, 80);
        // 文字超过一页时自动向上滚动
        if (GameCanvas.textBox.pageCount() > 1) {
            // The text moves up 2 px per frame. Once it has scrolled past its height plus 10, it
            // restarts from 60 px below.
            canvas.textScroll += 2;
            if (canvas.textScroll > GameCanvas.textBox.textHeight() + 10) {
                canvas.textScroll = -60;
            }
            GameCanvas.textBox.drawAt(graphics, 20, 208 - panelHeight + 10 - canvas.textScroll);
        } else {
            GameCanvas.textBox.drawAt(graphics, 20, 208 - panelHeight + 10);
        }
        GameCanvas.drawSideBorders(graphics);
        GameCanvas.drawSoftKey(graphics, 10, 166, 202, (byte) 2);
    }

    private void onMapKey(int key) {
        switch (key) {
            case 9:
            case 11:
                nextState = 41;
                break;
            default:
                break;
        }
    }

    private void tickGameOver() {
        // Runs once: chooses the menu cursor, frees the scene and hands control back to
        // GameCanvas.
        if (canvas.progressLevel == 0) {
            canvas.selectedIndex = 1;
            canvas.lastIndex = 1;
        } else {
            canvas.selectedIndex = 0;
            canvas.lastIndex = 0;
        }
        release();
        GameCanvas.gameStarted = false;
        GameCanvas.nextState = -6;
    }

    private void drawBlack(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * 载入关卡地图与音乐。
     */
    public void startStage() {
        hasHero3 = false;
        hasHero5 = false;
        // setupMode sets the control mode and returns the map id as text for loadMap.
        world.loadMap(setupMode(targetMapId));
        playStageMusic();
        world.prepare(0, false);
        waveClear = false;
    }

    /**
     * 根据区域访问次数同步敌人与清场状态。
     */
    public void applyAreaState() {
        // A cleared area loses its enemies (types 6 to 35 and 54) and is marked clear on re-entry.
        if (areaVisits[areaIndex] > 9) {
            for (int i = 0; i < world.sprites.length; i++) {
                if (world.sprites[i] != null && world.sprites[i].state != 0
                        && (world.sprites[i].type <= 35 && world.sprites[i].type >= 6 || world.sprites[i].type == 54)) {
                    world.sprites[i].state = 0;
                }
            }
            waveClear = true;
        }
        if (hasHero3) {
            GameCanvas.imageBank.preload(ImageBank.find("hero3_1", -1));
        }
        if (hasHero5) {
            GameCanvas.imageBank.preload(ImageBank.find("hero5_1", -1));
            GameCanvas.imageBank.preload(ImageBank.find("hero5_2", -1));
        }
        // Map 0 is always clear. It refills energy on a visit while the area's count is below 10.
        if (targetMapId == 0) {
            if (areaVisits[areaIndex] < 10) {
                energy = maxEnergy;
            }
            waveClear = true;
        }
    }

    public void advanceVisits() {
        // Every area counter goes up by one.
        for (int i = 0; i < areaVisits.length; i++) {
            areaVisits[i]++;
        }
        for (int i = 0; i < world.sprites.length; i++) {
            boolean changed = false;
            if (world.sprites[i] != null) {
                // Types 61 to 63 fall when the current area's count modulo 10 reaches their level.
                // For example, count 13 fells those of level 3 or less; their death trigger runs
                // and countKill counts them.
                if (world.sprites[i].state != 0 && world.sprites[i].type >= 62 && world.sprites[i].type <= 63
                        && areaVisits[areaIndex] % 10 >= world.sprites[i].level) {
                    setState(i, (byte) 6);
                    changed = true;
                }
                if (world.sprites[i].state != 0 && world.sprites[i].type == 61
                        && areaVisits[areaIndex] % 10 >= world.sprites[i].level) {
                    setState(i, (byte) 6);
                    changed = true;
                }
                if (changed) {
                    if (world.sprites[i].trigger.action != -1 && world.sprites[i].trigger.status == 1
                            && checkCondition(world.sprites[i].trigger.condition, 2)) {
                        runTrigger(world.sprites[i].trigger, resolveTarget(world.sprites[i].trigger, -1, i), i);
                    }
                    countKill(i);
                }
            }
        }
    }

    /**
     * 设置角色状态并切换对应动画。
     */
    public void setState(int id, byte newState) {
        // Group 10 only stores the state and keeps its animation.
        if (world.sprites[id].group == 10) {
            world.sprites[id].state = newState;
            return;
        }
        // Every state change unlocks the sprite.
        world.sprites[id].locked = false;
        if (newState == 0) {
            world.sprites[id].setAnimation(0);
        } else if (newState == 1) {
            // Animation index is a base per state plus facing (0 or 1): walk 3, attack 5, hurt 17,
            // fallen 19, skills 21/23/25, knockdown 35, state 12 uses 37.
            world.sprites[id].setAnimation(0);
        } else if (newState == 2) {
            world.sprites[id].setAnimation(1 + world.sprites[id].facing());
        } else if (newState == 3) {
            world.sprites[id].setAnimation(3 + world.sprites[id].facing());
        } else if (newState == 4) {
            world.sprites[id].setAnimation(5 + world.sprites[id].facing());
        } else if (newState == 7) {
            // Skill, hurt and knockdown states clear targetX so the AI picks a new target
            // afterwards.
            world.sprites[id].targetX = -1;
            world.sprites[id].setAnimation(21 + world.sprites[id].facing());
        } else if (newState == 8) {
            world.sprites[id].targetX = -1;
            world.sprites[id].setAnimation(23 + world.sprites[id].facing());
        } else if (newState == 9) {
            world.sprites[id].targetX = -1;
            world.sprites[id].setAnimation(25 + world.sprites[id].facing());
        } else if (newState == 5) {
            world.sprites[id].targetX = -1;
            if (world.sprites[id].type <= 35) {
                if (id != world.heroId) {
                    // A hurt character other than the hero turns to face the hero: dir 3 when it
                    // stands right of the hero, otherwise 1.
                    if (world.sprites[id].x > world.sprites[world.heroId].x) {
                        world.sprites[id].dir = 3;
                        world.sprites[id].lastDir = 3;
                    } else {
                        world.sprites[id].dir = 1;
                        world.sprites[id].lastDir = 1;
                    }
                }
                world.sprites[id].frame = 0;
            }
            world.sprites[id].setAnimation(17 + world.sprites[id].facing());
        } else if (newState == 6) {
            world.sprites[id].setAnimation(19 + world.sprites[id].facing());
        } else if (newState == 11) {
            world.sprites[id].targetX = -1;
            if (world.sprites[id].type <= 35) {
                if (id != world.heroId) {
                    if (world.sprites[id].x > world.sprites[world.heroId].x) {
                        world.sprites[id].dir = 3;
                        world.sprites[id].lastDir = 3;
                    } else {
                        world.sprites[id].dir = 1;
                        world.sprites[id].lastDir = 1;
                    }
                }
                world.sprites[id].setAnimation(35 + world.sprites[id].facing());
            } else {
                // Sprites above type 35 have no knockdown animation and go straight to fallen
                // state 6.
                world.sprites[id].setAnimation(19 + world.sprites[id].facing());
                newState = 6;
            }
        } else if (newState == 12) {
            world.sprites[id].setAnimation(37 + world.sprites[id].facing());
        }
        world.sprites[id].state = newState;
    }

    /**
     * 更新主角：变身掉血、能量恢复与移动。
     */
    public void updateHero() {
        // The hero sprite of the current type at state 0 sends control to GameCanvas state -32.
        if (world.sprites[world.heroId].type == GameData.heroTypes[heroIndex] && world.sprites[world.heroId].state == 0) {
            GameCanvas.nextState = -32;
            return;
        }
        // Form 5 loses maxHp/20 every 30 frames unless flags[3] is set. For example, 240 max HP
        // loses 12. A drain that would kill uses one of transformLives to stay at 1 HP instead.
        if (canvas.flags[3] == 0 && heroIndex == 5 && world.sprites[world.heroId].state <= 4
                && world.sprites[world.heroId].hp > 0 && GameCanvas.frameCounter % 30 == 0) {
            world.sprites[world.heroId].hp -= world.sprites[world.heroId].maxHp / 20;
            if (world.sprites[world.heroId].hp <= 0) {
                if (transformLives > 0) {
                    showNumber(world.heroId, transformLives, 0);
                    world.sprites[world.heroId].hp = 1;
                    transformLives--;
                } else {
                    setState(world.heroId, (byte) 11);
                }
            } else {
                showNumber(world.heroId, world.sprites[world.heroId].maxHp / 20, 0);
            }
        }
        // Energy regenerates by 1 every 15 frames, up to maxEnergy.
        if (GameCanvas.frameCounter % 15 == 0) {
            energy++;
            if (energy > maxEnergy) {
                energy = maxEnergy;
            }
        }
        // A locked hero keeps its stats updated but does not move.
        if (world.sprites[world.heroId].locked) {
            return;
        }
        moveHero();
    }

    /**
     * 按方向键队列移动主角，并在拐角处自动对齐格子。
     */
    public void moveHero() {
        // With no direction held, a walking hero stops.
        if (keyHistory[0] == -1) {
            if (world.sprites[world.heroId].state == 3) {
                setState(world.heroId, (byte) 2);
            }
            return;
        }
        // From standing, the hero faces the key's direction and starts walking. Movement below
        // happens only while walking.
        boolean standing = world.sprites[world.heroId].state == 2;
        if (keyHistory[0] == 0) {
            if (standing) {
                if (world.sprites[world.heroId].dir != 0) {
                    world.sprites[world.heroId].dir = 0;
                }
                setState(world.heroId, (byte) 3);
            }
            if (world.sprites[world.heroId].state == 3) {
                moveTo(world.heroId, world.sprites[world.heroId].x,
                        world.sprites[world.heroId].y - world.sprites[world.heroId].speed - speedBonus,
                        world.sprites[world.heroId].speed + speedBonus, true);
                // Blocked vertically: tiles 1 and 8 are solid. When exactly one of the two tiles
                // beside the hero's box in the next row is open, the hero slides toward it to
                // round the corner.
                if (world.sprites[world.heroId].y == world.sprites[world.heroId].prevY) {
                    int edge = world.sprites[world.heroId].bounds[1] - world.tileHeight;
                    int tileA = world.tileAt(world.sprites[world.heroId].bounds[0] - 1, edge);
                    boolean openA = tileA != 1 && tileA != 8;
                    int tileB = world.tileAt(world.sprites[world.heroId].bounds[0] + world.sprites[world.heroId].bounds[2],
                            edge);
                    boolean openB = tileB != 1 && tileB != 8;
                    if (openA != openB) {
                        if (openA) {
                            // With tileWidth 16 and a box right edge at 47, 47 & 15 = 15, so the
                            // hero slides 15 px left. The masks need power-of-two tile sizes.
                            moveTo(world.heroId, world.sprites[world.heroId].x
                                            - (world.sprites[world.heroId].bounds[0] + world.sprites[world.heroId].bounds[2]
                                            & world.tileWidth - 1), world.sprites[world.heroId].y,
                                    world.sprites[world.heroId].speed + speedBonus, true);
                        } else {
                            // The other way slides right by the part of a tile to the left box
                            // edge's next boundary. A left edge at 35 moves 16 - 3 = 13.
                            moveTo(world.heroId, world.sprites[world.heroId].x + world.tileWidth
                                            - (world.sprites[world.heroId].bounds[0] & world.tileWidth - 1),
                                    world.sprites[world.heroId].y, world.sprites[world.heroId].speed + speedBonus, true);
                        }
                    }
                }
            }
        } else if (keyHistory[0] == 2) {
            if (standing) {
                if (world.sprites[world.heroId].dir != 2) {
                    world.sprites[world.heroId].dir = 2;
                }
                setState(world.heroId, (byte) 3);
            }
            if (world.sprites[world.heroId].state == 3) {
                moveTo(world.heroId, world.sprites[world.heroId].x,
                        world.sprites[world.heroId].y + world.sprites[world.heroId].speed + speedBonus,
                        world.sprites[world.heroId].speed + speedBonus, true);
                if (world.sprites[world.heroId].y == world.sprites[world.heroId].prevY) {
                    int edge = world.sprites[world.heroId].bounds[1] + world.sprites[world.heroId].bounds[3]
                            + world.tileHeight - 1;
                    int tileA = world.tileAt(world.sprites[world.heroId].bounds[0] - 1, edge);
                    boolean openA = tileA != 1 && tileA != 8;
                    int tileB = world.tileAt(world.sprites[world.heroId].bounds[0] + world.sprites[world.heroId].bounds[2],
                            edge);
                    boolean openB = tileB != 1 && tileB != 8;
                    if (openA != openB) {
                        if (openA) {
                            moveTo(world.heroId, world.sprites[world.heroId].x
                                            - (world.sprites[world.heroId].bounds[0] + world.sprites[world.heroId].bounds[2]
                                            & world.tileWidth - 1), world.sprites[world.heroId].y,
                                    world.sprites[world.heroId].speed + speedBonus, true);
                        } else {
                            moveTo(world.heroId, world.sprites[world.heroId].x + world.tileWidth
                                            - (world.sprites[world.heroId].bounds[0] & world.tileWidth - 1),
                                    world.sprites[world.heroId].y, world.sprites[world.heroId].speed + speedBonus, true);
                        }
                    }
                }
            }
        } else if (keyHistory[0] == 1) {
            if (standing) {
                if (world.sprites[world.heroId].dir != 1) {
                    world.sprites[world.heroId].dir = 1;
                }
                setState(world.heroId, (byte) 3);
            }
            if (world.sprites[world.heroId].state == 3) {
                moveTo(world.heroId, world.sprites[world.heroId].x + world.sprites[world.heroId].speed + speedBonus,
                        world.sprites[world.heroId].y, world.sprites[world.heroId].speed + speedBonus, true);
                // Horizontal moves use the same corner help, checking the tiles above and below
                // the box in the next column.
                if (world.sprites[world.heroId].x == world.sprites[world.heroId].prevX) {
                    int edge = world.sprites[world.heroId].bounds[0] + world.sprites[world.heroId].bounds[2]
                            + world.tileWidth - 1;
                    int tileA = world.tileAt(edge, world.sprites[world.heroId].bounds[1] - 1);
                    boolean openA = tileA != 1 && tileA != 8;
                    int tileB = world.tileAt(edge,
                            world.sprites[world.heroId].bounds[1] + world.sprites[world.heroId].bounds[3]);
                    boolean openB = tileB != 1 && tileB != 8;
                    if (openA != openB) {
                        if (openA) {
                            moveTo(world.heroId, world.sprites[world.heroId].x, world.sprites[world.heroId].y
                                            - (world.sprites[world.heroId].bounds[1] + world.sprites[world.heroId].bounds[3]
                                            & world.tileHeight - 1), world.sprites[world.heroId].speed + speedBonus,
                                    true);
                        } else {
                            moveTo(world.heroId, world.sprites[world.heroId].x, world.sprites[world.heroId].y
                                            + world.tileHeight - (world.sprites[world.heroId].bounds[1] & world.tileHeight - 1),
                                    world.sprites[world.heroId].speed + speedBonus, true);
                        }
                    }
                }
            }
        } else if (keyHistory[0] == 3) {
            if (standing) {
                if (world.sprites[world.heroId].dir != 3) {
                    world.sprites[world.heroId].dir = 3;
                }
                setState(world.heroId, (byte) 3);
            }
            if (world.sprites[world.heroId].state == 3) {
                moveTo(world.heroId, world.sprites[world.heroId].x - world.sprites[world.heroId].speed - speedBonus,
                        world.sprites[world.heroId].y, world.sprites[world.heroId].speed + speedBonus, true);
                if (world.sprites[world.heroId].x == world.sprites[world.heroId].prevX) {
                    int edge = world.sprites[world.heroId].bounds[0] - world.tileWidth;
                    int tileA = world.tileAt(edge, world.sprites[world.heroId].bounds[1] - 1);
                    boolean openA = tileA != 1 && tileA != 8;
                    int tileB = world.tileAt(edge,
                            world.sprites[world.heroId].bounds[1] + world.sprites[world.heroId].bounds[3]);
                    boolean openB = tileB != 1 && tileB != 8;
                    if (openA != openB) {
                        if (openA) {
                            moveTo(world.heroId, world.sprites[world.heroId].x, world.sprites[world.heroId].y
                                            - (world.sprites[world.heroId].bounds[1] + world.sprites[world.heroId].bounds[3]
                                            & world.tileHeight - 1), world.sprites[world.heroId].speed + speedBonus,
                                    true);
                        } else {
                            moveTo(world.heroId, world.sprites[world.heroId].x, world.sprites[world.heroId].y
                                            + world.tileHeight - (world.sprites[world.heroId].bounds[1] & world.tileHeight - 1),
                                    world.sprites[world.heroId].speed + speedBonus, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * 普通敌人 AI：尝试技能、近身攻击或移动到目标点。
     */
    public void updateEnemy(int id, boolean useSkills, int rangeUp, int rangeDown, boolean wander) {
        // The idle timer counts down to 0 and no lower.
        world.sprites[id].idleTimer--;
        if (world.sprites[id].idleTimer < 0) {
            world.sprites[id].idleTimer = 0;
        }
        // Enemies more than one screen width from the hero do not act.
        if (Math.abs(world.sprites[id].x - world.sprites[world.heroId].x) > 176) {
            return;
        }
        // Only standing (2) and walking (3) enemies decide; other states play out their animation.
        if (world.sprites[id].state == 3 || world.sprites[id].state == 2) {
            boolean acted = false;
            if (world.sprites[id].cooldown == 0 && world.sprites[world.heroId].state != 10) {
                // Skills are tried every 10th frame for types with skills, and only when off
                // cooldown and the hero is not in state 10.
                if (GameCanvas.frameCounter % 10 == 0 && useSkills) {
                    switch (world.sprites[id].type) {
                        case 18:
                        case 23:
                            acted = tryLongSkills(id);
                            break;
                        case 20:
                        case 25:
                            acted = tryMixedSkills(id);
                            break;
                        case 30:
                            acted = tryWideShot(id);
                            break;
                        case 31:
                            acted = tryLineShot(id);
                            break;
                        case 32:
                            acted = tryCloseSkill(id);
                            break;
                        case 33:
                            acted = tryThirdSkill(id);
                            break;
                        case 34:
                            acted = tryThirdSkillAlt(id);
                            break;
                        default:
                            break;
                    }
                    if (acted) {
                        world.sprites[id].targetX = -1;
                    }
                }
                // Melee needs the hero within the vertical band (y - rangeUp, y + rangeDown) and
                // within attackRange on the facing side.
                if (world.sprites[world.heroId].y > world.sprites[id].y - rangeUp
                        && world.sprites[world.heroId].y < world.sprites[id].y + rangeDown) {
                    if (!acted && world.sprites[id].facing() == 0 && world.sprites[world.heroId].x > world.sprites[id].x
                            && world.sprites[world.heroId].x < world.sprites[id].x + world.sprites[id].attackRange) {
                        setState(id, (byte) 4);
                        acted = true;
                    } else if (!acted && world.sprites[id].facing() == 1
                            && world.sprites[world.heroId].x < world.sprites[id].x
                            && world.sprites[world.heroId].x > world.sprites[id].x - world.sprites[id].attackRange) {
                        setState(id, (byte) 4);
                        acted = true;
                    }
                }
                if (acted) {
                    world.sprites[id].cooldown = 30;
                }
                // After acting, there is a 50% chance of retreating 40 px up or down.
                if (acted && Util.random(100) < 50) {
                    if (Util.random(100) < 50) {
                        world.sprites[id].targetX = world.sprites[id].x;
                        world.sprites[id].targetY = world.sprites[id].y - 40;
                    } else {
                        world.sprites[id].targetX = world.sprites[id].x;
                        world.sprites[id].targetY = world.sprites[id].y + 40;
                    }
                }
            }
            if (!acted && world.sprites[id].idleTimer == 0) {
                // An enemy outside the map's horizontal bounds walks back in by its speed.
                if (world.sprites[id].x < world.sprites[id].box(50)[3] / 2) {
                    setState(id, (byte) 3);
                    world.sprites[id].x += world.sprites[id].speed;
                } else if (world.sprites[id].x > world.cols * world.tileWidth + world.sprites[id].box(50)[3] / 2) {
                    setState(id, (byte) 3);
                    world.sprites[id].x -= world.sprites[id].speed;
                } else {
                    if (world.sprites[id].targetX == -1) {
                        chooseTarget(id, wander);
                    }
                    // Turns to face the hero while walking toward the target.
                    if (world.sprites[id].facing() == 0 && world.sprites[id].x > world.sprites[world.heroId].x) {
                        world.sprites[id].dir = 3;
                    } else if (world.sprites[id].facing() == 1 && world.sprites[id].x < world.sprites[world.heroId].x) {
                        world.sprites[id].dir = 1;
                    }
                    // On arrival the enemy idles for idleTime. The chance of re-targeting at once
                    // is aggression, plus half the rest when closer than 100 px: aggression 40 at
                    // distance 80 gives 40 + 30 = 70%.
                    if (!moveTo(id, world.sprites[id].targetX, world.sprites[id].targetY, world.sprites[id].speed, true)) {
                        setState(id, (byte) 2);
                        world.sprites[id].idleTimer = world.sprites[id].idleTime;
                        int distance = Math.abs(world.sprites[id].x - world.sprites[world.heroId].x)
                                + Math.abs(world.sprites[id].y - world.sprites[world.heroId].y);
                        if (Util.random(100) < world.sprites[id].aggression
                                + (distance < 100 ? (100 - world.sprites[id].aggression) / 2 : 0)) {
                            chooseTarget(id, wander);
                            world.sprites[id].idleTimer = 0;
                        }
                    }
                }
            } else if (world.sprites[id].state == 2) {
                // A waiting enemy keeps turning to face the hero.
                if (world.sprites[id].facing() == 0 && world.sprites[id].x > world.sprites[world.heroId].x) {
                    world.sprites[id].dir = 3;
                    setState(id, (byte) 2);
                } else if (world.sprites[id].facing() == 1 && world.sprites[id].x < world.sprites[world.heroId].x) {
                    world.sprites[id].dir = 1;
                    setState(id, (byte) 2);
                }
            }
        }
    }

    /**
     * 为敌人选择下一个移动目标点。
     */
    public void chooseTarget(int id, boolean wander) {
        int zoneWidth = 40;
        int zoneHeight = 50;
        // Near the hero (inside a 40 by 50 zone around them), the enemy picks a flank 30 px left
        // or right at the hero's height.
        if (Util.intersects(world.sprites[id].box(50), new int[]{world.sprites[world.heroId].x - (zoneWidth >> 1),
                world.sprites[world.heroId].y - (zoneHeight >> 1), zoneWidth, zoneHeight}) == 1) {
            if (Util.random(2) == 0) {
                world.sprites[id].targetX = world.sprites[world.heroId].x - 30;
            } else {
                world.sprites[id].targetX = world.sprites[world.heroId].x + 30;
            }
            world.sprites[id].targetY = world.sprites[world.heroId].y;
        } else {
            int distX = Math.abs(world.sprites[id].x - world.sprites[world.heroId].x);
            int distY = Math.abs(world.sprites[id].y - world.sprites[world.heroId].y);
            // Otherwise the horizontal approach becomes more likely as horizontal distance
            // outweighs twice the vertical. distX 150 and distY 20 give 50 + 11 = 61%.
            if (Util.random(100) < 50 + (distX - distY * 2) / 10) {
                if (world.sprites[id].x > world.sprites[world.heroId].x) {
                    world.sprites[id].targetX = world.sprites[id].x - 40;
                    world.sprites[id].targetY = world.sprites[id].y;
                } else {
                    world.sprites[id].targetX = world.sprites[id].x + 40;
                    world.sprites[id].targetY = world.sprites[id].y;
                }
            } else if (!wander && Util.random(100) >= 35) {
                if (Util.random(100) < 50) {
                    world.sprites[id].targetX = world.sprites[id].x;
                    world.sprites[id].targetY = world.sprites[id].y + 40;
                } else {
                    world.sprites[id].targetX = world.sprites[id].x;
                    world.sprites[id].targetY = world.sprites[id].y - 40;
                }
            } else if (world.sprites[id].y > world.sprites[world.heroId].y) {
                world.sprites[id].targetX = world.sprites[id].x;
                world.sprites[id].targetY = world.sprites[id].y - (distY < 40 ? 20 : 40);
            } else {
                world.sprites[id].targetX = world.sprites[id].x;
                world.sprites[id].targetY = world.sprites[id].y + (distY < 40 ? 20 : 40);
            }
        }
    }

    public boolean tryLongSkills(int id) {
        boolean used = false;
        // Skill 1 needs the hero 64 to 210 px ahead within 20 px vertically. Skill 2 needs them 0
        // to 90 px ahead in a narrow band. Both checks run, so when both pass the sprite ends in
        // state 8.
        if (world.sprites[id].facing() == 0) {
            if (world.sprites[world.heroId].y > world.sprites[id].y - 20 && world.sprites[world.heroId].y < world.sprites[id].y + 20
                    && world.sprites[world.heroId].x > world.sprites[id].x + 64
                    && world.sprites[world.heroId].x < world.sprites[id].x + 210
                    && Util.random(100) < world.sprites[id].skill1Chance) {
                used = true;
                setState(id, (byte) 7);
            }
            if (world.sprites[world.heroId].y > world.sprites[id].y - 8 && world.sprites[world.heroId].y < world.sprites[id].y + 4
                    && world.sprites[world.heroId].x > world.sprites[id].x
                    && world.sprites[world.heroId].x < world.sprites[id].x + 90
                    && Util.random(100) < world.sprites[id].skill2Chance) {
                used = true;
                setState(id, (byte) 8);
            }
        } else {
            if (world.sprites[world.heroId].y > world.sprites[id].y - 20 && world.sprites[world.heroId].y < world.sprites[id].y + 20
                    && world.sprites[world.heroId].x < world.sprites[id].x - 64
                    && world.sprites[world.heroId].x > world.sprites[id].x - 210
                    && Util.random(100) < world.sprites[id].skill1Chance) {
                used = true;
                setState(id, (byte) 7);
            }
            if (world.sprites[world.heroId].y > world.sprites[id].y - 8 && world.sprites[world.heroId].y < world.sprites[id].y + 4
                    && world.sprites[world.heroId].x < world.sprites[id].x
                    && world.sprites[world.heroId].x > world.sprites[id].x - 90
                    && Util.random(100) < world.sprites[id].skill2Chance) {
                used = true;
                setState(id, (byte) 8);
            }
        }
        if (world.sprites[world.heroId].y > world.sprites[id].y - 8 && world.sprites[world.heroId].y < world.sprites[id].y + 4) {
        }
        return used;
    }

    public boolean tryMixedSkills(int id) {
        boolean used = false;
        // Within a narrow band: skill 1 covers 36 px on either side, and skill 2 covers 48 to 150
        // px ahead. When both roll, the sprite ends in state 8.
        if (world.sprites[world.heroId].y > world.sprites[id].y - 8 && world.sprites[world.heroId].y < world.sprites[id].y + 4) {
            if (world.sprites[id].facing() == 0) {
                if (world.sprites[world.heroId].x > world.sprites[id].x - 36
                        && world.sprites[world.heroId].x < world.sprites[id].x + 36
                        && Util.random(100) < world.sprites[id].skill1Chance) {
                    used = true;
                    setState(id, (byte) 7);
                }
                if (world.sprites[world.heroId].x > world.sprites[id].x + 48
                        && world.sprites[world.heroId].x < world.sprites[id].x + 150
                        && Util.random(100) < world.sprites[id].skill2Chance) {
                    used = true;
                    setState(id, (byte) 8);
                }
            } else {
                if (world.sprites[world.heroId].x < world.sprites[id].x + 36
                        && world.sprites[world.heroId].x > world.sprites[id].x - 36
                        && Util.random(100) < world.sprites[id].skill1Chance) {
                    used = true;
                    setState(id, (byte) 7);
                }
                if (world.sprites[world.heroId].x < world.sprites[id].x - 48
                        && world.sprites[world.heroId].x > world.sprites[id].x - 150
                        && Util.random(100) < world.sprites[id].skill2Chance) {
                    used = true;
                    setState(id, (byte) 8);
                }
            }
        }
        return used;
    }

    public boolean tryThirdSkill(int id) {
        boolean used = false;
        // Skill 3 needs the hero 70 to 240 px ahead within the narrow vertical band.
        if (world.sprites[world.heroId].y > world.sprites[id].y - 8 && world.sprites[world.heroId].y < world.sprites[id].y + 4) {
            if (world.sprites[id].facing() == 0) {
                if (world.sprites[world.heroId].x > world.sprites[id].x + 70
                        && world.sprites[world.heroId].x < world.sprites[id].x + 240
                        && Util.random(100) < world.sprites[id].skill3Chance) {
                    used = true;
                    setState(id, (byte) 9);
                }
            } else if (world.sprites[world.heroId].x < world.sprites[id].x - 70
                    && world.sprites[world.heroId].x > world.sprites[id].x - 240
                    && Util.random(100) < world.sprites[id].skill3Chance) {
                used = true;
                setState(id, (byte) 9);
            }
        }
        return used;
    }

    public boolean tryThirdSkillAlt(int id) {
        boolean used = false;
        if (world.sprites[world.heroId].y > world.sprites[id].y - 8 && world.sprites[world.heroId].y < world.sprites[id].y + 4) {
            if (world.sprites[id].facing() == 0) {
                if (world.sprites[world.heroId].x > world.sprites[id].x + 70
                        && world.sprites[world.heroId].x < world.sprites[id].x + 240
                        && Util.random(100) < world.sprites[id].skill3Chance) {
                    used = true;
                    setState(id, (byte) 9);
                }
            } else if (world.sprites[world.heroId].x < world.sprites[id].x - 70
                    && world.sprites[world.heroId].x > world.sprites[id].x - 240
                    && Util.random(100) < world.sprites[id].skill3Chance) {
                used = true;
                setState(id, (byte) 9);
            }
        }
        return used;
    }

    public boolean tryWideShot(int id) {
        boolean used = false;
        // Skill 2 needs the hero 40 to 200 px ahead within 15 px vertically.
        if (world.sprites[id].facing() == 0) {
            if (world.sprites[world.heroId].y > world.sprites[id].y - 15 && world.sprites[world.heroId].y < world.sprites[id].y + 15
                    && world.sprites[world.heroId].x > world.sprites[id].x + 40
                    && world.sprites[world.heroId].x < world.sprites[id].x + 200
                    && Util.random(100) < world.sprites[id].skill2Chance) {
                used = true;
                setState(id, (byte) 8);
            }
        } else if (world.sprites[world.heroId].y > world.sprites[id].y - 15
                && world.sprites[world.heroId].y < world.sprites[id].y + 15
                && world.sprites[world.heroId].x < world.sprites[id].x - 40
                && world.sprites[world.heroId].x > world.sprites[id].x - 200
                && Util.random(100) < world.sprites[id].skill2Chance) {
            used = true;
            setState(id, (byte) 8);
        }
        return used;
    }

    public boolean tryCloseSkill(int id) {
        boolean used = false;
        // Skill 1 needs the hero within 56 px ahead and 20 px vertically.
        if (world.sprites[world.heroId].y > world.sprites[id].y - 20 && world.sprites[world.heroId].y < world.sprites[id].y + 20) {
            if (world.sprites[id].facing() == 0) {
                if (world.sprites[world.heroId].x > world.sprites[id].x
                        && world.sprites[world.heroId].x < world.sprites[id].x + 56
                        && Util.random(100) < world.sprites[id].skill1Chance) {
                    used = true;
                    setState(id, (byte) 7);
                }
            } else if (world.sprites[world.heroId].x < world.sprites[id].x
                    && world.sprites[world.heroId].x > world.sprites[id].x - 56
                    && Util.random(100) < world.sprites[id].skill1Chance) {
                used = true;
                setState(id, (byte) 7);
            }
        }
        return used;
    }

    public boolean tryLineShot(int id) {
        boolean used = false;
        // Skill 2 needs the hero up to 200 px ahead within 20 px vertically.
        if (world.sprites[id].facing() == 0) {
            if (world.sprites[world.heroId].y > world.sprites[id].y - 20 && world.sprites[world.heroId].y < world.sprites[id].y + 20
                    && world.sprites[world.heroId].x > world.sprites[id].x
                    && world.sprites[world.heroId].x < world.sprites[id].x + 200
                    && Util.random(100) < world.sprites[id].skill2Chance) {
                used = true;
                setState(id, (byte) 8);
            }
        } else if (world.sprites[world.heroId].y > world.sprites[id].y - 20
                && world.sprites[world.heroId].y < world.sprites[id].y + 20
                && world.sprites[world.heroId].x < world.sprites[id].x
                && world.sprites[world.heroId].x > world.sprites[id].x - 200
                && Util.random(100) < world.sprites[id].skill2Chance) {
            used = true;
            setState(id, (byte) 8);
        }
        return used;
    }

    /**
     * 检测区域内敌人是否已全部消灭，并触发暂停演出。
     */
    public void updateClearState() {
        // While the pause runs, it only counts down.
        if (eventPause > 0) {
            eventPause--;
            return;
        }
        // Only NPC slots are checked. clearPhase 1 makes this run once, and the pause starts only
        // when no Hud script is waiting.
        if ((controlMode & 2) == 2 && clearPhase == 0) {
            boolean allGone = true;
            for (int i = world.npcCount - 1; i >= 0; i--) {
                if (world.sprites[i].group == 2 && world.sprites[i].state != 0) {
                    allGone = false;
                    break;
                }
            }
            if (allGone) {
                if (!Hud.hasPending()) {
                    eventPause = 14;
                    overlayTicks = 0;
                }
                clearPhase = 1;
            }
            return;
        }
    }

    public void updateActors() {
        // During a flash, respawns and collisions are skipped, and updateAi also skips non-hero
        // logic.
        if (flashIndex < 0) {
            respawnEnemies();
        }
        updateAi();
        if (flashIndex < 0) {
            checkCollisions();
        }
    }

    /**
     * 生存模式下按波次数生成敌人。
     */
    public void spawnWave() {
        // Wave 0: 6 enemies, 1 from table B and 5 from A; 4 appear now (B's share rounds to 0 and
        // is raised to 1, A gets 3), leaving 2 from A to come. Wave 6: 14 enemies (5 B, 9 A); 5 on
        // screen (1 B, 4 A).
        int total = 6 + 4 * waveNumber / 3;
        int bossCount = 0;
        spawnCounts[1] = (byte) Math.min(1 + 2 * waveNumber / 3, total);
        spawnCounts[0] = (byte) (total - spawnCounts[1]);
        int onScreen = 4 + waveNumber / 5;
        // No more than 10 enemies are sent at once.
        if (onScreen > 10) {
            onScreen = 10;
        }
        int countB = onScreen * spawnCounts[1] / total;
        int countA = onScreen - countB;
        if (countB == 0 && spawnCounts[1] > 0) {
            countB = 1;
        }
        if (countA == 0 && spawnCounts[0] > 0) {
            countA = 1;
        }
        // 每十波出现一次首领
        if (waveNumber > 1) {
            // This gives bosses on zero-based waves 11, 21 and so on, shown as waves 12 and 22.
            bossCount = (waveNumber - 1) % 10 == 0 ? 1 : 0;
        }
        spawnCounts[1] -= countB;
        spawnCounts[0] -= countA;
        for (int n = 0; n < countA; n++) {
            // Each spawn appears 40 px outside a random screen edge, facing inward, at spawnY plus
            // 0 to 99.
            int side = Util.random(100);
            spawnBullet(-1, spawnTableA[Util.random(spawnTableASize)],
                    side < 50 ? world.camera.x - 40 : world.camera.x + 176 + 40, spawnY + Util.random(100), (byte) 0,
                    side < 50 ? 1 : 3);
        }
        for (int n = 0; n < countB; n++) {
            int side = Util.random(100);
            spawnBullet(-1, spawnTableB[Util.random(spawnTableBSize)],
                    side < 50 ? world.camera.x - 40 : world.camera.x + 176 + 40, spawnY + Util.random(100), (byte) 0,
                    side < 50 ? 1 : 3);
        }
        for (int n = 0; n < bossCount; n++) {
            int side = Util.random(100);
            spawnBullet(-1, spawnTableC[Util.random(spawnTableCSize)],
                    side < 50 ? world.camera.x - 40 : world.camera.x + 176 + 40, spawnY + Util.random(100), (byte) 0,
                    side < 50 ? 1 : 3);
        }
    }

    /**
     * 倒计时结束的敌人从屏幕两侧重新出现。
     */
    public void respawnEnemies() {
        if (killsUntilEvent <= 0) {
            for (int i = visibleCount - 1; i >= 0; i--) {
                // Respawns are off when controlMode bit 2 is set and for projectile groups 6 and
                // 7. The timer counts only for visible sprites.
                if ((controlMode & 2) != 2 && world.sprites[visibleSprites[i]].group != 6
                        && world.sprites[visibleSprites[i]].group != 7 && world.sprites[visibleSprites[i]].respawnTimer > 0) {
                    world.sprites[visibleSprites[i]].respawnTimer--;
                    if (world.sprites[visibleSprites[i]].respawnTimer == 0) {
                        // The enemy returns at full health 40 px beyond a random screen edge,
                        // facing inward, in its spawn state.
                        world.sprites[visibleSprites[i]].y = spawnY + Util.random(70);
                        world.sprites[visibleSprites[i]].hp = world.sprites[visibleSprites[i]].maxHp;
                        if (Util.random(100) < 50) {
                            world.sprites[visibleSprites[i]].x = world.camera.x - 40;
                            world.sprites[visibleSprites[i]].dir = 1;
                        } else {
                            world.sprites[visibleSprites[i]].x = world.camera.x + 176 + 40;
                            world.sprites[visibleSprites[i]].dir = 3;
                        }
                        setState(visibleSprites[i], world.sprites[visibleSprites[i]].spawnState);
                    }
                }
            }
        }
    }

    public void updateAi() {
        for (int i = visibleCount - 1; i >= 0; i--) {
            int id = visibleSprites[i];
            // The hero gets only skill handling here; its movement is done in updateHero.
            if (id != world.heroId) {
                if (world.sprites[id].state != 0 && flashIndex < 0) {
                    if (world.sprites[id].state == 6) {
                        // A fallen enemy with dropFlag leaves one type-46 pickup. The flags are
                        // cleared so it drops only once.
                        if (world.sprites[id].type >= 6 && world.sprites[id].type <= 35 && world.sprites[id].dropFlag == 1) {
                            spawnBullet(id, (short) 46, world.sprites[id].x, world.sprites[id].y, (byte) 0, 0);
                            world.sprites[id].level = 1;
                            world.sprites[id].dropFlag = 0;
                        }
                    } else {
                        // Projectile types 71 to 83 (except 81) are removed when they can no
                        // longer move.
                        if (world.sprites[id].type >= 71 && world.sprites[id].type <= 83 && world.sprites[id].type != 81) {
                            if (!moveProjectile(id)) {
                                world.sprites[id].state = 0;
                            }
                        } else if (world.sprites[id].type >= 6 && world.sprites[id].type <= 15) {
                            updateEnemy(id, false, 6, 4, false);
                        } else if (world.sprites[id].type >= 16 && world.sprites[id].type <= 25) {
                            updateEnemy(id, true, 6, 4, false);
                        } else if (world.sprites[id].type >= 26 && world.sprites[id].type <= 35) {
                            updateEnemy(id, true, 4, 4, true);
                        } else if (world.sprites[id].type == 46 || world.sprites[id].type == 47) {
                            moveTo(id, world.sprites[world.heroId].x, world.sprites[world.heroId].y, 8, false);
                        }
                        updateSkill(id);
                    }
                }
            } else {
                updateSkill(id);
            }
        }
    }

    public void updateCutsceneActors() {
        for (int i = visibleCount - 1; i >= 0; i--) {
            int id = visibleSprites[i];
            if (world.sprites[id].state != 0) {
                if (world.sprites[id].state == 6) {
                    // In cutscenes, drops come from level 2 and above or type 26 and above.
                    if ((world.sprites[id].level >= 2 || world.sprites[id].type >= 26) && world.sprites[id].dropFlag == 1) {
                        spawnBullet(id, (short) 46, world.sprites[id].x, world.sprites[id].y, (byte) 0, 0);
                        world.sprites[id].level = 1;
                    }
                } else {
                    // A homing pickup that reaches the hero (or stops) is removed with effect 7.
                    if ((world.sprites[id].type == 46 || world.sprites[id].type == 47)
                            && !moveTo(id, world.sprites[world.heroId].x, world.sprites[world.heroId].y, 8, false)) {
                        world.sprites[id].state = 0;
                        playEffect(id, 7);
                    }
                    updateSkill(id);
                }
            }
        }
    }

    /**
     * 处理技能状态下的发射、位移与回血。
     */
    public void updateSkill(int id) {
        if (world.sprites[id].state == 7) {
            // Skill ids from 7000 to 8400 fire projectile type id/100 (7300 fires 73). It fires
            // every Interval frames within the Start to End window, rightward (dir 1) when facing
            // 0 and leftward (dir 3) when facing 1.
            if (world.sprites[id].skill1Id >= 7000 && world.sprites[id].skill1Id <= 8400) {
                if (world.sprites[id].frame >= world.sprites[id].skill1Start
                        && world.sprites[id].frame <= world.sprites[id].skill1End
                        && (world.sprites[id].frame - world.sprites[id].skill1Start) % world.sprites[id].skill1Interval == 0) {
                    spawnBullet(id, (short) (world.sprites[id].skill1Id / 100), world.sprites[id].x, world.sprites[id].y,
                            world.sprites[id].skill1Power, world.sprites[id].facing() * 2 + 1);
                    playEffect(id, 5 + world.sprites[id].facing());
                }
            } else if (world.sprites[id].skill1Power > 0) {
                if (world.sprites[id].frame >= world.sprites[id].skill1Start
                        && world.sprites[id].frame <= world.sprites[id].skill1End) {
                    moveTo(id, world.sprites[id].x - ((world.sprites[id].facing() << 1) - 1) * world.sprites[id].skill1Power,
                            world.sprites[id].y, world.sprites[id].skill1Power, false);
                    if (world.sprites[id].skill1Power > 1 && world.sprites[id].frame == world.sprites[id].skill1Start) {
                        playEffect(id, 5 + world.sprites[id].facing());
                    }
                }
            } else if (world.sprites[id].skill1Power < 0 && world.sprites[id].frame >= world.sprites[id].skill1Start
                    && world.sprites[id].frame <= world.sprites[id].skill1End) {
                moveTo(id, world.sprites[world.heroId].x - ((world.sprites[id].facing() << 1) - 1) * 20,
                        world.sprites[world.heroId].y, 500, false);
                if (world.sprites[id].facing() == 0) {
                    world.sprites[id].dir = 3;
                } else {
                    world.sprites[id].dir = 1;
                }
            }
        } else if (world.sprites[id].state == 8) {
            if (world.sprites[id].skill2Id >= 7000 && world.sprites[id].skill2Id <= 8400) {
                if (world.sprites[id].frame >= world.sprites[id].skill2Start
                        && world.sprites[id].frame <= world.sprites[id].skill2End
                        && (world.sprites[id].frame - world.sprites[id].skill2Start) % world.sprites[id].skill2Interval == 0) {
                    spawnBullet(id, (short) (world.sprites[id].skill2Id / 100), world.sprites[id].x, world.sprites[id].y,
                            world.sprites[id].skill2Power, world.sprites[id].facing() * 2 + 1);
                    playEffect(id, 5 + world.sprites[id].facing());
                }
            } else if (world.sprites[id].skill2Power > 0) {
                if (world.sprites[id].frame >= world.sprites[id].skill2Start
                        && world.sprites[id].frame <= world.sprites[id].skill2End) {
                    moveTo(id, world.sprites[id].x - ((world.sprites[id].facing() << 1) - 1) * world.sprites[id].skill2Power,
                            world.sprites[id].y, world.sprites[id].skill2Power, false);
                    if (world.sprites[id].skill2Power > 1 && world.sprites[id].frame == world.sprites[id].skill2Start) {
                        playEffect(id, 5 + world.sprites[id].facing());
                    }
                }
            } else if (world.sprites[id].skill2Power < 0 && world.sprites[id].frame >= world.sprites[id].skill2Start
                    && world.sprites[id].frame <= world.sprites[id].skill2End) {
                moveTo(id, world.sprites[world.heroId].x - ((world.sprites[id].facing() << 1) - 1) * 20,
                        world.sprites[world.heroId].y, 500, false);
                if (world.sprites[id].facing() == 0) {
                    world.sprites[id].dir = 3;
                } else {
                    world.sprites[id].dir = 1;
                }
            }
        } else if (world.sprites[id].state == 9) {
            if (world.sprites[id].skill3Id >= 7000 && world.sprites[id].skill3Id <= 8400) {
                if (world.sprites[id].frame >= world.sprites[id].skill3Start
                        && world.sprites[id].frame <= world.sprites[id].skill3End
                        && (world.sprites[id].frame - world.sprites[id].skill3Start) % world.sprites[id].skill3Interval == 0) {
                    spawnBullet(id, (short) (world.sprites[id].skill3Id / 100), world.sprites[id].x, world.sprites[id].y,
                            world.sprites[id].skill3Power, world.sprites[id].facing() * 2 + 1);
                    playEffect(id, 5 + world.sprites[id].facing());
                }
            } else if (world.sprites[id].skill3Id < 0) {
                if (world.sprites[id].frame >= world.sprites[id].skill3Start
                        && world.sprites[id].frame <= world.sprites[id].skill3End) {
                    world.sprites[id].hp -= world.sprites[id].skill3Id * 3;
                    lastHitSprite = (short) id;
                    lastHitDamage = 0;
                    lastHitTimer = 30;
                    if (world.sprites[id].hp > world.sprites[id].maxHp) {
                        world.sprites[id].hp = world.sprites[id].maxHp;
                    }
                }
            } else if (world.sprites[id].skill3Power > 0) {
                if (world.sprites[id].frame >= world.sprites[id].skill3Start
                        && world.sprites[id].frame <= world.sprites[id].skill3End) {
                    moveTo(id, world.sprites[id].x - ((world.sprites[id].facing() << 1) - 1) * world.sprites[id].skill3Power,
                            world.sprites[id].y, world.sprites[id].skill3Power, false);
                    if (world.sprites[id].skill3Power > 1 && world.sprites[id].frame == world.sprites[id].skill3Start) {
                        playEffect(id, 5 + world.sprites[id].facing());
                    }
                }
            } else if (world.sprites[id].skill3Power < 0 && world.sprites[id].frame >= world.sprites[id].skill3Start
                    && world.sprites[id].frame <= world.sprites[id].skill3End) {
                moveTo(id, world.sprites[world.heroId].x - ((world.sprites[id].facing() << 1) - 1) * 20,
                        world.sprites[world.heroId].y, 500, false);
                if (world.sprites[id].facing() == 0) {
                    world.sprites[id].dir = 3;
                } else {
                    world.sprites[id].dir = 1;
                }
            }
        }
    }

    /**
     * 两两检测可见角色之间的碰撞。
     */
    public void checkCollisions() {
        // Each visible pair is visited once (j below i), skipping empty and fallen sprites. The
        // rule's sign decides which sprite resolveHit treats as the source.
        for (int i = visibleCount - 1; i >= 0; i--) {
            int id = visibleSprites[i];
            if (world.sprites[id].state != 0 && world.sprites[id].state != 6) {
                for (int j = i - 1; j >= 0; j--) {
                    int other = visibleSprites[j];
                    if (world.sprites[other].state != 0 && world.sprites[other].state != 6) {
                        byte rule = collisionRule((short) world.sprites[id].group, (short) world.sprites[other].group);
                        if (rule > 0) {
                            resolveHit(id, other);
                        }
                        if (rule < 0) {
                            resolveHit(other, id);
                        }
                    }
                }
                // Status 4 (touched this frame) returns to 2. Status 5 (contact ended) re-arms to
                // 1, and for condition 7 the trigger fires now, on leaving.
                if (world.sprites[id].trigger.status == 4) {
                    world.sprites[id].trigger.status = 2;
                } else if (world.sprites[id].trigger.status == 5) {
                    world.sprites[id].trigger.status = 1;
                    if (world.sprites[id].trigger.condition == 7) {
                        runTrigger(world.sprites[id].trigger, resolveTarget(world.sprites[id].trigger, -1, id), id);
                    }
                }
            }
        }
    }

    public void resolveHit(int source, int other) {
        // Non-projectile pairs: overlap means contact. Otherwise the hero standing within 8 px of
        // an NPC (group 3) and facing it can fire its trigger. Then an attacking sprite from
        // either team tries to hit the other.
        if (world.sprites[other].group != 6 && world.sprites[other].group != 7) {
            if (Util.intersects(world.sprites[source].box(50), world.sprites[other].box(50)) > 0) {
                onTouch(source, other);
                if (world.sprites[other].trigger.status == 2 || world.sprites[other].trigger.status == 5) {
                    world.sprites[other].trigger.status = 4;
                }
            } else {
                // The facing test per direction: the boxes overlap on the cross axis and the
                // hero's leading edge is within 8 px of the NPC's box.
                if (world.sprites[source].group == 0 && world.sprites[other].group == 3) {
                    boolean facingIt = false;
                    switch (world.sprites[source].dir) {
                        case 0:
                            if (world.sprites[source].bounds[0] + world.sprites[source].bounds[2] > world.sprites[other].bounds[0]
                                    && world.sprites[source].bounds[0] < world.sprites[other].bounds[0] + world.sprites[other].bounds[2]
                                    && world.sprites[source].y > world.sprites[other].y
                                    && world.sprites[source].bounds[1] < world.sprites[other].bounds[1] + world.sprites[other].bounds[3] + 8) {
                                facingIt = true;
                            }
                            break;
                        case 1:
                            if (world.sprites[source].bounds[1] + world.sprites[source].bounds[3] > world.sprites[other].bounds[1]
                                    && world.sprites[source].bounds[1] < world.sprites[other].bounds[1] + world.sprites[other].bounds[3]
                                    && world.sprites[source].x < world.sprites[other].x
                                    && world.sprites[source].bounds[0] + world.sprites[source].bounds[2] > world.sprites[other].bounds[0] - 8) {
                                facingIt = true;
                            }
                            break;
                        case 2:
                            if (world.sprites[source].bounds[0] + world.sprites[source].bounds[2] > world.sprites[other].bounds[0]
                                    && world.sprites[source].bounds[0] < world.sprites[other].bounds[0] + world.sprites[other].bounds[2]
                                    && world.sprites[source].y < world.sprites[other].y
                                    && world.sprites[source].bounds[1] + world.sprites[source].bounds[3] > world.sprites[other].bounds[1] - 8) {
                                facingIt = true;
                            }
                            break;
                        case 3:
                            if (world.sprites[source].bounds[1] + world.sprites[source].bounds[3] > world.sprites[other].bounds[1]
                                    && world.sprites[source].bounds[1] < world.sprites[other].bounds[1] + world.sprites[other].bounds[3]
                                    && world.sprites[source].x > world.sprites[other].x
                                    && world.sprites[source].bounds[0] < world.sprites[other].bounds[0] + world.sprites[other].bounds[2] + 8) {
                                facingIt = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (facingIt && world.sprites[other].trigger.action != -1 && world.sprites[other].trigger.status == 1) {
                        fireTouchTrigger(source, other);
                        if (attackPressed) {
                            setState(source, (byte) 2);
                            // (dir + 2) & 3 is the opposite direction, so the NPC turns to face
                            // the hero.
                            world.sprites[other].dir = (byte) (world.sprites[source].dir + 2 & 3);
                            if (world.sprites[other].state == 2 || world.sprites[other].state == 3) {
                                setState(other, (byte) 2);
                            }
                        }
                    }
                }
                // A fired trigger whose sprite is no longer touched moves to 5, which
                // checkCollisions re-arms.
                if (world.sprites[other].trigger.status == 2) {
                    world.sprites[other].trigger.status = 5;
                }
            }
            if (world.sprites[source].team != world.sprites[other].team && world.sprites[other].group != 3) {
                if (world.sprites[source].state == 4 || world.sprites[source].state == 7
                        || world.sprites[source].state == 8 || world.sprites[source].state == 9) {
                    tryAttack(source, other);
                }
                if (world.sprites[other].state == 4 || world.sprites[other].state == 7
                        || world.sprites[other].state == 8 || world.sprites[other].state == 9) {
                    tryAttack(other, source);
                }
            }
            return;
        }
        // From here, other is a projectile. Projectiles in states 0 and 1 do no harm, and an
        // invincible source is skipped.
        if (world.sprites[other].state <= 1) {
            return;
        }
        if (world.sprites[source].invincible > 0) {
            return;
        }
        // The source is hit unless it is down, hurt-locked or inside a skill's hit frames.
        // Projectile types 76, 77, 78 and 80 still hit through those hit frames.
        if (world.sprites[source].state != 6 && world.sprites[source].state != 10 && world.sprites[source].state != 12
                && world.sprites[source].state != 11
                && (world.sprites[source].state != 7 || world.sprites[source].frame < world.sprites[source].skill1HitStart
                || world.sprites[source].frame > world.sprites[source].skill1HitEnd
                || world.sprites[other].type >= 76 && world.sprites[other].type <= 80 && world.sprites[other].type != 79)
                && (world.sprites[source].state != 8 || world.sprites[source].frame < world.sprites[source].skill2HitStart
                || world.sprites[source].frame > world.sprites[source].skill2HitEnd
                || world.sprites[other].type >= 76 && world.sprites[other].type <= 80 && world.sprites[other].type != 79)
                && (world.sprites[source].state != 9 || world.sprites[source].frame < world.sprites[source].skill3HitStart
                || world.sprites[source].frame > world.sprites[source].skill3HitEnd
                || world.sprites[other].type >= 76 && world.sprites[other].type <= 80 && world.sprites[other].type != 79)) {
            // The inner box (52) gives a heavy hit. The outer box (51) gives a light hit and puts
            // the projectile on a 20-tick cooldown.
            if (Util.intersects(world.sprites[source].box(50), world.sprites[other].box(52)) > 0) {
                if (canHit(other, source)) {
                    dealDamage(other, source, true);
                }
            } else if (Util.intersects(world.sprites[source].box(50), world.sprites[other].box(51)) > 0
                    && world.sprites[other].cooldown == 0 && canHit(other, source)) {
                dealDamage(other, source, false);
                world.sprites[other].cooldown = 20;
            }
            return;
        }
        // A hero using a skill during its hit frames deflects the projectile: effect 3 plays and 3
        // ticks of invincibility follow.
        if (source == world.heroId && world.sprites[source].invincible < 1
                && (world.sprites[source].state == 7 || world.sprites[source].state == 8 || world.sprites[source].state == 9)) {
            if (Util.intersects(world.sprites[source].box(50), world.sprites[other].box(52)) > 0) {
                playEffect(source, 3);
                world.sprites[source].invincible = 3;
            } else if (Util.intersects(world.sprites[source].box(50), world.sprites[other].box(51)) > 0) {
                playEffect(source, 3);
                world.sprites[source].invincible = 3;
            }
        }
    }

    public void tryAttack(int attacker, int target) {
        // The target is safe in states 6, 10, 11 and 12 and inside its own skill hit frames,
        // unless the hero attacks with skill 3.
        if (world.sprites[target].state != 6 && world.sprites[target].state != 10 && world.sprites[target].state != 12
                && world.sprites[target].state != 11
                && (world.sprites[target].state != 7 || world.sprites[target].frame < world.sprites[target].skill1HitStart
                || world.sprites[target].frame > world.sprites[target].skill1HitEnd
                || attacker == world.heroId && world.sprites[attacker].state == 9)
                && (world.sprites[target].state != 8 || world.sprites[target].frame < world.sprites[target].skill2HitStart
                || world.sprites[target].frame > world.sprites[target].skill2HitEnd
                || attacker == world.heroId && world.sprites[attacker].state == 9)
                && (world.sprites[target].state != 9 || world.sprites[target].frame < world.sprites[target].skill3HitStart
                || world.sprites[target].frame > world.sprites[target].skill3HitEnd
                || attacker == world.heroId && world.sprites[attacker].state == 9)) {
            // Only the hero can hit an invincible target.
            if (world.sprites[target].invincible > 0 && attacker != world.heroId) {
                return;
            }
            if (world.sprites[target].maxHp >= 0 && world.sprites[target].hp >= 0) {
                // Group 1 attackers hit only the sprite they are locked onto.
                if (world.sprites[attacker].group == 1 && world.sprites[attacker].attackTarget != target) {
                    return;
                }
                // The attacker's inner box gives a heavy hit and its outer box a light one. The
                // hero at full combo always lands heavy. Each side remembers the other as its
                // target.
                if (Util.intersects(world.sprites[attacker].box(52), world.sprites[target].box(50)) > 0) {
                    if (canHit(attacker, target)) {
                        dealDamage(attacker, target, true);
                        world.sprites[attacker].attackTarget = target;
                        if (world.sprites[target].attackTarget == -1) {
                            world.sprites[target].attackTarget = attacker;
                        }
                    }
                } else if (Util.intersects(world.sprites[attacker].box(51), world.sprites[target].box(50)) > 0
                        && canHit(attacker, target)) {
                    if (attacker == world.heroId && maxCombo == comboCount) {
                        dealDamage(attacker, target, true);
                    } else {
                        dealDamage(attacker, target, false);
                    }
                    world.sprites[attacker].attackTarget = target;
                    if (world.sprites[target].attackTarget == -1) {
                        world.sprites[target].attackTarget = attacker;
                    }
                }
                return;
            }
            return;
        }
        // Same deflect as in resolveHit when the hero is attacked in skill hit frames.
        if (target == world.heroId && world.sprites[target].invincible < 1
                && (world.sprites[target].state == 7 || world.sprites[target].state == 8 || world.sprites[target].state == 9)) {
            if (Util.intersects(world.sprites[attacker].box(52), world.sprites[target].box(50)) > 0) {
                playEffect(target, 3);
                world.sprites[target].invincible = 3;
            } else if (Util.intersects(world.sprites[attacker].box(51), world.sprites[target].box(50)) > 0) {
                playEffect(target, 3);
                world.sprites[target].invincible = 3;
            }
        }
    }

    /**
     * 判断攻击能否命中；部分目标会以闪避技能躲开。
     */
    public boolean canHit(int attacker, int defender) {
        // Defenders with skill 3 id 1000 can dodge, except against projectile types 76, 77, 78 and
        // 80 or an attacker in state 9.
        if (world.sprites[attacker].type != 76 && world.sprites[attacker].type != 77 && world.sprites[attacker].type != 78
                && world.sprites[attacker].type != 80 && world.sprites[attacker].state != 9) {
            if (world.sprites[defender].skill3Id == 1000) {
                // A defender already dodging restarts the dodge and avoids the hit. One standing
                // or walking dodges with skill3Chance percent. A dodge moves it 3 px back.
                if (world.sprites[defender].state != 2 && world.sprites[defender].state != 3) {
                    if (world.sprites[defender].state == 9) {
                        world.sprites[defender].frame = -1;
                        moveTo(defender, world.sprites[defender].x + ((world.sprites[defender].facing() << 1) - 1) * 3,
                                world.sprites[defender].y, 3, false);
                        playEffect(defender, 3);
                        return false;
                    }
                } else if (Util.random(100) < world.sprites[defender].skill3Chance) {
                    setState(defender, (byte) 9);
                    moveTo(defender, world.sprites[defender].x + ((world.sprites[defender].facing() << 1) - 1) * 3,
                            world.sprites[defender].y, 3, false);
                    playEffect(defender, 3);
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * 按属性相克调整伤害。
     */
    public short applyElement(int amount, byte attackElement, byte defendElement, boolean toHero) {
        boolean strong = false;
        // Elements form a cycle in which each beats one other by 1.5x: 1 beats 2, 2 beats 5, 5
        // beats 3, 3 beats 4, 4 beats 1. The reverse pairs halve. Element 0, or equal elements,
        // leaves damage unchanged.
        if (attackElement != defendElement && attackElement != 0 && defendElement != 0) {
            switch (attackElement) {
                case 1:
                    if (defendElement == 2) {
                        strong = true;
                        amount = amount * 3 / 2;
                        break;
                    }
                    if (defendElement == 4) {
                        amount /= 2;
                    }
                    break;
                case 2:
                    if (defendElement == 5) {
                        strong = true;
                        amount = amount * 3 / 2;
                        break;
                    }
                    if (defendElement == 1) {
                        amount /= 2;
                    }
                    break;
                case 3:
                    if (defendElement == 4) {
                        strong = true;
                        amount = amount * 3 / 2;
                        break;
                    }
                    if (defendElement == 5) {
                        amount /= 2;
                    }
                    break;
                case 4:
                    if (defendElement == 1) {
                        strong = true;
                        amount = amount * 3 / 2;
                        break;
                    }
                    if (defendElement == 3) {
                        amount /= 2;
                    }
                    break;
                case 5:
                    if (defendElement == 3) {
                        strong = true;
                        amount = amount * 3 / 2;
                        break;
                    }
                    if (defendElement == 2) {
                        amount /= 2;
                    }
                    break;
                default:
                    break;
            }
        }
        // A strong hit on the hero loses a fifth: 20 becomes 30, then 24.
        if (strong && toHero) {
            amount -= amount / 5;
        }
        return (short) amount;
    }

    /**
     * 计算并结算一次攻击造成的伤害。
     */
    public void dealDamage(int attacker, int target, boolean heavy) {
        boolean critical = false;
        int power;
        switch (world.sprites[attacker].state) {
            case 7:
                // In a skill state, a projectile skill uses its power, and any other skill uses
                // its id as power.
                power = world.sprites[attacker].skill1Id >= 7000 && world.sprites[attacker].skill1Id <= 8400
                        ? world.sprites[attacker].skill1Power : world.sprites[attacker].skill1Id;
                break;
            case 8:
                power = world.sprites[attacker].skill2Id >= 7000 && world.sprites[attacker].skill2Id <= 8400
                        ? world.sprites[attacker].skill2Power : world.sprites[attacker].skill2Id;
                break;
            case 9:
                power = world.sprites[attacker].skill3Id >= 7000 && world.sprites[attacker].skill3Id <= 8400
                        ? world.sprites[attacker].skill3Power : world.sprites[attacker].skill3Id;
                break;
            default:
                // Normal hits use attack plus the hero's bonus. The combo scales them (step 3
                // gives 110%) and they can crit with critChance + critBonus percent.
                power = world.sprites[attacker].attack + (attacker == world.heroId ? attackBonus : 0);
                if (attacker == world.heroId) {
                    power = power * (95 + comboCount * 5) / 100;
                    if (Util.random(100) < critChance + critBonus) {
                        critical = true;
                    }
                }
                break;
        }
        // Normal melee subtracts full defence: power 10 against defence 12 gives 18. Skills and
        // projectile types 70 to 84 subtract defence/7: 30 - 1 = 29.
        if (world.sprites[attacker].state != 7 && world.sprites[attacker].state != 8 && world.sprites[attacker].state != 9
                && (world.sprites[attacker].type < 70 || world.sprites[attacker].type > 84)) {
            this.damage = (short) (power * 3
                    - (world.sprites[target].defense + (target == world.heroId ? defenseBonus : 0)));
        } else {
            this.damage = (short) (power * 3 - world.sprites[target].defense / 7);
        }
        if (critical) {
            // A crit multiplies by 1.30 to 1.99.
            this.damage = (short) (this.damage * (130 + Util.random(70)) / 100);
        }
        this.damage = applyElement(this.damage, world.sprites[attacker].element, world.sprites[target].element,
                target == world.heroId);
        // Level-2 enemies of types 6 to 35 survive any finishing blow on 1 HP, except from skill 3
        // or projectile types 76 to 80.
        if (world.sprites[target].level == 2 && world.sprites[target].type <= 35 && world.sprites[target].type >= 6
                && this.damage >= world.sprites[target].hp && world.sprites[attacker].state != 9
                && (world.sprites[attacker].type < 76 || world.sprites[attacker].type > 80)) {
            this.damage = (short) (world.sprites[target].hp - 1);
        }
        // Damage never goes below 0, and the hero always takes at least 1.
        if (this.damage < 0) {
            this.damage = 0;
        }
        if (this.damage == 0 && target == world.heroId) {
            this.damage = 1;
        }
        if (world.sprites[target].hp > 0) {
            if (target == world.heroId) {
                playEffect(target, 4);
            } else if (critical) {
                playEffect(target, 2);
            } else {
                playEffect(target, 1);
            }
            if (target != world.heroId) {
                short dealt;
                // The shown trail uses damage up to the remaining HP. Repeated hits on the same
                // target add up.
                if (this.damage < world.sprites[target].hp) {
                    dealt = this.damage;
                } else {
                    dealt = (short) world.sprites[target].hp;
                }
                if (lastHitSprite == target) {
                    lastHitDamage += dealt;
                } else {
                    lastHitSprite = (short) target;
                    lastHitDamage = dealt;
                }
                lastHitTimer = 30;
                // Only the hero's normal attack (state 4) builds energy, 3 per hit.
                if (attacker == world.heroId && world.sprites[attacker].state == 4) {
                    energy += 3;
                    if (energy > maxEnergy) {
                        energy = maxEnergy;
                    }
                }
            } else {
                short dealt;
                if (this.damage < world.sprites[target].hp) {
                    dealt = this.damage;
                } else {
                    dealt = (short) world.sprites[target].hp;
                }
                // Taking a hit gives the hero 9 energy.
                heroDamage += dealt;
                energy += 9;
                if (energy > 100) {
                    energy = 100;
                }
            }
            if (critical) {
                showNumber(target, this.damage, 1);
            } else {
                showNumber(target, this.damage, 0);
            }
        }
        changeHp(target, -this.damage, attacker, heavy);
        // Only kills by the hero or the hero's projectiles (group 6) reach onKill. Both sides
        // forget each other as targets.
        if (world.sprites[target].hp <= 0) {
            if (attacker == world.heroId || world.sprites[attacker].group == 6) {
                onKill(target);
            }
            world.sprites[attacker].attackTarget = -1;
            world.sprites[attacker].lockTarget = -1;
            world.sprites[target].attackTarget = -1;
            world.sprites[target].lockTarget = -1;
        }
    }

    /**
     * 处理接触：推开、拾取道具与触发事件。
     */
    public void onTouch(int source, int other) {
        // Push apart on contact between different teams when both can be pushed and neither deals
        // contact damage, leaving out team 0 touching team 1. The hero is also pushed out of solid
        // object types.
        if ((world.sprites[source].team != 0 || world.sprites[other].team != 1)
                && world.sprites[source].team != world.sprites[other].team && !world.sprites[other].contactDamage
                && world.sprites[source].pushFlags != 0 && world.sprites[other].pushFlags != 0
                || source == world.heroId && (world.sprites[other].type >= 51 && world.sprites[other].type <= 63
                || world.sprites[other].type == 87 || world.sprites[other].type == 88 || world.sprites[other].type == 102
                || world.sprites[other].type == 103 || world.sprites[other].type == 107 || world.sprites[other].type == 116
                || world.sprites[other].type == 117 || world.sprites[other].type == 118 || world.sprites[other].type == 118)) {
            separate(source, other);
        }
        // Pickup types 41 to 47 are consumed on contact with the hero.
        if (source == world.heroId && world.sprites[other].type >= 41 && world.sprites[other].type <= 47) {
            if (world.sprites[other].type <= 43) {
                buffIcon.init(world.sprites[other].type);
                buffIcon.state = 1;
                buffIcon.setAnimation(1);
            }
            world.sprites[other].state = 0;
            if (world.sprites[other].type <= 45) {
                showText(other, Texts.itemNames[world.sprites[other].type - 41], Styles.itemText);
            }
            switch (world.sprites[other].type) {
                case 41:
                    attackBonus = (byte) (world.sprites[world.heroId].attack / 2);
                    bonusTimer = 3000;
                    break;
                case 42:
                    defenseBonus = (byte) (world.sprites[world.heroId].defense / 2);
                    bonusTimer = 3000;
                    break;
                case 43:
                    speedBonus = (byte) (world.sprites[world.heroId].speed / 2);
                    bonusTimer = 3000;
                    break;
                case 44:
                    energy = maxEnergy;
                    break;
                case 45:
                    world.sprites[world.heroId].hp = world.sprites[world.heroId].maxHp;
                    break;
                case 47:
                    // Type 47 falls through into 46, so it heals twice 3 + waveNumber/5. At wave
                    // 10 that is 5 + 5 = 10, capped at maxHp.
                    world.sprites[world.heroId].hp += 3 + waveNumber / 5;
                case 46:
                    world.sprites[world.heroId].hp += 3 + waveNumber / 5;
                    if (world.sprites[world.heroId].hp > world.sprites[world.heroId].maxHp) {
                        world.sprites[world.heroId].hp = world.sprites[world.heroId].maxHp;
                    }
                    break;
                default:
                    break;
            }
            playEffect(world.heroId, 7);
        }
        // Contact damage hits the toucher, then waits idleTime ticks before it can hit again.
        if (world.sprites[other].contactDamage && world.sprites[other].cooldown == 0
                && world.sprites[other].team != world.sprites[source].team && world.sprites[source].invincible == 0
                && canHit(other, source)) {
            dealDamage(other, source, false);
            world.sprites[other].cooldown = world.sprites[other].idleTime;
        }
        // Armed triggers fire on touch. A fired one with condition bit 4 can fire again. Condition
        // 7 instead waits in status 2 and fires on leaving.
        if (world.sprites[other].trigger.action != -1 && (world.sprites[other].trigger.status == 1
                || world.sprites[other].trigger.status == 2 && (world.sprites[other].trigger.condition & 4) == 4)) {
            if (world.sprites[other].trigger.condition == 7) {
                world.sprites[other].trigger.status = 2;
            } else {
                fireTouchTrigger(source, other);
            }
        }
    }

    public void fireTouchTrigger(int source, int owner) {
        // Value 1 marks a touch trigger for checkCondition.
        if (!checkCondition(world.sprites[owner].trigger.condition, 1)) {
            return;
        }
        runTrigger(world.sprites[owner].trigger, resolveTarget(world.sprites[owner].trigger, source, owner), owner);
    }

    /**
     * 把互相重叠的两个角色推开。
     */
    public void separate(int first, int second) {
        // Per axis, uses each sprite's move since its previous position. Sprites moving the same
        // way are kept apart by the leader pushing the follower, if pushFlags allow. Head-on
        // movers meet at a point split in proportion to their speeds. A mover hitting a still
        // sprite is stopped against it.
        int dx1 = world.sprites[first].x - world.sprites[first].prevX;
        int dx2 = world.sprites[second].x - world.sprites[second].prevX;
        if (dx1 > 0) {
            if (dx2 > 0) {
                if (world.sprites[first].prevX > world.sprites[second].prevX) {
                    if ((world.sprites[first].pushFlags & 3) == 3) {
                        // gap is the spacing of the two x values when the boxes just touch.
                        int gap = world.sprites[second].bounds[0] + world.sprites[second].bounds[2] - world.sprites[second].x
                                + world.sprites[first].x - world.sprites[first].bounds[0];
                        world.sprites[second].x = world.sprites[first].x - gap;
                    }
                } else if (world.sprites[first].prevX < world.sprites[second].prevX
                        && (world.sprites[second].pushFlags & 3) == 3) {
                    int gap = world.sprites[first].bounds[0] + world.sprites[first].bounds[2] - world.sprites[first].x
                            + world.sprites[second].x - world.sprites[second].bounds[0];
                    world.sprites[first].x = world.sprites[second].x - gap;
                }
            } else if (dx2 < 0) {
                int gap = world.sprites[first].bounds[0] + world.sprites[first].bounds[2] - world.sprites[first].x
                        + world.sprites[second].x - world.sprites[second].bounds[0];
                // Head-on example: prevX 0 and 50, gap 20, moves +10 and -20. First ends at 0 +
                // 10*30/30 = 10 and second at 10 + 20 = 30.
                world.sprites[first].x = world.sprites[first].prevX
                        + dx1 * (world.sprites[second].prevX - world.sprites[first].prevX - gap) / (dx1 - dx2);
                world.sprites[second].x = world.sprites[first].x + gap;
            } else if ((world.sprites[second].pushFlags & 3) == 3) {
                int gap = world.sprites[first].bounds[0] + world.sprites[first].bounds[2] - world.sprites[first].x
                        + world.sprites[second].x - world.sprites[second].bounds[0];
                if (world.sprites[first].prevX + gap <= world.sprites[second].prevX) {
                    world.sprites[first].x = world.sprites[second].x - gap;
                }
            }
        } else if (dx1 < 0) {
            if (dx2 > 0) {
                int gap = world.sprites[second].bounds[0] + world.sprites[second].bounds[2] - world.sprites[second].x
                        + world.sprites[first].x - world.sprites[first].bounds[0];
                world.sprites[first].x = world.sprites[first].prevX
                        + dx1 * (world.sprites[first].prevX - world.sprites[second].prevX - gap) / (dx2 - dx1);
                world.sprites[second].x = world.sprites[first].x - gap;
            } else if (dx2 < 0) {
                if (world.sprites[first].prevX > world.sprites[second].prevX) {
                    if ((world.sprites[second].pushFlags & 1) == 1) {
                        int gap = world.sprites[second].bounds[0] + world.sprites[second].bounds[2] - world.sprites[second].x
                                + world.sprites[first].x - world.sprites[first].bounds[0];
                        world.sprites[first].x = world.sprites[second].x + gap;
                    }
                } else if (world.sprites[first].prevX < world.sprites[second].prevX
                        && (world.sprites[first].pushFlags & 1) == 1) {
                    int gap = world.sprites[first].bounds[0] + world.sprites[first].bounds[2] - world.sprites[first].x
                            + world.sprites[second].x - world.sprites[second].bounds[0];
                    world.sprites[second].x = world.sprites[first].x + gap;
                }
            } else if ((world.sprites[second].pushFlags & 1) == 1) {
                int gap = world.sprites[second].bounds[0] + world.sprites[second].bounds[2] - world.sprites[second].x
                        + world.sprites[first].x - world.sprites[first].bounds[0];
                if (world.sprites[first].prevX - gap >= world.sprites[second].prevX) {
                    world.sprites[first].x = world.sprites[second].x + gap;
                }
            }
        } else if (dx2 > 0) {
            if ((world.sprites[first].pushFlags & 3) == 3) {
                int gap = world.sprites[second].bounds[0] + world.sprites[second].bounds[2] - world.sprites[second].x
                        + world.sprites[first].x - world.sprites[first].bounds[0];
                if (world.sprites[second].prevX + gap <= world.sprites[first].prevX) {
                    world.sprites[second].x = world.sprites[first].x - gap;
                }
            }
        } else if (dx2 < 0 && (world.sprites[first].pushFlags & 1) == 1) {
            int gap = world.sprites[first].bounds[0] + world.sprites[first].bounds[2] - world.sprites[first].x
                    + world.sprites[second].x - world.sprites[second].bounds[0];
            if (world.sprites[second].prevX - gap >= world.sprites[first].prevX) {
                world.sprites[second].x = world.sprites[first].x + gap;
            }
        }
        int dy1 = world.sprites[first].y - world.sprites[first].prevY;
        int dy2 = world.sprites[second].y - world.sprites[second].prevY;
        if (dy1 > 0) {
            if (dy2 > 0) {
                if (world.sprites[first].prevY > world.sprites[second].prevY) {
                    if ((world.sprites[first].pushFlags & 0) == 0) {
                        int gap = world.sprites[first].y - world.sprites[first].bounds[1]
                                + (world.sprites[second].bounds[3] - (world.sprites[second].y - world.sprites[second].bounds[1]));
                        world.sprites[second].y = world.sprites[first].y - gap;
                    }
                } else if (world.sprites[first].prevY < world.sprites[second].prevY
                        && (world.sprites[second].pushFlags & 0) == 0) {
                    int gap = world.sprites[second].y - world.sprites[second].bounds[1]
                            + (world.sprites[first].bounds[3] - (world.sprites[first].y - world.sprites[first].bounds[1]));
                    world.sprites[first].y = world.sprites[second].y - gap;
                }
            } else if (dy2 < 0) {
                int gap = world.sprites[second].y - world.sprites[second].bounds[1]
                        + (world.sprites[first].bounds[3] - (world.sprites[first].y - world.sprites[first].bounds[1]));
                world.sprites[first].y = world.sprites[first].prevY
                        + dy1 * (world.sprites[second].prevY - world.sprites[first].prevY - gap) / (dy1 - dy2);
                world.sprites[second].y = world.sprites[first].y + gap;
            } else if ((world.sprites[second].pushFlags & 0) == 0) {
                int gap = world.sprites[second].y - world.sprites[second].bounds[1]
                        + (world.sprites[first].bounds[3] - (world.sprites[first].y - world.sprites[first].bounds[1]));
                if (world.sprites[first].prevY + gap <= world.sprites[second].prevY) {
                    world.sprites[first].y = world.sprites[second].y - gap;
                }
            }
        } else if (dy1 < 0) {
            if (dy2 > 0) {
                int gap = world.sprites[first].y - world.sprites[first].bounds[1]
                        + (world.sprites[second].bounds[3] - (world.sprites[second].y - world.sprites[second].bounds[1]));
                world.sprites[first].y = world.sprites[first].prevY
                        + dy1 * (world.sprites[first].prevY - world.sprites[second].prevY - gap) / (dy2 - dy1);
                world.sprites[second].y = world.sprites[first].y - gap;
            } else if (dy2 < 0) {
                if (world.sprites[first].prevY > world.sprites[second].prevY) {
                    if ((world.sprites[second].pushFlags & 2) == 2) {
                        int gap = world.sprites[first].y - world.sprites[first].bounds[1]
                                + (world.sprites[second].bounds[3] - (world.sprites[second].y - world.sprites[second].bounds[1]));
                        world.sprites[first].y = world.sprites[second].y + gap;
                    }
                } else if (world.sprites[first].prevY < world.sprites[second].prevY
                        && (world.sprites[first].pushFlags & 2) == 2) {
                    int gap = world.sprites[second].y - world.sprites[second].bounds[1]
                            + (world.sprites[first].bounds[3] - (world.sprites[first].y - world.sprites[first].bounds[1]));
                    world.sprites[second].y = world.sprites[first].y + gap;
                }
            } else if ((world.sprites[second].pushFlags & 2) == 2) {
                int gap = world.sprites[first].y - world.sprites[first].bounds[1]
                        + (world.sprites[second].bounds[3] - (world.sprites[second].y - world.sprites[second].bounds[1]));
                if (world.sprites[first].prevY - gap >= world.sprites[second].prevY) {
                    world.sprites[first].y = world.sprites[second].y + gap;
                }
            }
        } else if (dy2 > 0) {
            if ((world.sprites[first].pushFlags & 0) == 0) {
                int gap = world.sprites[first].y - world.sprites[first].bounds[1]
                        + (world.sprites[second].bounds[3] - (world.sprites[second].y - world.sprites[second].bounds[1]));
                if (world.sprites[second].prevY + gap <= world.sprites[first].prevY) {
                    world.sprites[second].y = world.sprites[first].y - gap;
                }
            }
        } else if (dy2 < 0 && (world.sprites[first].pushFlags & 2) == 2) {
            int gap = world.sprites[second].y - world.sprites[second].bounds[1]
                    + (world.sprites[first].bounds[3] - (world.sprites[first].y - world.sprites[first].bounds[1]));
            if (world.sprites[second].prevY - gap >= world.sprites[first].prevY) {
                world.sprites[second].y = world.sprites[first].y + gap;
            }
        }
    }

    public void onKill(int id) {
    }

    /**
     * 朝目标点移动；speed 为负时 targetX/targetY 视为位移量。返回是否仍在移动。
     */
    public boolean moveTo(int id, int targetX, int targetY, int speed, boolean turn) {
        // A speed of 0 or more means an absolute target; arriving returns false with no move.
        if (speed >= 0 && world.sprites[id].x == targetX && world.sprites[id].y == targetY) {
            return false;
        }
        // With turn set, the sprite walks and its direction follows the move.
        if (turn && world.sprites[id].state != 3) {
            setState(id, (byte) 3);
        }
        moveBox = world.sprites[id].box(50);
        if (speed >= 0) {
            if (world.sprites[id].x == targetX) {
                stepX = 0;
                stepY = speed;
            } else if (world.sprites[id].y == targetY) {
                stepX = speed;
                stepY = 0;
            } else {
                // The speed is split across axes in proportion to distance. Speed 6 with dx 30 and
                // dy 10 gives stepY 60/40 = 1 and stepX 5.
                stepY = Math.abs(targetY - world.sprites[id].y) * speed
                        / (Math.abs(targetX - world.sprites[id].x) + Math.abs(targetY - world.sprites[id].y));
                stepX = speed - stepY;
            }
            if (stepY != 0) {
                if (world.sprites[id].y > targetY) {
                    // clampMove shortens the step at walls, and min or max stops it at the target.
                    world.sprites[id].y = Math.max(targetY,
                            world.sprites[id].y - world.clampMove(id, moveBox, 0, stepY, world.sprites[id].moveMode));
                    if (turn && world.sprites[id].dir != 0) {
                        world.sprites[id].dir = 0;
                        setState(id, world.sprites[id].state);
                    }
                } else if (world.sprites[id].y < targetY) {
                    world.sprites[id].y = Math.min(targetY,
                            world.sprites[id].y + world.clampMove(id, moveBox, 2, stepY, world.sprites[id].moveMode));
                    if (turn && world.sprites[id].dir != 2) {
                        world.sprites[id].dir = 2;
                        setState(id, world.sprites[id].state);
                    }
                }
            }
            // Groups below 3 that are blocked vertically put their full speed into x, to slide
            // along walls.
            if (world.sprites[id].group < 3 && world.sprites[id].x != targetX
                    && world.sprites[id].y == world.sprites[id].prevY) {
                stepX = speed;
                stepY = 0;
            }
            if (stepX != 0) {
                if (world.sprites[id].x > targetX) {
                    world.sprites[id].x = Math.max(targetX,
                            world.sprites[id].x - world.clampMove(id, moveBox, 3, stepX, world.sprites[id].moveMode));
                    if (turn && world.sprites[id].dir != 3) {
                        world.sprites[id].dir = 3;
                        setState(id, world.sprites[id].state);
                    }
                } else if (world.sprites[id].x < targetX) {
                    world.sprites[id].x = Math.min(targetX,
                            world.sprites[id].x + world.clampMove(id, moveBox, 1, stepX, world.sprites[id].moveMode));
                    if (turn && world.sprites[id].dir != 1) {
                        world.sprites[id].dir = 1;
                        setState(id, world.sprites[id].state);
                    }
                }
            }
        } else {
            // A negative speed treats targetX and targetY as an offset, checked against walls on
            // each axis.
            stepX = targetX;
            stepY = targetY;
            if (stepX > 0) {
                world.sprites[id].x += world.clampMove(id, moveBox, 1, stepX, world.sprites[id].moveMode);
            } else if (stepX < 0) {
                world.sprites[id].x -= world.clampMove(id, moveBox, 3, -stepX, world.sprites[id].moveMode);
            }
            if (stepY > 0) {
                world.sprites[id].y += world.clampMove(id, moveBox, 2, stepY, world.sprites[id].moveMode);
            } else if (stepY < 0) {
                world.sprites[id].y -= world.clampMove(id, moveBox, 0, -stepY, world.sprites[id].moveMode);
            }
        }
        if (speed >= 0 && world.sprites[id].x == targetX && world.sprites[id].y == targetY) {
            return false;
        }
        // False also when the sprite did not move since its previous position, so callers treat a
        // blocked sprite as arrived.
        if (world.sprites[id].x == world.sprites[id].prevX && world.sprites[id].y == world.sprites[id].prevY) {
            return false;
        }
        return true;
    }

    /**
     * 飞行物沿路点或当前朝向前进。
     */
    public boolean moveProjectile(int id) {
        // Without a waypoint, the target is always one step plus 1 px ahead, so moveTo never
        // reports arrival and returns false only when blocked.
        if (world.sprites[id].waypoint == -1) {
            switch (world.sprites[id].dir) {
                case 0:
                    return moveTo(id, world.sprites[id].x, world.sprites[id].y - world.sprites[id].speed - 1,
                            world.sprites[id].speed, true);
                case 1:
                    return moveTo(id, world.sprites[id].x + world.sprites[id].speed + 1, world.sprites[id].y,
                            world.sprites[id].speed, true);
                case 2:
                    return moveTo(id, world.sprites[id].x, world.sprites[id].y + world.sprites[id].speed + 1,
                            world.sprites[id].speed, true);
                case 3:
                    return moveTo(id, world.sprites[id].x - world.sprites[id].speed - 1, world.sprites[id].y,
                            world.sprites[id].speed, true);
                default:
                    return false;
            }
        }
        return moveTo(id, world.waypoints[world.sprites[id].waypoint].x, world.waypoints[world.sprites[id].waypoint].y,
                world.sprites[id].speed, true);
    }

    /**
     * 判断触发条件：30~90 为血量百分比，7 为离开接触，其余低两位为触发方式、高位为任务编号。
     */
    public boolean checkCondition(int condition, int value) {
        // -1 passes once the area is cleared (clearPhase 1).
        if (condition < 0) {
            switch (condition) {
                case -1:
                    if (clearPhase == 1) {
                        return true;
                    }
                    return false;
                default:
                    break;
            }
        }
        // Values 30 to 90 test a health percentage: condition 50 passes at 45% but not at 8%,
        // since values of 10% or less are excluded.
        if (condition >= 30 && condition <= 90) {
            if (value <= condition && value > 10) {
                return true;
            }
            return false;
        }
        if (condition == 7) {
            if (value == 7) {
                return true;
            }
            return false;
        }
        // Other conditions: the low two bits must equal the caller's kind (1 touch, 2 death). Bit
        // 4 also needs the attack key, and the quest at condition >>> 3 must have status 4. For
        // example, 45 is touch plus key for quest 5.
        if ((condition & 3) != value) {
            return false;
        }
        if ((condition & 4) == 4) {
            if (attackPressed) {
                if (Quests.quests[condition >>> 3].status == 4) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (Quests.quests[condition >>> 3].status == 4) {
            return true;
        }
        return false;
    }

    public int resolveTarget(Trigger trigger, int fallback, int owner) {
        // -1 means the trigger owner. Other values search NPC slots by id and fall back when none
        // matches.
        if (trigger.targetId == -1) {
            return owner;
        }
        if (trigger.targetId >= 0) {
            for (int i = world.npcCount - 1; i >= 0; i--) {
                if (world.sprites[i].id == trigger.targetId) {
                    return i;
                }
            }
            return fallback;
        }
        return fallback;
    }

    /**
     * 执行触发器动作。
     */
    public void runTrigger(Trigger trigger, int target, int ownerId) {
        switch (trigger.action) {
            case -26:
                // param % 100 is the elite kill count needed and param / 100 the Hud script: 1205
                // starts script 12 after 5 elite kills.
                if (eliteKillCount >= trigger.param % 100) {
                    Hud.start(trigger.param / 100);
                }
                break;
            case -25:
                // Knocks down every enemy of types 6 to 35 under the long red and white flash.
                flashIndex = 0;
                flashLength = 100;
                flashColors[0] = 16711680;
                flashColors[1] = 16777215;
                for (int i = 0; i < world.sprites.length; i++) {
                    if (world.sprites[i] != null && world.sprites[i].state != 0 && world.sprites[i].type >= 6
                            && world.sprites[i].type <= 35) {
                        world.sprites[i].hp = 0;
                        setState(i, (byte) 11);
                    }
                }
                break;
            case -24:
                nextState = 50;
                break;
            case -21:
                // Moves the NPC with targetId to the waypoint whose id is param.
                for (int i = world.npcCount - 1; i >= 0; i--) {
                    if (world.sprites[i].id == trigger.targetId) {
                        for (int j = world.waypointCount - 1; j >= 0; j--) {
                            if (trigger.param == world.waypoints[j].id) {
                                world.sprites[i].x = world.waypoints[j].x;
                                world.sprites[i].y = world.waypoints[j].y;
                                break;
                            }
                        }
                    }
                }
                break;
            case -19:
                // Toggles the color fade: from normal view it fades out to color param, and from
                // held color it fades back in.
                if (fadeMode == 1) {
                    fadeMode = 2;
                    fadeTicks = 7;
                    fadeColor = trigger.param;
                    Hud.playSound(8);
                    break;
                }
                if (fadeMode == 2) {
                    fadeMode = 1;
                    fadeTicks = -7;
                    fadeColor = trigger.param;
                    Hud.playSound(8);
                }
                break;
            case -18:
                // Talking: with a single menu entry the NPC's script plays directly. Otherwise the
                // hero and NPC stop and the quest menu opens, but only while the hero is in its
                // normal form type.
                if (trigger.targetId == -1) {
                    talkTarget = world.sprites[ownerId].id;
                } else {
                    talkTarget = trigger.targetId;
                }
                this.talkSprite = ownerId;
                menuItems = GameData.collectTargets(currentMapId, talkTarget);
                if (menuItems[0] == 1) {
                    scriptId = GameData.findScript(currentMapId, talkTarget);
                    if (scriptId > -1) {
                        hudSlot = -1;
                        nextState = 45;
                        setState(world.heroId, (byte) 2);
                    }
                    break;
                }
                setState(world.heroId, (byte) 2);
                if (world.sprites[this.talkSprite].state == 3) {
                    setState(this.talkSprite, (byte) 2);
                }
                if (world.sprites[world.heroId].type == GameData.heroTypes[heroIndex]) {
                    nextState = 48;
                }
                break;
            case -17:
                Quests.flags[trigger.param] = 1;
                break;
            case -16: {
                int i = world.npcCount - 1;
                while (true) {
                    if (i < 0) {
                        break;
                    }
                    if (world.sprites[i].id == trigger.targetId) {
                        world.sprites[i].dir = (byte) trigger.param;
                        setState(i, world.sprites[i].state);
                        break;
                    }
                    i--;
                }
                break;
            }
            case -15:
                setState(target, (byte) trigger.param);
                break;
            case -14: {
                int i = world.waypointCount - 1;
                while (true) {
                    if (i < 0) {
                        break;
                    }
                    if (trigger.param == world.waypoints[i].id) {
                        world.sprites[target].waypoint = (short) i;
                        if (world.sprites[target].group <= 3) {
                            setState(target, (byte) 3);
                        }
                        break;
                    }
                    i--;
                }
                break;
            }
            case -13: {
                int i = world.npcCount - 1;
                while (true) {
                    if (i < 0) {
                        break;
                    }
                    if (world.sprites[i].id == trigger.targetId) {
                        world.camera.follow(i);
                        break;
                    }
                    i--;
                }
                break;
            }
            case -12:
                shakeTicks = 5;
                break;
            case -11:
                if (GameCanvas.sound != null) {
                    GameCanvas.sound.stop();
                    GameCanvas.sound = null;
                }
                System.gc();
                GameCanvas.sound = new SoundPlayer();
                if (GameCanvas.sound.start(1, trigger.param)) {
                    GameCanvas.musicMode = 2;
                }
                break;
            case -10:
                // Disarmed first so the dialog does not open again.
                trigger.status = 0;
                dialogText = Texts.dialogTexts[trigger.param];
                nextState = 47;
                break;
            case -9:
                addMessage(Texts.hintTexts[trigger.param]);
                break;
            case -8:
                scriptId = trigger.param;
                // Remembers the running Hud slot so finishScript can resume it.
                hudSlot = Hud.currentIndex();
                nextState = 45;
                break;
            case -7:
                Hud.playSound(trigger.param);
                break;
            case -6:
                Hud.start(trigger.param);
                break;
            case -5:
                nextState = 41;
                break;
            case -4:
                nextState = 46;
                break;
            case -3:
                // Leaving works only once the area is clear. The first exit adds 10 to its
                // counter, marking it cleared, then the chosen map loads.
                if (waveClear) {
                    if (areaVisits[areaIndex] < 10) {
                        areaVisits[areaIndex] += 10;
                    }
                    targetMapId = (byte) trigger.param;
                    entryPoint = trigger.targetId;
                    nextState = 40;
                }
                break;
            case -2:
                nextState = 43;
                break;
            case -1:
                // Action -1 does nothing and leaves the trigger status as it is.
                return;
            default:
                // Actions 1 to 101 set that quest's status to 4, which checkCondition tests.
                if (trigger.action > 0 && trigger.action < 102) {
                    Quests.quests[trigger.action].status = 4;
                }
                break;
        }
        // Status 1 becomes 2 after firing; collisions re-arm it later. Status 3 is one-shot and
        // becomes 0.
        if (trigger.status == 1) {
            trigger.status = 2;
        } else if (trigger.status == 3) {
            trigger.status = 0;
        }
    }

    public void levelUpHero() {
        // Up to level 15. It uses the same formulas drawStats shows: HP 80 + 20*level, and attack
        // and defence from triangular sums of level - 1.
        if (world.sprites[world.heroId].level < 15) {
            world.sprites[world.heroId].level++;
            world.sprites[world.heroId].maxHp = 80 + world.sprites[world.heroId].level * 20;
            world.sprites[world.heroId].attack = (short) (4 + GameData.triangularSum(world.sprites[world.heroId].level - 1));
            world.sprites[world.heroId].defense = (short) (3 + GameData.triangularSum(world.sprites[world.heroId].level - 1));
            critChance = (byte) (10 + (world.sprites[world.heroId].level - 1) * 15 / 10);
            GameData.initUnitStats(world.sprites[world.heroId]);
            GameData.applyStartBonus(world.sprites[world.heroId]);
        }
    }

    /**
     * 检查区域是否清场；生存模式下清场后进入下一波。
     * 生存模式每倒下一个敌人，补派本波还没派出的一个（spawnCounts），派完且全部倒下才算清场。
     */
    public void checkAreaClear(int ignoredId) {
        // Each fallen enemy in survival sends one replacement, from table A first.
        if (survivalMode && spawnCounts[0] + spawnCounts[1] > 0) {
            int table = spawnCounts[0] > 0 ? 0 : 1;
            int side = Util.random(100);
            spawnCounts[table]--;
            spawnBullet(-1, table == 0 ? spawnTableA[Util.random(spawnTableASize)]
                    : spawnTableB[Util.random(spawnTableBSize)], side < 50 ? world.camera.x - 40 : world.camera.x + 176 + 40,
                    spawnY + Util.random(100), (byte) 0, side < 50 ? 1 : 3);
        }
        // Clear means nothing left to send and no enemy of types 6 to 35 alive or waiting to
        // respawn. ignoredId leaves out the sprite whose health trigger just fired.
        waveClear = true;
        for (int i = 0; i < spawnCounts.length; i++) {
            if (spawnCounts[i] > 0) {
                waveClear = false;
                break;
            }
        }
        for (int i = 0; i < world.sprites.length; i++) {
            if (world.sprites[i] != null && ignoredId != i && world.sprites[i].state != 0 && world.sprites[i].type >= 6
                    && world.sprites[i].type <= 35 && (world.sprites[i].hp > 0 || world.sprites[i].respawnTimer > 0)) {
                waveClear = false;
                break;
            }
        }
        // A cleared survival wave starts the next one at once.
        if (survivalMode && waveClear) {
            waveNumber++;
            spawnWave();
            waveClear = false;
        }
    }

    /**
     * 改变角色血量，并处理受击、倒地与死亡后的结算。
     */
    public void changeHp(int id, int delta, int attackerId, boolean heavy) {
        // Sprites above type 35 never take heavy hits.
        if (world.sprites[id].type > 35) {
            heavy = false;
        }
        if (world.sprites[id].hp > 0) {
            if (id == world.heroId) {
                // Health stays between 0 and maxHp. The hero's value is copied into HeroData.
                world.sprites[id].hp = Math.max(0, Math.min(world.sprites[id].maxHp, world.sprites[id].hp + delta));
                HeroData.currentHp[0] = world.sprites[id].hp;
            } else {
                world.sprites[id].hp = Math.max(0, Math.min(world.sprites[id].maxHp, world.sprites[id].hp + delta));
            }
            if (delta <= 0) {
                // A light hit that leaves the sprite alive sets the hurt state for hurtTime ticks,
                // and pushes enemies 3 px back.
                if (!heavy && world.sprites[id].hp >= 1) {
                    world.sprites[id].invincible = world.sprites[id].hurtTime;
                    world.sprites[id].wasHit = true;
                    setState(id, (byte) 5);
                    if (world.sprites[id].type <= 35 && id != world.heroId) {
                        moveTo(id, world.sprites[id].x + ((world.sprites[id].facing() << 1) - 1) * 3, world.sprites[id].y,
                                3, false);
                    }
                } else {
                    // A heavy or fatal hit knocks the sprite down. knockbackY (-2, 2 or 0, from
                    // where the enemy is vertically relative to the hero) slants the slide that
                    // tickSprites applies.
                    world.sprites[id].invincible = world.sprites[id].hurtTime;
                    setState(id, (byte) 11);
                    if (world.sprites[id].type <= 35) {
                        if (id != world.heroId) {
                            if (world.sprites[id].y > world.sprites[world.heroId].y - 20
                                    && world.sprites[id].y < world.sprites[world.heroId].y + 20) {
                                if (world.sprites[id].y < world.sprites[world.heroId].y - 8) {
                                    world.sprites[id].knockbackY = -2;
                                } else if (world.sprites[id].y > world.sprites[world.heroId].y + 8) {
                                    world.sprites[id].knockbackY = 2;
                                } else {
                                    world.sprites[id].knockbackY = 0;
                                }
                            } else {
                                world.sprites[id].knockbackY = 0;
                            }
                        }
                        // Kills of types 6 and above add to kills and experience. Level 3 enemies
                        // advance area visits, and every kill rechecks clearing.
                        if (world.sprites[id].hp < 1) {
                            if (world.sprites[id].type >= 6) {
                                killCount++;
                                if (world.sprites[id].type >= 26 || world.sprites[id].level > 1) {
                                    eliteKillCount++;
                                }
                                gainedExp += world.sprites[id].expValue;
                            }
                            if (world.sprites[id].level == 3) {
                                advanceVisits();
                            }
                            checkAreaClear(-1);
                        }
                    } else if (world.sprites[id].hp < 1 && world.sprites[id].type == 54 && world.sprites[id].level >= 1
                            && world.sprites[id].level <= 6) {
                        spawnBullet(id, (short) (world.sprites[id].level + 40), world.sprites[id].x, world.sprites[id].y,
                                (byte) 0, 0);
                    }
                    if (world.sprites[id].hp < 1) {
                        // Death triggers use kind 2.
                        if (world.sprites[id].trigger.action != -1 && world.sprites[id].trigger.status == 1
                                && checkCondition(world.sprites[id].trigger.condition, 2)) {
                            runTrigger(world.sprites[id].trigger, resolveTarget(world.sprites[id].trigger, -1, id), id);
                        }
                        countKill(id);
                    }
                }
                // Health threshold triggers are checked after every hit or heal.
                if (world.sprites[id].trigger.condition >= 30 && world.sprites[id].trigger.condition <= 90
                        && world.sprites[id].trigger.action != -1 && world.sprites[id].trigger.status == 1
                        && checkCondition(world.sprites[id].trigger.condition,
                        world.sprites[id].hp * 100 / world.sprites[id].maxHp)) {
                    runTrigger(world.sprites[id].trigger, resolveTarget(world.sprites[id].trigger, -1, id), id);
                    checkAreaClear(id);
                }
            }
        }
    }

    public void acceptQuest(int questId) {
        // A full list grows by 10 slots, the new ones set to -1, before the quest is added.
        if (HeroData.activeQuestCount == HeroData.activeQuests.length) {
            int[] oldQuests = HeroData.activeQuests;
            HeroData.activeQuests = new int[HeroData.activeQuestCount + 10];
            for (int i = HeroData.activeQuests.length - 10; i < HeroData.activeQuests.length; i++) {
                HeroData.activeQuests[i] = -1;
            }
            System.arraycopy(oldQuests, 0, HeroData.activeQuests, 0, oldQuests.length);
        }
        HeroData.activeQuests[HeroData.activeQuestCount++] = questId;
        // Status 2 marks the quest as accepted.
        Quests.quests[questId].status = 2;
        onQuestAccepted(questId);
        updateQuestMarks();
    }

    public void completeQuest(int questId, int unusedParam) {
        if (questId >= 40 && questId < 102) {
            int i;
            // The quest is removed by shifting later entries down.
            for (i = 0; i < HeroData.activeQuestCount && HeroData.activeQuests[i] != questId; i++) {
            }
            for (; i < HeroData.activeQuestCount - 1; i++) {
                HeroData.activeQuests[i] = HeroData.activeQuests[i + 1];
                if (HeroData.activeQuests[i] == -1) {
                    break;
                }
            }
            HeroData.activeQuests[--HeroData.activeQuestCount] = -1;
            // Limited repeats count down, and the last run sets status 4. Repeats -1 means endless
            // and resets the quest to status 1. A count of 0 returns before any reward.
            if (Quests.quests[questId].repeats > 0) {
                Quests.quests[questId].repeats--;
                if (Quests.quests[questId].repeats == 0) {
                    Quests.quests[questId].status = 4;
                } else {
                    Quests.quests[questId].status = 1;
                }
            } else {
                if (Quests.quests[questId].repeats != -1) {
                    return;
                }
                Quests.quests[questId].status = 1;
            }
            HeroData.money += Quests.quests[questId].moneyReward;
            if (Quests.quests[questId].itemCost > 0) {
                if (Quests.quests[questId].itemCost >= HeroData.itemCounts[0]) {
                    HeroData.itemCounts[0] -= Quests.quests[questId].itemCost;
                    HeroData.removeItem((byte) 0);
                    if (HeroData.itemIds[0] == 40) {
                        HeroData.itemCounts[0] = 0;
                    }
                } else {
                    HeroData.itemCounts[0] -= Quests.quests[questId].itemCost;
                }
            }
            if (Quests.quests[questId].kind != 0) {
                if (Quests.quests[questId].kind == 3) {
                    for (int j = Quests.quests[questId].extraItems.length - 1; j >= 0; j--) {
                    }
                } else if (Quests.quests[questId].kind == 2) {
                }
            }
            onQuestCompleted(questId);
            updateQuestMarks();
            return;
        }
        onQuestCompleted(questId);
    }

    public void abandonQuest(int questId) {
        int i = 0;
        while (i < HeroData.activeQuestCount) {
            if (HeroData.activeQuests[i] != questId) {
                i++;
                continue;
            }
            Quests.quests[questId].status = 1;
            break;
        }
        for (; i < HeroData.activeQuestCount - 1; i++) {
            HeroData.activeQuests[i] = HeroData.activeQuests[i + 1];
            if (HeroData.activeQuests[i] == -1) {
                break;
            }
        }
        HeroData.activeQuests[--HeroData.activeQuestCount] = -1;
        onQuestAbandoned(questId);
        updateQuestMarks();
    }

    public void onQuestAccepted(int questId) {
    }

    public void onQuestCompleted(int questId) {
    }

    public void onQuestAbandoned(int questId) {
    }

    /**
     * 击杀计数归零时启动对应的事件脚本。
     */
    public void countKill(int id) {
        // Only while a kill event is pending.
        if (killsUntilEvent > 0) {
            killsUntilEvent--;
            if (killsUntilEvent == 0) {
                Hud.start(killEvent);
            }
        }
    }

    /**
     * 刷新 NPC 头顶的任务标记。
     */
    public void updateQuestMarks() {
        for (int i = world.npcCount - 1; i >= 0; i--) {
            if (world.sprites[i].group == 3) {
                // Mark 0, 1 or -1 from the quest targets for that NPC on the target map.
                if (GameData.hasTypeThreeTarget(targetMapId, world.sprites[i].id)) {
                    world.sprites[i].questMark = 0;
                } else if (GameData.hasTypeOneTarget(targetMapId, world.sprites[i].id)) {
                    world.sprites[i].questMark = 1;
                } else {
                    world.sprites[i].questMark = -1;
                }
            }
        }
    }

    public void clearExtras() {
    }

    public void selectSpecial(int questId) {
    }

    /**
     * 绘制地面层角色的影子。
     */
    public void drawShadows(Graphics graphics, int last) {
        graphics.setClip(0, 0, 176, 208);
        // drawMapLayers calls this at the first ground-layer sprite. It walks down the sorted list
        // while the layer stays 1, so all shadows are drawn before any ground sprite.
        for (; last >= 0; last--) {
            int id = visibleSprites[last];
            if (world.sprites[id].layer > 1) {
                break;
            }
            if (world.sprites[id].type <= 35 && world.sprites[id].state != 0 && world.sprites[id].state != 1) {
                graphics.drawImage(ImageBank.images[shadowImage], world.sprites[id].x - (world.camera.x + shakeOffset),
                        world.sprites[id].y - (world.camera.y + (shakeOffset >> 1)), 3);
            }
        }
    }

    /**
     * 绘制地图、角色、特效、遮边与 HUD。
     */
    public void drawMapLayers(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        world.draw(graphics, 0, world.camera.x + shakeOffset, world.camera.y);
        drawFlash(graphics);
        boolean shadowsPending = true;
        // Drawing goes from the end of the sorted list, so lower layers and smaller y are drawn
        // first and nearer sprites cover them.
        for (int i = visibleCount - 1; i >= 0; i--) {
            int id = visibleSprites[i];
            if (shadowsPending && world.sprites[id].layer == 1) {
                shadowsPending = false;
                drawShadows(graphics, i);
            }
            // During a flash, sprite types above 84 are hidden.
            if (world.sprites[id].type <= 84 || flashIndex <= -1) {
                // Fallen sprites blink, skipped two frames in every four. A hero with more than 5
                // ticks of invincibility blinks on odd frames. Type 161 appears only once the area
                // is clear.
                if (world.sprites[id].state == 6 && GameCanvas.frameCounter % 4 > 1) {
                    if (world.sprites[id].type > 35) {
                        world.sprites[id].draw(graphics, world.camera.x + shakeOffset, world.camera.y + (shakeOffset >> 1));
                    }
                } else if (id != world.heroId || world.sprites[id].invincible <= 5 || GameCanvas.frameCounter % 2 <= 0) {
                    if (world.sprites[id].type == 161) {
                        if (waveClear) {
                            world.sprites[id].draw(graphics, world.camera.x + shakeOffset,
                                    world.camera.y + (shakeOffset >> 1));
                        }
                    } else {
                        world.sprites[id].draw(graphics, world.camera.x + shakeOffset, world.camera.y + (shakeOffset >> 1));
                    }
                }
            }
            if (curState == 41 && world.sprites[id].group == 3 && world.sprites[id].state != 0
                    && world.sprites[id].questMark != 0 && world.sprites[id].questMark == 1) {
            }
        }
        // Up to 10 effects, drawn over the sprites.
        for (int i = 0; i < 10; i++) {
            if (world.effects[i].active != 0) {
                world.effects[i].draw(graphics, world.camera.x, world.camera.y);
            }
        }
        // Fills the strip that the shake uncovers past the map edge at either end.
        if (shakeOffset != 0) {
            if (world.camera.x == 0 && shakeOffset < 0) {
                graphics.setColor(0);
                graphics.setClip(0, 0, shakeOffset, 208);
                graphics.fillRect(0, 0, shakeOffset, 208);
            } else if (world.camera.x == (world.cols << world.colShift) - 176 && shakeOffset > 0) {
                graphics.setColor(0);
                graphics.setClip(176 - shakeOffset, 0, shakeOffset, 208);
                graphics.fillRect(176 - shakeOffset, 0, shakeOffset, 208);
            }
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        if (borderX > 0) {
            graphics.fillRect(0, 0, borderX, 208);
            graphics.fillRect(176 - borderX, 0, borderX, 208);
        }
        if (borderY > 0) {
            graphics.fillRect(0, 0, 176, borderY);
            graphics.fillRect(0, 208 - borderY, 176, borderY);
        }
        if (targetMapId != 0) {
            // "GO" shows on frames 4 to 7 of every 8 once the area is clear.
            if (waveClear && GameCanvas.frameCounter % 8 / 2 >= 2) {
                Util.drawOutlined(graphics, "GO", 88, 50, 17, 16777215, 16711680);
            }
            if (waveClear && targetMapId == 4 && areaVisits[areaIndex] < 9) {
                Util.drawOutlined(graphics, "按9键查看地图", 88, 100, 17, 16777215, 16711680);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        drawHud(graphics);
    }

    /**
     * 绘制血条/能量条；trailColor 不为 -1 时绘制逐渐缩短的伤害残影。
     */
    public void drawBar(Graphics graphics, int x, int y, int width, int value, int max, int topColor, int bottomColor,
                        int trailColor, boolean forHero) {
        // Example: width 74, 30 of 120 HP gives 18 px. With a trail color, a living sprite always
        // gets at least 1 px.
        int filled = width * value / max;
        int trail;
        if (forHero) {
            trail = width * heroDamage / max;
        } else {
            trail = width * lastHitDamage / max;
        }
        if (trailColor > 0 && value > 0 && filled == 0) {
            filled = 1;
        }
        graphics.setColor(topColor);
        graphics.fillRect(x, y, filled, 2);
        graphics.setColor(bottomColor);
        graphics.fillRect(x, y + 2, filled, 1);
        // The trail shrinks by max/25 per draw, 4 HP for a max of 120, so it fades in about 25
        // frames.
        if (trailColor > -1) {
            graphics.setColor(trailColor);
            graphics.fillRect(x + filled, y, trail, 3);
            if (forHero) {
                if (heroDamage > 0) {
                    heroDamage -= max / 25;
                    if (heroDamage < 0) {
                        heroDamage = 0;
                    }
                }
            } else if (lastHitDamage > 0) {
                lastHitDamage -= max / 25;
                if (lastHitDamage < 0) {
                    lastHitDamage = 0;
                }
            }
        }
    }

    public void drawHud(Graphics graphics) {
        graphics.drawImage(ImageBank.images[frameImage], 0, 0, 20);
        int counterX = 15;
        int counterY = 1;
        short shownNumber = timeLimit;
        if (survivalMode) {
            shownNumber = (short) (waveNumber + 1);
        }
        // Three digits: 125 shows 1, 2 and 5.
        if (shownNumber > -1) {
            graphics.drawImage(ImageBank.images[counterImage], counterX, counterY, 20);
            int digitX = 26;
            int digitY = 15 - GameCanvas.fontHeight / 2;
            Util.drawOutlined(graphics, "" + shownNumber / 100, digitX, digitY, 17, 0, 16291840);
            Util.drawOutlined(graphics, "" + shownNumber / 10 % 10, 42, digitY, 17, 0, 16291840);
            Util.drawOutlined(graphics, "" + shownNumber % 10, 56, digitY, 17, 0, 16291840);
        }
        if (lastHitSprite > -1) {
            int gaugeX = 87;
            int gaugeY = 19;
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(ImageBank.images[gaugeImage], gaugeX, gaugeY, 20);
            drawBar(graphics, 92, 21, 74, world.sprites[lastHitSprite].hp, world.sprites[lastHitSprite].maxHp, 16581120,
                    15621392, 16433087, false);
            int iconX = 137;
            int iconY = 4;
            graphics.setClip(iconX, iconY, 11, 11);
            // The icon strip is in 11 px cells. The clip shows the cell for the target's element,
            // then cells 6 and 7; level 2 enemies also show cells 8 to 11.
            graphics.drawImage(ImageBank.images[iconImage], iconX - world.sprites[lastHitSprite].element * 11, iconY, 20);
            iconX += 12;
            graphics.setClip(iconX, iconY, 11, 11);
            graphics.drawImage(ImageBank.images[iconImage], iconX - 66, iconY, 20);
            iconX += 12;
            graphics.setClip(iconX, iconY, 11, 11);
            graphics.drawImage(ImageBank.images[iconImage], iconX - 77, iconY, 20);
            if (world.sprites[lastHitSprite].type <= 35 && world.sprites[lastHitSprite].level == 2) {
                int slotX = 92;
                for (int i = 0; i < 4; i++) {
                    graphics.setClip(slotX, iconY, 11, 11);
                    graphics.drawImage(ImageBank.images[iconImage], slotX - (8 + i) * 11, iconY, 20);
                    slotX += 12;
                }
            }
        }
        int barX = 0;
        int barY = 176;
        // The cap image's left half is drawn at the left end and its right half at the right end,
        // with tiles repeated in between.
        graphics.setClip(barX, 0, ImageBank.images[barCapImage].getWidth() / 2, 208);
        graphics.drawImage(ImageBank.images[barCapImage], barX, barY, 20);
        graphics.setClip(0, 0, 176, 208);
        int tileX = barX + ImageBank.images[barCapImage].getWidth() / 2;
        for (int n = (176 - tileX - ImageBank.images[barCapImage].getWidth() / 2) / ImageBank.images[barTileImage].getWidth()
                + 1; n > 0; n--) {
            graphics.drawImage(ImageBank.images[barTileImage], tileX + (n - 1) * ImageBank.images[barTileImage].getWidth(),
                    barY, 20);
        }
        graphics.setClip(176 - ImageBank.images[barCapImage].getWidth() / 2, 0, ImageBank.images[barCapImage].getWidth() / 2,
                208);
        graphics.drawImage(ImageBank.images[barCapImage], 176, barY, 24);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(ImageBank.images[gaugeImage], 14, 184, 20);
        drawBar(graphics, 19, 186, 74, world.sprites[world.heroId].hp, world.sprites[world.heroId].maxHp, 16581120,
                15621392, 16433087, true);
        // The digit strip has 11 equal cells; cell 10 is the slash drawn between current and max
        // values.
        Util.drawNumber(graphics, digitImage, world.sprites[world.heroId].hp, 108, 185,
                ImageBank.images[digitImage].getWidth() / 11, 1, 0, 17);
        int slashX = 118;
        int slashY = 185;
        graphics.setClip(slashX, slashY, ImageBank.images[digitImage].getWidth() / 11,
                ImageBank.images[digitImage].getHeight());
        graphics.drawImage(ImageBank.images[digitImage], slashX - ImageBank.images[digitImage].getWidth() / 11 * 10, slashY,
                20);
        Util.drawNumber(graphics, digitImage, world.sprites[world.heroId].maxHp, 129, 185,
                ImageBank.images[digitImage].getWidth() / 11, 1, 0, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(ImageBank.images[gaugeImage], 14, 197, 20);
        drawBar(graphics, 19, 199, 74, energy, maxEnergy, 80638, 65535, -1, true);
        Util.drawNumber(graphics, digitImage, energy, 108, 198, ImageBank.images[digitImage].getWidth() / 11, 1, 0, 17);
        int energySlashX = 118;
        int energySlashY = 198;
        graphics.setClip(energySlashX, energySlashY, ImageBank.images[digitImage].getWidth() / 11,
                ImageBank.images[digitImage].getHeight());
        graphics.drawImage(ImageBank.images[digitImage],
                energySlashX - ImageBank.images[digitImage].getWidth() / 11 * 10, energySlashY, 20);
        Util.drawNumber(graphics, digitImage, maxEnergy, 129, 198, ImageBank.images[digitImage].getWidth() / 11, 1, 0, 17);
        if (bonusTimer > 0) {
            buffIcon.draw(graphics, 0, 0);
        }
        int buttonX = 150;
        int buttonY = 176;
        graphics.setClip(buttonX, buttonY - ImageBank.images[GameCanvas.buttonImage].getHeight(), 26,
                ImageBank.images[GameCanvas.buttonImage].getHeight());
        graphics.drawImage(ImageBank.images[GameCanvas.buttonImage], buttonX + 26, buttonY, 40);
    }

    /**
     * 绘制左下角的滚动提示消息，出现和消失时带滑动效果。
     */
    public void drawMessages(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(GameCanvas.font);
        for (int i = 4; i >= 0; i--) {
            // Timers count down only while drawn. A message slides in over timer values 27 to 25,
            // holds from 24 to 4, and slides out from 3 to 1, shifted left by a quarter of its
            // width per step.
            if (messageTimers[i] > 0) {
                messageTimers[i]--;
                if (messageTimers[i] == 0) {
                    messages[i] = null;
                } else if (messageTimers[i] < 28) {
                    if (messageTimers[i] >= 4 && messageTimers[i] <= 24) {
                        Util.drawOutlined(graphics, messages[i], 2, 184 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
                    } else if (messageTimers[i] == 3 || messageTimers[i] == 25) {
                        Util.drawOutlined(graphics, messages[i], 2 - (GameCanvas.font.stringWidth(messages[i]) >> 2),
                                184 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
                    } else if (messageTimers[i] == 2 || messageTimers[i] == 26) {
                        Util.drawOutlined(graphics, messages[i], 2 - (GameCanvas.font.stringWidth(messages[i]) >> 1),
                                184 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
                    } else if (messageTimers[i] == 1 || messageTimers[i] == 27) {
                        Util.drawOutlined(graphics, messages[i], 2 - (GameCanvas.font.stringWidth(messages[i]) * 3 >> 2),
                                184 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
                    }
                }
            }
        }
    }

    public void drawOverlay(Graphics graphics) {
    }

    public void drawTip(Graphics graphics) {
    }

    public void showNumber(int id, int value, int style) {
        // The first free slot of the 10 effects is used; when all are busy the effect is dropped.
        for (int i = 0; i < 10; i++) {
            if (world.effects[i].active == 0) {
                world.effects[i].showNumber(id, value, style);
                break;
            }
        }
    }

    public void showText(int id, String text, int style) {
        for (int i = 0; i < 10; i++) {
            if (world.effects[i].active == 0) {
                world.effects[i].showText(id, text, style);
                break;
            }
        }
    }

    public void playEffect(int id, int kind) {
        for (int i = 0; i < 10; i++) {
            if (world.effects[i].active == 0) {
                world.effects[i].play((short) 160, kind, world.sprites[id].x, world.sprites[id].y);
                break;
            }
        }
    }

    /**
     * 添加一条提示消息，排在已有消息之后出现。
     */
    public void addMessage(String text) {
        // A new message waits behind the longest active one. With one at 20, the new timer is 24 +
        // 4 = 28, so it shows from 27. With all five slots busy it is dropped.
        int delay = 24;
        for (int i = 4; i >= 0; i--) {
            if (messageTimers[i] > 0) {
                delay = Math.max(delay, messageTimers[i]);
            }
        }
        for (int i = 0; i < 5; i++) {
            if (messageTimers[i] == 0) {
                messages[i] = text;
                System.out.println("提示：" + text);
                messageTimers[i] = (byte) (delay + 4);
                return;
            }
        }
    }

    /**
     * 从子弹池中取出空位生成子弹、道具或敌人；power 为负时生成在主角位置。
     */
    public void spawnBullet(int ownerId, short type, int startX, int startY, byte power, int direction) {
        // The first free slot after the NPC slots is used; a full pool spawns nothing.
        int slot = world.npcCount;
        while (world.sprites[slot].state > 0) {
            slot++;
            if (slot == world.npcCount + GameData.bulletPoolSize) {
                System.out.println("Bullet overflow.");
                return;
            }
        }
        world.sprites[slot].init(type);
        GameData.initUnitStats(world.sprites[slot]);
        GameData.applyStartBonus(world.sprites[slot]);
        // A negative power spawns at the hero (type 84 within 40 px in each direction) facing
        // right, and the absolute value is used as power.
        if (power < 0) {
            world.sprites[slot].dir = 1;
            if (type == 84) {
                world.sprites[slot].x = world.sprites[world.heroId].x - 40 + Util.random(80);
                world.sprites[slot].y = world.sprites[world.heroId].y - 40 + Util.random(80);
            } else {
                world.sprites[slot].x = world.sprites[world.heroId].x;
                world.sprites[slot].y = world.sprites[world.heroId].y;
            }
            power = (byte) Math.abs(power);
        } else {
            world.sprites[slot].dir = (byte) direction;
            // Horizontal spawns start 10 px ahead of the given x on the facing side.
            if (direction != 0 && direction != 2) {
                world.sprites[slot].x = startX - (world.sprites[slot].facing() * 2 - 1) * 10;
            } else {
                world.sprites[slot].x = startX;
            }
            world.sprites[slot].y = startY;
        }
        if (type >= 41 && type <= 47 || type == 70 || type == 81 || type == 84) {
            world.sprites[slot].setAnimation(1);
        } else {
            world.sprites[slot].setAnimation(3 + world.sprites[slot].facing());
        }
        // A power of 0 keeps the type's own attack.
        if (power != 0) {
            world.sprites[slot].attack = power;
        }
        world.sprites[slot].pierce = 0;
        if (ownerId >= 0) {
            world.sprites[slot].element = world.sprites[ownerId].element;
        } else {
            world.sprites[slot].element = 0;
        }
        // Pool groups: hero projectiles 74 to 80 are group 6; types 71 (piercing), 70, 72, 73 and
        // 81 to 84 are group 7. Pickups are group 2, and enemies of types 35 and below join group
        // 2 on team 1. Types 78 and 80 side with their owner.
        if (world.sprites[slot].type != 78 && world.sprites[slot].type != 80) {
            if (world.sprites[slot].type >= 74 && world.sprites[slot].type <= 80) {
                world.sprites[slot].group = 6;
            } else if (world.sprites[slot].type == 71) {
                world.sprites[slot].pierce = 10;
                world.sprites[slot].group = 7;
            } else if (world.sprites[slot].type != 70 && world.sprites[slot].type != 72 && world.sprites[slot].type != 73
                    && (world.sprites[slot].type < 81 || world.sprites[slot].type > 84)) {
                if (world.sprites[slot].type >= 41 && world.sprites[slot].type <= 47) {
                    world.sprites[slot].group = 2;
                } else if (world.sprites[slot].type <= 35) {
                    world.sprites[slot].group = 2;
                    world.sprites[slot].team = 1;
                    setState(slot, world.sprites[slot].state);
                }
            } else {
                world.sprites[slot].group = 7;
            }
        } else if (world.sprites[ownerId].type <= 5) {
            world.sprites[slot].group = 6;
            world.sprites[slot].team = 0;
        } else {
            world.sprites[slot].group = 7;
            world.sprites[slot].team = 1;
        }
    }

    /**
     * 更新可见角色的动画、计时器与倒地位移，以及增益和特效计时。
     */
    public void tickSprites() {
        for (int i = visibleCount - 1; i >= 0; i--) {
            int id = visibleSprites[i];
            // During a flash, only the hero and types 5 and below animate, unless the flash is
            // longer than 20 steps.
            if (flashIndex > -1 && world.sprites[id].type > 5) {
                if (flashLength > 20) {
                    world.sprites[id].update();
                }
            } else {
                world.sprites[id].update();
            }
            // Invincibility and cooldowns count down only in battle.
            if (curState == 41) {
                if (world.sprites[id].invincible > 0) {
                    world.sprites[id].invincible--;
                }
                if (world.sprites[id].cooldown > 0) {
                    world.sprites[id].cooldown--;
                }
            }
            if (world.sprites[id].state == 11) {
                // A knocked-down sprite slides 10 px per frame away from the side it faces, plus
                // knockbackY.
                moveTo(id, world.sprites[id].x + ((world.sprites[id].facing() << 1) - 1) * 10,
                        world.sprites[id].y + world.sprites[id].knockbackY, 10 + Math.abs(world.sprites[id].knockbackY),
                        false);
            }
        }
        if (bonusTimer > 0) {
            bonusTimer--;
            // All pickup bonuses end together.
            if (bonusTimer == 0) {
                attackBonus = 0;
                defenseBonus = 0;
                speedBonus = 0;
                critBonus = 0;
            }
        }
        for (int i = 9; i >= 0; i--) {
            if (world.effects[i].active != 0) {
                world.effects[i].update();
            }
        }
    }

    /**
     * 收集镜头附近的角色并按图层与纵坐标排序。
     */
    public void collectVisible() {
        visibleCount = 0;
        // Sprites within 118 px beyond the screen sides or 104 px beyond its top and bottom are
        // listed. Projectiles outside that range are removed, and types 53 and 40 are listed
        // anywhere.
        for (int i = world.npcCount + GameData.bulletPoolSize - 1; i >= 0; i--) {
            if (world.sprites[i].x >= world.camera.x - 118 && world.sprites[i].x <= world.camera.x + 176 + 118
                    && world.sprites[i].y >= world.camera.y - 104 && world.sprites[i].y <= world.camera.y + 208 + 104) {
                visibleSprites[visibleCount++] = i;
            } else {
                if ((world.sprites[i].group == 6 || world.sprites[i].group == 7)
                        && (world.sprites[i].type < 36 || world.sprites[i].type > 40)) {
                    setState(i, (byte) 0);
                }
                if (world.sprites[i].type == 53 || world.sprites[i].type == 40) {
                    visibleSprites[visibleCount++] = i;
                }
            }
        }
        // The swap sort leaves the highest layer and largest y at index 0, the order drawMapLayers
        // walks backwards.
        for (int i = visibleCount - 1; i > 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (world.sprites[visibleSprites[i]].layer > world.sprites[visibleSprites[j]].layer
                        || world.sprites[visibleSprites[i]].layer == world.sprites[visibleSprites[j]].layer
                        && world.sprites[visibleSprites[i]].y > world.sprites[visibleSprites[j]].y) {
                    int swap = visibleSprites[i];
                    visibleSprites[i] = visibleSprites[j];
                    visibleSprites[j] = swap;
                }
            }
        }
    }

    /**
     * 按波次奇偶播放关卡音乐。
     */
    public void playStageMusic() {
        // Even waves play track 1 and odd waves track 2. The player is recreated only when the
        // track differs or none exists.
        int track = 1 + waveNumber % 2;
        if (GameCanvas.sound != null && GameCanvas.sound.track != track) {
            GameCanvas.sound.stop();
            GameCanvas.sound = null;
            System.gc();
            GameCanvas.sound = new SoundPlayer();
        } else if (GameCanvas.sound == null) {
            System.gc();
            GameCanvas.sound = new SoundPlayer();
        }
        if (GameCanvas.sound.start(1, track)) {
            GameCanvas.musicMode = 2;
        }
    }

    /**
     * 判定两个分组之间的碰撞方向：1 表示前者处理，-1 表示后者处理，0 表示忽略。
     */
    public byte collisionRule(short groupA, short groupB) {
        // 1 makes groupA the source for resolveHit and -1 makes groupB the source, so projectiles
        // (groups 6 and 7) are always the other sprite. Pairs not listed do not interact.
        if (groupA == 0) {
            if (groupB == 2 || groupB == 1 || groupB == 3 || groupB == 4 || groupB == 5 || groupB == 7 || groupB == 10
                    || groupB == 0) {
                return 1;
            }
        } else if (groupA == 1) {
            if (groupB == 2 || groupB == 1 || groupB == 4 || groupB == 5 || groupB == 7) {
                return 1;
            }
        } else if (groupA == 2) {
            if (groupB == 2 || groupB == 5 || groupB == 6) {
                return 1;
            }
            if (groupB == 0 || groupB == 1) {
                return -1;
            }
        } else if (groupA == 3) {
            if (groupB == 5) {
                return 1;
            }
            if (groupB == 0) {
                return -1;
            }
        } else if (groupA == 4) {
            if (groupB == 0 || groupB == 1) {
                return -1;
            }
        } else if (groupA == 5) {
            if (groupB == 6 || groupB == 7) {
                return 1;
            }
            if (groupB == 0 || groupB == 1 || groupB == 2 || groupB == 3) {
                return -1;
            }
        } else if (groupA == 6) {
            if (groupB == 2 || groupB == 5) {
                return -1;
            }
        } else if (groupA == 7) {
            if (groupB == 0 || groupB == 1 || groupB == 5) {
                return -1;
            }
        } else if (groupA == 10 && groupB == 0) {
            return -1;
        }
        return 0;
    }

    /**
     * 根据地图编号设置控制模式，并返回地图名。
     */
    public String setupMode(int mapId) {
        normalStage = false;
        switch (mapId) {
            // Map -2 enables clear detection only; map -1 disables attack keys and cancels pauses;
            // others are normal stages.
            case -2:
                controlMode = 2;
                heroType = GameData.heroTypes[heroIndex];
                break;
            case -1:
                controlMode = 0;
                heroType = GameData.heroTypes[heroIndex];
                overlayTicks = 0;
                eventPause = 0;
                break;
            default:
                controlMode = 1;
                heroType = GameData.heroTypes[heroIndex];
                normalStage = true;
                break;
        }
        // The map id as text is the name passed to world.loadMap.
        return mapId + "";
    }

    public static void prepareSave() {
    }

    public static void checkRecord(int recordId) {
        if (GameCanvas.recordStore.readRecord(recordId) == null) {
            return;
        }
    }

    public void applyEvent(int id, Trigger info) {
    }

    /**
     * 在角色周围生成一圈技能子弹。
     */
    public void castRing(int ownerId, short type) {
        int slot = world.npcCount;
        int centerX = world.sprites[ownerId].x;
        int centerY = world.sprites[ownerId].y;
        int delay = 2;
        // Fills eight pool slots at rest in state 1: one at the center, four at 32 px diagonals
        // after 2 ticks, and three 40 px out (right, left, below) after 4 ticks.
        for (int n = 7; n >= 0; n--) {
            while (world.sprites[slot].state > 0) {
                slot++;
                if (slot == world.npcCount + GameData.bulletPoolSize) {
                    // When the pool fills, the slots already placed stay.
                    System.out.println("resetSkill01 failed. Bullet overflow.");
                    return;
                }
            }
            world.sprites[slot].init(type);
            if (ownerId == world.heroId) {
                world.sprites[slot].group = 6;
            } else {
                world.sprites[slot].group = 7;
            }
            setState(slot, (byte) 1);
            world.sprites[slot].speed = 0;
            world.sprites[slot].moveMode = 1;
            switch (n) {
                case 0:
                    world.sprites[slot].x = centerX;
                    world.sprites[slot].y = centerY;
                    world.sprites[slot].cooldown = 0;
                    break;
                case 1:
                    world.sprites[slot].x = centerX + 32;
                    world.sprites[slot].y = centerY + 32;
                    world.sprites[slot].cooldown = delay;
                    break;
                case 2:
                    world.sprites[slot].x = centerX + 32;
                    world.sprites[slot].y = centerY - 32;
                    world.sprites[slot].cooldown = delay;
                    break;
                case 3:
                    world.sprites[slot].x = centerX - 32;
                    world.sprites[slot].y = centerY + 32;
                    world.sprites[slot].cooldown = delay;
                    break;
                case 4:
                    world.sprites[slot].x = centerX - 32;
                    world.sprites[slot].y = centerY - 32;
                    world.sprites[slot].cooldown = delay;
                    break;
                case 5:
                    world.sprites[slot].x = centerX + 40;
                    world.sprites[slot].y = centerY;
                    world.sprites[slot].cooldown = delay << 1;
                    break;
                case 6:
                    world.sprites[slot].x = centerX - 40;
                    world.sprites[slot].y = centerY;
                    world.sprites[slot].cooldown = delay << 1;
                    break;
                case 7:
                    world.sprites[slot].x = centerX;
                    world.sprites[slot].y = centerY + 40;
                    world.sprites[slot].cooldown = delay << 1;
                    break;
                case 8:
                    world.sprites[slot].x = centerX;
                    world.sprites[slot].y = centerY - 40;
                    world.sprites[slot].cooldown = delay << 1;
                    break;
                default:
                    break;
            }
            // Turns the offset to match the owner's facing; with speed 0 the pieces do not move.
            placeAround(slot, ownerId, world.sprites[slot].x - centerX, world.sprites[slot].y - centerY,
                    world.sprites[slot].speed, world.sprites[slot].speed);
        }
    }

    /**
     * 按参照角色的朝向放置角色并设置速度。
     */
    public void placeAround(int id, int anchorId, int forward, int side, int speedForward, int speedSide) {
        // Forward follows the anchor's direction and side is at right angles to it. Facing up (0)
        // with forward 40 places the sprite 40 px above; facing left (3) mirrors facing right.
        if (world.sprites[anchorId].dir == 0) {
            world.sprites[id].x = world.sprites[anchorId].x + side;
            world.sprites[id].y = world.sprites[anchorId].y - forward;
            world.sprites[id].velX = (byte) speedSide;
            world.sprites[id].velY = (byte) -speedForward;
        } else if (world.sprites[anchorId].dir == 1) {
            world.sprites[id].x = world.sprites[anchorId].x + forward;
            world.sprites[id].y = world.sprites[anchorId].y + side;
            world.sprites[id].velX = (byte) speedForward;
            world.sprites[id].velY = (byte) speedSide;
        } else if (world.sprites[anchorId].dir == 2) {
            world.sprites[id].x = world.sprites[anchorId].x - side;
            world.sprites[id].y = world.sprites[anchorId].y + forward;
            world.sprites[id].velX = (byte) -speedSide;
            world.sprites[id].velY = (byte) speedForward;
        } else if (world.sprites[anchorId].dir == 3) {
            world.sprites[id].x = world.sprites[anchorId].x - forward;
            world.sprites[id].y = world.sprites[anchorId].y - side;
            world.sprites[id].velX = (byte) -speedForward;
            world.sprites[id].velY = (byte) -speedSide;
        }
    }

    /**
     * 按闪烁序列全屏闪色。
     */
    public void drawFlash(Graphics graphics) {
        byte[] pattern = {0, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1};
        if (flashIndex < 0) {
            return;
        }
        // Steps once per draw and ends at flashLength or at the end of the 26-step pattern.
        // Clearing flashIndex lets respawns, AI and collisions run again.
        flashIndex++;
        if (flashIndex < flashLength && flashIndex < pattern.length) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(flashColors[pattern[flashIndex]]);
            graphics.fillRect(0, 0, 176, 208);
        } else {
            flashIndex = -1;
        }
    }
}
