/**
 * The board of one mission stage and its logic: the map layers that GameView draws, the actors,
 * pickups and mines, the weapons, the clock, and the joins to the stage rules in Level.
 */
public class GameState {
	/** The top 3 bits of an objectMap cell: the array that the actor index points into. */
	public static final int ROBOTS=0x6000;
	public static final int GUARDS=0x8000;
	public static final int CIVILIANS=0xA000;
	public static final int ENEMIES=0xC000;
	public static final int SQUAD=0xE000;
	/** Milliseconds of the world that one step simulates. */
	public static final int STEP=50;

	public GameView camera;
	public int levelId;
	public Level mission;
	public boolean hardMode = false;
	public boolean inputLocked = false;
	public int completedCode = 0;
	public int dialogueId = 0;
	public TypewriterText dialog;
	public Hints hints;

	public short[][] terrain = new short[1][1];
	/**
	 * objectMap bits: 0xE000 actor group, 0x1000 mine, 0x800 pickup, 0x7C0 object or vehicle, the
	 * low 6 the actor slot or mine index. In terrain, 128 and 256 mark actors.
	 */
	public short[][] objectMap = new short[1][1];
	public int mapWidth = 1;
	public int mapHeight = 1;
	public boolean altTiles = false;

	public Entity[] units = new Entity[4];
	public int unitCount = 4;
	public Entity selectedUnit;
	public int leaderIndex = 0;
	public boolean groupMode = false;
	public Entity[] enemies = new Entity[0];
	public int enemyCount = 0;
	public Entity[] civilians = new Entity[0];
	public int civilianCount = 0;
	public Entity[] robots = new Entity[0];
	public int robotCount = 0;
	public Entity[] guards = new Entity[0];
	public int guardCount = 0;
	public Pickup[] pickups = new Pickup[0];
	public Pickup[] mines = new Pickup[0];
	public int mineCount = 0;

	/** Weapons: 0 pistol, 1 kappalizer, 2 Uzi, 3 mini-gun, 4 rocket launcher, 5 anti-g grenades, 6 battle suit. */
	public Limits[] weapons = { new Limits(8, 0), new Limits(12, 0), new Limits(3, 0), new Limits(2, 0),
			new Limits(20, 0), new Limits(24, 0), new Limits(6, 0) };
	/**
	 * ammoMax 0 means the ammo is not counted, as for the pistol.
	 */
	public int[] ammoMax = { 0, 0, 90, 200, 8, 4, 0 };
	public int[] damage = { 12, 0, 8, 10, 70, 90, 25 };
	public int[] ranges = { 6, 4, 6, 7, 8, 5, 7 };
	/** 1 where Adam (row 0) or an agent (row 1) shows no ammo bar for the weapon. */
	public byte[][] weaponModes = { { 1, 1, 0, 0, 0, 0, 1 }, { 1, 1, 0, 0, 0, 0, 1 } };
	/** Full health of Adam (0) and of an agent (1), on easy and on hard. */
	public Limits[] unitTypes = { new Limits(200, 140), new Limits(120, 80) };
	/** The ammo that the stage gives each squad member; -1 where it gives no such weapon. */
	public int[] stageAmmo = { 0, -1, -1, -1, -1, -1, -1 };

	public long lastTick = 0L;
	/** Time not yet simulated. */
	public long fastForward = 0L;

	public GameState(GameView camera, int levelId) {
		this.camera=camera;
		this.levelId=levelId;
		dialog=new TypewriterText(camera);
		hints=new Hints(this);
		for (int i=0; i<4; i++) {
			units[i]=new Entity(this, SQUAD, i, 1, 0, 0);
			units[i].active=false;
		}
		selectedUnit=null;
		mission=new Level(this, levelId);
	}

	public static int dx(int dir) {
		return dir==101 ? 1 : dir==103 ? -1 : 0;
	}

	public static int dy(int dir) {
		return dir==104 ? 1 : dir==102 ? -1 : 0;
	}

