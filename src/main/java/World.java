/*
 * Builds and holds one area's tile grid, sprites and waypoints from the GameData tables. loadMap
 * registers sprite types and creates actors, pool slots and waypoints. loadLayer(0) then copies
 * the tiles and loadLayer(1) flushes the image bank. prepare places the hero at the entry
 * waypoint. Movement code asks clampMove, which walks a box pixel by pixel against blocked and
 * tileAt. Tiles are 16 pixels square, so the shifts of 4 turn pixels into cells.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 一个区域的地图：图块、角色、路点与特效。数据见 GameData.maps / actors / mapWaypoints。
 * sprites[0] 是主角，1..npcCount-1 是地图上的角色，其后是 GameData.bulletPoolSize 个子弹池空位。
 */
public class World {
	public int cols;
	public int rows;
	public int colShift = 4;
	public int rowShift = 4;
	public int tileWidth = 16;
	public int tileHeight = 16;
	public int layerCount;
	public Sprite[] sprites = new Sprite[0];
	public int heroId;
	public int npcCount;
	public Waypoint[] waypoints = new Waypoint[0];
	public int waypointCount;
	public Effect[] effects = new Effect[10];
	public Camera camera = new Camera();
	public SpriteSet iconSet = new SpriteSet();

	private SpriteSet set = new SpriteSet();
	private byte[] tiles = new byte[0];
	private int mapId;

	/** 子弹池可能出现的类型：道具与子弹。 */
	private static final short[] POOL_TYPES = { 41, 42, 43, 44, 45, 46, 47, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
			81, 82, 83, 84 };

	public World() {
		this.camera.world = this;
		for (int i = 0; i < 10; i++) {
			this.effects[i] = new Effect(this);
		}
	}

	/**
	 * 载入编号为 name 的区域：建立角色、子弹池与路点，登记图片（载入在 loadLayer 中）；区域还没离开过时开始它的进入事件。
	 * 生存模式的地图 100 存放在 GameData.survivalMap，并把各波的敌人类型填进 BattleScene.spawnTableA/B/C。
	 */
	public void loadMap(String name) {
		// Earlier sprites and registered types are dropped before the new area is built.
		this.release();
		this.mapId = Integer.parseInt(name);
		byte[] spawn = new byte[0];
		if (this.mapId == 100) {
			this.mapId = GameData.survivalMap;
			spawn = GameData.survivalSpawns;
			// The survival spawn bytes must hold the three tables back to back, A then B then C,
			// at least as long as their summed sizes.
			System.arraycopy(spawn, 0, BattleScene.spawnTableA, 0, BattleScene.spawnTableASize);
			System.arraycopy(spawn, BattleScene.spawnTableASize, BattleScene.spawnTableB, 0, BattleScene.spawnTableBSize);
			System.arraycopy(spawn, BattleScene.spawnTableASize + BattleScene.spawnTableBSize, BattleScene.spawnTableC, 0,
					BattleScene.spawnTableCSize);
		}
		// Map header bytes are cols, rows, area index and spawn Y; the tile grid starts at offset
		// 4.
		byte[] mapData = GameData.maps[this.mapId];
		this.cols = mapData[0];
		this.rows = mapData[1];
		BattleScene.areaIndex = mapData[2];
		BattleScene.spawnY = mapData[3];
		short[][] actorRows = GameData.actors[this.mapId];
		this.heroId = 0;
		this.npcCount = actorRows.length + 1;
		this.sprites = new Sprite[this.npcCount + GameData.bulletPoolSize];
		// Type table layout: six hero types, then one per actor, then the pool types, then the
		// spawn types. Three actors and no spawns give 6 + 3 + 22 = 31 entries.
		short[] types = new short[6 + actorRows.length + POOL_TYPES.length + spawn.length];
		for (int i = 0; i < 6; i++) {
			types[i] = GameData.heroTypes[i];
		}
		for (int i = 0; i < actorRows.length; i++) {
			types[6 + i] = actorRows[i][0];
		}
		System.arraycopy(POOL_TYPES, 0, types, 6 + actorRows.length, POOL_TYPES.length);
		for (int i = 0; i < spawn.length; i++) {
			types[6 + actorRows.length + POOL_TYPES.length + i] = spawn[i];
		}
		this.set.setTable(types.length, types);
		// Only the first three pool types are registered in the icon set.
		this.iconSet.setTable(3, POOL_TYPES);
		// The hero is created unbound here; prepare binds it, or a kept hero from HeroData, to the
		// set.
		this.sprites[0] = new Sprite(GameData.heroTypes[BattleScene.heroIndex]);
		for (int i = 0; i < actorRows.length; i++) {
			Sprite s = new Sprite(actorRows[i][0]);
			s.bind(this.set);
			// Actor row columns: 0 type, 1 x, 2 y, 3 id, 4 dropFlag, 5 level, 6 to 9 trigger
			// action, param, target and condition (action -1 means no trigger), 10 respawn timer.
			s.x = actorRows[i][1];
			s.y = actorRows[i][2];
			s.id = actorRows[i][3];
			s.dropFlag = actorRows[i][4];
			s.level = (byte) actorRows[i][5];
			if (actorRows[i][6] != -1) {
				s.trigger.action = actorRows[i][6];
				s.trigger.param = actorRows[i][7];
				s.trigger.targetId = actorRows[i][8];
				s.trigger.condition = actorRows[i][9];
				s.trigger.status = 1;
			}
			GameData.initUnitStats(s);
			GameData.applyStartBonus(s);
			// Health is filled after the stats and start bonus are applied, so every actor starts
			// at its full maxHp.
			s.hp = s.maxHp;
			s.respawnTimer = actorRows[i][10];
			if (s.respawnTimer > 0) {
				// An actor with a respawn delay starts in state 0.
				s.state = 0;
			}
			if (s.team == 1 && s.type <= 35) {
				// Team 1 actors of type 35 or lower are set to face left (dir 3).
				s.dir = 3;
			}
			s.setAnimation(1 + s.facing());
			this.sprites[1 + i] = s;
		}
		for (int i = this.npcCount; i < this.sprites.length; i++) {
			// The pool slots after the actors get type -1 and share the area's sprite set.
			this.sprites[i] = new Sprite((short) -1);
			this.sprites[i].bind(this.set);
		}
		short[][] waypointRows = GameData.mapWaypoints[this.mapId];
		this.waypointCount = waypointRows.length;
		this.waypoints = new Waypoint[waypointRows.length];
		for (int i = 0; i < waypointRows.length; i++) {
			this.waypoints[i] = new Waypoint();
			this.waypoints[i].id = waypointRows[i][0];
			this.waypoints[i].x = waypointRows[i][1];
			this.waypoints[i].y = waypointRows[i][2];
			this.waypoints[i].next = waypointRows[i][3];
		}
		this.layerCount = 2;
		for (int i = 0; i < GameData.mapEvents.length; i++) {
			// Every event row for this map is started, but only while the area's visit count is
			// below 10.
			if (GameData.mapEvents[i][0] == this.mapId && BattleScene.areaVisits[BattleScene.areaIndex] < 10) {
				Hud.start(GameData.mapEvents[i][1]);
			}
		}
	}

