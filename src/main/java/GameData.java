/**
 * Holds the game's static tables and the formulas that turn a sprite's type into combat stats. The
 * per-area tables maps, actors and mapWaypoints share one area index, with the survival area at
 * survivalMap. mapRooms and mapLinks are indexed per stage, parallel to the 20 rows of stageData.
 * initUnitStats first applies fixed per-type values from its switch, then overwrites HP, attack,
 * defense and experience for whole type bands using BattleScene.waveNumber. applyStartBonus
 * multiplies the HP already on a sprite and rebuilds hero stats from rank, level and selectedRow,
 * while findScript, collectTargets and the hasType checks scan talks by map and NPC number.
 */
public final class GameData {
	private static final short[][][] emptyTable = new short[0][][];

	/** 子弹池大小：生存模式 65，其余 50。 */
	public static int bulletPoolSize = 50;

	/** 六位主角的角色类型。 */
	public static final short[] heroTypes = { 0, 1, 2, 3, 4, 5 };

	/** 关卡评价的颜色（评价 / 2）。 */
	public static final int[] rankColors = { 11184810, 6289663, 16766720 };

	/**
	 * 每关：起始地图，-，难度，时间限制（10 秒为单位），起始主角。
	 * 各关共用五组地图：1 → 2，3 → 4 → 5，6 → 7 → 8 → 9，10 → 11，12 → 13（敌人强度随 BattleScene.waveNumber 即关卡序号增长）；第 1 关从安全区地图 0 出发（0 → 1 → 2）。
	 */
	public static final byte[][] stageData = {
		{ 0, 0, 1, 18, 0 },
		{ 3, 0, 1, 24, 0 },
		{ 10, 0, 1, 18, 0 },
		{ 6, 0, 1, 30, 0 },
		{ 12, 0, 2, 18, 0 },
		{ 3, 0, 2, 24, 0 },
		{ 1, 0, 2, 18, 0 },
		{ 6, 0, 2, 30, 0 },
		{ 10, 0, 3, 18, 0 },
		{ 3, 0, 3, 24, 0 },
		{ 12, 0, 3, 18, 0 },
		{ 6, 0, 3, 30, 0 },
		{ 1, 0, 4, 18, 0 },
		{ 3, 0, 4, 24, 0 },
		{ 10, 0, 4, 18, 0 },
		{ 6, 0, 4, 30, 0 },
		{ 12, 0, 5, 18, 0 },
		{ 3, 0, 5, 24, 0 },
		{ 1, 0, 5, 18, 0 },
		{ 6, 0, 5, 30, 0 }
	};

	/** 两间、三间、四间房的小地图：房间 {x, y, w, h}（序号即地图头里的区域序号）与其间的通道。 */
	private static final short[][] ROOMS2 = { { 24, 30, 64, 36 }, { 100, 30, 52, 36 } };
	/**
	 * A link rectangle spans the gap between two neighbouring rooms: x 88 is the right edge of
	 * room 0 (24 + 64), and 88 + 12 = 100 is the left edge of room 1, with y 44 to 52 inside both
	 * rooms' height of 30 to 66.
	 */
	private static final short[][] LINKS2 = { { 88, 44, 12, 8 } };
	/**
	 * Three equal rooms 48 wide are placed 56 apart, so each 8-pixel gap (56 to 64 and 112 to 120)
	 * is exactly filled by the matching entry in LINKS3.
	 */
	private static final short[][] ROOMS3 = { { 8, 30, 48, 36 }, { 64, 30, 48, 36 }, { 120, 30, 48, 36 } };
	private static final short[][] LINKS3 = { { 56, 44, 8, 8 }, { 112, 44, 8, 8 } };
	/**
	 * Four rooms form a two-by-two square ordered top-left, top-right, bottom-right, bottom-left,
	 * so each consecutive pair of region numbers shares a wall and LINKS4 can join 0–1, 1–2 and
	 * 2–3.
	 */
	private static final short[][] ROOMS4 = { { 24, 8, 56, 32 }, { 96, 8, 56, 32 }, { 96, 52, 56, 32 }, { 24, 52, 56, 32 } };
	/**
	 * The middle link is vertical: y 40 is the bottom of the upper right room (8 + 32), and 40 +
	 * 12 = 52 is the top of the lower one. The other two links span x 80 to 96 between the
	 * columns.
	 */
	private static final short[][] LINKS4 = { { 80, 20, 16, 8 }, { 120, 40, 8, 12 }, { 80, 64, 16, 8 } };

	/** 每关小地图的房间与通道：{x, y, w, h}，房间序号即地图头里的区域序号。 */
	public static final short[][][] mapRooms = {
		{ ROOMS2[0], ROOMS2[1], { 40, 72, 32, 18 } }, ROOMS3, ROOMS2, ROOMS4,
		ROOMS2, ROOMS3, ROOMS2, ROOMS4,
		ROOMS2, ROOMS3, ROOMS2, ROOMS4,
		ROOMS2, ROOMS3, ROOMS2, ROOMS4,
		ROOMS2, ROOMS3, ROOMS2, ROOMS4
	};
	/**
	 * Both tables hold references to the shared ROOMS and LINKS arrays, so changing an element of
	 * one shared array changes the minimap of every stage that uses it. The first entry extends
	 * the two-room layout with a third room below room 0, and its extra link runs from y 66 (the
	 * bottom of room 0, 30 + 36) down to y 72, the top of that room.
	 */
	public static final short[][][] mapLinks = {
		{ LINKS2[0], { 52, 66, 8, 6 } }, LINKS3, LINKS2, LINKS4,
		LINKS2, LINKS3, LINKS2, LINKS4,
		LINKS2, LINKS3, LINKS2, LINKS4,
		LINKS2, LINKS3, LINKS2, LINKS4,
		LINKS2, LINKS3, LINKS2, LINKS4
	};