	public boolean inside(int x, int y) {
		return x>=0&&y>=0&&x<mapWidth&&y<mapHeight;
	}

	/** Ground with no actor, object or closed barrier (tile 34) on it. */
	public boolean free(int x, int y) {
		// Ground is terrain with any of its top 6 bits set. In objectMap an actor or object code
		// blocks; a pickup or mine does not.
		return inside(x, y)&&(terrain[x][y]&0xFC00)!=0&&(terrain[x][y]&0x7f)!=34&&(terrain[x][y]&384)==0
				&&(objectMap[x][y]&0xE3C0)==0;
	}

	public Entity[][] actorArrays() {
		return new Entity[][] { units, enemies, civilians, robots, guards };
	}

	public Pickup pickupAt(short x, short y) {
		for (int i=0; i<pickups.length; i++) {
			if (pickups[i].visible&&pickups[i].tileX==x&&pickups[i].tileY==y) {
				return pickups[i];
			}
		}
		return null;
	}

	/** Loads stage n, sets its rules up and puts its briefing into the dialog. */
	public void selectLevel(int n) {
		levelId=n;
		String file="stage"+n+".dat";
		// Section 0: width, height, the tile set flag and seven stageAmmo values.
		short[] head=ResourceLoader.loadShortArray(camera.app, "/data/", file, 0);
		mapWidth=head[0];
		mapHeight=head[1];
		altTiles=head[2]!=0;
		for (int w=0; w<7; w++) {
			stageAmmo[w]=head[3+w];
		}
		short[] ground=ResourceLoader.loadShortArray(camera.app, "/data/", file, 1);
		short[] objects=ResourceLoader.loadShortArray(camera.app, "/data/", file, 2);
		terrain=new short[mapWidth][mapHeight];
		objectMap=new short[mapWidth][mapHeight];
		for (int x=0; x<mapWidth; x++) {
			for (int y=0; y<mapHeight; y++) {
				// Cell (x, y) is stored at x*mapHeight+y, column by column.
				terrain[x][y]=ground[x*mapHeight+y];
				objectMap[x][y]=objects[x*mapHeight+y];
			}
		}
		short[] actors=ResourceLoader.loadShortArray(camera.app, "/data/", file, 3);
		int[] counts=new int[5];
		// Records of 8 shorts: group index 0-4, kind, x, y, patrol x and y (x below 0 for none),
		// weapon, flags with bit 0 armed. This first pass counts them to size the arrays.
		for (int i=0; i<actors.length; i+=8) {
			counts[actors[i]]++;
		}
		enemies=new Entity[enemyCount=counts[1]];
		civilians=new Entity[civilianCount=counts[2]];
		robots=new Entity[robotCount=counts[3]];
		guards=new Entity[guardCount=counts[4]];
		Entity[][] all=actorArrays();
		int[] groups={ SQUAD, ENEMIES, CIVILIANS, ROBOTS, GUARDS };
		int[] healths={ 0, 60, 30, 150, 60 };
		counts=new int[5];
		for (int i=0; i<actors.length; i+=8) {
			int g=actors[i];
			Entity e=new Entity(this, groups[g], counts[g], actors[i+1], actors[i+2], actors[i+3]);
			// Group 0 records put new Entities into units.
			all[g][counts[g]++]=e;
			if (actors[i+4]>=0) {
				// A patrol runs to its point and back to the start.
				e.patrolX=new short[] { actors[i+4], e.startX };
				e.patrolY=new short[] { actors[i+5], e.startY };
			}
			e.startWeapon=e.weapon=actors[i+6];
			e.startArmed=e.armed=(actors[i+7]&1)!=0;
			// Kind-4 enemies get 40 more: 100.
			e.startHealth=e.health=healths[g]+(g==1&&e.kind==4 ? 40 : 0);
			if (g>0) {
				e.place();
			}
		}
		short[] items=ResourceLoader.loadShortArray(camera.app, "/data/", file, 4);
		pickups=new Pickup[items.length/3];
		for (int i=0; i<pickups.length; i++) {
			pickups[i]=new Pickup();
			pickups[i].kind=items[i*3];
			pickups[i].tileX=items[i*3+1];
			pickups[i].tileY=items[i*3+2];
			objectMap[pickups[i].tileX][pickups[i].tileY]|=0x800;
		}
		short[] mineCells=ResourceLoader.loadShortArray(camera.app, "/data/", file, 5);
		mines=new Pickup[mineCount=mineCells.length/2];
		for (int i=0; i<mineCount; i++) {
			mines[i]=new Pickup();
			mines[i].tileX=mineCells[i*2];
			mines[i].tileY=mineCells[i*2+1];
			// The mine index in the low 6 bits is what explodeMine reads back.
			objectMap[mines[i].tileX][mines[i].tileY]|=0x1000|i;
		}
		dialogueId=n;
		inputLocked=false;
		groupMode=false;
		camera.alarm=false;
		camera.showOverlay=false;
		mission=new Level(this, n);
		hints=new Hints(this);
		if (mission.triggerPages!=null) {
			hints.triggerPages=mission.triggerPages;
			hints.revealed=new boolean[mission.triggerPages.length];
			hints.frames=mission.frames;
		}
		selectedUnit=units[0];
		leaderIndex=0;
		mission.startStage();
		mission.targetMode=mission.targetX>=0;
		camera.setFocus(selectedUnit.tileX, selectedUnit.tileY);
		camera.panX=camera.panY=0;
		dialog.loadText(n-1);
		dialog.skipped=false;
		completedCode=0;
		// lastTick 0 keeps the loading time out of the next update.
		lastTick=0L;
		fastForward=0L;
	}

