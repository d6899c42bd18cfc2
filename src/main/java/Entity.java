/**
 * One actor on the board: a squad member, an enemy, a civilian, a robot or a guard. It walks
 * cell by cell (offsetX/offsetY are the pixels left to the cell it stands in), fights and follows
 * as its state says, and keeps its own bits in GameState's terrain and objectMap.
 */
public class Entity {
	public GameState game;
	/** The top 3 bits of objectMap that name its array (0xE000 the squad ... 0x6000 robots). */
	public int group;
	public short tileX;
	public short tileY;
	public short startX;
	public short startY;
	/**
	 * Pixels still to cover into tileX/tileY: step sets 16 against the move and update counts it
	 * down to 0, so the cell changes at once and the sprite follows.
	 */
	public short offsetX = 0;
	public short offsetY = 0;
	public int direction = 101;
	public byte animFrame = 0;
	public boolean moving = false;
	public boolean idle = true;
	public boolean firing = false;
	public boolean aiming = false;
	public Entity target;
	public Entity commander;
	public Entity guard;
	public boolean hit = false;
	public boolean burning = false;
	public int health = 100;
	public int startHealth = 100;
	public boolean shielded = false;
	public int shieldEnergy = 0;
	public boolean carrying = false;
	public int weapon = 0;
	public int startWeapon = 0;
	public int[] ammo = new int[7];
	public int[] reload = new int[7];
	public boolean onFoot = true;
	public boolean inVehicle = false;
	/** The objectMap bits of the vehicle it drives. */
	public int vehicle = 0;
	public boolean marked = false;
	public int kind;
	public int slot;
	public boolean active = true;
	public boolean frozen = false;
	public boolean armed = false;
	public boolean startArmed = false;
	public short[] patrolX;
	public short[] patrolY;
	public int patrolIndex = 0;
	/** 1 stand, 2 run its patrol, 3 patrol, 4 hunt target. */
	public byte state = 3;
	public int hitTime = 0;

	public Entity(GameState game, int group, int slot, int kind, int x, int y) {
		this.game=game;
		this.group=group;
		this.slot=slot;
		this.kind=kind;
		tileX=startX=(short) x;
		tileY=startY=(short) y;
	}

	/** Whether its own bits stand in its cell. */
	public boolean onMap() {
		// The mask takes the group and the low 6 bits, so a slot must stay below 64 to be found.
		return (game.objectMap[tileX][tileY]&0xE03F)==(group|slot);
	}

	/**
	 * Puts its bits on its cell unless they are already there. Object, pickup and mine bits
	 * (0x1FC0) stay; group, slot and vehicle are written over the rest.
	 */
	public void place() {
		if (onMap()) {
			return;
		}
		// A taken cell moves it to the nearest free one.
		for (int r=0; r<6&&!game.free(tileX, tileY); r++) {
			for (int dx=-r; dx<=r; dx++) {
				for (int dy=-r; dy<=r; dy++) {
					if (game.free(tileX+dx, tileY+dy)) {
						tileX=(short) (tileX+dx);
						tileY=(short) (tileY+dy);
						// Pushing dx and dy past r ends both inner loops, and the outer test then
						// finds the cell free. With no free cell in five rings it stays where it
						// was.
						dx=dy=r+1;
					}
				}
			}
		}
		game.terrain[tileX][tileY]|=128;
		game.objectMap[tileX][tileY]=(short) (game.objectMap[tileX][tileY]&0x1FC0|group|slot|vehicle);
	}

	/** Takes its bits off its cell. */
	public void lift() {
		if (onMap()) {
			game.terrain[tileX][tileY]&=~384;
			game.objectMap[tileX][tileY]&=0x1800;
		}
	}

	/** Takes it off the board and stops whatever it was doing. */
	public void clear() {
		lift();
		offsetX=offsetY=0;
		moving=false;
		firing=false;
		aiming=false;
		target=null;
	}