	/** 地图 100（生存模式）在 maps / actors / mapWaypoints 中的下标。 */
	public static final int survivalMap = 14;

	/** 生存模式每波派出的敌人：spawnTableA（小兵）、spawnTableB（精英）、spawnTableC（头目）依次取用。 */
	public static final byte[] survivalSpawns = { 8, 13, 18, 23, 31 };

	/**
	 * 区域地图 maps[地图编号] = {列数, 行数, 区域序号, 敌人重生的 y, 图块（按行）…}；
	 * 图块 0 地面，1 墙，8 水（1 和 8 挡路，子弹飞过水面）。图块 16 x 16。
	 */
	public static final byte[][] maps = {
		// 地图 0：20 x 9 的安全区（村口），小地图房间 2；主角沿第 5 行走向老人
		{ 20, 9, 2, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0,
			0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 1：24 x 9，小地图房间 0
		{ 24, 9, 0, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 2：20 x 9，小地图房间 1
		{ 20, 9, 1, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 3：20 x 9，房间 0
		{ 20, 9, 0, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 4：24 x 9，房间 1（清场后提示按 9 键看地图）
		{ 24, 9, 1, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 5：14 x 9，房间 2（头目）
		{ 14, 9, 2, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 6：20 x 9，房间 0
		{ 20, 9, 0, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 7：20 x 9，房间 1
		{ 20, 9, 1, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 8：20 x 9，房间 2
		{ 20, 9, 2, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 9：14 x 9，房间 3（头目）
		{ 14, 9, 3, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 10：24 x 9，房间 0
		{ 24, 9, 0, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 11：14 x 9，房间 1（头目）
		{ 14, 9, 1, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 12：24 x 9，房间 0
		{ 24, 9, 0, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 13：14 x 9，房间 1（头目）
		{ 14, 9, 1, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
		// 地图 100（生存模式，存放在下标 survivalMap）：24 x 12，房间 0
		{ 24, 12, 0, 48,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },

	};

	/**
	 * 区域里的角色 actors[地图编号][n] =
	 * {类型, x, y, 编号, 掉落(dropFlag), 等级, 动作, 参数, 目标, 条件, 重生}：
	 * 动作 -1 为没有触发器；出口（类型 161）用动作 -3：参数 = 目标地图，目标 = 入口路点编号，条件 1（碰到时）；
	 * 头目用动作 -24（结算），条件 2（被击倒时）。条件的高位是任务编号，0 表示无条件。
	 * 重生：0 开场就在；n > 0 开场不在，进入视野 n 帧后从屏幕边上出现（见 BattleScene.respawnEnemies）。
	 */
	public static final short[][][] actors = {
		// 地图 0：老人（编号 1，走到他面前按 5 键对话：动作 -18，条件 5 = 碰到且按键）与通往地图 1 的出口
		{
			{ 85, 196, 96, 1, 0, 1, -18, 0, -1, 5, 0 },
			{ 161, 310, 96, 10, 0, 1, -3, 1, 0, 1, 0 }
		},
		{
			{ 8, 200, 80, 1, 0, 1, -1, 0, 0, 0, 0 },
			{ 8, 250, 112, 2, 1, 1, -1, 0, 0, 0, 0 },
			{ 18, 320, 96, 3, 0, 1, -1, 0, 0, 0, 0 },
			{ 161, 374, 96, 10, 0, 1, -3, 2, 0, 1, 0 }
		},
		{
			{ 8, 180, 72, 1, 0, 1, -1, 0, 0, 0, 0 },
			{ 30, 260, 96, 2, 0, 1, -24, 0, -1, 2, 0 }
		},
		{
			{ 8, 150, 80, 1, 0, 1, -1, 0, 0, 0, 0 },
			{ 13, 200, 112, 2, 0, 1, -1, 0, 0, 0, 0 },
			{ 10, 260, 96, 3, 1, 1, -1, 0, 0, 0, 0 },
			{ 161, 310, 96, 10, 0, 1, -3, 4, 0, 1, 0 }
		},
		{
			{ 15, 160, 80, 1, 0, 1, -1, 0, 0, 0, 0 },
			{ 18, 230, 104, 2, 1, 2, -1, 0, 0, 0, 0 },
			{ 8, 290, 88, 3, 0, 1, -1, 0, 0, 0, 0 },
			{ 161, 374, 96, 10, 0, 1, -3, 5, 0, 1, 0 }
		},
		{
			{ 13, 120, 80, 1, 0, 1, -1, 0, 0, 0, 0 },
			{ 31, 170, 96, 2, 0, 1, -24, 0, -1, 2, 0 }
		},
		{
			{ 8, 170, 80, 1, 0, 1, -1, 0, 0, 0, 0 },
			{ 10, 240, 104, 2, 1, 1, -1, 0, 0, 0, 0 },
			{ 161, 310, 96, 10, 0, 1, -3, 7, 0, 1, 0 }
		},
		{
			{ 13, 170, 96, 1, 0, 1, -1, 0, 0, 0, 0 },
			{ 20, 250, 80, 2, 0, 1, -1, 0, 0, 0, 0 },
			{ 161, 310, 96, 10, 0, 1, -3, 8, 0, 1, 0 }
		},
		{
			{ 15, 130, 80, 1, 0, 1, -1, 0, 0, 0, 0 },
			{ 23, 200, 104, 2, 1, 1, -1, 0, 0, 0, 0 },
			{ 8, 260, 88, 3, 0, 1, -1, 0, 0, 0, 0 },
			{ 161, 310, 96, 10, 0, 1, -3, 9, 0, 1, 0 }
		},
		{
			{ 10, 120, 80, 1, 0, 1, -1, 0, 0, 0, 0 },
			{ 32, 170, 96, 2, 0, 1, -24, 0, -1, 2, 0 }
		},
		{
			{ 8, 150, 80, 1, 0, 1, -1, 0, 0, 0, 0 },
			{ 13, 200, 112, 2, 0, 1, -1, 0, 0, 0, 0 },
			{ 25, 300, 96, 3, 1, 1, -1, 0, 0, 0, 0 },
			{ 161, 374, 96, 10, 0, 1, -3, 11, 0, 1, 0 }
		},
		{
			{ 33, 170, 96, 2, 0, 1, -24, 0, -1, 2, 0 }
		},
		{
			{ 10, 160, 80, 1, 0, 1, -1, 0, 0, 0, 0 },
			{ 15, 210, 112, 2, 0, 1, -1, 0, 0, 0, 0 },
			{ 18, 300, 96, 3, 1, 1, -1, 0, 0, 0, 0 },
			{ 161, 374, 96, 10, 0, 1, -3, 13, 0, 1, 0 }
		},
		{
			{ 34, 170, 96, 2, 0, 1, -24, 0, -1, 2, 0 }
		},
		{}
	};

	/** 区域路点 mapWaypoints[地图编号][n] = {编号, x, y, 下一个}；入口点就是路点编号（-1 用第一个）。 */
	public static final short[][][] mapWaypoints = {
		{ { 0, 24, 96, -1 }, { 1, 100, 96, 2 }, { 2, 180, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 40, 96, -1 } },
		{ { 0, 192, 96, -1 } }
	};

	/** 剧本：scripts[id][line] = {说话人（Texts.speakerNames，13 为当前主角）, Texts.scriptLines 下标}。 */
	public static final short[][][] scripts = {
		{ { 7, 0 }, { 13, 1 }, { 7, 2 } },
		{ { 7, 3 }, { 13, 4 } }
	};

	/**
	 * 事件脚本（由 Hud 执行）：scriptTable[n][step] = {动作, 参数, 目标编号, 之后等待的帧数}，动作见 BattleScene.runTrigger。
	 * 事件 0：进入村口时的过场——镜头对准老人，主角走过去，对白，剧本，镜头回到主角，提示，回到战斗。
	 */
	public static final short[][][] scriptTable = {
		{ { -4, 0, -1, 0 }, { -13, 0, 1, 0 }, { -14, 1, -1, 36 }, { -15, 2, -1, 0 }, { -16, 3, 1, 4 },
			{ -10, 0, -1, 0 }, { -8, 0, -1, 0 }, { -13, 0, -1, 0 }, { -9, 0, -1, 20 }, { -5, 0, -1, 0 } }
	};

	/** 进入区域时执行的事件 mapEvents[n] = {地图编号, 事件}（区域还没离开过时，见 World.loadMap）。 */
	public static final short[][] mapEvents = { { 0, 0 } };

	/** 可对话的角色 talks[n] = {地图编号, 角色编号, 剧本, 任务编号…}。 */
	public static final short[][] talks = { { 0, 1, 1, 40 } };

	/** 地图 map 中编号为 npc 的角色的剧本，没有时返回 -1。 */
	public static int findScript(int map, int npc) {
		// Rows are checked in order and the first row whose map and NPC numbers both match wins,
		// so a later duplicate row is never seen; for example findScript(0, 1) returns 1, the
		// two-line script.
		for (int i = 0; i < talks.length; i++) {
			if (talks[i][0] == map && talks[i][1] == npc) {
				return talks[i][2];
			}
		}
		// A negative result cannot index scripts, so callers have to test for it before looking up
		// the script.
		return -1;
	}

	/**
	 * Each row is a list of two-number pairs whose second numbers count 0 to 113 in order through
	 * the whole table, so inserting or removing a pair shifts every later one; the first numbers
	 * stay between 0 and 13.
	 */
	public static final int[][][] INITIALIZERS = {
		{{0,0},{1,1},{0,2},{1,3}},
		{{0,4},{1,5},{0,6},{1,7},{0,8},{1,9}},
		{{0,10},{2,11},{0,12},{2,13}},
		{{0,14},{3,15},{0,16},{3,17}},
		{{0,18}},
		{{4,19},{13,20},{4,21},{13,22}},
		{{4,23},{13,24},{4,25}},
		{{0,26},{4,27},{0,28},{4,29},{0,30},{4,31},{0,32},{4,33}},
		{{13,34},{5,35},{13,36},{5,37}},
		{{0,38},{3,39}},
		{{13,40},{6,41},{13,42},{6,43}},
		{{6,44},{13,45},{6,46},{13,47}},
		{{0,48},{5,49},{0,50},{3,51},{0,52},{1,53}},
		{{0,54},{1,55}},
		{{11,56},{13,57},{11,58}},
		{{11,59}},
		{{7,60}},
		{{7,61},{13,62}},
		{{13,63},{7,64},{13,65},{7,66}},
		{{0,67},{2,68},{5,69},{3,70}},
		{{10,71},{3,72},{10,73},{3,74},{10,75}},
		{{8,76},{3,77}},
		{{13,78},{9,79},{13,80},{9,81}},
		{{13,82},{8,83}},
		{{10,84},{3,85},{10,86}},
		{{10,87},{3,88},{10,89}},
		{{10,90},{3,91}},
		{{10,92},{3,93}},
		{{3,94}},
		{{0,95},{2,96},{1,97}},
		{{13,98},{11,99}},
		{{13,100},{11,101},{13,102}},
		{{11,103},{13,104}},
		{{11,105}},
		{{4,106},{5,107},{3,108},{2,109},{1,110},{12,111}},
		{{12,112},{0,113}}
	};

	/**
	 * Sets the initial combat stats of a sprite according to its kind.
	 */
	public static void initUnitStats(Sprite s) {
		// Sets fields by exact type, and types missing from every case keep their current values
		// here and only get the band rules below. Hero types 0 to 4 scale some skill values with
		// BattleScene.rank as (8 + 2 × rank) × k / 10: at rank 1 the base is 10, so k 7 gives 7
		// and k 25 gives 25. Each result is cast to byte, so a product above 127 wraps to a
		// negative number.
		switch (s.type) {
		case 0:
			s.skill1Id = 7500;
			s.skill1Power = (byte)((8+2*BattleScene.rank)*7/10);
			s.skill1Start = 16;
			s.skill1End = 16;
			s.skill2Id = (byte)((8+2*BattleScene.rank)*5/10);
			s.skill2Power = 1;
			s.skill2Start = 2;
			s.skill2End = 13;
			s.skill3Id = 7600;
			s.skill3Power = (byte)((8+2*BattleScene.rank)*25/10);
			s.skill3Start = 3;
			s.skill3End = 3;
			s.element = 4;
			break;
		case 1:
			s.skill1Id = 7400;
			s.skill1Power = (byte)((8+2*BattleScene.rank)*8/10);
			s.skill1Start = 18;
			s.skill1End = 18;
			s.skill2Id = (byte)((8+2*BattleScene.rank)*10/10);
			s.skill2Power = 10;
			s.skill2Start = 11;
			s.skill2End = 15;
			s.skill3Id = 7700;
			s.skill3Power = (byte)((8+2*BattleScene.rank)*25/10);
			s.skill3Start = 5;
			s.skill3End = 5;
			s.element = 2;
			break;
		case 2:
			s.skill1Id = (byte)((8+2*BattleScene.rank)*14/10);
			s.skill1Power = 10;
			s.skill1Start = 12;
			s.skill1End = 18;
			s.skill2Id = 7900;
			s.skill2Power = (byte)((8+2*BattleScene.rank)*22/10);
			s.skill2Start = 10;
			s.skill2End = 10;
			s.skill3Id = (byte)((8+2*BattleScene.rank)*25/10);
			s.skill3Power = 2;
			s.skill3Start = 7;
			s.skill3End = 9;
			s.element = 3;
			break;
		case 3:
			s.skill1Id = (byte)((8+2*BattleScene.rank)*16/10);
			s.skill1Power = 10;
			s.skill1Start = 2;
			s.skill1End = 17;
			s.skill2Id = (byte)((8+2*BattleScene.rank)*12/10);
			s.skill2Power = 0;
			s.skill2Start = 0;
			s.skill2End = 0;
			s.skill3Id = 7800;
			s.skill3Power = (byte)((8+2*BattleScene.rank)*25/10);
			s.skill3Start = 5;
			s.skill3End = 5;
			s.element = 5;
			break;
		case 4:
			s.skill1Id = (byte)((8+2*BattleScene.rank)*4/10);
			s.skill1Power = 0;
			s.skill1Start = 0;
			s.skill1End = 0;
			s.skill2Id = (byte)((8+2*BattleScene.rank)*6/10);
			s.skill2Power = 10;
			s.skill2Start = 25;
			s.skill2End = 29;
			s.skill3Id = 8000;
			s.skill3Power = (byte)((8+2*BattleScene.rank)*25/10);
			s.skill3Start = 5;
			s.skill3End = 5;
			s.element = 1;
			break;
		case 5:
			// Type 5 sets only skill 3 and element, leaving skills 1 and 2 untouched, and uses a
			// different base of (9 + rank) × 20 / 10, so rank 1 gives 20.
			s.skill3Id = (byte)((9+BattleScene.rank)*20/10);
			s.skill3Power = 0;
			s.skill3Start = 0;
			s.skill3End = 0;
			s.element = 0;
			break;
		case 18:
		case 23:
			// Types 18 and 23 start at 160 and fall into the next case, which adds 180, while
			// types 8 and 13 only add 180 to whatever maxHp held. For every type from 6 to 35 the
			// band formulas after this switch replace maxHp, attack and defense, so values set
			// here for those fields do not survive the call.
			s.maxHp = 8 * 20;
			// falls through: shares the stats of kinds 8 and 13
		case 8:
		case 13:
			s.hitBoxX = -18;
			s.hurtTime = 4;
			s.pushFlags = 2;
			s.layer = 3;
			s.attackRange = 48;
			s.maxHp += 9 * 20;
			s.team = 1;
			s.speed = 4;
			s.maxTicks = 300;
			s.cooldown = 54;
			s.idleTime = 30;
			s.attack = 6;
			s.defense = 3;
			s.aggression = 80;
			// The wave is capped at 40 before scaling: wave 5 gives (10 + 10) × 4 / 10 = 8, and
			// any wave from 40 up gives 90 × 4 / 10 = 36.
			s.skill1Id = (byte)((10+2*(BattleScene.waveNumber<40?BattleScene.waveNumber:40))*4/10);
			s.skill1Chance = 40;
			s.skill1Power = 8;
			s.skill1Start = 6;
			s.skill1End = 30;
			s.skill1HitStart = 0;
			s.skill1HitEnd = 40;
			s.skill2Id = (byte)((10+2*(BattleScene.waveNumber<40?BattleScene.waveNumber:40))*6/10);
			s.skill2Chance = 40;
			s.skill2HitStart = 100;
			s.skill2HitEnd = 100;
			break;
		case 20:
		case 25:
			// Types 20 and 25 seed 250 and fall through, so the sum becomes 550; as in the group
			// above, the band formulas below replace it.
			s.maxHp = 25 * 10;
			// falls through: shares the stats of kinds 10 and 15
		case 10:
		case 15:
			s.hitBoxX = -18;
			s.hurtTime = 4;
			s.pushFlags = 2;
			s.layer = 3;
			s.attackRange = 48;
			s.maxHp += 30 * 10;
			s.team = 1;
			s.speed = 3;
			s.maxTicks = 300;
			s.cooldown = 64;
			s.idleTime = 30;
			s.attack = 10;
			s.defense = 9;
			s.aggression = 85;
			// This uses the same wave-capped base as the previous group, with factors 5 and 6:
			// wave 10 gives 30 × 5 / 10 = 15 and 30 × 6 / 10 = 18.
			s.skill1Id = (byte)((10+2*(BattleScene.waveNumber<40?BattleScene.waveNumber:40))*5/10);
			s.skill1Chance = 70;
			s.skill1Power = 0;
			s.skill1Start = 5;
			s.skill1End = 28;
			s.skill1HitStart = 0;
			s.skill1HitEnd = 100;
			s.skill2Id = (byte)((10+2*(BattleScene.waveNumber<40?BattleScene.waveNumber:40))*6/10);
			s.skill2Chance = 40;
			s.skill2Power = 12;
			s.skill2Start = 5;
			s.skill2End = 28;
			s.skill2HitStart = 0;
			s.skill2HitEnd = 100;
			break;
		// Each single-type case from 30 to 34 sets its full field list itself, but its maxHp,
		// attack and defense are replaced by the types 26–35 formula below.
		case 30:
			s.hitBoxX = -18;
			s.hurtTime = 4;
			s.pushFlags = 2;
			s.layer = 3;
			s.attackRange = 48;
			s.maxHp = 120 * 10;
			s.team = 1;
			s.speed = 5;
			s.maxTicks = 300;
			s.cooldown = 64;
			s.idleTime = 30;
			s.attack = 18;
			s.defense = 35;
			s.aggression = 96;
			s.skill1Id = 25;
			s.skill1Chance = 40;
			s.skill1Power = 0;
			s.skill1Start = 0;
			s.skill1End = 0;
			s.skill1HitStart = 0;
			s.skill1HitEnd = 21;
			s.skill2Id = 25;
			s.skill2Chance = 40;
			s.skill2Power = 20;
			s.skill2Start = 9;
			s.skill2End = 17;
			s.skill2HitStart = 0;
			s.skill2HitEnd = 17;
			s.skill3Id = 1000;
			s.skill3Chance = 80;
			s.skill3HitStart = 100;
			s.skill3HitEnd = 100;
			break;
		case 31:
			s.hitBoxX = -18;
			s.hurtTime = 4;
			s.pushFlags = 2;
			s.layer = 3;
			s.attackRange = 48;
			s.maxHp = 400 * 10;
			s.team = 1;
			s.speed = 6;
			s.maxTicks = 300;
			s.cooldown = 64;
			s.idleTime = 30;
			s.attack = 30;
			s.defense = 35;
			s.aggression = 96;
			s.skill1Id = 40;
			s.skill1Power = 0;
			s.skill1Chance = 80;
			s.skill1Start = 0;
			s.skill1End = 0;
			s.skill1HitStart = 0;
			s.skill1HitEnd = 100;
			s.skill2Id = 83*100;
			s.skill2Power = 60;
			s.skill2Chance = 60;
			s.skill2Start = 12;
			s.skill2End = 12;
			s.skill2HitStart = 0;
			s.skill2HitEnd = 100;
			s.skill3Id = 84*100;
			s.skill3Power = -30;
			s.skill3Chance = 40;
			s.skill3Start = 22;
			s.skill3End = 35;
			s.skill3Interval = 3;
			s.skill3HitStart = 0;
			s.skill3HitEnd = 100;
			break;
		case 32:
			s.hitBoxX = -18;
			s.hurtTime = 4;
			s.pushFlags = 2;
			s.layer = 3;
			s.attackRange = 48;
			s.maxHp = 80 * 10;
			s.team = 1;
			s.speed = 5;
			s.maxTicks = 300;
			s.cooldown = 64;
			s.idleTime = 30;
			s.attack = 9;
			s.defense = 9;
			s.aggression = 95;
			s.skill1Id = 10;
			s.skill1Chance = 80;
			s.skill1Power = 1;
			s.skill1Start = 7;
			s.skill1End = 20;
			s.skill1HitStart = 0;
			s.skill1HitEnd = 21;
			s.skill2Id = 15;
			s.skill2Chance = 80;
			s.skill2Power = 0;
			s.skill2Start = 0;
			s.skill2End = 0;
			s.skill2Interval = 1;
			s.skill2HitStart = 0;
			s.skill2HitEnd = 12;
			s.skill3Id = 1500/100;
			s.skill3Chance = 40;
			s.skill3Power = 0;
			s.skill3Start = 0;
			s.skill3End = 0;
			s.skill3Interval = 0;
			s.skill3HitStart = 0;
			s.skill3HitEnd = 0;
			break;
		case 33:
			s.hitBoxX = -18;
			s.hurtTime = 4;
			s.pushFlags = 2;
			s.layer = 3;
			s.attackRange = 48;
			s.maxHp = 30 * 10;
			s.team = 1;
			s.speed = 4;
			s.maxTicks = 300;
			s.cooldown = 50;
			s.idleTime = 30;
			s.attack = 6;
			s.defense = 4;
			s.aggression = 85;
			s.skill1Id = 3;
			s.skill1Power = 10;
			s.skill1Chance = 40;
			s.skill1Start = 2;
			s.skill1End = 17;
			s.skill1HitStart = 100;
			s.skill1HitEnd = 100;
			s.skill2Id = 4;
			s.skill2Power = 0;
			s.skill2Chance = 40;
			s.skill2Start = 0;
			s.skill2End = 0;
			s.skill2HitStart = 100;
			s.skill2HitEnd = 100;
			s.skill3Id = 7800;
			s.skill3Power = 10;
			s.skill3Chance = 60;
			s.skill3Start = 5;
			s.skill3End = 5;
			s.element = 5;
			s.skill3HitStart = 100;
			s.skill3HitEnd = 100;
			// Every call for this type also sets BattleScene.hasHero3, so just initialising such a
			// sprite changes that global flag.
			BattleScene.hasHero3 = true;
			break;
		case 34:
			s.hitBoxX = -18;
			s.hurtTime = 4;
			s.pushFlags = 2;
			s.layer = 3;
			s.attackRange = 48;
			s.maxHp = 40 * 10;
			s.team = 1;
			s.speed = 4;
			s.maxTicks = 300;
			s.cooldown = 50;
			s.idleTime = 30;
			s.attack = 8;
			s.defense = 8;
			s.aggression = 90;
			s.skill1Id = 2;
			s.skill1Power = 0;
			s.skill1Chance = 40;
			s.skill1Start = 0;
			s.skill1End = 0;
			s.skill1HitStart = 100;
			s.skill1HitEnd = 100;
			s.skill2Id = 3;
			s.skill2Power = 10;
			s.skill2Chance = 40;
			s.skill2Start = 25;
			s.skill2End = 29;
			s.skill2HitStart = 100;
			s.skill2HitEnd = 100;
			s.skill3Id = 8000;
			s.skill3Power = 12;
			s.skill3Chance = 60;
			s.skill3Start = 7;
			s.skill3End = 7;
			s.element = 1;
			s.skill3HitStart = 100;
			s.skill3HitEnd = 100;
			// Same side effect as type 33, here on BattleScene.hasHero5.
			BattleScene.hasHero5 = true;
			break;
		// Types 41 to 47 get no HP here, and their pushFlags is forced to 0 after the switch.
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
			s.hitBoxX = -18;
			s.hurtTime = 4;
			s.moveMode = 2;
			s.skill1Interval = 1;
			s.team = 1;
			break;
		case 54:
			s.hitBoxX = -18;
			s.hurtTime = 4;
			s.pushFlags = 2;
			s.skill1Interval = 1;
			s.layer = 3;
			s.maxHp = 10 * 10;
			s.team = 1;
			break;
		case 61:
		case 62:
		case 63:
			s.hitBoxX = -18;
			s.hurtTime = 4;
			s.pushFlags = 2;
			s.skill1Interval = 1;
			s.team = 1;
			break;
		// Types 70–73 and 81–84 are on team 1, while 74–80 below are identical except for team 0;
		// all of them have pushFlags forced to 0 after the switch.
		case 70:
		case 71:
		case 72:
		case 73:
		case 81:
		case 82:
		case 83:
		case 84:
			s.hitBoxX = -18;
			s.hurtTime = 5;
			s.moveMode = 3;
			s.layer = 3;
			s.speed = 20;
			s.team = 1;
			break;
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
			s.hitBoxX = -18;
			s.hurtTime = 5;
			s.moveMode = 3;
			s.layer = 3;
			s.speed = 20;
			s.team = 0;
			break;
		// These types and the group-0 types below are all 85 or above, so the block at the end of
		// the method also gives them the shared hitBoxX, hurtTime, pushFlags, skill1Interval and
		// team; only group comes from here.
		case 86:
		case 114:
		case 115:
		case 124:
		case 126:
		case 146:
		case 147:
		case 148:
		case 149:
			s.group = 2;
			break;
		case 100:
		case 104:
		case 119:
		case 154:
			s.group = 0;
			break;
		}
		// Band 6–35 derives maxHp, attack, defense and experience from BattleScene.waveNumber. At
		// wave 5, maxHp = 50 + (12 + 4 / 4) × 5 = 115, attack is 8, defense is 4 × 1 × 1 / 2 = 2
		// and expValue is 20 × 130 / 100 = 26. Defense stays 0 until wave 5 because wave / 5 is
		// integer division.
		if (s.type < 6 || s.type > 35) {
			if (s.type < 51 || s.type > 54) {
				// nop
			} else {
				// Types 51 to 53 get 100 + 20 × wave (wave 5: 200), and type 54 is then overridden
				// to 30 + 6 × wave (wave 5: 60).
				s.maxHp = 100 + 20*BattleScene.waveNumber;
				if (s.type == 54) {
					s.maxHp = 30 + 6*BattleScene.waveNumber;
				}
			}
		} else {
			s.maxHp = 50 + (12+((BattleScene.waveNumber-1)/4))*BattleScene.waveNumber;
			s.attack = (short)(3 + BattleScene.waveNumber);
			s.defense = (short)(0 + (4*(BattleScene.waveNumber/5)*(BattleScene.waveNumber/5))/2);
			s.expValue = 20*(BattleScene.waveNumber*6 + 100)/100;
			// Survival mode caps defense at 35 and fills hp to the new maxHp. Outside it, wave 0
			// gets half again: maxHp 50 becomes 75 and attack 3 becomes 4 (3 × 3 / 2). At wave 0
			// the (wave − 1) / 4 term is 0, since Java division rounds toward zero.
			if (BattleScene.survivalMode) {
				s.defense = s.defense>35?35:s.defense;
				s.hp = s.maxHp;
				s.pushFlags = 2;
				s.moveMode = 2;
			} else if (BattleScene.waveNumber < 1) {
				s.maxHp = s.maxHp*3/2;
				s.attack = (short)(s.attack*3/2);
			}
		}
		// This runs after the 6–35 band, so for types 16 to 35 these values overwrite the ones
		// just computed. Types 26–35 take twelve times the band HP, 3 more defense and 300 as the
		// experience base: at wave 5 maxHp is 1380 and expValue 390, and survival mode quarters
		// the HP to 345 and caps defense at 40.
		if (s.type < 16 || s.type > 25) {
			if (s.type < 26 || s.type > 35) {
				// nop
			} else {
				s.maxHp = (50 + (12+((BattleScene.waveNumber-1)/4))*BattleScene.waveNumber)*12;
				s.attack = (short)(3 + BattleScene.waveNumber);
				s.defense = (short)(3 + (4*(BattleScene.waveNumber/5)*(BattleScene.waveNumber/5))/2);
				s.expValue = 300*(BattleScene.waveNumber*6 + 100)/100;
				if (BattleScene.survivalMode) {
					s.defense = s.defense>40?40:s.defense;
					s.maxHp /= 4;
					s.hp = s.maxHp;
					s.pushFlags = 2;
					s.moveMode = 2;
				}
			}
		} else {
			// Types 16–25 recompute the band HP, attack and defense, so the wave-0 boost above
			// does not carry over, and they use 60 as the experience base (wave 5: 78). Outside
			// survival, waves 0 and 1 double attack, so wave 1 gives 4 × 2 = 8.
			s.maxHp = 50 + (12+((BattleScene.waveNumber-1)/4))*BattleScene.waveNumber;
			s.attack = (short)(3 + BattleScene.waveNumber);
			s.defense = (short)(0 + (4*(BattleScene.waveNumber/5)*(BattleScene.waveNumber/5))/2);
			s.expValue = 60*(BattleScene.waveNumber*6 + 100)/100;
			if (BattleScene.survivalMode) {
				s.defense = s.defense>35?35:s.defense;
				s.hp = s.maxHp;
				s.pushFlags = 2;
				s.moveMode = 2;
			} else if (BattleScene.waveNumber < 2) {
				s.attack *= 2;
			}
		}
		// Types 41–47 and 70–84 end with pushFlags 0, whatever the switch set.
		if (s.type < 41 || s.type > 47) {
			if (s.type < 70 || s.type > 84) {
				// nop
			} else {
				s.pushFlags = 0;
			}
		} else {
			s.pushFlags = 0;
		}
		// Every type from 85 up gets this shared base after the switch, overwriting those fields
		// if a case set them, while group from the switch is kept.
		if (s.type >= 85) {
			s.hitBoxX = -18;
			s.hurtTime = 4;
			s.pushFlags = 2;
			s.skill1Interval = 1;
			s.team = 1;
		}
	}

	/**
	 * Adjusts a sprite by type from BattleScene state. Types 61–63 depend on the current area's
	 * visit count, types 16–25 scale their existing HP by level, and types 5 and below have their
	 * stats rebuilt from level, rank, selectedRow and heroIndex.
	 */
	public static void applyStartBonus(Sprite s) {
		switch (s.type) {
		case 61:
			// The current area's areaVisits value is read digit-wise: % 10 is the last decimal
			// digit and / 10 is the rest. With a count of 23, type 61 gets pushFlags 0 when its
			// level is at most 3, and types 62 and 63 get it whenever the count is 10 or more.
			if (BattleScene.areaVisits[BattleScene.areaIndex]%10 >= s.level) {
				s.pushFlags = 0;
			}
			break;
		case 62:
		case 63:
			if (BattleScene.areaVisits[BattleScene.areaIndex]/10 > 0) {
				s.pushFlags = 0;
			}
			break;
		}
		if (s.type < 16 || s.type > 25) {
			// nop
		} else if (s.level > 1) {
			// This multiplies the HP already on the sprite, so level 3 gives ×6 and a wave-5 value
			// of 115 becomes 690; level 1 or below leaves it unchanged.
			s.maxHp *= 2*s.level;
		}
		// Replaces maxHp, attack, defense and speed whatever they held, and also sets
		// BattleScene's critChance, maxEnergy and maxCombo.
		if (s.type <= 5) {
			s.level = BattleScene.level;
			s.hitBoxX = -18;
			s.hurtTime = 5;
			s.pushFlags = 2;
			s.layer = 3;
			s.attackRange = 48;
			s.team = 0;
			s.speed = 6;
			// At level 1 maxHp is 100. For rank 4, triangularSum(3) = 5 gives attack 9 and defense
			// 8, and critChance is 10 + 45 / 10 = 14.
			s.maxHp = 80 + s.level*20;
			s.attack = (short)(4 + triangularSum(BattleScene.rank-1));
			s.defense = (short)(3 + triangularSum(BattleScene.rank-1));
			BattleScene.critChance = (byte)(10 + ((BattleScene.rank-1)*15)/10);
			BattleScene.maxEnergy = 100;
			// Rows other than 1 to 4 add nothing and leave maxEnergy at 100.
			switch (BattleScene.selectedRow) {
			case 1:
				s.attack += 3;
				s.defense += 3;
				break;
			case 2:
				s.maxHp += 50;
				BattleScene.maxEnergy = 150;
				s.attack += 8;
				break;
			case 3:
				s.maxHp += 150;
				s.attack += 5;
				BattleScene.critChance += 20;
				break;
			case 4:
				s.maxHp += 300;
				BattleScene.maxEnergy = 200;
				s.attack += 15;
				BattleScene.critChance += 5;
				break;
			}
			// The doubling comes after the row bonus, so hero index 5 on row 4 at level 1 has
			// maxHp (100 + 300) × 2 = 800.
			if (BattleScene.heroIndex == 5) {
				s.speed += 3;
				s.maxHp *= 2;
				s.attack *= 2;
			}
			// maxCombo is three plus one per threshold passed: rank 1 gives 3, rank 4 gives 5, and
			// rank 6 and up give 6.
			BattleScene.maxCombo = 3;
			if (BattleScene.rank > 1) BattleScene.maxCombo++;
			if (BattleScene.rank > 3) BattleScene.maxCombo++;
			if (BattleScene.rank > 5) BattleScene.maxCombo++;
		}
	}

	/**
	 * Sums a step that grows by one after being used as many times as its value, capped at 3 once above 4.
	 */
	public static int triangularSum(int index) {
		int sum, remaining, step, i;
		step = 1;
		remaining = 1;
		i = 0;
		sum = 0;
		// The terms run 1, 2, 2, 3, 3, 3, 4, 4, 4, 4, and from the eleventh on each is 3 because
		// step exceeds 4. So index 3 gives 1 + 2 + 2 = 5, index 10 gives 30 and each further index
		// adds 3, while index 0 or below returns 0.
		for (; i < index; ++i) {
			int term;
			term = step;
			if (step > 4)
				term = 3;
			sum += term;
			--remaining;
			if (remaining <= 0) {
				step++;
				remaining = step;
			}
		}
		return sum;
	}

	public static Effect lookupEntry(short symbol, byte which) {
		return null;
	}

	/**
	 * @return 2 or 0 for requirement 2 with set 1 depending on the kind of type entry 1, -1 otherwise.
	 */
	public static final int checkRequirement(int requirement, int set) {
		switch (requirement) {
		case 2:
			switch (set) {
			case 1:
				return Quests.quests[1].kind == 4 ? 2 : 0;
			}
			// The break leaves the outer switch, so requirement 2 with any set other than 1 also
			// reaches the final return.
			break;
		}
		return -1;
	}

	/** 地图 mapId 中编号为 npcId 的角色的任务：{数目 + 1, 任务编号…}，{1} 表示没有。 */
	public final static int[] collectTargets(int mapId, int npcId) {
		// Slot 0 holds the next free index, starting at 1, so it ends as the number of targets
		// plus one. Every matching talks row contributes all its columns from 3 on, so duplicate
		// rows add their quests twice. Seven slots hold at most six quest numbers in total, and a
		// seventh would index past the array. For example, collectTargets(0, 1) returns {2, 40, 0,
		// 0, 0, 0, 0}.
		int[] out = new int[7];
		out[0] = 1;
		for (int i = 0; i < talks.length; i++) {
			if (talks[i][0] == mapId && talks[i][1] == npcId) {
				for (int j = 3; j < talks[i].length; j++) {
					out[out[0]++] = talks[i][j];
				}
			}
		}
		return out;
	}

	/**
	 * Returns true when any quest collected for the NPC is below 102 and has kind 3.
	 */
	public static boolean hasTypeThreeTarget(int mapId, int npcId) {
		int[] out = collectTargets(mapId, npcId);
		// A count of 1 means no row matched, so false comes back without reading Quests.
		if (out[0] == 1) return false;
		for (int i = 1; i < out[0]; ++i) {
			// The < 102 test runs first, so a quest number of 102 or more is skipped without
			// indexing Quests.quests.
			if (out[i] < 102 && Quests.quests[out[i]].kind == 3) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when any collected quest below 102 has kind 1. Here kind is read before the <
	 * 102 test, so each collected number must be a valid Quests.quests index.
	 */
	public static boolean hasTypeOneTarget(int mapId, int npcId) {
		int[] out = collectTargets(mapId, npcId);
		if (out[0] == 1) return false;
		for (int i = 1; i < out[0]; ++i) {
			if (Quests.quests[out[i]].kind == 1 && out[i] < 102) {
				return true;
			}
		}
		return false;
	}

	public static int parseIndex(String s) {
		return 0;
	}

}