	/** Simulates the time since lastTick (none after a menu) in steps of STEP ms. */
	public void update() {
		if (camera.screenState!=3) {
			// a key has just left play: the time from here on is not counted
			lastTick=0L;
			return;
		}
		long now=System.currentTimeMillis();
		if (lastTick!=0L) {
			// At most 500 ms, 10 steps, per call, so a stall does not run the world far ahead.
			fastForward+=Math.min(now-lastTick, 500L);
		}
		lastTick=now;
		// A stage that has ended waits; the next one plays once its code is the level's.
		while (fastForward>=STEP&&camera.screenState==3&&!camera.showOverlay&&(completedCode==0||completedCode==levelId)) {
			fastForward-=STEP;
			Level current=mission;
			step();
			// A stage loaded inside step drops the time left over from the old one.
			if (mission!=current) {
				fastForward=0L;
				break;
			}
		}
	}

	/** One step of the world. */
	public void step() {
		if (selectedUnit==null) {
			return;
		}
		if (groupMode) {
			for (int i=0; i<unitCount; i++) {
				if (units[i]!=selectedUnit) {
					units[i].commander=selectedUnit;
					units[i].idle=false;
				}
			}
		}
		leaderIndex=selectedUnit.slot;
		Entity[][] all=actorArrays();
		for (int a=0; a<all.length; a++) {
			for (int i=0; i<all[a].length; i++) {
				all[a][i].update();
			}
		}
		mission.update(STEP);
		mission.targetMode=mission.targetX>=0&&!mission.stageDone;
		// a cutscene, or a death that ends the stage, keeps the camera where the stage put it
		if (!inputLocked&&!mission.hasResult) {
			camera.setFocus(selectedUnit.tileX, selectedUnit.tileY);
			camera.panX=selectedUnit.offsetX;
			camera.panY=selectedUnit.offsetY;
		}
		// the stage's alarm opens the next segment of its talk
		if (camera.alarm&&hints.nextIndex<hints.triggerPages.length) {
			camera.showOverlay=true;
		}
		if (mission.takeCompleted()) {
			complete();
		} else if (mission.timedOut) {
			triggerEvent(9, 9);
		}
	}

