import javax.microedition.lcdui.Graphics;

/**
 * 地图上的角色、道具、子弹与菜单按钮。（骨架：待实现）
 */
public class Sprite {
	public short type;
	public SpriteSet set;
	public int x;
	public int y;
	public int prevX;
	public int prevY;
	public byte state;
	public byte dir = 1;
	public byte lastDir = 1;
	public int frame;
	public int anim;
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

	public Sprite(short type) {
		this.init(type);
	}

	public void init(short type) {
		this.type = type;
	}

	public void bind(SpriteSet set) {
		this.set = set;
	}

	public void reloadFrames() {
	}

	public void setAnimation(int n) {
		this.anim = n;
		this.frame = 0;
	}

	public int facing() {
		return this.dir == 3 ? 1 : 0;
	}

	public void update() {
	}

	public int[] box(int kind) {
		return new int[4];
	}

	public void draw(Graphics g, int camX, int camY) {
	}
}
