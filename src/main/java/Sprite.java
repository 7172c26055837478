/*
 * Holds one map entity's position, stats, trigger and animation state. update advances the frame.
 * When the animation length from SpriteSet.length runs out, finished actions return to standing
 * and a hit unit with no hp starts dying. A dying unit becomes state 0 (gone), and other
 * animations loop, or end for bullets. box builds collision rectangles from type, state and frame,
 * and draw renders with the camera offset, with a grey block when no image is bound.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图上的角色、道具、子弹与菜单按钮。
 * 动画编号见 BattleScene.setState：0 无，1+f 站立，3+f 行走，5+f.. 连击，17+f 受击，19+f 死亡，
 * 21/23/25+f 技能，35+f 倒地，37+f；f = facing()，0 向右 1 向左。各动画帧数见 SpriteSet.FRAMES。
 */
public class Sprite {
	public short type;
	public SpriteSet set;
	public int x;
	public int y;
	public int prevX;
	public int prevY;
	public byte state;
	/**
	 * dir 1 and 3 are the horizontal directions read by facing; other values keep the last
	 * horizontal one.
	 */
	public byte dir = 1;
	public byte lastDir = 1;
	public int frame;
	public int anim;
	/**
	 * Reused body box returned by box(50); callers get this same array, so its contents change on
	 * the next call.
	 */
	public int[] bounds = new int[4];
	public short id = -1;
	public Trigger trigger = new Trigger();
	public int hp;
	public int maxHp;
	public short attack;
	public short defense;
	public int speed;
	public int expValue;
	public byte level;
	public byte element;
	public byte team;
	public int group;
	public int layer;
	public int pushFlags;
	public int moveMode;
	public int hurtTime;
	public int hitBoxX;
	public int attackRange;
	public int aggression;
	public int idleTime;
	public int idleTimer;
	public int cooldown;
	public int respawnTimer;
	/** 各类型的 300（GameData.initUnitStats），战斗代码不读。 */
	public int maxTicks;
	public byte spawnState = 2;
	public int invincible;
	public boolean locked;
	public boolean wasHit;
	public boolean contactDamage;
	public int dropFlag;
	public int questMark = -1;
	public int targetX = -1;
	public int targetY;
	public int attackTarget = -1;
	public int lockTarget = -1;
	public short waypoint = -1;
	public int pierce;
	public byte velX;
	public byte velY;
	public int knockbackY;
	public int skill1Id;
	public byte skill1Power;
	public int skill1Start;
	public int skill1End;
	public int skill1Chance;
	public int skill1HitStart;
	public int skill1HitEnd;
	public int skill1Interval = 1;
	public int skill2Id;
	public byte skill2Power;
	public int skill2Start;
	public int skill2End;
	public int skill2Chance;
	public int skill2HitStart;
	public int skill2HitEnd;
	public int skill2Interval = 1;
	public int skill3Id;
	public byte skill3Power;
	public int skill3Start;
	public int skill3End;
	public int skill3Chance;
	public int skill3HitStart;
	public int skill3HitEnd;
	public int skill3Interval = 1;

	/**
	 * Reused attack box for box(51) and box(52); a width of 0 means no active hit.
	 */
	private int[] hit = new int[4];

	public Sprite(short type) {
		this.init(type);
	}