	/** Back to its start: place, health, weapons and ammo of the stage. */
	public void reset() {
		clear();
		tileX=startX;
		tileY=startY;
		active=true;
		hit=burning=shielded=carrying=marked=false;
		shieldEnergy=0;
		inVehicle=false;
		onFoot=true;
		vehicle=0;
		commander=guard=null;
		idle=true;
		armed=startArmed;
		patrolIndex=0;
		if (group==GameState.SQUAD) {
			health=fullHealth();
			for (int w=0; w<7; w++) {
				ammo[w]=game.stageAmmo[w];
				reload[w]=game.weapons[w].limit;
			}
			// -1 starts the search at (-1+1+7)%7 = 0, so the pistol comes first when it is
			// carried.
			weapon=-1;
			nextWeapon(false);
		} else {
			health=startHealth;
			weapon=startWeapon;
		}
		state=3;
		place();
	}

	/** A squad member's full health: Adam's or an agent's, on easy or hard. */
	public int fullHealth() {
		Limits type=game.unitTypes[slot==0 ? 0 : 1];
		return game.hardMode ? type.hardLimit : type.limit;
	}

	public void setState(byte s) {
		state=s;
		place();
	}

	/** Walks a cell that way; the walk goes on while moving stays set and the key is held. */
	public void move(byte dir) {
		if (game.inputLocked||!active) {
			return;
		}
		direction=dir;
		moving=true;
		idle=false;
		// Mid-cell, or with the overlay or map open, it only keeps the direction; think takes the
		// step once it is at rest.
		if (offsetX==0&&offsetY==0&&!game.camera.showOverlay&&!game.camera.mapOpen) {
			step(dir);
		}
	}

	/** Key 7: the next weapon that it carries, 0 included. */
	public void nextWeapon(boolean aim) {
		for (int i=1; i<=7; i++) {
			int w=(weapon+i+7)%7;
			if (ammo[w]>=0) {
				weapon=w;
				break;
			}
		}
		aiming=aim;
		target=null;
	}

	/** Takes a vehicle that stands on a cell beside it. */
	public boolean enterVehicle() {
		for (int d=101; d<=104; d++) {
			int x=tileX+GameState.dx(d);
			int y=tileY+GameState.dy(d);
			// Codes from 256 up are vehicles, except 704, the wreck that die leaves; set top bits
			// mean someone already drives it.
			if (game.inside(x, y)&&(game.objectMap[x][y]&0x3c0)>=256&&(game.objectMap[x][y]&0x3c0)!=704
					&&(game.objectMap[x][y]&0xE000)==0) {
				vehicle=game.objectMap[x][y]&0x7c0;
				game.objectMap[x][y]&=~0x7c0;
				lift();
				tileX=(short) x;
				tileY=(short) y;
				inVehicle=true;
				onFoot=false;
				place();
				return true;
			}
		}
		return false;
	}

	/** Gets out beside the vehicle, which stays where it stopped. */
	public void leaveVehicle() {
		for (int d=101; d<=104; d++) {
			int x=tileX+GameState.dx(d);
			int y=tileY+GameState.dy(d);
			if (game.free(x, y)) {
				lift();
				// lift has wiped the vehicle bits, so they go back after it.
				game.objectMap[tileX][tileY]|=vehicle;
				vehicle=0;
				tileX=(short) x;
				tileY=(short) y;
				inVehicle=false;
				onFoot=true;
				place();
				return;
			}
		}
	}

	/** A console beside it (object 128) switches the alarm off: the enemies stop hunting. */
	public boolean useObject() {
		// 100 has dx and dy 0, so a console on its own cell counts too.
		for (int d=100; d<=104; d++) {
			int x=tileX+GameState.dx(d);
			int y=tileY+GameState.dy(d);
			if (game.inside(x, y)&&(game.objectMap[x][y]&0x3c0)==128) {
				game.mission.alerted=false;
				return true;
			}
		}
		return false;
	}

