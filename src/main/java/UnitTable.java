public final class UnitTable {
	private static final short[][][] emptyTable = new short[0][][];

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
		switch (s.kind) {
		case 0:
			s.hp = 7500;
			s.power = (byte)((8+2*Game.rank)*7/10);
			s.sight = 16;
			s.reach = 16;
			s.defense = (byte)((8+2*Game.rank)*5/10);
			s.speed = 1;
			s.castDelay = 2;
			s.attackFrames = 13;
			s.value = 7600;
			s.gold = (byte)((8+2*Game.rank)*25/10);
			s.moveRate = 3;
			s.moveRange = 3;
			s.counterKind = 4;
			break;
		case 1:
			s.hp = 7400;
			s.power = (byte)((8+2*Game.rank)*8/10);
			s.sight = 18;
			s.reach = 18;
			s.defense = (byte)((8+2*Game.rank)*10/10);
			s.speed = 10;
			s.castDelay = 11;
			s.attackFrames = 15;
			s.value = 7700;
			s.gold = (byte)((8+2*Game.rank)*25/10);
			s.moveRate = 5;
			s.moveRange = 5;
			s.counterKind = 2;
			break;
		case 2:
			s.hp = (byte)((8+2*Game.rank)*14/10);
			s.power = 10;
			s.sight = 12;
			s.reach = 18;
			s.defense = 7900;
			s.speed = (byte)((8+2*Game.rank)*22/10);
			s.castDelay = 10;
			s.attackFrames = 10;
			s.value = (byte)((8+2*Game.rank)*25/10);
			s.gold = 2;
			s.moveRate = 7;
			s.moveRange = 9;
			s.counterKind = 3;
			break;
		case 3:
			s.hp = (byte)((8+2*Game.rank)*16/10);
			s.power = 10;
			s.sight = 2;
			s.reach = 17;
			s.defense = (byte)((8+2*Game.rank)*12/10);
			s.speed = 0;
			s.castDelay = 0;
			s.attackFrames = 0;
			s.value = 7800;
			s.gold = (byte)((8+2*Game.rank)*25/10);
			s.moveRate = 5;
			s.moveRange = 5;
			s.counterKind = 5;
			break;
		case 4:
			s.hp = (byte)((8+2*Game.rank)*4/10);
			s.power = 0;
			s.sight = 0;
			s.reach = 0;
			s.defense = (byte)((8+2*Game.rank)*6/10);
			s.speed = 10;
			s.castDelay = 25;
			s.attackFrames = 29;
			s.value = 8000;
			s.gold = (byte)((8+2*Game.rank)*25/10);
			s.moveRate = 5;
			s.moveRange = 5;
			s.counterKind = 1;
			break;
		case 5:
			s.value = (byte)((9+Game.rank)*20/10);
			s.gold = 0;
			s.moveRate = 0;
			s.moveRange = 0;
			s.counterKind = 0;
			break;
		case 18:
		case 23:
			s.damage = 8 * 20;
			// falls through: shares the stats of kinds 8 and 13
		case 8:
		case 13:
			s.hitBox.x = -18;
			s.hitBox.width = 4;
			s.targetMode = 2;
			s.layer = 3;
			s.frames = 48;
			s.damage += 9 * 20;
			s.mirror = 1;
			s.range = 4;
			s.maxTicks = 300;
			s.cooldown = 54;
			s.gap = 30;
			s.hits = 6;
			s.splash = 3;
			s.hitChance = 80;
			s.hp = (byte)((10+2*(Game.range<40?Game.range:40))*4/10);
			s.shieldHp = 40;
			s.power = 8;
			s.sight = 6;
			s.reach = 30;
			s.shield = 0;
			s.heal = 40;
			s.defense = (byte)((10+2*(Game.range<40?Game.range:40))*6/10);
			s.spawnDelay = 40;
			s.dodge = 100;
			s.critRate = 100;
			break;
		case 20:
		case 25:
			s.damage = 25 * 10;
			// falls through: shares the stats of kinds 10 and 15
		case 10:
		case 15:
			s.hitBox.x = -18;
			s.hitBox.width = 4;
			s.targetMode = 2;
			s.layer = 3;
			s.frames = 48;
			s.damage += 30 * 10;
			s.mirror = 1;
			s.range = 3;
			s.maxTicks = 300;
			s.cooldown = 64;
			s.gap = 30;
			s.hits = 10;
			s.splash = 9;
			s.hitChance = 85;
			s.hp = (byte)((10+2*(Game.range<40?Game.range:40))*5/10);
			s.shieldHp = 70;
			s.power = 0;
			s.sight = 5;
			s.reach = 28;
			s.shield = 0;
			s.heal = 100;
			s.defense = (byte)((10+2*(Game.range<40?Game.range:40))*6/10);
			s.spawnDelay = 40;
			s.speed = 12;
			s.castDelay = 5;
			s.attackFrames = 28;
			s.dodge = 0;
			s.critRate = 100;
			break;
		case 30:
			s.hitBox.x = -18;
			s.hitBox.width = 4;
			s.targetMode = 2;
			s.layer = 3;
			s.frames = 48;
			s.damage = 120 * 10;
			s.mirror = 1;
			s.range = 5;
			s.maxTicks = 300;
			s.cooldown = 64;
			s.gap = 30;
			s.hits = 18;
			s.splash = 35;
			s.hitChance = 96;
			s.hp = 25;
			s.shieldHp = 40;
			s.power = 0;
			s.sight = 0;
			s.reach = 0;
			s.shield = 0;
			s.heal = 21;
			s.defense = 25;
			s.spawnDelay = 40;
			s.speed = 20;
			s.castDelay = 9;
			s.attackFrames = 17;
			s.dodge = 0;
			s.critRate = 17;
			s.value = 1000;
			s.knockback = 80;
			s.armor = 100;
			s.magic = 100;
			break;
		case 31:
			s.hitBox.x = -18;
			s.hitBox.width = 4;
			s.targetMode = 2;
			s.layer = 3;
			s.frames = 48;
			s.damage = 400 * 10;
			s.mirror = 1;
			s.range = 6;
			s.maxTicks = 300;
			s.cooldown = 64;
			s.gap = 30;
			s.hits = 30;
			s.splash = 35;
			s.hitChance = 96;
			s.hp = 40;
			s.power = 0;
			s.shieldHp = 80;
			s.sight = 0;
			s.reach = 0;
			s.shield = 0;
			s.heal = 100;
			s.defense = 83*100;
			s.speed = 60;
			s.spawnDelay = 60;
			s.castDelay = 12;
			s.attackFrames = 12;
			s.dodge = 0;
			s.critRate = 100;
			s.value = 84*100;
			s.gold = -30;
			s.knockback = 40;
			s.moveRate = 22;
			s.moveRange = 35;
			s.savedHp = 3;
			s.armor = 0;
			s.magic = 100;
			break;
		case 32:
			s.hitBox.x = -18;
			s.hitBox.width = 4;
			s.targetMode = 2;
			s.layer = 3;
			s.frames = 48;
			s.damage = 80 * 10;
			s.mirror = 1;
			s.range = 5;
			s.maxTicks = 300;
			s.cooldown = 64;
			s.gap = 30;
			s.hits = 9;
			s.splash = 9;
			s.hitChance = 95;
			s.hp = 10;
			s.shieldHp = 80;
			s.power = 1;
			s.sight = 7;
			s.reach = 20;
			s.shield = 0;
			s.heal = 21;
			s.defense = 15;
			s.spawnDelay = 80;
			s.speed = 0;
			s.castDelay = 0;
			s.attackFrames = 0;
			s.labelTimer = 1;
			s.dodge = 0;
			s.critRate = 12;
			s.value = 1500/100;
			s.knockback = 40;
			s.gold = 0;
			s.moveRate = 0;
			s.moveRange = 0;
			s.savedHp = 0;
			s.dodge = 0;
			s.critRate = 0;
			break;
		case 33:
			s.hitBox.x = -18;
			s.hitBox.width = 4;
			s.targetMode = 2;
			s.layer = 3;
			s.frames = 48;
			s.damage = 30 * 10;
			s.mirror = 1;
			s.range = 4;
			s.maxTicks = 300;
			s.cooldown = 50;
			s.gap = 30;
			s.hits = 6;
			s.splash = 4;
			s.hitChance = 85;
			s.hp = 3;
			s.power = 10;
			s.shieldHp = 40;
			s.sight = 2;
			s.reach = 17;
			s.shield = 100;
			s.heal = 100;
			s.defense = 4;
			s.speed = 0;
			s.spawnDelay = 40;
			s.castDelay = 0;
			s.attackFrames = 0;
			s.dodge = 100;
			s.critRate = 100;
			s.value = 7800;
			s.gold = 10;
			s.knockback = 60;
			s.moveRate = 5;
			s.moveRange = 5;
			s.counterKind = 5;
			s.armor = 100;
			s.magic = 100;
			Game.hasHero3 = true;
			break;
		case 34:
			s.hitBox.x = -18;
			s.hitBox.width = 4;
			s.targetMode = 2;
			s.layer = 3;
			s.frames = 48;
			s.damage = 40 * 10;
			s.mirror = 1;
			s.range = 4;
			s.maxTicks = 300;
			s.cooldown = 50;
			s.gap = 30;
			s.hits = 8;
			s.splash = 8;
			s.hitChance = 90;
			s.hp = 2;
			s.power = 0;
			s.shieldHp = 40;
			s.sight = 0;
			s.reach = 0;
			s.shield = 100;
			s.heal = 100;
			s.defense = 3;
			s.speed = 10;
			s.spawnDelay = 40;
			s.castDelay = 25;
			s.attackFrames = 29;
			s.dodge = 100;
			s.critRate = 100;
			s.value = 8000;
			s.gold = 12;
			s.knockback = 60;
			s.moveRate = 7;
			s.moveRange = 7;
			s.counterKind = 1;
			s.armor = 100;
			s.magic = 100;
			Game.hasHero5 = true;
			break;
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
			s.hitBox.x = -18;
			s.hitBox.width = 4;
			s.critBonus = 2;
			s.icon = 1;
			s.mirror = 1;
			break;
		case 54:
			s.hitBox.x = -18;
			s.hitBox.width = 4;
			s.targetMode = 2;
			s.icon = 1;
			s.layer = 3;
			s.damage = 10 * 10;
			s.mirror = 1;
			break;
		case 61:
		case 62:
		case 63:
			s.hitBox.x = -18;
			s.hitBox.width = 4;
			s.targetMode = 2;
			s.icon = 1;
			s.mirror = 1;
			break;
		case 70:
		case 71:
		case 72:
		case 73:
		case 81:
		case 82:
		case 83:
		case 84:
			s.hitBox.x = -18;
			s.hitBox.width = 5;
			s.critBonus = 3;
			s.layer = 3;
			s.range = 20;
			s.mirror = 1;
			break;
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
			s.hitBox.x = -18;
			s.hitBox.width = 5;
			s.critBonus = 3;
			s.layer = 3;
			s.range = 20;
			s.mirror = 0;
			break;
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
		if (s.kind < 6 || s.kind > 35) {
			if (s.kind < 51 || s.kind > 54) {
				// nop
			} else {
				s.damage = 100 + 20*Game.range;
				if (s.kind == 54) {
					s.damage = 30 + 6*Game.range;
				}
			}
		} else {
			s.damage = 50 + (12+((Game.range-1)/4))*Game.range;
			s.hits = (short)(3 + Game.range);
			s.splash = (short)(0 + (4*(Game.range/5)*(Game.range/5))/2);
			s.attackDelay = 20*(Game.range*6 + 100)/100;
			if (Game.bossStage) {
				s.splash = s.splash>35?35:s.splash;
				s.baseDamage = s.damage;
				s.targetMode = 2;
				s.critBonus = 2;
			} else if (Game.range < 1) {
				s.damage = s.damage*3/2;
				s.hits = (short)(s.hits*3/2);
			}
		}
		if (s.kind < 16 || s.kind > 25) {
			if (s.kind < 26 || s.kind > 35) {
				// nop
			} else {
				s.damage = (50 + (12+((Game.range-1)/4))*Game.range)*12;
				s.hits = (short)(3 + Game.range);
				s.splash = (short)(3 + (4*(Game.range/5)*(Game.range/5))/2);
				s.attackDelay = 300*(Game.range*6 + 100)/100;
				if (Game.bossStage) {
					s.splash = s.splash>40?40:s.splash;
					s.damage /= 4;
					s.baseDamage = s.damage;
					s.targetMode = 2;
					s.critBonus = 2;
				}
			}
		} else {
			s.damage = 50 + (12+((Game.range-1)/4))*Game.range;
			s.hits = (short)(3 + Game.range);
			s.splash = (short)(0 + (4*(Game.range/5)*(Game.range/5))/2);
			s.attackDelay = 60*(Game.range*6 + 100)/100;
			if (Game.bossStage) {
				s.splash = s.splash>35?35:s.splash;
				s.baseDamage = s.damage;
				s.targetMode = 2;
				s.critBonus = 2;
			} else if (Game.range < 2) {
				s.hits *= 2;
			}
		}
		if (s.kind < 41 || s.kind > 47) {
			if (s.kind < 70 || s.kind > 84) {
				// nop
			} else {
				s.targetMode = 0;
			}
		} else {
			s.targetMode = 0;
		}
		if (s.kind >= 85) {
			s.hitBox.x = -18;
			s.hitBox.width = 4;
			s.targetMode = 2;
			s.icon = 1;
			s.mirror = 1;
		}
	}

	public static void applyStartBonus(Sprite s) {
		switch (s.kind) {
		case 61:
			if (Game.cooldowns[Game.cooldown]%10 >= s.unitLevel) {
				s.targetMode = 0;
			}
			break;
		case 62:
		case 63:
			if (Game.cooldowns[Game.cooldown]/10 > 0) {
				s.targetMode = 0;
			}
			break;
		}
		if (s.kind < 16 || s.kind > 25) {
			// nop
		} else if (s.unitLevel > 1) {
			s.damage *= 2*s.unitLevel;
		}
		if (s.kind <= 5) {
			s.unitLevel = Game.level;
			s.hitBox.x = -18;
			s.hitBox.width = 5;
			s.targetMode = 2;
			s.layer = 3;
			s.frames = 48;
			s.mirror = 0;
			s.range = 6;
			s.damage = 80 + s.unitLevel*20;
			s.hits = (short)(4 + triangularSum(Game.rank-1));
			s.splash = (short)(3 + triangularSum(Game.rank-1));
			Game.critChance = (byte)(10 + ((Game.rank-1)*15)/10);
			Game.maxEnergy = 100;
			switch (Game.selectedRow) {
			case 1:
				s.hits += 3;
				s.splash += 3;
				break;
			case 2:
				s.damage += 50;
				Game.maxEnergy = 150;
				s.hits += 8;
				break;
			case 3:
				s.damage += 150;
				s.hits += 5;
				Game.critChance += 20;
				break;
			case 4:
				s.damage += 300;
				Game.maxEnergy = 200;
				s.hits += 15;
				Game.critChance += 5;
				break;
			}
			if (Game.skillType == 5) {
				s.range += 3;
				s.damage *= 2;
				s.hits *= 2;
			}
			Game.nextState = 3;
			if (Game.rank > 1) Game.nextState++;
			if (Game.rank > 3) Game.nextState++;
			if (Game.rank > 5) Game.nextState++;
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
				return TypeTable.entries[1].kind == 4 ? 2 : 0;
			}
			break;
		}
		return -1;
	}

	public final static int[] collectTargets(int index, int option) {
		int[] out = new int[7];
		out[0] = 1;
		return out;
	}

	public static boolean hasTypeThreeTarget(int index, int option) {
		int[] out = collectTargets(index, option);
		if (out[0] == 1) return false;
		for (int i = 1; i < out[0]; ++i) {
			if (out[i] < 102 && TypeTable.entries[out[i]].kind == 3) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasTypeOneTarget(int index, int option) {
		int[] out = collectTargets(index, option);
		if (out[0] == 1) return false;
		for (int i = 1; i < out[0]; ++i) {
			if (TypeTable.entries[out[i]].kind == 1 && out[i] < 102) {
				return true;
			}
		}
		return false;
	}

	public static int parseIndex(String s) {
		return 0;
	}

}