	/** The selected unit entered a cell. */
	public void enteredCell(Entity e) {
		mission.reachedGoal=e.tileX==mission.triggerX&&e.tileY==mission.triggerY;
		mission.checkTrigger(e.tileX, e.tileY);
	}

	/** A won stage: progress, then the next stage through a StateThread in phase 1. */
	public void complete() {
		// Stage 31, the second part of stage 3, counts as 3 for progress.
		int number=levelId==31 ? 3 : levelId;
		if (levelId!=3) {
			// It opens the next stage, at most 10, and never lowers progress.
			byte open=(byte) Math.min(number+1, 10);
			if (hardMode) {
				camera.progressHard=(byte) Math.max(camera.progressHard, open);
			} else {
				camera.progressEasy=(byte) Math.max(camera.progressEasy, open);
			}
		}
		if (levelId==3) {
			short survivors=mission.remaining;
			// Stage 3 goes on into 31 with the survivors it had left.
			selectLevel(31);
			mission.skipTo(survivors);
			completedCode=31;
		} else if (levelId==10) {
			dialog.loadText(16);
			dialog.skipped=true;
			camera.canContinue=false;
			// 16 is no level id, so update steps the world no more.
			completedCode=16;
		} else {
			selectLevel(number+1);
			// Equal to the new levelId, so update plays the next stage.
			completedCode=number+1;
		}
		StateThread next=new StateThread(camera.app);
		next.phase=1;
		next.start();
	}

	/** Event 9 ends the stage lost: game over when Adam died, else defeat. */
	public void triggerEvent(int type, int arg) {
		if (type!=9) {
			return;
		}
		dialog.loadText(units[0].active ? 13 : 12);
		dialog.skipped=true;
		camera.showOverlay=false;
		// an ended game can no longer be continued from the menu
		camera.canContinue=false;
		// -1 matches no level, so update steps the world no more.
		completedCode=-1;
		camera.screenState=2;
	}

	/** Key 1: the next living squad member. */
	public void selectNextUnit() {
		// From the slot after the selected one, the selected one last; with none alive the
		// selection stays.
		for (int i=1; i<=unitCount; i++) {
			Entity u=units[((selectedUnit==null ? 0 : selectedUnit.slot)+i)%unitCount];
			if (u.active) {
				if (selectedUnit!=null) {
					selectedUnit.moving=false;
				}
				selectedUnit=u;
				u.commander=null;
				return;
			}
		}
	}

	public void stopMoving() {
		if (selectedUnit!=null) {
			selectedUnit.moving=false;
		}
	}

	/** Key 3: the selected unit aims at the next enemy in range. */
	public void nextTarget() {
		if (selectedUnit!=null) {
			selectedUnit.target=selectedUnit.nearest(selectedUnit.target);
		}
	}

	/** Key #: battle drugs shield the selected unit for a while at the cost of some health. */
	public void useSpecial() {
		// It needs more than 10 health, so it never kills.
		if (selectedUnit!=null&&!selectedUnit.shielded&&selectedUnit.health>10) {
			selectedUnit.health-=10;
			selectedUnit.shielded=true;
			selectedUnit.shieldEnergy=400;
		}
	}

	/** Damages every actor within r cells; an anti-g blast also sets them burning. */
	public void blast(int x, int y, int r, int amount, boolean antiG) {
		Entity[][] all=actorArrays();
		for (int a=0; a<all.length; a++) {
			for (int i=0; i<all[a].length; i++) {
				Entity e=all[a][i];
				// A square of side 2r+1 around the cell, the squad included.
				if (e.active&&Math.abs(e.tileX-x)<=r&&Math.abs(e.tileY-y)<=r) {
					e.damage(amount, antiG);
				}
			}
		}
	}

	public void explodeMine(int x, int y) {
		int i=objectMap[x][y]&0x3f;
		objectMap[x][y]&=~0x1000;
		if (i<mineCount) {
			mines[i].visible=false;
		}
		blast(x, y, 1, 80, false);
	}
}
