/**
 * 主角在区域之间保留的数据。（骨架：待实现）
 */
public class HeroData {
	public static Sprite hero;
	public static int[] currentHp = new int[1];
	public static int[] fullHp = new int[1];
	public static int[] activeQuests = new int[10];
	public static int activeQuestCount;
	public static int[] itemIds = new int[1];
	public static int[] itemCounts = new int[1];
	public static int money;

	public static void init() {
	}

	public static void reset() {
	}

	public static void load() {
	}

	public static void release() {
		hero = null;
	}

	public static void removeItem(byte slot) {
	}
}