	/** 第 0 层：图块；第 1 层：载入登记的图片。 */
	public void loadLayer(int i) {
		if (i == 0) {
			byte[] mapData = GameData.maps[this.mapId];
			this.tiles = new byte[this.cols * this.rows];
			// Copies cols*rows tile bytes in row-major order, so loadMap must already have set
			// cols and rows.
			System.arraycopy(mapData, 4, this.tiles, 0, this.tiles.length);
		} else if (i == 1) {
			GameCanvas.imageBank.flush();
		}
	}

	/** 把主角（HeroData.hero，或新建的主角）放到入口 BattleScene.entryPoint（路点编号，找不到时用第一个路点）。 */
	public void prepare(int n, boolean b) {
		Sprite h = HeroData.hero;
		if (h == null) {
			h = this.sprites[this.heroId];
		}
		h.bind(this.set);
		this.sprites[this.heroId] = h;
		// There must be at least one waypoint. If several share the entry id, the last match wins;
		// if none matches, waypoint 0 is used.
		Waypoint entry = this.waypoints[0];
		for (int i = 0; i < this.waypointCount; i++) {
			if (this.waypoints[i].id == BattleScene.entryPoint) {
				entry = this.waypoints[i];
			}
		}
		h.x = entry.x;
		h.y = entry.y;
		h.prevX = h.x;
		h.prevY = h.y;
		h.dir = 1;
		h.lastDir = 1;
		// Current health is saved around the stat reset so that moving between areas keeps the
		// hero's damage.
		int hp = h.hp;
		GameData.initUnitStats(h);
		GameData.applyStartBonus(h);
		h.hp = hp;
		h.state = 2;
		h.setAnimation(1);
	}

	public void reset() {
		this.release();
	}

	public void release() {
		this.set.release();
		this.iconSet.release();
		this.sprites = new Sprite[0];
		this.npcCount = 0;
		this.waypointCount = 0;
	}