	/** 按类型恢复默认值；取出的角色处于站立状态（state 2）。 */
	public void init(short type) {
		this.type = type;
		// Negative types start in state 0, which update and draw skip.
		this.state = (byte) (type < 0 ? 0 : 2);
		this.dir = 1;
		this.lastDir = 1;
		this.frame = 0;
		this.anim = 0;
		this.id = -1;
		this.trigger = new Trigger();
		this.hp = 0;
		this.maxHp = 0;
		this.attack = 0;
		this.defense = 0;
		this.speed = 0;
		this.expValue = 0;
		this.level = 1;
		this.element = 0;
		// Types 6..47 get team 1; all others get team 0.
		this.team = (byte) (type >= 6 && type <= 47 ? 1 : 0);
		this.group = SpriteSet.group(type);
		this.layer = 0;
		this.pushFlags = 0;
		this.moveMode = 0;
		this.hurtTime = 4;
		this.hitBoxX = 0;
		this.attackRange = 48;
		this.aggression = 0;
		this.idleTime = 0;
		this.idleTimer = 0;
		this.cooldown = 0;
		this.respawnTimer = 0;
		this.spawnState = 2;
		this.invincible = 0;
		this.locked = false;
		this.wasHit = false;
		this.contactDamage = false;
		this.dropFlag = 0;
		this.questMark = -1;
		this.targetX = -1;
		this.targetY = 0;
		this.attackTarget = -1;
		this.lockTarget = -1;
		this.waypoint = -1;
		this.pierce = 0;
		this.velX = 0;
		this.velY = 0;
		this.knockbackY = 0;
		this.skill1Id = this.skill2Id = this.skill3Id = 0;
		this.skill1Power = this.skill2Power = this.skill3Power = 0;
		this.skill1Start = this.skill1End = this.skill2Start = this.skill2End = this.skill3Start = this.skill3End = 0;
		this.skill1Chance = this.skill2Chance = this.skill3Chance = 0;
		this.skill1HitStart = this.skill1HitEnd = this.skill2HitStart = this.skill2HitEnd = 0;
		this.skill3HitStart = this.skill3HitEnd = 0;
		this.skill1Interval = this.skill2Interval = this.skill3Interval = 1;
	}

	public void bind(SpriteSet set) {
		this.set = set;
	}

	/** 类型改变后（换主角）从头播放当前动画。 */
	public void reloadFrames() {
		this.frame = 0;
	}

	public void setAnimation(int n) {
		this.anim = n;
		this.frame = 0;
	}

	/** 0 向右，1 向左；上下移动时保持最后的左右朝向。 */
	public int facing() {
		if (this.dir == 1 || this.dir == 3) {
			this.lastDir = this.dir;
		}
		return this.lastDir == 3 ? 1 : 0;
	}

	/** 前进一帧；动画播完时切换状态。 */
	public void update() {
		// The previous position is saved before the early return, so inactive sprites also record
		// it every frame.
		this.prevX = this.x;
		this.prevY = this.y;
		if (this.state == 0) {
			return;
		}
		this.frame++;
		// A hero (type 0..5) in state 4 from frame 3 on, just past the light-attack hit frame,
		// tells BattleScene that the next combo input may follow.
		if (this.type <= 5 && this.state == 4 && this.frame >= SpriteSet.HIT_FRAME + 1) {
			BattleScene.comboReady = 1;
		}
		// Nothing else changes until the frame count is reached. For example, a hero standing in
		// anim 1 has 4 frames, so the fourth update resets frame to 0.
		if (this.frame < SpriteSet.length(this.type, this.anim)) {
			return;
		}
		boolean bullet = this.type >= 70 && this.type <= 84;
		switch (this.state) {
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
		case 12:
			this.stand();
			break;
		// State 11: a unit with hp left stands up again, and one with hp 0 plays the death
		// animation as state 6.
		case 11:
			if (this.hp > 0) {
				this.stand();
			} else {
				this.state = 6;
				this.setAnimation(19 + this.facing());
			}
			break;
		case 6:
			this.state = 0;
			this.setAnimation(0);
			break;
		default:
			// Bullets vanish after one pass of their animation; any other state loops it.
			if (bullet) {
				this.state = 0;
				this.setAnimation(0);
			} else {
				this.frame = 0;
			}
			break;
		}
	}

	private void stand() {
		this.state = 2;
		this.setAnimation(1 + this.facing());
	}

