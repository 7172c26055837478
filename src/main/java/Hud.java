/*
 * Runs up to 20 scripted events in parallel slots, each stepping through rows of {action, param,
 * targetId, delay}. start claims the first free slot. update runs one row per slot per frame
 * through BattleScene.runTrigger, then waits that row's delay in frames. A -8 row parks its slot
 * until resume. The constructor must run before update because it supplies the table and the
 * battle scene.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * 事件脚本执行器。事件 n 是 GameData.scriptTable[n]：一串步骤
 * {action, param, targetId, delay}，每步交给 BattleScene.runTrigger 执行，
 * 执行后等 delay 帧再走下一步；打开剧本（-8）的事件等剧本结束后由 resume 继续。
 * 最多同时运行 20 个事件。
 */
public class Hud {
    private static BattleScene battle;
    private static short[][][] table;
    /**
     * Event number per slot, or -1 when the slot is free; steps, delays and waiting use the same
     * slot index.
     */
    private static int[] events = new int[20];
    private static int[] steps = new int[20];
    private static int[] delays = new int[20];
    private static boolean[] waiting = new boolean[20];
    private static int current = -1;
    /**
     * One shared Trigger is refilled for every step, with condition and status cleared so no
     * earlier step's values carry over.
     */
    private static Trigger step = new Trigger();

    public Hud(BattleScene battle, short[][][] table) {
        Hud.battle = battle;
        Hud.table = table;
        reset();
    }

    /** 开始第 n 个事件。 */
    public static void start(int n) {
        // When all 20 slots are busy, the event is dropped without notice.
        for (int i = 0; i < events.length; i++) {
            if (events[i] == -1) {
                events[i] = n;
                steps[i] = 0;
                delays[i] = 0;
                waiting[i] = false;
                return;
            }
        }
    }

    /** 每帧执行各事件的下一步。 */
    public static void update() {
        for (int i = 0; i < events.length; i++) {
            if (events[i] == -1 || waiting[i]) {
                continue;
            }
            if (delays[i] > 0) {
                delays[i]--;
                continue;
            }
            // A finished event frees its slot on the frame after its last row's delay has run out.
            if (steps[i] >= table[events[i]].length) {
                events[i] = -1;
                continue;
            }
            short[] s = table[events[i]][steps[i]++];
            step.action = s[0];
            step.param = s[1];
            step.targetId = s[2];
            step.condition = 0;
            step.status = 0;
            delays[i] = s[3];
            // current is set only while runTrigger runs, so currentIndex returns the executing
            // slot then and -1 at all other times.
            current = i;
            battle.runTrigger(step, battle.resolveTarget(step, -1, battle.world.heroId), battle.world.heroId);
            if (s[0] == -8) {
                waiting[i] = true;
            }
            current = -1;
            // A state change ends this frame's loop, so later slots wait until the next frame.
            if (battle.nextState != battle.curState) {
                return;
            }
        }
    }

    /** 是否有事件在运行。 */
    public static boolean isRunning() {
        for (int i = 0; i < events.length; i++) {
            if (events[i] != -1) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPending() {
        return isRunning();
    }

    /** 正在执行的步骤所属事件的编号。 */
    public static int currentIndex() {
        return current;
    }

    /** 事件 i 打开的剧本结束后继续执行。 */
    public static void resume(int i) {
        waiting[i] = false;
    }

    /** 音效 n：有声音时响一声短音（音高随 n）。 */
    public static void playSound(int n) {
        if (GameCanvas.soundEnabled) {
            try {
                // Plays MIDI note 60 + n for 120 ms at volume * 10; a playTone failure is ignored.
                Manager.playTone(60 + n, 120, GameCanvas.volume * 10);
            } catch (MediaException ex) {
            }
        }
    }

    public static void reset() {
        for (int i = 0; i < events.length; i++) {
            events[i] = -1;
        }
        current = -1;
    }

    public static void release() {
        reset();
        battle = null;
    }
}