	/** Takes the pickup under it, else gives half its ammo to a squad member beside it. */
	public void pickUp() {
		Pickup p=game.pickupAt(tileX, tileY);
		if (p!=null) {
			game.objectMap[tileX][tileY]&=~0x800;
			p.visible=false;
			switch (p.kind) {
			case 0:
				health=fullHealth();
				break;
			case 5:
				shielded=true;
				shieldEnergy=400;
				break;
			case 6:
			case 7:
				carrying=true;
				game.mission.itemTaken=true;
				game.mission.stageDone=true;
				game.mission.hudText=GameText.menuTexts[4][12];
				break;
			default:
				// kinds 1-4: ammo of the Uzi, mini-gun, rocket launcher and grenades
				int w=p.kind+1;
				// Math.max counts an uncarried weapon (-1) as 0, so the pickup also gives the
				// weapon. Uzi at 70: min(70+45, 90) = 90.
				ammo[w]=Math.min(Math.max(ammo[w], 0)+game.ammoMax[w]/2, game.ammoMax[w]);
				break;
			}
			return;
		}
		for (int i=0; i<game.unitCount; i++) {
			Entity u=game.units[i];
			// Only a member straight beside it, only counted ammo, and only from 2 rounds up, so
			// it keeps at least one.
			if (u!=this&&u.active&&Math.abs(u.tileX-tileX)+Math.abs(u.tileY-tileY)==1&&game.ammoMax[weapon]>0&&ammo[weapon]>1) {
				// Capped by the partner's room: 90 Uzi rounds to a partner with 60 gives min(45,
				// 30) = 30.
				int half=Math.min(ammo[weapon]/2, game.ammoMax[weapon]-Math.max(u.ammo[weapon], 0));
				u.ammo[weapon]=Math.min(Math.max(u.ammo[weapon], 0)+half, game.ammoMax[weapon]);
				ammo[weapon]-=half;
				return;
			}
		}
	}

	/** One step of the world for this actor. */
	public void update() {
		if (!active) {
			return;
		}
		place();
		if (hitTime>0&&--hitTime==0) {
			hit=burning=false;
		}
		if (shielded&&--shieldEnergy<=0) {
			shielded=false;
			shieldEnergy=0;
		}
		for (int w=0; w<7; w++) {
			if (reload[w]<game.weapons[w].limit) {
				reload[w]++;
			}
		}
		if (offsetX!=0||offsetY!=0) {
			// 16 px at 4 a step is 4 steps (200 ms) a cell on foot, 2 in a vehicle.
			int speed=inVehicle ? 8 : 4;
			offsetX=(short) (offsetX>0 ? Math.max(0, offsetX-speed) : Math.min(0, offsetX+speed));
			offsetY=(short) (offsetY>0 ? Math.max(0, offsetY-speed) : Math.min(0, offsetY+speed));
			animFrame=(byte) (1-animFrame);
		}
		if (group==GameState.SQUAD) {
			think();
		} else if (!frozen&&offsetX==0&&offsetY==0) {
			act();
		}
	}

	/** The squad: walk while a key is held, follow in group mode, aim and shoot. */
	public void think() {
		if (game.inputLocked) {
			moving=false;
			return;
		}
		boolean still=offsetX==0&&offsetY==0;
		if (this!=game.selectedUnit) {
			firing=game.groupMode&&game.selectedUnit.firing;
			if (still&&commander!=null&&!idle&&commander.active) {
				moving=follow(commander, 1);
			}
		} else {
			// a released direction key (GameView.prawy) ends the walk with the cell it started
			if (game.camera.prawy) {
				moving=false;
			}
			if (moving&&still) {
				step(direction);
			}
		}
		Entity best=target;
		// A target is dropped when it dies, stops being hostile to the weapon in hand or leaves
		// its range.
		if (best==null||!best.active||!hostile(best)||distance(best)>game.ranges[weapon]) {
			target=nearest(null);
		}
		aiming=target!=null;
		if (firing&&target!=null) {
			shoot(target);
		}
		// a released fire key (GameView.lewy) stops the fire after one try
		if (this==game.selectedUnit&&game.camera.lewy) {
			firing=false;
		}
	}

