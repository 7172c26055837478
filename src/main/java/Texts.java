/**
 * 游戏中显示的全部文字。
 */
public class Texts {
	/**
	 * Eight entries for the title menu, in display order.
	 */
	public static final String[] titleMenu = { "继续游戏", "新游戏", "生存模式",
			"游戏记录", "声音设置", "游戏帮助", "关于", "退出" };

	public static final String[] pauseMenu = { "继续游戏", "切换角色", "声音设置",
			"游戏帮助", "返回主菜单" };

	public static final String[] extraMenu = { "原地复活", "立即升级", "放弃" };

	/**
	 * %n% marks a line break for TextBox, so %n%%n% leaves one blank line before the key hint.
	 */
	public static final String[] messages = {
			"开始新游戏将清除原有的进度，确定吗？%n%%n%左软键确定，右软键返回",
			"确定要退出游戏吗？%n%%n%左软键确定，右软键返回",
			"返回主菜单将放弃本关的进度，确定吗？%n%%n%左软键确定，右软键返回",
			"召唤中……" };

	/**
	 * One name per chapter, five in all.
	 */
	public static final String[] chapterNames = { "第一章 觉醒", "第二章 集结",
			"第三章 暗影", "第四章 反击", "第五章 决战" };

	/**
	 * Seven entries: the five chapter texts in chapter order, then an empty string and a locked
	 * text.
	 */
	public static final String[] chapterTexts = {
			"影界的污染兽出现在城市中，光影村的后人穿上了远古的铠甲。",
			"五位铠甲勇士相继觉醒，他们必须学会并肩作战。",
			"影界的势力越来越强，黑暗笼罩了整座城市。",
			"勇士们找到了影界的入口，开始了反击。",
			"最后的决战到来了，拯救地球的重任就在眼前！",
			"",
			"尚未开启" };

	/**
	 * Five chapters of four stages each; the rows follow chapterNames.
	 */
	public static final String[][] stageNames = {
			{ "城市街道", "废弃工厂", "地下通道", "污染河岸" },
			{ "中心广场", "高楼天台", "地铁车站", "港口码头" },
			{ "黑暗森林", "迷雾山谷", "荒废村落", "影之神殿" },
			{ "影界入口", "熔岩洞穴", "冰封峡谷", "雷鸣高塔" },
			{ "影界长廊", "魔王城门", "王座大厅", "最终决战" } };

	/**
	 * Twenty entries laid out flat, four per chapter, in the same order as stageNames read row by
	 * row.
	 */
	public static final String[] stageTexts = {
			"污染兽在街道上横行，击败它们！", "工厂里藏着污染兽的巢穴。",
			"地下通道阴暗潮湿，小心埋伏。", "河岸被严重污染，找出元凶。",
			"广场上聚集了大批污染兽。", "在天台上与空中的敌人作战。",
			"地铁车站被影界占领了。", "码头的货箱之间藏着敌人。",
			"森林中迷失方向的人需要救助。", "山谷中的浓雾遮住了视线。",
			"村落已被废弃，只剩下怪物。", "神殿深处传来邪恶的气息。",
			"穿过入口，进入影界！", "炽热的熔岩中潜伏着强敌。",
			"寒冷的峡谷考验勇士的意志。", "高塔上雷电交加，击败守卫。",
			"长廊两旁是无尽的黑暗。", "魔王城的大门就在眼前。",
			"王座大厅中守卫森严。", "与影界之王的最终决战！" };

	/**
	 * This refers to the same array as stageTexts, so changing an element through either name
	 * changes both.
	 */
	public static final String[] stageIntros = stageTexts;

	public static final String[] stageButtons = { "选择关卡", "召唤铠甲", "开始游戏" };

	public static final String[] survivalButtons = { "生存模式", "召唤铠甲", "开始游戏" };

	/**
	 * All four survival modes use the same label.
	 */
	public static final String[] survivalModes = { "无尽模式", "无尽模式", "无尽模式",
			"无尽模式" };

	/**
	 * Grades from lowest to highest, so the index runs 0 for E up to 5 for S.
	 */
	public static final String[] rankNames = { "E", "D", "C", "B", "A", "S" };

	public static final String[] resultLabels = { "战斗结算", "击败敌人", "击败头目",
			"所用时间", "获得经验", "关卡评价" };

	public static final String[] statLabels = { "等级", "经验", "生命", "攻击", "暴击",
			"连击", "防御", "恭喜", "等级提升了！", "铠甲升级了！", "铠甲等级" };

	public static final String[] survivalLabels = { "生存结算", "坚持波数", "击败敌人",
			"击败头目" };

	public static final String[] mapLegend = { "当前", "已清除", "未清除" };

