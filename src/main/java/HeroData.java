/**
 * 主角在区域之间保留的数据：主角角色、血量、任务与物品。
 */
public class HeroData {
	/**
	 * Static hero state kept between areas. init and release drop the hero sprite. reset refills
	 * both hp values from the hero's maxHp when a hero is set, and clears quests, item slot 0 and
	 * money. Each one-element array holds a single slot.
	 */
	public static Sprite hero;
	public static int[] currentHp = new int[1];
	public static int[] fullHp = new int[1];
	public static int[] activeQuests = new int[10];
	public static int activeQuestCount;
	public static int[] itemIds = new int[1];
	public static int[] itemCounts = new int[1];
	public static int money;

	/** 新的一场战斗：还没有主角。 */
	public static void init() {
		hero = null;
	}

	/** 从头开始：血量取主角的生命上限，清空任务与物品。 */
	public static void reset() {
		if (hero != null) {
			fullHp[0] = hero.maxHp;
			currentHp[0] = hero.maxHp;
		}
		activeQuestCount = 0;
		for (int i = 0; i < activeQuests.length; i++) {
			// -1 marks an empty quest slot.
			activeQuests[i] = -1;
		}
		itemIds[0] = 0;
		itemCounts[0] = 0;
		money = 0;
	}

	/** 继续存档：存档不含区域内的数据，与重新开始相同。 */
	public static void load() {
		reset();
	}

	public static void release() {
		hero = null;
	}

	public static void removeItem(byte slot) {
		itemIds[slot] = 0;
		itemCounts[slot] = 0;
	}
}
