/*
 * Maps sprite types to image names, default collision groups, body widths and per-animation frame
 * counts, and keeps one set's type-to-image table. setTable registers each type's sheet name with
 * ImageBank and stores the returned index. image searches the types in order and returns the
 * bank's current image, or null when that image is not loaded yet or the type is absent. release
 * drops the references that setTable took.
 */
import javax.microedition.lcdui.Image;

/**
 * 一组角色类型共用的图片与动画数据。setTable 登记各类型的图片（由 ImageBank.flush 载入）。
 */
public class SpriteSet {
	public short[] types = new short[0];
	private int[] sheets = new int[0];

	/** 轻攻击的出招帧；此后主角可接下一段连击。 */
	static final int HIT_FRAME = 2;

	/**
	 * 各类角色每个动画的帧数，下标是动画编号 0..38（见 Sprite）：
	 * 0 无，1-2 站立，3-4 行走，5-16 六段连击，17-18 受击，19-20 死亡，21-26 三个技能，
	 * 27-34 不用，35-36 倒地，37-38 起身。技能帧数不少于该类 skillNEnd + 1。
	 * 敌人倒地加死亡不短于 BattleScene.lastHitTimer 的 30 帧：血条显示期间其槽位不让给子弹。
	 */
	static final byte[][] FRAMES = {
		// 0 主角
		{ 1, 4, 4, 4, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 12, 12, 20, 20, 30, 30, 12, 12,
			4, 4, 4, 4, 4, 4, 4, 4, 10, 10, 8, 8 },
		// 1 小兵与精英（6-25）
		{ 1, 4, 4, 4, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 20, 20, 32, 32, 32, 32, 10, 10,
			4, 4, 4, 4, 4, 4, 4, 4, 10, 10, 8, 8 },
		// 2 头目（26-35）
		{ 1, 4, 4, 4, 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 4, 20, 20, 24, 24, 30, 30, 36, 36,
			4, 4, 4, 4, 4, 4, 4, 4, 12, 12, 8, 8 },
		// 3 道具、障碍、NPC、按钮：循环
		{ 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 8, 8, 4, 4, 4, 4, 4, 4,
			4, 4, 4, 4, 4, 4, 4, 4, 8, 8, 4, 4 },
		// 4 子弹（70-84）：播完即消失
		{ 1, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 4, 4, 12, 12, 12, 12, 12, 12,
			12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 }
	};

	static int length(int type, int anim) {
		// Types outside the listed ranges use row 3. An anim index out of range counts as 1 frame,
		// so that animation ends on the next update.
		int k = 3;
		if (type >= 0 && type <= 5) {
			k = 0;
		} else if (type >= 6 && type <= 25) {
			k = 1;
		} else if (type >= 26 && type <= 35) {
			k = 2;
		} else if (type >= 70 && type <= 84) {
			k = 4;
		}
		return anim >= 0 && anim < FRAMES[k].length ? FRAMES[k][anim] : 1;
	}

	/** 图片名：主角 0-5 按 switchHero 的图，6-15 小兵，16-25 精英，26-35 头目，道具，子弹，NPC，出口 161，按钮 162。 */
	static String sheet(int type) {
		// Any type not matched below, for example 64..69 or 85..160, falls back to the npc sheet.
		switch (type) {
		case 0:
			return "hero1_1";
		case 1:
			return "hero2_1";
		case 2:
			return "hero4";
		case 3:
			return "hero3_1";
		case 4:
			return "hero5_1";
		case 5:
			return "hero6";
		case 161:
			return "chukou";
		case 162:
			return "anniu";
		}
		if (type >= 6 && type <= 15) {
			return "guai1";
		}
		if (type >= 16 && type <= 25) {
			return "guai2";
		}
		if (type >= 26 && type <= 35) {
			return "boss1";
		}
		if (type >= 36 && type <= 63) {
			return "daoju";
		}
		if (type >= 70 && type <= 84) {
			return "zidan";
		}
		return "npc";
	}

	/** 默认分组（见 BattleScene.collisionRule）：0 主角，2 敌人与道具，3 NPC，4 出口，5 障碍，6/7 子弹。 */
	static int group(int type) {
		// Types 48..50, 64..69, 160, 162 and above, and negative types all fall through to group
		// 10.
		if (type >= 0 && type <= 5) {
			return 0;
		}
		if (type >= 6 && type <= 47) {
			return 2;
		}
		if (type >= 51 && type <= 63) {
			return 5;
		}
		if (type >= 70 && type <= 84) {
			return 7;
		}
		if (type == 161) {
			return 4;
		}
		if (type >= 85 && type < 160) {
			return 3;
		}
		return 10;
	}

	static int bodyWidth(int type) {
		// box(50) centres this width on x, so a boss at x 100 spans 90..110.
		if (type >= 26 && type <= 35) {
			return 20;
		}
		if (type == 161) {
			return 16;
		}
		return type <= 35 ? 14 : 12;
	}

	public void setTable(int n, short[] types) {
		// Only the first n types are copied, so the argument must hold at least n. Call release
		// before replacing a table, or the old sheets stay referenced.
		this.types = new short[n];
		System.arraycopy(types, 0, this.types, 0, n);
		this.sheets = new int[n];
		for (int i = 0; i < n; i++) {
			this.sheets[i] = ImageBank.load(sheet(types[i]));
		}
	}

	/** 释放 setTable 登记的图片。 */
	void release() {
		for (int i = 0; i < this.sheets.length; i++) {
			ImageBank.unload(this.sheets[i]);
		}
		this.sheets = new int[0];
		this.types = new short[0];
	}

	Image image(int type) {
		for (int i = 0; i < this.types.length; i++) {
			if (this.types[i] == type) {
				return ImageBank.images[this.sheets[i]];
			}
		}
		return null;
	}
}