	/**
	 * Alternates an armor's name with its power, so entries 2i and 2i+1 belong to the same armor,
	 * five armors in all.
	 */
	public static final String[] armorPairs = { "炎龙铠甲", "火焰之力", "风鹰铠甲",
			"疾风之力", "黑犀铠甲", "大地之力", "雪獒铠甲", "冰雪之力", "地虎铠甲",
			"雷霆之力" };

	public static final String[] unlockMessages = {
			"召唤成功！战斗中可在系统菜单中切换角色。", "尚未解锁。", "解锁条件：",
			"通关全部关卡。", "累计击败2000个敌人。", "生存模式坚持30波以上。",
			"所有关卡都获得S评价。" };

	/**
	 * Six roles; the last is the combined form described in the last entry of roleTexts.
	 */
	public static final String[] roleNames = { "炎龙侠", "风鹰侠", "黑犀侠", "雪獒侠",
			"地虎侠", "帝皇侠" };

	/**
	 * Same order as roleNames, one description each.
	 */
	public static final String[] roleTexts = { "炎龙侠：火焰之力，攻守平衡。",
			"风鹰侠：疾风之力，速度飞快。", "黑犀侠：大地之力，力大无穷。",
			"雪獒侠：冰雪之力，防御坚固。", "地虎侠：雷霆之力，攻击凌厉。",
			"帝皇侠：五铠合一，生命和攻击加倍，每关只能召唤一次。" };

	/**
	 * Nine purchase prompts; the first six match storeNames in order.
	 */
	public static final String[] shopTexts = {
			"开启全部关卡，需发送一条短信，信息费2元。确定购买吗？",
			"提升等级上限到25级，铠甲等级上限到20级，信息费2元。确定购买吗？",
			"人物等级提升3级，信息费2元。确定购买吗？",
			"铠甲等级提升2级，信息费2元。确定购买吗？",
			"永久获得双倍经验，信息费2元。确定购买吗？",
			"永久开启帝皇侠，变身后生命不再减少，信息费2元。确定购买吗？",
			"原地复活，生命和能量全满，信息费2元。确定购买吗？",
			"立即提升1级人物等级和1级铠甲等级并复活，信息费2元。确定购买吗？",
			"开启生存模式，信息费2元。确定购买吗？" };

	/**
	 * Six entries parallel to the first six shopTexts, with storeTexts and storeNotices below
	 * using the same order.
	 */
	public static final String[] storeNames = { "开启关卡", "等级上限", "等级提升",
			"铠甲提升", "双倍经验", "帝皇侠" };

	public static final String[] storeTexts = { "开启全部关卡。", "提升等级上限和铠甲等级上限。",
			"人物等级提升3级。", "铠甲等级提升2级。", "获得的经验加倍。", "帝皇侠变身后生命不再减少。" };

	public static final String[] storeNotices = { "已经开启全部关卡", "已经提升了上限",
			"已经达到等级上限", "已经达到铠甲上限", "已经获得双倍经验", "已经开启帝皇侠" };

	public static final String[] itemNames = { "攻击提升", "防御提升", "速度提升",
			"能量全满", "生命全满" };

	/**
	 * Entry 0 is the unknown speaker shown as question marks; the rest are named characters.
	 */
	public static final String[] speakerNames = { "？？？", "炎龙侠", "风鹰侠", "黑犀侠",
			"雪獒侠", "地虎侠", "村民", "老人", "影界使者", "污染兽", "少女", "博士", "影界之王" };

	/** 剧本台词（GameData.scripts 的第二项）。 */
	public static final String[] scriptLines = {
			"你终于来了！影界的污染兽已经闯进城里，街上的人都逃散了。",
			"老人家，我该怎么做？",
			"穿上远古的铠甲，去东边的街道把它们全部消灭！",
			"东边的街道上全是污染兽，它们的头目就藏在最里面，千万小心。",
			"放心吧，交给我！" };

	/** 过场中的对白（动作 -10 的参数）。 */
	public static final String[] dialogTexts = {
			"光影村外，天色突然暗了下来。远处传来阵阵怪叫，村口的老人正焦急地张望着，似乎在等待着什么人的到来。%n%传说中，只有光影村的后人才能唤醒沉睡千年的铠甲……" };

	/** 左下角的提示（动作 -9 的参数）。 */
	public static final String[] hintTexts = { "走到老人面前按5键对话" };

	/** 任务名称，下标为任务编号 - 40。 */
	public static final String[] questNames = { "清除污染兽" };

	/** 交任务时的话，下标为任务编号 - 40；空串表示不用回报。 */
	public static final String[] questReports = { "街道上的污染兽都被消灭了，谢谢你！" };
}
