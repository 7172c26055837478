/**
 * 任务表。（骨架：待实现）
 */
public class Quests {
	public int status;
	public int kind;
	public int repeats;
	public int[] rewards;
	public int[] conditions;
	public int moneyReward;
	public int itemCost;
	public int[] extraItems;

	public static Quests[] quests = new Quests[102];
	public static byte[] flags = new byte[64];

	public static void reset() {
		for (int i = 0; i < quests.length; i++) {
			quests[i] = new Quests();
		}
	}

	public static boolean isComplete(int id) {
		return quests[id].status == 4;
	}
}
