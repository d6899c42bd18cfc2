/*
 * Draws every screen of the game on a 176x208 canvas and turns key events into action codes for
 * the game and the menu. keyPressed and keyReleased only record codes in keyAction and lastAction;
 * handleGameInput or handleMenuInput later acts on them and resets both to -100, so each press is
 * handled once. paint chooses a branch from active and screenState: resume prompt, dialog, loading
 * bar, menu, logo, or the isometric map with actors, bottom panel, timer, minimap and overlay. The
 * constructor starts the two threads, prepares the MIDI players, loads the logo images and reads
 * saved progress. The map branch draws only after loadImages has set assetsReady, and quitting
 * stops sound and saves progress before the MIDlet is destroyed.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Główny ekran gry: rysowanie na Canvas, obsługa klawiszy i przejścia
 * między ekranami. Logikę planszy i menu deleguje do GameState i MenuScreen.
 */
public class GameView extends Canvas 
 {	
	/**
	 * Seven players filled by audiosamples: indices 0 to 5 hold the shot sounds strzal0 to
	 * strzal5, index 6 holds the looping menu music.
	 */
	public Player players[];
	/**
	 * Holds the mission HUD text while the minimap replaces it; it is written back when the
	 * minimap closes or the pause menu opens.
	 */
	public String savedHint = null;
	public static int margin = 20;
	/**
	 * Flipped each time paintMinimap reaches the selected unit's cell, so the unit cross and the
	 * mission cross blink in step, each shown on every other minimap frame.
	 */
	public boolean blink = false;
	
	/**
	 * ARGB colors indexed by the minimap terrain class (1 and 4 to 8), by the 4-bit owner code
	 * from objectMap (0 to 15), and index 2 for the mission cross; 16 entries cover every owner
	 * value after the 0xf mask.
	 */
	public static final int palette[]=
	{
			0xFF000000, 
	  		0xFF000000,
	  		0xFFFFFF00,
	  		0xFF00FFFF,
	  		0xFF00AA00,
	  		0xFFAAAAAA,
	  		0xFF444444,
	  		0xFFDDDDDD,
	  		0xFF0000AA,
	  		0xFFBBBBBB,
	  		0xFF0000FF,
	  		0xFFFFFFFF,
	  		0xFF0000FF,
	  		0xFF00FF00,
	  		0xFFFF0000,
	  		0xFFFFFFFF
	};
	
	public WCorporations app; 
	public MenuScreen renderer = new MenuScreen(this);
	public GameState gameState = new GameState(this, 1);
	public StateThread loaderThread;
	public GameLoop gameLoop; 	
	
	/**
	 * Selects the paint branch: 1 menu, 2 full-screen dialog, 4 logo, 6 loading bar, any other
	 * value the map view. Starts at 6 so the first frames show the loading bar.
	 */
	public byte screenState = 6; 
	public boolean loading = false;
	/**
	 * Cleared by hideNotify; while false, paint shows the resume prompt and keyPressed ignores
	 * every key except 5 and -5.
	 */
	public boolean active = true;
	public boolean canContinue = false;
	public boolean mapOpen = false;
	public boolean showOverlay = false;
	public boolean assetsReady = false;
	public boolean exitRequested = false;
	/** Set where a stage's talk goes on, cleared where its segment ends: while set, GameState opens the overlay. */
	public boolean alarm = false;
	public byte pendingAction = 0;
	
	/**
	 * Last pressed key as a MIDP game action or one of the custom codes 105 to 114 set in
	 * keyPressed; consumers reset it to -100 once handled.
	 */
	public int keyAction = -10;
	/**
	 * Game action of the last released key (or 108 for key 5); handleGameInput uses it to stop
	 * movement or firing and then resets it to -100.
	 */
	public int lastAction = -10;
	
	public byte progressEasy = 1;
	public byte progressHard = 1;
	
	public boolean soundOn = true;
	public boolean musicEnabled = true; 
	
	public final int KOM_ROZMIAR_MAPY = 32;
	public final int KOM_ROZMIAR_MAPY2 = 16;
	public final int KOM_LICZNIK = 15;
	public final int KOM_ZLICZANIE = 7;
	public final int KOM_WYSOKOSC = 24;
	
	public Random losowanie = new Random();
	public InputStream streams[] = new InputStream[11];
	
	public Image logo_bmp;
	public Image ladowanie_bmp;
	
	public Image mapa_bmp[] = new Image[128];
	public Image mapy_bmp[] = new Image[44];
	public Image jednostki_bmp[][] = new Image[4][1];
	public Image kom_gfi;
	public Image kom_gfi_extra;
	public Image[] ekspl_gfi = new Image[5];
	public Image[] klawisze_gfi = new Image[9];
	public Image[] kom_gfi_dodatek = new Image[4];
	public Image[] roboty_gfi = new Image[3];
	
	public Image portraitImage;
	public Image timerImage;
	public Image specialImage;
	public Image bigUnitImage;
	public Image slotSelectedImage;
	public Image slotGroupImage;
	public Image slotImage;
	public Image slotEmptyImage;
	public Image slotHitImage;
	public Image barImage;
	public Image weaponIcons;
	public Image weaponIconsAlt;
	public Image panelImage;
	public Image carryIcon;
	public Image markerImage;
	public Image vehicleImage;
	public Image targetImage;
	public Image hitImage;
	public Image fireImage;
	public Image mineImage;
	
	/**
	 * paint scales this against 207 for the loading bar, so 207 means full.
	 */
	public int postep = 0; // postęp ładowania
	public int step = 1; // liczba kroków ładowania
	
	public boolean przys = false;	
	public boolean zoom = true;
	public boolean czekam_key = false;
	/**
	 * Cleared while a direction key is held and set again when it is released.
	 */
	public boolean prawy = true;
	/**
	 * Cleared while fire or key 5 is held and set again when it is released.
	 */
	public boolean lewy = true;
	
	/**
	 * Bounces between 0 and 5 by bobStep each map frame (1,2,3,4,5 then back down to 0); it lifts
	 * pickups and level-7 units, and bobStep's sign picks the damage frame on robots.
	 */
	public short bobOffset = 1;
	public short bobStep = 1;
	/**
	 * Bounces by 3 each map frame and turns at 15 or 0, so it runs 1,4,...,16 and back down to -2;
	 * it makes the mission flag marker bob.
	 */
	public short flagOffset = 1;
	public short flagStep = 3;
	
	/**
	 * Bounds of the isometric drawing loop: columns run from viewColumns+1 down to -3, rows from
	 * -1 up to (viewRows-1)*2-1, which is -1 to 33 with these defaults.
	 */
	public int viewColumns = 7;
	public int viewRows = 18;
	public int cameraX;
	public int cameraY;
	public int cellX = 0;
	public int cellY = 0;
	public int screenX = 0;
	public int screenY = 0;
	public int centerX = 0;
	public int spriteX = 0;
	/**
	 * Screen positions of the player units drawn this frame, one per slot counted by unitSlots,
	 * kept so the markers can be drawn over them after the whole map.
	 */
	public int[] anchorX = new int[5];
	public int[] anchorY = new int[5];
	public int leaderSlot = 0;
	public int mapWidth = 0;
	public int mapHeight = 0;
	public short mapa_tryb = 0;
	public short[] kolory_gracza;
	/**
	 * Pixel shift applied to every map cell: screenX gets -panX+panY and screenY gets
	 * -panX/2-panY/2.
	 */
	public int panX = 0;
	public int panY = 0;
	/**
	 * Tile that the camera should centre on, set through setFocus; paint copies it into viewX and
	 * viewY and eases the camera toward it.
	 */
	public int focusX = 0;
	public int focusY = 0;
	public int viewX = 0;
	public int viewY = 0;
	public int targetScreenX = 0;
	public int targetScreenY = 0;
	/**
	 * Count of player units drawn in the current frame; reset to 0 at the start of each map frame.
	 */
	public short unitSlots = 1;
	public String info = "";
	public int licznik_bar = 0;
	
	/**
	 * Each player is created, realized and prefetched inside its own try block, so a file that
	 * fails to load leaves only its own slot null; calls on that slot later throw and are
	 * swallowed by singleMedia and stopMedia.
	 */
	public void audiosamples() {
		players = new Player[7];
		for(int i=0;i<6;i++){
			try {
				players[i] = Manager.createPlayer(app.getClass().getResourceAsStream("/data/strzal"+i+".mid"),"audio/midi");
				players[i].realize();
				players[i].prefetch();
			} catch (Exception e) { 
			}
		}
		try {
			players[6] = Manager.createPlayer(app.getClass().getResourceAsStream("/data/menu.mid"),"audio/midi");
			players[6].realize();
			players[6].prefetch();
			// A loop count of -1 makes the menu music repeat until stopped.
			players[6].setLoopCount(-1);
		} catch (Exception e) { 
		}
	}
	
	/**
	 * Starts players[nr] only when none of the six shot players is in the STARTED state, so only
	 * one shot sound plays at a time and a request made during a shot is dropped, not queued; the
	 * music player does not block it. Any exception, such as a null player or an index out of
	 * range, is swallowed.
	 */
	public void singleMedia(int nr) {
		try {
			if (players[0].getState()==Player.STARTED||players[1].getState()==Player.STARTED||
				players[2].getState()==	Player.STARTED||players[3].getState()==Player.STARTED||
				players[4].getState()==Player.STARTED||players[5].getState()==Player.STARTED)
				{	
				} else {
					players[nr].start();
				}
			
		} catch (Exception e) { 
		}		
		}
	
	/**
	 * With false, every player is stopped and rewound; with true, only the music player is. MMAPI
	 * clamps a negative media time to zero, so the next start plays from the beginning.
	 */
	public void stopMedia(boolean bb) {
		if (!bb) {
		for(int i=0;i<7;i++){
		try {
				players[i].stop();				
				players[i].setMediaTime(-1);
								
		} catch (Exception e) {
			
		}
		}
		} else {
			try {
				players[6].stop();				
				players[6].setMediaTime(-1);
								
		} catch (Exception e) { 
		}
		}		
	}

	/**
	 * app is stored before the threads are built because both get this.app; the threads are
	 * started before the sounds, logo images and saved progress are loaded.
	 */
	public GameView(WCorporations app) {
		setFullScreenMode(true);
		this.app = app;	
		loaderThread = new StateThread(this.app);
		gameLoop = new GameLoop(this.app);
		loaderThread.start();
		gameLoop.start();
		audiosamples();
		getObrazy();
		odczytajRMS();				
	}	
	
	/**
	 * Keys 1, 7, 3 and 9 map to 106, 105, 112 and 113; 0, -7, -6, * and # map to 109, 110, 114,
	 * 111 and 107; 5 and -5 map to 108. Any other key keeps the game action from getGameAction.
	 * For example, key 9 gives 113, which handleGameInput treats as the minimap toggle.
	 */
	public void keyPressed(int keyCode) {
		if (!active) {
			if (keyCode==Canvas.KEY_NUM5||keyCode==-5) {
				active=true;
			}
		} else {
			keyAction = getGameAction(keyCode);
			// własne kody akcji dla klawiszy numerycznych i miękkich
			if (keyCode==Canvas.KEY_NUM1) {
				keyAction=106;
			} else if (keyCode==Canvas.KEY_NUM7) {
				keyAction=105;
			} else if (keyCode==Canvas.KEY_NUM3) {
				keyAction=112;
			} else if (keyCode==Canvas.KEY_NUM9) {
				keyAction=113;
			} else if (keyCode!=Canvas.KEY_NUM5&&keyCode!=-5) {
				if (keyCode==Canvas.KEY_NUM0) {
					keyAction=109;
				} else if (keyCode==-7) {
					keyAction=110;
				} else if (keyCode==-6) {
					keyAction=114;
				} else if (keyCode==Canvas.KEY_STAR) {
					keyAction=111;
				} else if (keyCode==Canvas.KEY_POUND) {
					keyAction=107;
				}
			} else {
				keyAction=108;
			}
			// Holding a direction clears prawy, and holding fire or 108 clears lewy; keyReleased
			// sets them back.
			if (keyAction!=108&&keyAction!=Canvas.FIRE) {
				if (keyAction==Canvas.UP||keyAction==Canvas.DOWN||
						keyAction==Canvas.LEFT||keyAction==Canvas.RIGHT) {
					prawy=false;
				}
			} else {
				lewy=false;
			}
		}
	}
			
	// Zwolnienie klawisza przez użytkownika
	public void keyReleased(int keyCode) {
		lastAction = getGameAction(keyCode);
		if (keyCode==Canvas.KEY_NUM5) {
			lastAction=108;
		}
		if (lastAction!=108&&lastAction!=Canvas.FIRE) {
			if (lastAction==Canvas.UP||lastAction==Canvas.DOWN||
					lastAction==Canvas.LEFT||lastAction==Canvas.RIGHT) {
				prawy=true;
			}
		} else {
			lewy=true;
		}
	}	
	
	/**
	 * On fire or key 5 it opens menu page 0 with argument 2 and moves to the menu screen; any
	 * other key does nothing.
	 */
	public void dali() {
		if (keyAction==Canvas.FIRE||keyAction==108) {
		    renderer.openMenu((byte) 0,(short) 2);
		    screenState = 1;
        }
	}
	
	/**
	 * The release is handled first: a released direction calls stopMoving and a released fire
	 * clears firing on the selected unit. Then the press is handled, and both codes are reset to
	 * -100 so neither runs twice. Directions map to move codes UP 103, LEFT 104, RIGHT 102, DOWN
	 * 101; paint subtracts 101 to pick a sprite row, so DOWN is row 0 and LEFT row 3.
	 */
	public void handleGameInput() {
		if (lastAction!=Canvas.UP&&lastAction!=Canvas.DOWN&&lastAction!=Canvas.LEFT&&lastAction!=Canvas.RIGHT) {
			if (lastAction==108||lastAction==Canvas.FIRE) {
				gameState.selectedUnit.firing=false;
			}
		} else {
			gameState.stopMoving();
		}
		lastAction=-100;
		switch (keyAction) {
		case Canvas.UP:
			forwardAction((byte) 103);
			break;
		case Canvas.LEFT:
			forwardAction((byte) 104);
			break;
		case Canvas.RIGHT:
			forwardAction((byte) 102);
			break;
		case Canvas.DOWN:
			forwardAction((byte) 101);
			// DOWN also advances the dialog while the overlay is shown.
			if (showOverlay) {
				gameState.dialog.update();
			}
			break;
		case Canvas.FIRE:
			// In group mode every unit up to unitCount starts firing, not only the selected one.
			if (!gameState.groupMode) {
				gameState.selectedUnit.firing=true;
			} else {
				for (int slot=0; slot<gameState.unitCount; slot++) {
					gameState.units[slot].firing=true;
				}
			}
			if (showOverlay) {
				gameState.dialog.update();
			}
			break;
		case 105:
			gameState.selectedUnit.nextWeapon(false);
			break;
		case 106:
			gameState.selectNextUnit();
			if (gameState.selectedUnit!=null&&!gameState.inputLocked) {
				setFocus(gameState.selectedUnit.tileX, gameState.selectedUnit.tileY);
			}
			break;
		case 107:
			gameState.useSpecial();
			break;
		// Unlike FIRE, key 5 advances the dialog before firing.
		case 108:
			if (showOverlay) {
				gameState.dialog.update();
			}
			if (!gameState.groupMode) {
				gameState.selectedUnit.firing=true;
				break;
			}
			for (int slot=0; slot<gameState.unitCount; slot++) {
				gameState.units[slot].firing=true;
			}
			break;
		case 109:
			// A unit on foot first tries to enter a vehicle, then to use an object, and picks up
			// only when both return false; a unit in a vehicle leaves it. The camera then
			// refocuses on the unit unless input is locked.
			if (gameState.selectedUnit!=null&&gameState.selectedUnit.onFoot&&!gameState.selectedUnit.inVehicle) {
				if (!gameState.selectedUnit.enterVehicle()&&!gameState.selectedUnit.useObject()) {
					gameState.selectedUnit.pickUp();
				}
			} else if (gameState.selectedUnit!=null&&gameState.selectedUnit.inVehicle) {
				gameState.selectedUnit.leaveVehicle();
			}
			if (gameState.selectedUnit!=null&&!gameState.inputLocked) {
				setFocus(gameState.selectedUnit.tileX, gameState.selectedUnit.tileY);
			}
			break;
		case 110:
			// przejście do menu pauzy
			if (mapOpen) {
				gameState.mission.hudText=savedHint;
			}
			mapOpen=false;
			gameState.lastTick=0L;
			renderer.initEmptyMenu();
			renderer.buildMainMenu();
			renderer.itemEnabled[0]=true;
			renderer.selected=0;
			renderer.scrollOffset=0;
			screenState=1;
			break;
		case 111:
			// Leaving group mode marks every unit other than the selected one idle and clears the
			// moving flag on all of them.
			gameState.groupMode=!gameState.groupMode;
			if (!gameState.groupMode) {
				for (int slot=0; slot<gameState.unitCount; slot++) {
					if (gameState.units[slot]!=gameState.selectedUnit) {
						gameState.units[slot].idle=true;
					}
					gameState.units[slot].moving=false;
				}
			}
			if (gameState.selectedUnit!=null) {
				setFocus(gameState.selectedUnit.tileX, gameState.selectedUnit.tileY);
			}
			break;
		case 112:
			gameState.nextTarget();
			break;
		case 113:
			// Opening the minimap saves the HUD hint and shows menuTexts[4][0] instead; closing it
			// puts the saved hint back.
			mapOpen=!mapOpen;
			if (mapOpen) {
				gameState.lastTick=0L;
				savedHint=gameState.mission.hudText;
				gameState.mission.hudText=GameText.menuTexts[4][0];
				break;
			}
			gameState.mission.hudText=savedHint;
			break;
		case 114:
			if (showOverlay) {
				gameState.dialog.update();
			}
			break;
		default:
			break;
		}
		keyAction=-100;
	}
	
	/**
	 * After any menu action the camera focus is set to the selected unit, so the map is centred on
	 * it when play resumes.
	 */
	public void handleMenuInput() {
		switch (keyAction) {
		case Canvas.UP:
			renderer.moveUp();
			break;
		case Canvas.LEFT:
			renderer.handleLeft();
			break;
		case Canvas.RIGHT:
			renderer.handleRight();
			break;
		case Canvas.DOWN:
			renderer.moveDown();
			break;
		case Canvas.FIRE:
			renderer.activate();
			break;
		case 108:
			renderer.activate();
			break;
		case 110:
			renderer.cancel();
			break;
		default:
			break;
		}
		if (gameState!=null&&gameState.selectedUnit!=null) {
			setFocus(gameState.selectedUnit.tileX, gameState.selectedUnit.tileY);
		}
		keyAction=-100;
	}
	
	// Minimapa całej planszy
	public void paintMinimap(Graphics g) {
		g.setClip(0,0,176,208);
		int cell;
		if (gameState.mapWidth>gameState.mapHeight) {
			cell=1760/gameState.mapWidth/10;
		} else {
			cell=2080/gameState.mapHeight/10;
		}
		int offsetX=(176-(gameState.mapWidth+2)*cell)/2;
		int offsetY=(176-(gameState.mapHeight+2)*cell)/2;
		g.translate(offsetX, offsetY);
		int color=0;
		for (int x=3; x<gameState.mapWidth; x++) {
			for (int y=3; y<gameState.mapHeight; y++) {
				// A cell is coloured only when its terrain value has some bit from bit 10 up set;
				// the low 7 bits give the tile number that picks the colour. Other cells are
				// filled with palette[1].
				if ((gameState.terrain[x][y]&~0x3ff)>>>10>0) {
					short tile=(short) (gameState.terrain[x][y]&0x7f);
					// Tiles 0 to 10, 90 to 93 and 95 to 97 give colour 5, 20 to 24 give 4, 29 to
					// 36 give 6, 37, 38, 60 and 61 give 7, and 112 to 127 give 8; any other tile
					// number leaves color as the previous cell set it.
					if (tile>=0&&tile<=10||tile>=95&&tile<=97) {
						color=5;
					} else if (tile>=20&&tile<25) {
						color=4;
					} else if (tile>=29&&tile<=36) {
						color=6;
					} else if (tile!=60&&tile!=61&&tile!=37&&tile!=38) {
						if (tile>=112&&tile<=127) {
							color=8;
						} else if (tile>=90&&tile<=93) {
							color=5;
						}
					} else {
						color=7;
					}
					g.setColor(palette[color]);
					g.fillRect(x*cell, y*cell, cell, cell);
				} else {
					g.setColor(palette[1]);
					g.fillRect(x*cell, y*cell, cell, cell);
				}
			}
		}
		for (int x=3; x<gameState.mapWidth; x++) {
			for (int y=3; y<gameState.mapHeight; y++) {
				short object=gameState.objectMap[x][y];
				// The owner code is bits 13 and up of the sign-extended short, masked to 4 bits.
				// For example 24576 gives 3, -32768 gives 12, -24576 gives 13, -16384 gives 14 and
				// -8192 gives 15; paint uses these same values for robots, guards, civilians,
				// enemies and player units.
				int owner=(object&~0x1fff)>>>13&0xf;
				if (gameState.selectedUnit.tileX==x&&gameState.selectedUnit.tileY==y) {
					blink=!blink;
					if (blink) {
						g.setColor(palette[owner]);
						int px=x*cell;
						int py=y*cell;
						// The cross spans 2*cell+2 pixels each way, centred on the cell's top-left
						// corner.
						g.drawLine(px-cell-1, py-cell-1, px+cell+1, py+cell+1);
						g.drawLine(px-cell-1, py+cell+1, px+cell+1, py-cell-1);
					}
				} else {
					if (owner!=0) {
						g.setColor(palette[owner]);
						g.fillRect(x*cell, y*cell, cell*5/3, cell*5/3);
					}
					// The mission cross marks targetX/targetY when targetMode is set and
					// triggerX/triggerY otherwise.
					if (x==gameState.mission.targetX&&y==gameState.mission.targetY&&gameState.mission.targetMode&&blink) {
						g.setColor(palette[2]);
						int px=x*cell;
						int py=y*cell;
						g.drawLine(px-cell-1, py-cell-1, px+cell+1, py+cell+1);
						g.drawLine(px-cell-1, py+cell+1, px+cell+1, py-cell-1);
					}
					if (x==gameState.mission.triggerX&&y==gameState.mission.triggerY&&!gameState.mission.targetMode&&blink) {
						g.setColor(palette[2]);
						int px=x*cell;
						int py=y*cell;
						g.drawLine(px-cell-1, py-cell-1, px+cell+1, py+cell+1);
						g.drawLine(px-cell-1, py+cell+1, px+cell+1, py-cell-1);
					}
				}
			}
		}
		g.translate(-offsetX, -offsetY);
	}
	
	/**
	 * Every branch resets the clip to the full 176x208 screen, because the map code narrows it for
	 * each sprite.
	 */
	public void paint(Graphics g)
	{	
		g.setClip(0,0,176,208);
		if (!active)
		{
			// Resume prompt shown after hideNotify: three lines of briefingTexts[17] centred
			// around y 104.
			renderer.paintGradient(g,true);
			renderer.paintWaves(g);
			g.setColor(MenuScreen.frameColor);
			g.drawString(GameText.briefingTexts[17][0],88,104-renderer.lineHeight,Graphics.HCENTER|Graphics.BOTTOM);
			g.drawString(GameText.briefingTexts[17][1],88,104+renderer.lineHeight,Graphics.HCENTER|Graphics.BOTTOM);
			g.drawString(GameText.briefingTexts[17][2],88,104+2*renderer.lineHeight,Graphics.HCENTER|Graphics.BOTTOM);
		} else if (screenState==2)
		{
			g.setClip(0,0,176,208);		
			showOverlay=false;
			// The dialog and menu screens drop the loaderThread reference.
			loaderThread = null;	
			if (gameState!=null)
			{
				renderer.paintGradient(g,true);
				gameState.dialog.render(g);
			}
		} else if (screenState==6)
		{
			g.setClip(0,0,176,208);
			showOverlay=false;
			renderer.paintGradient(g,true);
			g.drawImage(logo_bmp,88,104,Graphics.VCENTER|Graphics.HCENTER);
	        g.drawImage(ladowanie_bmp,88,188,Graphics.VCENTER|Graphics.HCENTER);
	        g.setColor(0xFF99FF77);
	        g.fillRect(9,197,158,8);
	        g.setColor(0xFF000000);
	        g.fillRect(10,198,156,6);
	        // The bar grows to 155 pixels at postep 207; for example postep 103 gives 103*155/207
	        // = 77 pixels.
	        int width=postep*155/207;
	        g.setColor(0xFF00FF00);
	        g.fillRect(11,199,width,4);
	        renderer.paintWaves(g);
		} else if (screenState==1) 
		{
			loaderThread = null;
			g.setClip(0,0,176,208);
			showOverlay=false;
			renderer.paintGradient(g,true);
			renderer.paintMenu(g);		
			renderer.paintWaves(g);
		} else if (screenState==4)
		{
			g.setClip(0,0,176,208);
			showOverlay=false;
			renderer.paintGradient(g,true);
	        g.drawImage(logo_bmp,88,104,Graphics.VCENTER|Graphics.HCENTER);				
	        renderer.paintWaves(g);
		} else
		{
	        // Until loadImages sets assetsReady the map area is only cleared to black; the timer,
	        // minimap and overlay code after this block still runs.
	        if (!assetsReady)
			{
	        	g.setClip(0,0,176,208);
	        	g.setColor(0xFF000000);
				g.fillRect(0,0,176,208);
				g.setColor(0xFFFF0000);
			} else if (gameState!=null&&gameState.selectedUnit!=null)
			{
				g.setClip(0,0,176,208);
				g.setColor(0xFF000000);
				g.fillRect(0,0,176,208);
				mapWidth=gameState.mapWidth;
				mapHeight=gameState.mapHeight;
				viewX=focusX;
				viewY=focusY;
				unitSlots=0;
				if (gameState.levelId==10)
				{
					cameraX=viewX;
					cameraY=viewY;
				}
				// kamera dogania punkt skupienia po 3 pola na klatkę
				if (viewX-cameraX>1)
				{
					viewX=cameraX+3;
					cameraX=viewX;
				} else if (viewX-cameraX<-1)
				{
					viewX=cameraX-3;
					cameraX=viewX;
				} else {
					cameraX=viewX;
				}
				if (viewY-cameraY>1)
				{
					viewY=cameraY+3;
					cameraY=viewY;
				} else if (viewY-cameraY<-1)
				{
					viewY=cameraY-3;
					cameraY=viewY;
				} else 
				{
					cameraY=viewY;
				}
				// Walks the visible diamond of tiles row by row, columns from right to left, so
				// later sprites overdraw earlier ones. For example row 2, column 0 with view
				// (50,40) gives tile (40,36) at cell pixel (-16,-14).
				for (int row=-1; row<(viewRows-1)*2; row++)
				{
					for (int col=viewColumns+1; col>=-3; col--)
					{
						int diagonal=-col+row/2-5;
						int tileX=row/2+col+(row&1)-11+viewX;
						int tileY=diagonal+viewY;
						// Minus binds tighter than &, so this is (1-row)&1: even rows move 16
						// pixels left to form the diamond grid.
						cellX=col*32-16*(1-row&1);
						cellY=row*8-30;
						screenX=cellX-panX+panY;
						screenY=cellY-panX/2-panY/2;
						centerX=screenX+16;
						spriteX=centerX-7;
						// kafel terenu rysowany co trzecie pole w obu osiach
						if (tileY%3==1&&tileX%3==1)
						{
							g.setClip(screenX-32,0,96,208);
							// Coordinates outside the map become -1 so tile stays 0 and no terrain
							// is drawn for them.
							if (tileY<0||tileY>=gameState.mapHeight)
							{
								tileY=-1;
							}
							if (tileX<0||tileX>=gameState.mapWidth)
							{
								tileX=-1;
							}
							int tile=0;
							if (tileY>=0&&tileX>=0)
							{
								try {
									tile=gameState.terrain[tileX][tileY]&0x7f;
								} catch (Exception e) {
									tile=0;
								}
							}
							if (tile>0&&mapa_bmp[tile]!=null)
							{
								try
								{
									g.drawImage(mapa_bmp[tile],screenX-32,screenY+30,Graphics.LEFT|Graphics.BOTTOM);
								} catch (Exception e)
								{ }
							}
						}
						// Coordinates outside the map are clamped to 0 here so the objectMap
						// lookup below stays in bounds.
						if (tileY<0||tileY>=gameState.mapHeight)
						{
							tileY=0;
						}
						if (tileX<0||tileX>=gameState.mapWidth)
						{
							tileX=0;
						}
						if (tileY==gameState.mission.targetY&&tileX==gameState.mission.targetX&&gameState.mission.targetMode)
						{
							// Strip sprites are drawn by clipping to one frame width and shifting
							// the image left by the frame offset; the trigger uses the marker's
							// second 7-pixel frame.
							g.setClip(centerX-3,0,7,208);
							g.drawImage(markerImage,centerX-3,screenY-(40+flagOffset),Graphics.LEFT|Graphics.BOTTOM);
						} else if (tileY==gameState.mission.triggerY&&tileX==gameState.mission.triggerX&&!gameState.mission.targetMode)
						{
							g.setClip(centerX-3,0,7,208);
							g.drawImage(markerImage,centerX-3-7,screenY-(40+flagOffset),Graphics.LEFT|Graphics.BOTTOM);
						}
						// Object code layout: bits 0 to 5 index into the actor or mine array, bits
						// 6 to 9 the object type, bit 10 a frame shift, bit 11 a pickup, bit 12 a
						// mine, and bits 13 and up the actor class.
						short cell=gameState.objectMap[tileX][tileY];
						int index=cell&0x3f;
						if (cell!=0)
						{
							// Object types are multiples of 64, from 64 to 960. Types mapped to a
							// frame number draw from vehicleImage in 23-pixel frames; for example
							// 320 with bit 0x400 set draws frame 21 at screenX-483.
							short objectType=(short) (cell&0x3c0);
							if (objectType!=0&&screenX<176)
							{
								int frameShift=0;
								if ((cell&0x400)!=0)
								{
									frameShift=1;
								}
								g.setClip(screenX,0,32,208);
								int frame=-1;
								switch (objectType)
								{
								case 64:
									frame=-1;
									g.setClip(centerX-16,0,32,208);
									if (gameState.levelId==10)
									{
										g.drawImage(ekspl_gfi[3],centerX-16-256,screenY-6,Graphics.LEFT|Graphics.BOTTOM);
										break;
									}
									g.drawImage(ekspl_gfi[3],centerX-16-384,screenY-6,Graphics.LEFT|Graphics.BOTTOM);
									break;
								case 128:
									frame=-1;
									g.setClip(centerX-10,0,20,208);
									g.drawImage(specialImage,centerX-10-120,screenY-6,Graphics.LEFT|Graphics.BOTTOM);
									break;
								case 192:
									frame=-1;
									g.drawImage(roboty_gfi[0],screenX-128,screenY,Graphics.LEFT|Graphics.BOTTOM);
									break;
								case 256:
									frame=14;
									break;
								case 320:
									frame=20;
									break;
								case 384:
									frame=18;
									break;
								case 448:
									frame=16;
									break;
								case 512:
									frame=12;
									break;
								case 576:
									frame=10;
									break;
								case 640:
									if (gameState.altTiles)
									{
										frame=22;
										break;
									}
									frame=8;
									break;
								case 704:
									frame=-1;
									g.setClip(centerX-7,0,15,208);
									g.drawImage(ekspl_gfi[0],centerX-7-45,screenY-6,Graphics.LEFT|Graphics.BOTTOM);
									break;
								case 768:
									frame=6;
									break;
								case 832:
									frame=4;
									break;
								case 896:
									frame=2;
									break;
								case 960:
									frame=0;
									break;
								default:
									break;
								}
								if (frame>=0)
								{
									// Level 7 swaps frames 0, 2, 4 and 6 for the fixed frame of
									// bigUnitImage at offset 224, which is frame 8 of its 28-pixel
									// strip.
									if (gameState.levelId==7&&(frame==2||frame==4||frame==6||frame==0))
									{
										g.setClip(screenX,0,28,208);
										g.drawImage(bigUnitImage,screenX-224,screenY-6,Graphics.LEFT|Graphics.BOTTOM);
									} else
									{
										g.setClip(screenX,0,23,208);
										g.drawImage(vehicleImage,screenX-(frame+frameShift)*23,screenY-6,Graphics.LEFT|Graphics.BOTTOM);
									}
								}
							}
							// kom_gfi holds pickups in 12-pixel frames indexed by kind; kind 6 on
							// level 10 uses a 16-pixel clip and does not bob, the others rise with
							// bobOffset.
							if ((cell&0x800)==2048)
							{
								Pickup pickup=gameState.pickupAt((short) tileX,(short) tileY);
								if (pickup!=null)
								{
									int kind=pickup.kind;
									if (screenX<176)
									{
										if (kind==6&&gameState.levelId==10)
										{
											g.setClip(centerX-8,0,16,208);
											g.drawImage(kom_gfi,centerX-(kind+1)*12-8,screenY-7,Graphics.LEFT|Graphics.BOTTOM);
										} else
										{
											g.setClip(centerX-6,0,12,208);
											g.drawImage(kom_gfi,centerX-6-kind*12,screenY-10-bobOffset,Graphics.LEFT|Graphics.BOTTOM);
										}
									}
								}
							}
							// Actors are placed by their in-tile offsets in isometric form: x
							// moves by offsetX-offsetY and y by offsetX/2+offsetY/2. For example
							// offsets 8 and 4 shift the sprite 4 right and 6 down.
							if ((cell&~0x1fff)==24576)
							{
								if (index<gameState.robotCount)
								{
									short offsetX=gameState.robots[index].offsetX;
									short offsetY=gameState.robots[index].offsetY;
									byte animFrame=gameState.robots[index].animFrame;
									short dir=(short) (gameState.robots[index].direction-101);
									if (screenX+offsetX-offsetY<176)
									{
										g.setClip(screenX+offsetX-offsetY,0,32,208);
										g.drawImage(roboty_gfi[index%3],screenX+offsetX-offsetY-dir*32,
												screenY+offsetX/2+offsetY/2,Graphics.LEFT|Graphics.BOTTOM);
										// Below 50 health a robot shows hitImage frame 1 or 2,
										// depending on whether bobStep is currently rising or
										// falling; a fresh hit shows frame 0.
										if (gameState.robots[index].health<50)
										{
											if (bobStep>0)
											{
												g.drawImage(hitImage,screenX+offsetX-offsetY-32,screenY+offsetX/2+offsetY/2-9,
														Graphics.LEFT|Graphics.BOTTOM);
											} else
											{
												g.drawImage(hitImage,screenX+offsetX-offsetY-64,
														screenY+offsetX/2+offsetY/2-10,Graphics.LEFT|Graphics.BOTTOM);
											}
										}
										if (gameState.robots[index].hit)
										{
											g.drawImage(hitImage,screenX+offsetX-offsetY,screenY+offsetX/2+offsetY/2-7,Graphics.LEFT|Graphics.BOTTOM);
										}
									}
								}
							} else if ((cell&~0x1fff)==-32768)
							{
								if (index<gameState.guardCount)
								{
									short offsetX=gameState.guards[index].offsetX;
									short offsetY=gameState.guards[index].offsetY;
									byte frame=0;
									short dir=(short) (gameState.guards[index].direction-101);
									if (gameState.guards[index].moving)
									{
										// Guard strips have 3 frames per direction in 14-pixel
										// columns: frame 0 when standing, animFrame+1 when moving.
										// For example direction UP (2) with animFrame 1 gives
										// column 8, offset 112.
										frame=(byte) (gameState.guards[index].animFrame+1);
									}
									if (centerX+offsetX-offsetY<176)
									{
										g.setClip(spriteX+offsetX-offsetY,0,14,208);
										g.drawImage(kom_gfi_extra,spriteX+offsetX-offsetY-(dir*3*14+frame*14),
												screenY+offsetX/2+offsetY/2-6,Graphics.LEFT|Graphics.BOTTOM);
										g.setClip(screenX+offsetX-offsetY,0,32,208);
										if (gameState.guards[index].hit)
										{
											g.drawImage(hitImage,screenX+offsetX-offsetY,screenY+offsetX/2+offsetY/2-7,Graphics.LEFT|Graphics.BOTTOM);
										}
										if (gameState.guards[index].burning)
										{
											g.drawImage(fireImage,screenX+offsetX-offsetY-dir*32,
													screenY+offsetX/2+offsetY/2,Graphics.LEFT|Graphics.BOTTOM);
										}
									}
								}
							} else if ((cell&~0x1fff)==-16384)
							{
								if (index<gameState.enemyCount)
								{
									short offsetX=gameState.enemies[index].offsetX;
									short offsetY=gameState.enemies[index].offsetY;
									byte frame=0;
									short dir=(short) (gameState.enemies[index].direction-101);
									// Enemy kinds 1 and 5 use animFrame directly and ignore
									// direction; the other kinds stand on frame 0 until they move.
									if (gameState.enemies[index].kind!=1&&gameState.enemies[index].kind!=5)
									{
										if (gameState.enemies[index].moving)
										{
											frame=(byte) (gameState.enemies[index].animFrame+1);
										}
									} else
									{
										frame=gameState.enemies[index].animFrame;
									}
									if (screenX+offsetX-offsetY<176)
									{
										g.setClip(screenX+offsetX-offsetY,0,32,208);
										// kind-1 selects the ekspl_gfi strip: index 0 uses
										// 15-pixel frames, 4 uses 19, 3 uses 32 with 3 frames per
										// direction (2 on level 10), and index 2 on level 10 uses
										// 10; all others use 14.
										int kind=gameState.enemies[index].kind-1;
										if (kind==0)
										{
											g.setClip(centerX-7+offsetX-offsetY,0,15,208);
											g.drawImage(ekspl_gfi[kind],
													centerX-7+offsetX-offsetY-(15+(frame-1)*15),
													screenY+offsetX/2+offsetY/2-6,Graphics.LEFT|Graphics.BOTTOM);
											g.setClip(screenX+offsetX-offsetY,0,32,208);
										} else if (kind==4)
										{
											g.setClip(centerX-9+offsetX-offsetY,0,19,208);
											g.drawImage(ekspl_gfi[kind],
													centerX-9+offsetX-offsetY-(19+(frame-1)*19),
													screenY+offsetX/2+offsetY/2-6,Graphics.LEFT|Graphics.BOTTOM);
											g.setClip(screenX+offsetX-offsetY,0,32,208);
										} else if (kind==3)
										{
											g.setClip(centerX-16+offsetX-offsetY,0,32,208);
											if (gameState.levelId!=10)
											{
												g.drawImage(ekspl_gfi[kind],
														centerX-16+offsetX-offsetY-(dir*3*32+frame*32),
														screenY+offsetX/2+offsetY/2-6,Graphics.LEFT|Graphics.BOTTOM);
											} else
											{
												g.drawImage(ekspl_gfi[kind],
														centerX-16+offsetX-offsetY-(dir*2*32+frame%2*32),
														screenY+offsetX/2+offsetY/2-6,Graphics.LEFT|Graphics.BOTTOM);
											}
											g.setClip(screenX+offsetX-offsetY,0,32,208);
										} else if (gameState.levelId==10&&kind==2)
										{
											g.setClip(spriteX+offsetX-offsetY,0,10,208);
											g.drawImage(ekspl_gfi[kind],
													spriteX+offsetX-offsetY-(dir*3*10+frame*10),
													screenY+offsetX/2+offsetY/2-6,Graphics.LEFT|Graphics.BOTTOM);
											g.setClip(screenX+offsetX-offsetY,0,32,208);
										} else
										{
											g.setClip(spriteX+offsetX-offsetY,0,14,208);
											g.drawImage(ekspl_gfi[kind],
													spriteX+offsetX-offsetY-(dir*3*14+frame*14),
													screenY+offsetX/2+offsetY/2-6,Graphics.LEFT|Graphics.BOTTOM);
											g.setClip(screenX+offsetX-offsetY,0,32,208);
										}
										if (gameState.enemies[index].hit)
										{
											g.drawImage(hitImage,screenX+offsetX-offsetY,screenY+offsetX/2+offsetY/2-7,
													Graphics.LEFT|Graphics.BOTTOM);
										}
										if (gameState.enemies[index].burning)
										{
											g.drawImage(fireImage,screenX+offsetX-offsetY-dir*32,
													screenY+offsetX/2+offsetY/2,Graphics.LEFT|Graphics.BOTTOM);
										}
									}
								}
							} else if ((cell&~0x1fff)==-24576)
							{
								if (index<gameState.civilianCount)
								{
									short offsetX=gameState.civilians[index].offsetX;
									short offsetY=gameState.civilians[index].offsetY;
									short dir=(short) (gameState.civilians[index].direction-101);
									byte frame=(byte) (gameState.civilians[index].animFrame+1);
									if (spriteX+offsetX-offsetY<176)
									{
										g.setClip(spriteX+offsetX-offsetY,0,10,208);
										// Civilians use their own art chosen by index modulo 4,
										// except on level 10 and for index 11 on level 4, which
										// use specialImage; marked civilians get the marker 40
										// pixels above.
										if (gameState.levelId!=4&&gameState.levelId!=10
												||gameState.levelId==4&&index!=11)
										{
											g.drawImage(kom_gfi_dodatek[index%4],
													spriteX+offsetX-offsetY-(dir*3*10+frame*10),
													screenY+offsetX/2+offsetY/2-6,Graphics.LEFT|Graphics.BOTTOM);
										} else
										{
											g.drawImage(specialImage,
													spriteX+offsetX-offsetY-(dir*3*10+frame*10),
													screenY+offsetX/2+offsetY/2-6,Graphics.LEFT|Graphics.BOTTOM);
										}
										g.setClip(centerX+offsetX-offsetY-3,0,7,208);
										if (gameState.civilians[index].marked)
										{
											g.drawImage(markerImage,centerX+offsetX-offsetY-3,
													screenY+offsetX/2+offsetY/2-40,Graphics.LEFT|Graphics.BOTTOM);
										}
										if (gameState.civilians[index].hit)
										{
											g.drawImage(hitImage,screenX+offsetX-offsetY,
													screenY+offsetX/2+offsetY/2-7,Graphics.LEFT|Graphics.BOTTOM);
										}
									}
								}
							} else if ((cell&~0x1fff)==-8192)
							{
								try {
									if (index<gameState.unitCount)
									{
										// The leader's slot is remembered so the later marker pass
										// can give it the second marker frame.
										if (index==gameState.leaderIndex)
										{
											leaderSlot=unitSlots;
										}
										short offsetX;
										short offsetY;
										byte frame;
										short dir;
										// If reading the unit's fields fails, zero offsets and
										// anchors with frame 1 and direction 1 are used so the
										// unit is still drawn.
										try {
											offsetX=gameState.units[index].offsetX;
											offsetY=gameState.units[index].offsetY;
											anchorX[unitSlots]=screenX+offsetX-offsetY;
											anchorY[unitSlots]=screenY+offsetX/2+offsetY/2;
											frame=0;
											dir=(short) (gameState.units[index].direction-101);
											if (gameState.units[index].moving)
											{
												frame=(byte) (gameState.units[index].animFrame+1);
											}
										} catch (Exception e) {
											offsetX=0;
											offsetY=0;
											anchorX[unitSlots]=0;
											anchorY[unitSlots]=0;
											frame=1;
											dir=1;
										}
										if (gameState.levelId==7)
										{
											g.setClip(spriteX+offsetX-offsetY,0,28,208);
											g.drawImage(bigUnitImage,
													spriteX+offsetX-offsetY-(dir*2*28+frame%2*28),
													screenY+offsetX/2+offsetY/2-6-bobOffset,Graphics.LEFT|Graphics.BOTTOM);
										} else
										{
											g.setClip(spriteX+offsetX-offsetY,0,14,208);
											// jednostki_bmp has 4 entries, so only unit indices 0
											// to 3 have sprites here.
											g.drawImage(jednostki_bmp[index][0],
													spriteX+offsetX-offsetY-(dir*3*14+frame*14),
													screenY+offsetX/2+offsetY/2-6,Graphics.LEFT|Graphics.BOTTOM);
										}
										g.setClip(anchorX[unitSlots],0,32,208);
										if (gameState.units[index].burning)
										{
											g.drawImage(fireImage,screenX+offsetX-offsetY-dir*32,
													screenY+offsetX/2+offsetY/2,Graphics.LEFT|Graphics.BOTTOM);
										}
										if (gameState.units[index].hit)
										{
											g.drawImage(hitImage,anchorX[unitSlots],anchorY[unitSlots]-7,Graphics.LEFT|Graphics.BOTTOM);
										}
										unitSlots++;
									}
								} catch (Exception e) {}
							} else if ((cell&0x1000)==4096&&index<gameState.mineCount&&gameState.mines[index].visible)
							{
								short shiftX=(short) gameState.mines[index].shiftX;
								short shiftY=(short) gameState.mines[index].shiftY;
								if (screenX+shiftX-shiftY<176)
								{
									g.setClip(screenX+shiftX-shiftY,0,32,208);
									g.drawImage(mineImage,screenX+shiftX-shiftY,screenY+shiftX/2+shiftY/2,Graphics.LEFT|Graphics.BOTTOM);
								}
							}
						}
						// The target's screen position is recorded when the loop reaches its tile,
						// and the reticle is drawn after the loop so it lies above all sprites;
						// +16 centres it on the tile.
						if (gameState.selectedUnit.target!=null&&tileY==gameState.selectedUnit.target.tileY
								&&tileX==gameState.selectedUnit.target.tileX)
						{
							short offsetX=gameState.selectedUnit.target.offsetX;
							short offsetY=gameState.selectedUnit.target.offsetY;
							targetScreenX=screenX+offsetX-offsetY+16;
							targetScreenY=screenY+offsetX/2+offsetY/2;
						}
					}
				}
				if (gameState.selectedUnit.target!=null)
				{
					g.setClip(targetScreenX-12,0,25,208);
					if (gameState.selectedUnit.aiming)
					{
						// While aiming, the reticle uses the second 25-pixel frame.
						g.drawImage(targetImage,targetScreenX-12-25,targetScreenY-5,Graphics.LEFT|Graphics.BOTTOM);
					} else
					{
						g.drawImage(targetImage,targetScreenX-12,targetScreenY-5,Graphics.LEFT|Graphics.BOTTOM);
					}
				}
				// Both bobbing counters advance once per map frame, after the map is drawn.
				flagOffset+=flagStep;
				if (flagOffset>=15||flagOffset<=0)
				{
					flagStep=(short) -flagStep;
				}
				bobOffset+=bobStep;
				if (bobOffset>=5||bobOffset<=0)
				{
					bobStep=(short) -bobStep;
				}
				for (int slot=0; slot<unitSlots; slot++)
				{
					g.setClip(0,0,176,208);
					try {
						// clipRect narrows the full-screen clip set just before to the 7-pixel
						// marker column above the unit.
						g.clipRect(anchorX[slot]+16-3,0,7,208);
						if (slot==leaderSlot)
						{
							g.drawImage(markerImage,anchorX[slot]+16-7-3,anchorY[slot]-40,Graphics.LEFT|Graphics.BOTTOM);
						} else
						{
							g.drawImage(markerImage,anchorX[slot]+16-3,anchorY[slot]-40,Graphics.LEFT|Graphics.BOTTOM);
						}
					} catch (Exception e) {}
				}
				Ikon(g);
				// A different 12-pixel frame of the pickup strip is shown in the top-right corner
				// on level 31 in target mode, on level 3 once the item is taken, on level 9, or on
				// level 7 in target mode.
				if (gameState.levelId==31&&gameState.mission.targetMode||gameState.levelId==3&&gameState.mission.itemTaken)
				{
					g.setClip(176-12,0,12,208);
					g.drawImage(kom_gfi,176-(6+1)*12,0,Graphics.LEFT|Graphics.TOP);
				} else if (gameState.levelId==9||gameState.levelId==7&&gameState.mission.targetMode)
				{
					g.setClip(160,0,16,208);
					g.drawImage(kom_gfi,176-(6+2)*12-4,0,Graphics.LEFT|Graphics.TOP);
				}
				g.setClip(0,0,176,208);
				g.setColor(0xFFFFFFFF);
				g.drawString(gameState.mission.hudText,88,5,Graphics.HCENTER|Graphics.TOP);
				// ramka ostrzegawcza, gdy wybrana jednostka oddali się od dowódcy
				if (gameState.selectedUnit.hit&&gameState.selectedUnit.commander!=null)
				{
					g.setColor(0xFFBB0000);
					if (gameState.selectedUnit.tileX>gameState.selectedUnit.commander.tileX+4)
					{
						g.drawLine(0,0,0,176);
						g.drawLine(1,0,1,176);
						g.drawLine(0,0,176,0);
						g.drawLine(0,1,176,1);
					} else if (gameState.selectedUnit.tileX<gameState.selectedUnit.commander.tileX-4)
					{
						g.drawLine(174,0,174,176);
						g.drawLine(175,0,175,176);
						g.drawLine(0,176,176,176);
						g.drawLine(0,175,176,175);
					} else if (gameState.selectedUnit.tileY>gameState.selectedUnit.commander.tileY+4)
					{
						g.drawLine(174,0,174,176);
						g.drawLine(175,0,175,176);
						g.drawLine(0,0,176,0);
						g.drawLine(0,1,176,1);
					} else if (gameState.selectedUnit.tileY<gameState.selectedUnit.commander.tileY-4)
					{
						g.drawLine(0,0,0,176);
						g.drawLine(1,0,1,176);
						g.drawLine(0,176,176,176);
						g.drawLine(0,175,176,175);
					}
				}
			}
			// timeLeft is in milliseconds and -1 means no timer; for example 125000 gives 2
			// minutes, (125000-120000)/1000 = 5 seconds, shown as 2:05.
			if (gameState.mission.timeLeft>-1L)
			{
				g.drawImage(timerImage,0,0,0);
				int minutes=(int) (gameState.mission.timeLeft/60000L);
				int seconds=(int) ((gameState.mission.timeLeft-minutes*60000)/1000L);
				g.setColor(0xFF00EE00);
				if (seconds>9)
				{
					g.drawString(""+minutes+":"+seconds,6,4,0);
				} else
				{
					g.drawString(""+minutes+":0"+seconds,6,4,0);
				}
			}
			// The minimap is not drawn on levels 10 and 31, and it blanks the HUD text each frame
			// while open; the hint comes back from savedHint.
			if (mapOpen&&gameState.levelId!=10&&gameState.levelId!=31)
			{
				paintMinimap(g);
				gameState.mission.hudText="";
			}
			if (showOverlay)
			{
				// The dialog overlay is drawn last, inset 20 pixels on each side, so it covers the
				// map, panel and minimap.
				g.setClip(20,20,136,168);
				renderer.paintGradient(g,false);
				gameState.dialog.render(g);
				g.setClip(0,0,176,208);
			}
		}
		g.setClip(0,0,176,208);
	}

	// Dolny panel z czterema jednostkami gracza
	public void Ikon(Graphics g) {
		g.setClip(0,0,176,208);
		g.setColor(0xFF000000);
		g.fillRect(0,176,176,32);
		g.drawImage(panelImage,0,176,Graphics.LEFT|Graphics.BOTTOM);
		for (int slot=0; slot<4; slot++)
		{
			g.setClip(0,0,176,208);
			int x=3+43*slot;
			int y=178;
			if (gameState.units[slot].active)
			{
				if (gameState.groupMode)
				{
					if (gameState.units[slot]==gameState.selectedUnit)
					{
						g.drawImage(slotSelectedImage,x,y,Graphics.LEFT|Graphics.TOP);
					} else {
						g.drawImage(slotGroupImage,x,y,Graphics.LEFT|Graphics.TOP);
					}
				} else if (gameState.units[slot]==gameState.selectedUnit)
				{
					g.drawImage(slotSelectedImage,x,y,Graphics.LEFT|Graphics.TOP);
				} else {
					g.drawImage(slotImage,x,y,Graphics.LEFT|Graphics.TOP);
				}
				if (gameState.units[slot].hit)
				{
					g.drawImage(slotHitImage,x,y,Graphics.LEFT|Graphics.TOP);
				}
				int healthBar;
				if (!gameState.hardMode)
				{
					if (slot==0)
					{
						healthBar=gameState.units[slot].health*24/gameState.unitTypes[0].limit;
					} else {
						healthBar=gameState.units[slot].health*24/gameState.unitTypes[1].limit;
					}
				} else if (slot==0)
				{
					healthBar=gameState.units[slot].health*24/gameState.unitTypes[0].hardLimit;
				} else {
					healthBar=gameState.units[slot].health*24/gameState.unitTypes[1].hardLimit;
				}
				g.setColor(0xFFFF0000);
				g.fillRect(x+22,204-healthBar,17,healthBar);
				if (gameState.units[slot].shielded)
				{
					int scaled=gameState.units[slot].shieldEnergy*24;
					// 400 shield energy fills the 24-pixel bar; 200 gives 12 pixels.
					int shieldBar=scaled/400;
					g.setColor(0xFF00B6EB);
					g.fillRect(x+22,204-shieldBar,17,shieldBar);
				}
				if (gameState.units[slot].carrying)
				{
					g.drawImage(carryIcon,x+4,204,Graphics.LEFT|Graphics.BOTTOM);
				}
				short weapon=(short) gameState.units[slot].weapon;
				g.setClip(x+3,0,16,208);
				if (gameState.units[slot].aiming)
				{
					g.drawImage(weaponIconsAlt,x+3-weapon*16,y+13,Graphics.LEFT|Graphics.BOTTOM);
				} else {
					g.drawImage(weaponIcons,x+3-weapon*16,y+13,Graphics.LEFT|Graphics.BOTTOM);
				}
				int ammoBar;
				// Weapons with ammoMax 0 show a full 15-pixel bar and weapons in mode 1 show none;
				// otherwise the bar is (ammo-1)*15/ammoMax, so 11 of 20 gives 7 pixels.
				if (gameState.ammoMax[weapon]==0)
				{
					ammoBar=15;
				} else if (slot==0)
				{
					if (gameState.weaponModes[0][weapon]!=1)
					{
						ammoBar=(gameState.units[slot].ammo[weapon]-1)*15/gameState.ammoMax[weapon];
					} else {
						ammoBar=0;
					}
				} else if (gameState.weaponModes[1][weapon]!=1&&gameState.ammoMax[weapon]!=0)
				{
					ammoBar=(gameState.units[slot].ammo[weapon]-1)*15/gameState.ammoMax[weapon];
				} else {
					ammoBar=0;
				}
				// Ammo and reload bars share barImage: the ammo clip shows its rows 0 and 1, and
				// the reload clip at y+19, with the image drawn at y+17, shows rows 2 and 3.
				g.setClip(x+3,y+16,ammoBar,2);
				g.drawImage(barImage,x+3,y+16,Graphics.LEFT|Graphics.TOP);
				int reloadBar=gameState.units[slot].reload[weapon]*15/gameState.weapons[weapon].limit;
				// A full reload bar is hidden while the unit is not aiming.
				if (!gameState.units[slot].aiming&&gameState.units[slot].reload[weapon]>=gameState.weapons[weapon].limit)
				{
					reloadBar=0;
				}
				g.setClip(x+3,y+19,reloadBar,2);
				g.drawImage(barImage,x+3,y+17,Graphics.LEFT|Graphics.TOP);
				byte frame=0;
				short dir=(short) (gameState.units[slot].direction-101);
				if (gameState.units[slot].moving)
				{
					frame=(byte) (gameState.units[slot].animFrame+1);
				}
				g.setClip(x+15,0,32,208);
				if (gameState.units[slot].onFoot)
				{
					g.setClip(x+23,0,14,208);
					g.drawImage(jednostki_bmp[slot][0],x+23-(dir*3*14+frame*14),202,Graphics.LEFT|Graphics.BOTTOM);
				} else {
					g.setClip(x+15,0,23,208);
					// Units not on foot show vehicleImage frame 2*slot.
					g.drawImage(vehicleImage,x+15-2*slot*23,204,Graphics.LEFT|Graphics.BOTTOM);
				}
				if (gameState.units[slot].burning)
				{
					g.drawImage(fireImage,x+15-dir*32,208,Graphics.LEFT|Graphics.BOTTOM);
				}
			} else {
				g.drawImage(slotEmptyImage,x,y,Graphics.LEFT|Graphics.TOP);
			}
		}
	}
	
	/**
	 * paint copies these coordinates into viewX and viewY each frame and moves the camera toward
	 * them by at most 3 tiles per frame.
	 */
	public void setFocus(short focusX, short focusY) {
		this.focusX=focusX;
		this.focusY=focusY;
	}
	
	public void zapiszRMS() {
		// The mission progress of easy and hard is stored under the record name "KorpW".
		// odczytajRMS reads them back in the same order.
		byte[] data=new byte[2];
		data[0]=progressEasy;
		data[1]=progressHard;
		app.writeToRMS(data,"KorpW");
	}
	
	public void odczytajRMS() {
		byte[] data=app.readFromRMS("KorpW");
		// With no saved record, both open mission 1 only.
		if (data!=null) {
			progressEasy=data[0];
			progressHard=data[1];
		} else {
			progressEasy=1;
			progressHard=1;
		}
	}
	
	/**
	 * Order matters: sound stops and progress is saved before the images are dropped and the
	 * MIDlet is destroyed.
	 */
	public void quitting() {
		stopMedia(false);
		zapiszRMS();
		removeImages();
		app.destroyApp(true);
		app.notifyDestroyed();							
	}
	
	/**
	 * Loads only the logo and loading images used by the loading screen; a failure is swallowed
	 * and leaves them null.
	 */
	public void getObrazy() {
		try {
			logo_bmp=Image.createImage("/data/logo.png");
			ladowanie_bmp=Image.createImage("/data/loading.png");
		} catch (Exception e) {}
	}
	
	/**
	 * Only raises exitRequested; this method does not quit.
	 */
	public void requestExit() {
		try {
			exitRequested=true;
		} catch (Exception e) {}
	}

	/**
	 * Drops the references to the loaded images so their memory can be reclaimed.
	 */
	public void removeImages() {
		for (int j=0; j<128; j++) {
			mapa_bmp[j]=null;
		}
		for (int j=0; j<4; j++) {
			jednostki_bmp[j][0]=null;
		}
		for (int j=0; j<5; j++) {
			ekspl_gfi[j]=null;
		}
		for (int j=0; j<4; j++) {
			kom_gfi_dodatek[j]=null;
		}
		for (int j=0; j<3; j++) {
			roboty_gfi[j]=null;
		}
		kom_gfi_extra=null;
		vehicleImage=null;
		panelImage=null;
		slotSelectedImage=null;
		slotGroupImage=null;
		slotImage=null;
		slotEmptyImage=null;
		slotHitImage=null;
		barImage=null;
		weaponIconsAlt=null;
		weaponIcons=null;
		carryIcon=null;
		targetImage=null;
		markerImage=null;
		mineImage=null;
		hitImage=null;
		fireImage=null;
		kom_gfi=null;
		logo_bmp=null;
	}
	
	// Wczytanie grafik z paczek images.all i tiles.all
	public void loadImages() {
		step=207;
		postep=0;
		try {
			ResourceLoader.loadImages(app,"/data/","images.all",mapy_bmp);
			for (int j=0; j<4; j++) {
				jednostki_bmp[j][0]=mapy_bmp[18+j];
				// yield lets the other threads run between assignments while loading.
				Thread.yield();
			}
			portraitImage=mapy_bmp[39];
			for (int j=0; j<6; j++) {
				klawisze_gfi[j]=mapy_bmp[0+j];
				Thread.yield();
			}
			klawisze_gfi[6]=mapy_bmp[9];
			klawisze_gfi[7]=mapy_bmp[10];
			klawisze_gfi[8]=mapy_bmp[34];
			bigUnitImage=mapy_bmp[23];
			for (int j=0; j<4; j++) {
				kom_gfi_dodatek[j]=mapy_bmp[30+j];
				Thread.yield();
			}
			for (int j=0; j<3; j++) {
				roboty_gfi[j]=mapy_bmp[6+j];
				Thread.yield();
			}
			kom_gfi_extra=mapy_bmp[29];
			vehicleImage=mapy_bmp[38];
			timerImage=mapy_bmp[37];
			specialImage=mapy_bmp[15];
			Thread.yield();
			panelImage=mapy_bmp[16];
			slotSelectedImage=mapy_bmp[40];
			slotGroupImage=mapy_bmp[22];
			slotImage=mapy_bmp[25];
			Thread.yield();
			slotEmptyImage=mapy_bmp[24];
			slotHitImage=mapy_bmp[26];
			barImage=mapy_bmp[28];
			weaponIconsAlt=mapy_bmp[11];
			Thread.yield();
			weaponIcons=mapy_bmp[12];
			carryIcon=mapy_bmp[17];
			targetImage=mapy_bmp[13];
			Thread.yield();
			markerImage=mapy_bmp[36];
			mineImage=mapy_bmp[35];
			hitImage=mapy_bmp[41];
			Thread.yield();
			fireImage=mapy_bmp[27];
			kom_gfi=mapy_bmp[14];
			ResourceLoader.loadImages(app,"/data/","tiles.all",mapa_bmp);
			ResourceLoader.loadImages(app,"/data/","ekspl.all",ekspl_gfi);
			Thread.yield();
			assetsReady=true;
		} catch (Exception e) {}
	}

	/**
	 * Called when the canvas is hidden: play pauses, all sound stops, and serviceRepaints waits
	 * until the resume prompt has been painted.
	 */
	public void hideNotify() {
		active=false;		
		stopMedia(false);
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Moves the selected unit, if there is one, by a move code from 101 to 104, and always returns
	 * false.
	 */
	public boolean forwardAction(byte direction) {
		if (gameState.selectedUnit!=null) {
			gameState.selectedUnit.move(direction);
		}
		return false;
	}
}