	public void draw(Graphics g, int layer, int camX, int camY) {
		g.setClip(0, 0, 176, 208);
		// Only the visible cells are drawn. With camX 40 the columns run from 2 to (40 + 175) >> 4
		// = 13, clamped to the map.
		int c0 = Math.max(0, camX >> this.colShift);
		int c1 = Math.min(this.cols - 1, (camX + 175) >> this.colShift);
		// Rows start at camY + 32 rather than camY and end at camY + 175.
		int r0 = Math.max(0, (camY + 32) >> this.rowShift);
		int r1 = Math.min(this.rows - 1, (camY + 175) >> this.rowShift);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				int t = this.tiles[r * this.cols + c];
				int px = (c << this.colShift) - camX;
				int py = (r << this.rowShift) - camY;
				if (t == 1) {
					g.setColor(0x707070);
					g.fillRect(px, py, this.tileWidth, this.tileHeight);
					g.setColor(0x404040);
					g.drawRect(px, py, this.tileWidth - 1, this.tileHeight - 1);
				} else if (t == 8) {
					g.setColor(0x2050c0);
					g.fillRect(px, py, this.tileWidth, this.tileHeight);
				} else {
					// Open ground alternates two greens in a checkerboard by the parity of row
					// plus column.
					g.setColor(((r + c) & 1) == 0 ? 0x3a6b35 : 0x356030);
					g.fillRect(px, py, this.tileWidth, this.tileHeight);
				}
			}
		}
	}

	/** 点 (px, py) 处的图块；地图外算作墙（1）。 */
	public int tileAt(int px, int py) {
		// Negative coordinates are caught before shifting, because >> keeps the sign and would
		// produce a negative index.
		if (px < 0 || py < 0) {
			return 1;
		}
		int c = px >> this.colShift;
		int r = py >> this.rowShift;
		if (c >= this.cols || r >= this.rows) {
			return 1;
		}
		return this.tiles[r * this.cols + c];
	}

	/**
	 * 盒子 box {x, y, w, h} 朝 dir（0 上 1 右 2 下 3 左）最多能走多远（不超过 step）。
	 * moveMode：0 图块 1、8 与地图边缘挡路；1 不受阻挡；2 只有地图边缘挡路；3 图块 1 与边缘挡路（子弹飞过水面）。
	 */
	public int clampMove(int id, int[] box, int dir, int step, int moveMode) {
		if (moveMode == 1) {
			return step;
		}
		// Any dir other than 0 to 3 leaves both deltas at zero.
		int dx = dir == 1 ? 1 : dir == 3 ? -1 : 0;
		int dy = dir == 2 ? 1 : dir == 0 ? -1 : 0;
		int n = 0;
		while (n < step) {
			// Each pass tests the box moved n + 1 pixels, so the result is the last offset that
			// did not collide. For box {100, 60, 14, 8} moving right with a wall at x 128 in row
			// 3, offset 15 puts the right edge on 128 and the result is 14.
			int bx = box[0] + dx * (n + 1);
			int by = box[1] + dy * (n + 1);
			// Only the leading edge is tested: a single column for horizontal moves, or a single
			// row across the full width for vertical ones.
			int x0 = dx > 0 ? bx + box[2] - 1 : bx;
			int x1 = dx < 0 ? bx : bx + box[2] - 1;
			int y0 = dy > 0 ? by + box[3] - 1 : by;
			int y1 = dy < 0 ? by : by + box[3] - 1;
			if (this.blocked(dir, x0, y0, x1, y1, moveMode)) {
				break;
			}
			n++;
		}
		return n;
	}

	/** 盒子前沿 (x0, y0)-(x1, y1) 是否碰到边缘或挡路的图块。 */
	private boolean blocked(int dir, int x0, int y0, int x1, int y1, int moveMode) {
		// Only the map edge in the direction of motion is checked, so a box already past another
		// edge is not stopped by it.
		if (dir == 0 && y0 < 0 || dir == 1 && x1 >= this.cols << this.colShift || dir == 2
				&& y1 >= this.rows << this.rowShift || dir == 3 && x0 < 0) {
			return true;
		}
		if (moveMode == 2) {
			return false;
		}
		for (int r = y0 >> this.rowShift; r <= y1 >> this.rowShift; r++) {
			for (int c = x0 >> this.colShift; c <= x1 >> this.colShift; c++) {
				// Cell indices are turned back into pixel positions so tileAt applies its
				// out-of-map rule.
				int t = this.tileAt(c << this.colShift, r << this.rowShift);
				// Tile 1 blocks in every checked mode, while tile 8 blocks in every mode except 3.
				if (t == 1 || t == 8 && moveMode != 3) {
					return true;
				}
			}
		}
		return false;
	}
}