	/** 50 身体，51 轻攻击，52 重攻击（不在出招帧时为空）：{x, y, w, h}。 */
	public int[] box(int kind) {
		if (kind == 50) {
			int w = SpriteSet.bodyWidth(this.type);
			this.bounds[0] = this.x - w / 2;
			this.bounds[1] = this.y - 8;
			this.bounds[2] = w;
			this.bounds[3] = 8;
			return this.bounds;
		}
		this.hit[2] = 0;
		this.hit[3] = 0;
		boolean on = false;
		if (this.type >= 70 && this.type <= 84) {
			// Bullets hit only while state > 1, and only for the matching kind: types 76..80
			// answer 52 and the rest answer 51. The box is 16 by 16, centred on x and starting 12
			// above y.
			on = (kind == 52) == (this.type >= 76 && this.type <= 80) && this.state > 1;
			if (on) {
				this.hit[0] = this.x - 8;
				this.hit[1] = this.y - 12;
				this.hit[2] = 16;
				this.hit[3] = 16;
			}
			return this.hit;
		}
		if (kind == 51) {
			// A light attack is active on exactly one frame, HIT_FRAME (2).
			on = this.state == 4 && this.frame == SpriteSet.HIT_FRAME;
		} else if (this.state == 7) {
			on = this.skillHits(this.skill1Id, this.skill1Start, this.skill1End);
		} else if (this.state == 8) {
			on = this.skillHits(this.skill2Id, this.skill2Start, this.skill2End);
		} else if (this.state == 9) {
			on = this.skillHits(this.skill3Id, this.skill3Start, this.skill3End);
		}
		if (on) {
			// The box reaches in front of the sprite. With the default attackRange of 48 it is 40
			// wide: x to x+40 when facing right, or x-40 to x when facing left.
			int reach = this.attackRange - 8;
			this.hit[0] = this.facing() == 0 ? this.x : this.x - reach;
			this.hit[1] = this.y - 12;
			this.hit[2] = reach;
			this.hit[3] = 16;
		}
		return this.hit;
	}

	/** 近身技能（编号不是子弹、也不是闪避 1000）在 start..end 帧出招。 */
	private boolean skillHits(int skillId, int start, int end) {
		// Both ends are inclusive: start 3 and end 5 give a box on frames 3, 4 and 5 only.
		return skillId > 0 && skillId != 1000 && (skillId < 7000 || skillId > 8400) && this.frame >= start
				&& this.frame <= end;
	}

	public void draw(Graphics g, int camX, int camY) {
		if (this.state == 0) {
			return;
		}
		int sx = this.x - camX;
		int sy = this.y - camY;
		Image img = this.set == null ? null : this.set.image(this.type);
		int w = img == null ? 16 : img.getWidth();
		int h = img == null ? 16 : img.getHeight();
		// Units are characters (types up to 35) and NPCs (85..159); they are drawn standing on y,
		// while other types are centred on it.
		boolean unit = this.type <= 35 || this.type >= 85 && this.type < 160;
		if (unit && (this.state == 6 || this.state == 11)) {
			// 倒地：平躺在地上
			g.setColor(img == null ? 0x808080 : 0x606060);
			// Width and height swap so the body lies flat: h wide and a third of w tall, centred
			// on x and ending at y.
			g.fillRect(sx - h / 2, sy - w / 3, h, w / 3);
			return;
		}
		int left = sx - w / 2;
		int top = unit ? sy - h : sy - h / 2;
		if (img != null) {
			// Anchor 20 is TOP|LEFT, so left and top are the image's corner.
			g.drawImage(img, left, top, 20);
		} else {
			g.setColor(0x808080);
			g.fillRect(left, top, w, h);
		}
		if (unit) {
			// 朝向：面朝一侧画一条眼线；受击时描红边
			g.setColor(0xffffff);
			g.fillRect(this.facing() == 0 ? sx + w / 2 - 5 : left + 1, top + 6, 4, 2);
			if (this.state == 5) {
				g.setColor(0xff0000);
				g.drawRect(left, top, w - 1, h - 1);
			}
			// The active attack box, light first and then skill, is outlined in yellow at its map
			// position shifted by the camera.
			int[] a = this.box(51);
			if (a[2] == 0) {
				a = this.box(52);
			}
			if (a[2] > 0) {
				g.setColor(0xffff00);
				g.drawRect(a[0] - camX, a[1] - camY, a[2] - 1, a[3] - 1);
			}
		} else if (this.type == 162 && this.anim > 1) {
			g.setColor(0xffffff);
			g.drawRect(left, top, w - 1, h - 1);
		}
	}
}