	/** Everybody else: follow, hunt, run, patrol or wander. */
	public void act() {
		// a cutscene plays with its own actors only
		if (game.inputLocked&&guard==null&&state!=2) {
			moving=false;
			return;
		}
		if (guard!=null&&guard.active) {
			target=guard;
		} else if (group==GameState.CIVILIANS) {
			if (marked) {
				follow(game.selectedUnit, 2);
				return;
			}
			if ((state==2||armed)&&patrolX!=null) {
				walkPatrol(state!=2&&patrolX.length>1);
				return;
			}
			if (armed&&target==null&&nearSquad(4)!=null) {
				target=nearSquad(4);
			}
		} else if (target==null||!target.active) {
			// state 4 with no target set, or the alarm, hunts the nearest squad member anywhere
			target=nearSquad(game.mission.alerted||state==4 ? 60 : 6);
		}
		if (target!=null&&!target.active) {
			target=null;
		}
		if (target!=null) {
			idle=false;
			if (distance(target)<=game.ranges[weapon]) {
				moving=false;
				face(target);
				shoot(target);
			} else {
				moving=follow(target, 0);
			}
		} else if (patrolX!=null&&state!=1) {
			walkPatrol(true);
		} else if (group==GameState.CIVILIANS&&WCorporations.nextPosRndInt()%8==0) {
			moving=step(101+WCorporations.nextPosRndInt()%4);
		} else {
			idle=true;
			moving=false;
		}
	}

	/** Walks to its patrol points in turn; loop starts again from the first. */
	public void walkPatrol(boolean loop) {
		if (patrolIndex>=patrolX.length) {
			if (!loop) {
				moving=false;
				return;
			}
			patrolIndex=0;
		}
		if (tileX==patrolX[patrolIndex]&&tileY==patrolY[patrolIndex]) {
			patrolIndex++;
			return;
		}
		moving=goTo(patrolX[patrolIndex], patrolY[patrolIndex]);
	}

	public boolean follow(Entity e, int near) {
		if (distance(e)<=near) {
			return false;
		}
		return goTo(e.tileX, e.tileY);
	}

	/** One cell towards the place: the longer way first, then the other, then aside. */
	public boolean goTo(int x, int y) {
		int ddx=x-tileX;
		int ddy=y-tileY;
		int first=ddx>0 ? 101 : 103;
		int second=ddy>0 ? 104 : 102;
		// The longer distance goes first: 3 right and 5 down tries down (104), then right.
		if (Math.abs(ddy)>Math.abs(ddx)) {
			int t=first;
			first=second;
			second=t;
		}
		if (ddx==0&&ddy==0) {
			return false;
		}
		if ((first==101||first==103 ? ddx : ddy)!=0&&step(first)) {
			return true;
		}
		if ((second==101||second==103 ? ddx : ddy)!=0&&step(second)) {
			return true;
		}
		return step(101+WCorporations.nextPosRndInt()%4);
	}

	/** Moves into the next cell if it is free; the selected unit tells the stage where it is. */
	public boolean step(int dir) {
		direction=dir;
		int x=tileX+GameState.dx(dir);
		int y=tileY+GameState.dy(dir);
		if (!game.free(x, y)) {
			return false;
		}
		if ((game.objectMap[x][y]&0x1000)!=0) {
			// the squad and the civilians keep off mines, the others set them off
			if (group==GameState.SQUAD||group==GameState.CIVILIANS) {
				return false;
			}
			game.explodeMine(x, y);
			// The blast reaches its own cell; if it died, the step counts as taken and it does not
			// move in.
			if (!active) {
				return true;
			}
		}
		lift();
		moving=true;
		tileX=(short) x;
		tileY=(short) y;
		offsetX=(short) (-16*GameState.dx(dir));
		offsetY=(short) (-16*GameState.dy(dir));
		place();
		if (this==game.selectedUnit) {
			game.enteredCell(this);
		}
		return true;
	}

	public void face(Entity e) {
		int ddx=e.tileX-tileX;
		int ddy=e.tileY-tileY;
		if (Math.abs(ddx)>=Math.abs(ddy)) {
			direction=ddx>0 ? 101 : 103;
		} else {
			direction=ddy>0 ? 104 : 102;
		}
	}

	public int distance(Entity e) {
		return Math.max(Math.abs(e.tileX-tileX), Math.abs(e.tileY-tileY));
	}

	/** What the squad may aim at: civilians with the kappalizer, fighters with the rest. */
	public boolean hostile(Entity e) {
		if (weapon==1) {
			return e.group==GameState.CIVILIANS&&!e.marked;
		}
		return e.group==GameState.ENEMIES||e.group==GameState.ROBOTS||e.group==GameState.GUARDS
				||e.group==GameState.CIVILIANS&&e.armed&&!e.marked&&e.target!=null;
	}

