/**
 * 任务与剧情标志。quests[i].status：0 未开放，1 可接，2 已接，3 可交，4 已完成；
 * 触发条件里的任务号以 status 4 为满足，quests[0] 表示“无条件”，总是满足。
 */
public class Quests {
    /**
     * Per-quest record, plus a static table of 102 quests and 64 flag bytes. reset recreates every
     * quest with status 1, except quest 0, which gets 4 so it always counts as done, and it zeroes
     * the flags. reset must run before isComplete because the entries start as null.
     */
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
            quests[i].status = i == 0 ? 4 : 1;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
    }

    /** 已接的任务 id 的条件（任务号）是否都已完成。 */
    public static boolean isComplete(int id) {
        if (quests[id].conditions != null) {
            for (int i = quests[id].conditions.length - 1; i >= 0; i--) {
                if (quests[quests[id].conditions[i]].status != 4) {
                    return false;
                }
            }
        }
        return true;
    }
}
