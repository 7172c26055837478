/**
 * 事件脚本执行器：逐步执行 GameData.scriptTable 中的事件。（骨架：待实现）
 */
public class Hud {
	public Hud(BattleScene battle, short[][][] table) {
	}

	public static void start(int n) {
	}

	public static void update() {
	}

	public static boolean isRunning() {
		return false;
	}

	public static boolean hasPending() {
		return false;
	}

	public static int currentIndex() {
		return -1;
	}

	public static void resume(int i) {
	}

	public static void playSound(int n) {
	}

	public static void reset() {
	}

	public static void release() {
	}
}