	/** The nearest target in range, or with after the next one further than it, round again. */
	public Entity nearest(Entity after) {
		Entity best=null;
		Entity next=null;
		Entity[][] all=game.actorArrays();
		for (int a=0; a<all.length; a++) {
			for (int i=0; i<all[a].length; i++) {
				Entity e=all[a][i];
				if (e==null||!e.active||!e.onMap()||!hostile(e)||distance(e)>game.ranges[weapon]) {
					continue;
				}
				if (best==null||rank(e)<rank(best)) {
					best=e;
				}
				// With after set, next is the lowest rank above after's; with none above, best is
				// returned, so the choice wraps round.
				if (after!=null&&rank(e)>rank(after)&&(next==null||rank(e)<rank(next))) {
					next=e;
				}
			}
		}
		return next!=null ? next : best;
	}

	/** Orders targets by distance, then array and slot. */
	public int rank(Entity e) {
		// The group part is at most 0xE000/2 = 28672 plus the slot; with a slot under 64 it stays
		// below 100000, so distance comes first.
		return distance(e)*100000+e.group/2+e.slot;
	}

	public Entity nearSquad(int range) {
		Entity best=null;
		for (int i=0; i<game.unitCount; i++) {
			Entity u=game.units[i];
			if (u.active&&u.onMap()&&distance(u)<=range&&(best==null||distance(u)<distance(best))) {
				best=u;
			}
		}
		return best;
	}

	/** Fires its weapon at e once it is reloaded and has ammo. */
	public void shoot(Entity e) {
		if (weapon<0||reload[weapon]<game.weapons[weapon].limit) {
			return;
		}
		// Only the squad spends ammo, and only on weapons with an ammoMax; the others never run
		// out.
		if (group==GameState.SQUAD&&game.ammoMax[weapon]>0) {
			if (ammo[weapon]<=0) {
				return;
			}
			ammo[weapon]--;
		}
		// the others wait three times as long between shots and hit half as hard
		reload[weapon]=group==GameState.SQUAD ? 0 : -2*game.weapons[weapon].limit;
		face(e);
		if (group==GameState.SQUAD&&game.camera.soundOn) {
			game.camera.singleMedia(Math.min(weapon, 5));
		}
		if (weapon==1) {
			// the kappalizer works half the time, on civilians only
			if (e.group==GameState.CIVILIANS&&!e.marked&&WCorporations.nextPosRndInt()%2==0) {
				e.marked=true;
				e.armed=false;
				e.target=null;
				game.mission.countEntity(e);
			}
			return;
		}
		int damage=group==GameState.SQUAD ? game.damage[weapon] : game.damage[weapon]/2;
		if (weapon==4||weapon==5) {
			// rockets and anti-g grenades blow up everything around the cell
			game.blast(e.tileX, e.tileY, weapon==5 ? 2 : 1, damage, weapon==5);
		} else {
			e.damage(damage, false);
		}
	}

	/** Loses health; a shield takes it first, a battle suit halves it; at zero it dies. */
	public void damage(int amount, boolean fire) {
		if (!active) {
			return;
		}
		// A stage that gives the battle suit (stageAmmo[6] 0 or more) halves hits on the squad,
		// rounding down: 25 becomes 12.
		if (group==GameState.SQUAD&&game.stageAmmo[6]>=0) {
			amount/=2;
		}
		if (shielded) {
			int absorbed=Math.min(amount, shieldEnergy);
			shieldEnergy-=absorbed;
			amount-=absorbed;
		}
		health-=amount;
		hit=true;
		burning=fire;
		hitTime=4;
		if (health<=0) {
			die();
		}
	}

	public void die() {
		health=0;
		if (inVehicle) {
			// Out of the vehicle first, so the lift in clear does not wipe the vehicle bits.
			leaveVehicle();
		}
		clear();
		active=false;
		// wrecks of droids, of kind-1 enemies and of robots stay on their cell
		if (group==GameState.ENEMIES&&(kind==4||kind==1)) {
			game.objectMap[tileX][tileY]|=kind==4 ? 64 : 704;
		} else if (group==GameState.ROBOTS) {
			game.objectMap[tileX][tileY]|=192;
		}
		game.mission.onEntityHit(this);
		if (this==game.selectedUnit) {
			game.selectNextUnit();
		}
	}
}
