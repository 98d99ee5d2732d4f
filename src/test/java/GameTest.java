/*
 * Tests the game by starting the MIDlet in a headless phone on a daemon thread, pausing its game
 * thread, and then ticking GameScreen by hand. Key bits go straight into keysDown and keysHit,
 * tick runs one step, and the assertions read the player, actors, counters, camera and pixels
 * painted into an off-screen image. Static game state lives on from test to test, so @Before
 * returns to the title at easy with sound off, and most tests begin with newGame. Positions are
 * given in tiles through place, row and column, where a tile is 1 << 12 units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// drives the real MIDlet in MicroEmulator's headless phone: key bits in, ticks, then what the game did
public class GameTest {
	/**
	 * Key bits as keyBit makes them: keypad 9 is 1 << 9, and the game actions run from 0x400 to
	 * 0x4000.
	 */
	static final int KEY9 = 0x200;
	static final int UP = 0x400;
	static final int DOWN = 0x800;
	static final int LEFT = 0x1000;
	static final int RIGHT = 0x2000;
	static final int FIRE = 0x4000;
	/**
	 * The posY of a player standing in row 11, 3840 units down the row, which is also the value
	 * place sets; the floor tile is in row 12.
	 */
	static final int FLOOR = (11 << 12) + 3840;

	@BeforeClass
	public static void startMidlet() throws Exception {
		Thread phone = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "GloftDIEH"});
			}
		};
		phone.setDaemon(true);
		phone.start();
		// Waits up to 400 × 50 ms = 20 s for the game thread to exist.
		for (int i = 0; (i < 400) && (GameScreen.thread == null); i++) {
			Thread.sleep(50);
		}
		// the tests tick the game themselves
		GloftDIEH.instance.pauseApp();
	}

	@Before
	public void titleScreen() {
		GameScreen.screen = GameScreen.TITLE;
		GameScreen.menuItem = 0;
		GameScreen.difficulty = 0;
		GameScreen.soundOn = false;
	}

	static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			GameScreen.tick();
		}
	}

	// keys held for n ticks, pressed on the first
	static void hold(int keys, int n) {
		// keysHit makes the first tick see a press, and keysDown keeps the key held for the rest;
		// clearing it afterwards releases the key.
		GameScreen.keysDown = keys;
		GameScreen.keysHit = keys;
		ticks(n);
		GameScreen.keysDown = 0;
	}

	static void newGame() {
		// @Before selects the title's item 0, so Fire starts the game; three more ticks let it
		// settle.
		hold(FIRE, 1);
		ticks(3);
	}

	static Actor player() {
		return GameScreen.playerActor;
	}

	// the player standing with its right foot column at tx, feet in row ty, facing right
	static void place(int tx, int ty) {
		player().posX = tx << 12;
		// The feet go 3840 units into row ty, and clearing flag bit 1 faces the player right.
		player().posY = (ty << 12) + 3840;
		player().flags &= ~1;
		// Snapping skips the quarter-step easing, so the view is already at the new place before
		// the four ticks.
		GameScreen.moveCamera(true);
		ticks(4);
	}

	static Actor find(int type, int nth) {
		for (int i = 0; i < GameScreen.activeCount; i++) {
			// nth counts down on each match, so nth 0 is the first actor of that type in list
			// order.
			if ((GameScreen.activeActors[i].type == type) && (nth-- == 0)) {
				return GameScreen.activeActors[i];
			}
		}
		return null;
	}

	static int row() {
		return player().posY >> 12;
	}

	static int column() {
		// Adding half a tile rounds posX to the nearest column.
		return player().posX + 2048 >> 12;
	}

	@Test
	public void standsOnTheFloor() {
		newGame();
		assertEquals(GameScreen.PLAY, GameScreen.screen);
		assertEquals(1, player().state);
		assertEquals(FLOOR, player().posY);
		assertEquals(8, GameScreen.tileAt(column(), row() + 1));
	}

	@Test
	public void walksAStepAndRunsWhileHeld() {
		newGame();
		int x = player().posX;
		hold(RIGHT, 1);
		ticks(8);
		// One tap moves exactly 16 << 8 = 4096 units, one tile.
		assertEquals(x + (16 << 8), player().posX);
		assertEquals(1, player().state);
		x = player().posX;
		hold(RIGHT, 10);
		assertEquals(1, player().anim);
		// Held for ten ticks, the run covers more than 40 << 8 units, about two and a half tiles.
		assertTrue(player().posX - x > (40 << 8));
	}

	@Test
	public void turnsAndCrouches() {
		newGame();
		hold(LEFT, 1);
		ticks(2);
		assertEquals(1, player().flags & 1);
		hold(DOWN, 1);
		ticks(2);
		assertTrue((player().flags & 0x20000) != 0);
		assertEquals(2, player().anim);
		hold(UP, 1);
		ticks(2);
		assertEquals(0, player().flags & 0x20000);
	}

	@Test
	public void rolls() {
		newGame();
		int x = player().posX;
		hold(KEY9, 1);
		ticks(10);
		// A roll covers 48 << 8 units, three tiles, and ends with flag 0x20000 set, as crouching
		// does above.
		assertEquals(x + (48 << 8), player().posX);
		assertTrue((player().flags & 0x20000) != 0);
	}

	@Test
	public void climbsStepsOfOneTwoAndThreeTiles() {
		newGame();
		for (int height = 1; height <= 3; height++) {
			// Each pass walks right for 30 ticks to the next step; an UP tap must then end in
			// state 1 exactly height rows higher, since rows count downwards.
			hold(RIGHT, 30);
			ticks(6);
			int ty = row();
			hold(UP, 1);
			ticks(12);
			assertEquals(1, player().state);
			assertEquals(ty - height, row());
		}
	}

	@Test
	public void jumpsToALedgeHangsAndClimbsUpOrDrops() {
		newGame();
		place(39, 11);
		hold(UP, 1);
		ticks(8);
		// State 10 is what the test expects wherever the player should hang from a ledge.
		assertEquals(10, player().state);
		assertEquals(10, row());
		hold(UP, 1);
		ticks(10);
		assertEquals(1, player().state);
		assertEquals(6, row());
		assertEquals(41, column());
		// off the far side: stop at the edge, climb down to hang, then drop
		place(47, 6);
		hold(RIGHT, 6);
		ticks(4);
		hold(RIGHT, 1);
		ticks(8);
		assertEquals(10, player().state);
		assertEquals(10, row());
		hold(DOWN, 1);
		ticks(8);
		assertEquals(1, player().state);
		assertEquals(11, row());
		// Dropping one row from hanging costs no health.
		assertEquals(100, player().hp);
	}

	@Test
	public void jumpsAGapGrabsItsLandingTilesAndClimbsOut() {
		newGame();
		place(55, 11);
		hold(UP, 1);
		ticks(20);
		assertEquals(10, player().state);
		assertEquals(57, column());
		hold(UP, 1);
		ticks(10);
		assertEquals(1, player().state);
		assertEquals(11, row());
		assertEquals(59, column());
	}

	@Test
	public void aLongFallKillsAndTheLevelStartsAgain() {
		newGame();
		place(55, 11);
		hold(RIGHT, 6);
		ticks(4);
		hold(RIGHT, 1);
		ticks(8);
		assertEquals(10, player().state);
		hold(DOWN, 1);
		ticks(12);
		assertEquals(2, player().state);
		assertEquals(0, player().hp);
		ticks(30);
		assertEquals(100, player().hp);
		// 30 ticks after the death the level has been rebuilt from its start: full health, and x
		// back at 64 << 8 units.
		assertEquals(64 << 8, player().posX);
	}

	@Test
	public void climbsALadderUpAndDownAndStepsOff() {
		newGame();
		place(68, 11);
		hold(UP, 1);
		ticks(3);
		assertEquals(11, player().state);
		hold(UP, 20);
		ticks(8);
		assertEquals(1, player().state);
		assertEquals(3, row());
		hold(DOWN, 1);
		ticks(2);
		hold(DOWN, 1);
		ticks(6);
		assertEquals(11, player().state);
		hold(DOWN, 20);
		assertEquals(1, player().state);
		assertEquals(11, row());
		// halfway up, step off sideways
		hold(UP, 1);
		ticks(3);
		hold(UP, 6);
		hold(RIGHT, 1);
		ticks(20);
		assertEquals(1, player().state);
		assertEquals(11, row());
		assertTrue(column() >= 70);
	}

	@Test
	public void theScreenScrollsWithThePlayerAndTheHudShowsHealthAndWeapon() {
		newGame();
		int camera = GameScreen.cameraX;
		place(90, 11);
		// place moved the player to the right, so cameraX, the negated view left, went down.
		assertTrue(GameScreen.cameraX < camera);
		assertTrue((player().flags & 0x40) != 0);
		GameScreen.hudFlags = -1;
		int[] hud = screen();
		// Row 5 crosses the bar. At 100 hp it fills x 2 to 41, so x 40 is red; at 50 hp it ends at
		// x 21, so x 20 is red and x 40 is not.
		assertEquals(0xe02020, hud[5 * 128 + 40] & 0xffffff);
		player().hp = 50;
		// Only the health and weapon half is redrawn.
		GameScreen.hudFlags = 0xffff0000;
		hud = screen();
		assertEquals(0xe02020, hud[5 * 128 + 20] & 0xffffff);
		assertFalse((hud[5 * 128 + 40] & 0xffffff) == 0xe02020);
		int text = 0;
		for (int i = 0; i < 128 * 11; i++) {
			// White pixels right of x 46 belong to the weapon name's text.
			if (((i % 128) > 46) && ((hud[i] & 0xffffff) == 0xffffff)) {
				text++;
			}
		}
		assertTrue(text > 10);
	}

	// the screen's pixels as painted now, the HUD in its top 11 rows
	static int[] screen() {
		// paint is called directly, so the picture shows the state after the last tick with no
		// game thread involved.
		Image screen = Image.createImage(128, 128);
		GloftDIEH.gameScreen.paint(screen.getGraphics());
		int[] pixels = new int[128 * 128];
		screen.getRGB(pixels, 0, 128, 0, 0, 128, 128);
		return pixels;
	}

	// fire until the actor is gone or the ticks run out
	static void fireAt(Actor target, int n) {
		// Stops early once the target has left the active list.
		for (int i = 0; (i < n) && containsActor(target); i++) {
			hold(FIRE, 4);
			ticks(2);
		}
	}

	static boolean containsActor(Actor actor) {
		for (int i = 0; i < GameScreen.activeCount; i++) {
			if (GameScreen.activeActors[i] == actor) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aKilledRobotsDropIsPickedUpAndShowsInTheHud() {
		newGame();
		place(84, 11);
		Actor robot = find(9502724, 0);
		fireAt(robot, 40);
		assertFalse(containsActor(robot));
		Actor drop = find(524303, 0);
		assertNotNull(drop);
		assertEquals(0, drop.anim);
		// Only the HUD's 11 rows are compared, so the check is on what the pickup changed in the
		// HUD.
		int[] before = java.util.Arrays.copyOf(screen(), 128 * 11);
		hold(RIGHT, 40);
		ticks(10);
		assertFalse(containsActor(drop));
		assertEquals(2, player().data[4]);
		assertEquals(12, player().data[8]);
		assertFalse(java.util.Arrays.equals(before, java.util.Arrays.copyOf(screen(), 128 * 11)));
	}

	@Test
	public void aTriggerZoneSwitchesTheLaser() {
		newGame();
		Actor laser = find(524320, 0);
		place(120, 11);
		assertEquals(0, laser.data[5]);
		assertEquals(4, laser.anim);
		hold(RIGHT, 12);
		ticks(2);
		assertEquals(1, laser.data[5]);
		int[] seen = new int[5];
		// Over 100 ticks this tallies which animation the switched-on laser shows; anim 4, seen
		// while it was off, must not come back.
		for (int i = 0; i < 100; i++) {
			ticks(1);
			seen[laser.anim]++;
		}
		assertTrue((seen[0] > 0) && (seen[1] > 0) && (seen[2] > 0) && (seen[3] > 0));
		assertEquals(0, seen[4]);
	}

	@Test
	public void thePanZoneMovesTheCamera() {
		newGame();
		Actor zone = find(524304, 1);
		place(130, 11);
		int follow = GameScreen.cameraX;
		hold(RIGHT, 4);
		ticks(20);
		// The camera sits within 4 << 8 units of the zone's x, clamped as moveCamera clamps, and
		// at least 40 << 8 units from where it followed the player. 40 ticks later it is back
		// within 20 << 8 units.
		assertEquals(-Math.min(zone.posX, (GameScreen.mapWidth << 12) - GameScreen.VIEW_W), GameScreen.cameraX, 4 << 8);
		assertTrue(GameScreen.cameraX < follow - (40 << 8));
		ticks(40);
		assertTrue(GameScreen.cameraX > follow - (20 << 8));
	}

	// whether a robot the spawner sent still stands
	static boolean fightsFor(Actor spawner) {
		for (int i = 0; i < GameScreen.collidableCount; i++) {
			if ((GameScreen.collidableActors[i].parent == spawner) && (GameScreen.collidableActors[i].hp > 0)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theSpawnersArenaLocksTheCameraUntilItsRobotsAreBeaten() {
		newGame();
		machineGun();
		place(135, 11);
		hold(RIGHT, 3);
		ticks(2);
		assertTrue(GameScreen.cameraLock);
		int camera = GameScreen.cameraX;
		Actor spawner = find(8912901, 0);
		// Fires until the spawner is down and none of its robots still stands, at most 100 rounds,
		// checking each round that the camera is locked in place.
		for (int i = 0; (i < 100) && ((spawner.hp > 0) || fightsFor(spawner)); i++) {
			assertTrue(GameScreen.cameraLock);
			assertEquals(camera, GameScreen.cameraX);
			hold(FIRE, 3);
			ticks(1);
		}
		assertEquals(0, spawner.hp);
		ticks(30);
		assertFalse(GameScreen.cameraLock);
		assertTrue(player().hp > 0);
	}

	// pixels of a colour on the screen as painted now
	static int pixels(int rgb) {
		int[] all = screen();
		int n = 0;
		for (int i = 0; i < all.length; i++) {
			if ((all[i] & 0xffffff) == rgb) {
				n++;
			}
		}
		return n;
	}

	// opens the locker at the player's right, standing with the right foot in column tx
	static void openLocker(int tx, int ty) {
		place(tx, ty);
		hold(FIRE, 1);
		ticks(12);
	}

	// ticks until the player's health falls, at most n; false if it never did
	static boolean hurtWithin(int n) {
		int hp = player().hp;
		for (int i = 0; (i < n) && (player().hp == hp); i++) {
			ticks(1);
		}
		return player().hp < hp;
	}

	static void machineGun() {
		player().data[4] = 2;
		player().data[5] = 3;
		player().data[8] = 99;
	}

	@Test
	public void fireCloseToARobotThatFacesThePlayerTakesItDownAndFireCloseToAMineKicksItAway() {
		newGame();
		Actor robot = find(9502724, 0);
		place(94, 11);
		hold(LEFT, 1);
		// Walks left a tap at a time until the player is within 40 << 8 units of the robot.
		while (player().posX - robot.posX > (40 << 8)) {
			hold(LEFT, 1);
		}
		assertEquals(0, robot.flags & 1);
		hold(FIRE, 1);
		assertEquals(1, GameScreen.fights);
		ticks(30);
		assertFalse(containsActor(robot));
		assertEquals(1, GameScreen.defeated);
		// the mine rolls at the player; Fire kicks it off to blow up out of reach, and a barrel in its blast goes too
		GameScreen.screen = GameScreen.TITLE;
		newGame();
		Actor mine = find(14, 0);
		Actor barrel = new Actor(54, 0, 1704, 191, null);
		place(100, 11);
		ticks(2);
		assertEquals(1, mine.state);
		hold(FIRE, 1);
		ticks(20);
		assertFalse(containsActor(mine));
		assertFalse(containsActor(barrel));
		assertTrue(mine.posX - player().posX > (48 << 8));
		assertEquals(100, player().hp);
	}

	@Test
	public void eachKindOfRobotAttacksInItsOwnWayAndDiesToShots() {
		// kind 0 shoots
		newGame();
		Actor robot = find(9502724, 0);
		place(84, 11);
		assertTrue(hurtWithin(100));
		assertEquals(90, player().hp);
		fireAt(robot, 40);
		assertFalse(containsActor(robot));
		assertEquals(1, GameScreen.defeated);
		// kind 2 throws a grenade that lands at the player's feet; the level's stands behind the barrel
		GameScreen.screen = GameScreen.TITLE;
		newGame();
		robot = new Actor(9502724, 5, 164, 191, new int[]{164, 164, 20, 20, 1, 2, 0, 0});
		machineGun();
		assertTrue(hurtWithin(60));
		assertEquals(65, player().hp);
		Actor grenade = find(47, 0);
		assertTrue(Math.abs(grenade.posX - player().posX) < (16 << 8));
		// the blast turned the player to it
		ticks(4);
		hold(RIGHT, 1);
		ticks(2);
		fireAt(robot, 40);
		assertFalse(containsActor(robot));
		assertEquals(1, GameScreen.defeated);
		// kind 3 dashes up to the player and strikes
		GameScreen.screen = GameScreen.TITLE;
		newGame();
		robot = find(9502724, 3);
		machineGun();
		place(108, 11);
		int x = robot.posX;
		// Ticks until the robot reaches mode 5, or until the game's tick count reaches 100.
		while ((robot.mode != 5) && (GameScreen.tickCount < 100)) {
			ticks(1);
		}
		assertTrue(robot.posX < x - (32 << 8));
		int hp = player().hp;
		assertTrue(hurtWithin(12));
		assertEquals(hp - 15, player().hp);
		fireAt(robot, 40);
		assertFalse(containsActor(robot));
		assertEquals(1, GameScreen.defeated);
	}

	@Test
	public void aShotBarrelBlowsUpAndBeatsTheRobotsBesideIt() {
		newGame();
		Actor barrel = find(54, 0);
		place(93, 11);
		hold(FIRE, 1);
		ticks(12);
		assertFalse(containsActor(barrel));
		for (int i = 1; i <= 2; i++) {
			assertTrue(find(9502724, i).hp <= 0);
		}
		ticks(20);
		assertEquals(2, GameScreen.defeated);
	}

	@Test
	public void aMineRollsToThePlayerAndBlowsUpAndACrateStopsThePlayerAndBreaksOnFire() {
		newGame();
		Actor mine = find(14, 0);
		place(100, 11);
		assertTrue(hurtWithin(20));
		assertEquals(80, player().hp);
		ticks(6);
		assertFalse(containsActor(mine));
		assertTrue(Math.abs(mine.posX - player().posX) < (16 << 8));
		Actor crate = find(524310, 0);
		hold(RIGHT, 20);
		// The crate holds the player 24 << 8 units short of its x.
		assertEquals(crate.posX - (24 << 8), player().posX);
		hold(FIRE, 1);
		ticks(6);
		assertFalse(containsActor(crate));
	}

	@Test
	public void aLaserSwitchedOnByItsZoneHurtsThePlayerWhoWalksIntoIt() {
		newGame();
		Actor laser = find(524320, 0);
		place(120, 11);
		hold(RIGHT, 12);
		ticks(6);
		assertEquals(1, laser.data[5]);
		while (laser.state != 2) {
			ticks(1);
		}
		assertEquals(100, player().hp);
		hold(RIGHT, 12);
		assertTrue(player().hp < 100);
	}

	@Test
	public void theMarkerAppearsOnItsEvent() {
		newGame();
		GameScreen.soundOn = true;
		Actor marker = find(524307, 0);
		Actor robot = find(9502724, 3);
		machineGun();
		place(116, 11);
		assertTrue((marker.flags & 0x40) != 0);
		assertEquals(0, pixels(0xf0e060));
		place(111, 11);
		for (int i = 0; (i < 40) && (robot.hp > 0); i++) {
			hold(FIRE, 3);
			ticks(1);
		}
		place(116, 11);
		assertEquals(0, marker.flags & 0x800000);
		assertTrue(pixels(0xf0e060) > 0);
	}

	@Test
	public void dyingAfterTheCheckpointGoesBackToItWithTheWeaponsAndTheWorldAsTheyWere() {
		newGame();
		openLocker(60, 11);
		assertEquals(2, player().data[4]);
		place(84, 11);
		Actor beaten = find(9502724, 0);
		fireAt(beaten, 40);
		assertFalse(containsActor(beaten));
		place(118, 11);
		hold(RIGHT, 2);
		ticks(4);
		// Walking on sets spawnParams[0] to 1, the mark loadLevel needs in order to resume.
		assertEquals(1, GameScreen.spawnParams[0]);
		int ammo = player().data[8];
		int defeated = GameScreen.defeated;
		// Shots fired after the checkpoint spend ammo that the resume must give back.
		hold(FIRE, 12);
		assertTrue(player().data[8] < ammo);
		// hp 0 starts the death, and 40 ticks cover it and the reload.
		player().hp = 0;
		ticks(40);
		assertEquals(100, player().hp);
		// 1920 << 8 units is tile 120, where the checkpoint was passed.
		assertEquals(1920 << 8, player().posX);
		assertEquals(2, player().data[4]);
		assertEquals(ammo, player().data[8]);
		assertEquals(defeated, GameScreen.defeated);
		// The robot beaten before the checkpoint is not rebuilt, though other robots of its type
		// are.
		for (int i = 0; i < GameScreen.collidableCount; i++) {
			assertFalse(GameScreen.collidableActors[i].index == beaten.index);
		}
		assertNotNull(find(9502724, 0));
		assertNull(find(524305, 0));
		// the checkpoint's event has switched the laser on
		assertEquals(1, find(524320, 0).data[5]);
	}

	@Test
	public void theExitZoneShowsTheStatisticsThenTheTitle() {
		newGame();
		place(146, 11);
		hold(RIGHT, 8);
		ticks(2);
		assertEquals(GameScreen.END, GameScreen.screen);
		// The statistics are drawn in white.
		assertTrue(pixels(0xffffff) > 100);
		hold(FIRE, 1);
		assertEquals(GameScreen.TITLE, GameScreen.screen);
		assertEquals(0, GameScreen.selectedLevel);
	}

	@Test
	public void theTitleShowsAndItsChoicesSetDifficultyAndSound() {
		GameScreen.soundOn = true;
		// 0xffcc00 is the title's colour.
		assertTrue(pixels(0xffcc00) > 0);
		hold(DOWN, 1);
		assertEquals(1, GameScreen.menuItem);
		hold(FIRE, 1);
		assertEquals(1, GameScreen.difficulty);
		hold(DOWN, 1);
		hold(FIRE, 1);
		assertFalse(GameScreen.soundOn);
		hold(UP, 1);
		hold(UP, 1);
		hold(FIRE, 1);
		// Two UPs from item 2 return to Start, and its Fire starts the game with the difficulty
		// chosen earlier.
		assertEquals(GameScreen.PLAY, GameScreen.screen);
		assertEquals(0, GameScreen.selectedLevel);
		assertEquals(1, GameScreen.difficulty);
	}

	@Test
	public void theFirePressThatChoseStartDoesNotShoot() {
		// Fire held for three ticks chooses Start; the held key does not carry into play because
		// menu clears keysDown.
		hold(FIRE, 3);
		ticks(4);
		assertEquals(GameScreen.PLAY, GameScreen.screen);
		assertEquals(0, GameScreen.shots);
		assertEquals(0, player().anim);
		hold(FIRE, 3);
		// A fresh press in play does shoot.
		assertEquals(1, GameScreen.shots);
	}

	@Test
	public void eachDifficultyStartsAGameWhoseLockersGiveWhatItSays() {
		// easy: the fifth locker heals
		newGame();
		player().hp = 40;
		openLocker(64, 11);
		assertEquals(100, player().hp);
		// normal: it gives machine-gun ammunition
		GameScreen.screen = GameScreen.TITLE;
		GameScreen.difficulty = 1;
		newGame();
		openLocker(60, 11);
		assertEquals(12, player().data[8]);
		openLocker(64, 11);
		assertEquals(24, player().data[8]);
		// hard: there is none
		GameScreen.screen = GameScreen.TITLE;
		GameScreen.difficulty = 2;
		newGame();
		int lockers = 0;
		while (find(524317, lockers) != null) {
			assertFalse(find(524317, lockers).posX == (1032 << 8));
			lockers++;
		}
		assertEquals(4, lockers);
	}

	@Test
	public void withSoundOffNoTonePlaysAndTheHintZoneStaysQuiet() {
		newGame();
		place(60, 11);
		assertEquals(-1, GameScreen.hoverItem);
		// where the phone has no audio line, each tone it tries to play prints its failure
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		java.io.PrintStream err = System.err;
		// System.err is swapped to catch anything printed during the shots, and the finally block
		// restores it even if hold throws.
		System.setErr(new java.io.PrintStream(printed));
		try {
			hold(FIRE, 12);
		} finally {
			System.setErr(err);
		}
		assertEquals(2, player().data[4]);
		// With sound off, playSound returns before reaching Manager, so nothing is printed.
		assertEquals("", printed.toString());
		GameScreen.screen = GameScreen.TITLE;
		GameScreen.soundOn = true;
		newGame();
		place(60, 11);
		assertEquals(0, GameScreen.hoverItem);
		assertTrue(pixels(0xe0c000) > 0);
	}

	@Test
	public void pauseStopsTheGameAndResumeGoesOnWhereItWas() throws Exception {
		newGame();
		hold(RIGHT, 20);
		int x = player().posX;
		int tick = GameScreen.tickCount;
		GloftDIEH.instance.startApp();
		// 400 ms of the real game thread is about six ticks of 66 ms; the player stands still
		// because hold released every key.
		Thread.sleep(400);
		GloftDIEH.instance.pauseApp();
		Thread.sleep(100);
		int paused = GameScreen.tickCount;
		assertTrue(paused > tick + 2);
		Thread.sleep(300);
		assertEquals(paused, GameScreen.tickCount);
		assertEquals(x, player().posX);
		// pause sets hudFlags to -1 so that the resume redraws the whole HUD.
		assertEquals(-1, GameScreen.hudFlags);
		GloftDIEH.instance.startApp();
		Thread.sleep(300);
		GloftDIEH.instance.pauseApp();
		Thread.sleep(100);
		assertTrue(GameScreen.tickCount > paused);
		assertEquals(x, player().posX);
		assertEquals(GameScreen.PLAY, GameScreen.screen);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Thread game = GameScreen.thread;
		hold(UP, 1);
		assertEquals(3, GameScreen.menuItem);
		hold(FIRE, 1);
		// Choosing Exit leaves the game thread reference null; join then waits up to 1 s for the
		// old thread to end.
		assertNull(GameScreen.thread);
		game.join(1000);
		assertFalse(game.isAlive());
		// the phone starts it anew for the tests that follow
		startMidlet();
	}

	@Test
	public void removedActorsLeaveTheListsAtTheTicksEndAndOnlyLevelActorsCountAsDestroyed() {
		newGame();
		Actor crate = find(524310, 0);
		int active = GameScreen.activeCount;
		int destroyed = GameScreen.destroyedCount;
		GameScreen.removeActor(crate);
		// The second removal is ignored: there is one destroyed id, and the lists keep their
		// length until the tick ends.
		GameScreen.removeActor(crate);
		assertEquals(active, GameScreen.activeCount);
		assertEquals(destroyed + 1, GameScreen.destroyedCount);
		assertEquals(crate.index, GameScreen.destroyedIds[destroyed]);
		ticks(1);
		assertEquals(active - 1, GameScreen.activeCount);
		assertEquals(0, GameScreen.crateCount);
		assertFalse(containsActor(crate));
		// made while playing: not a level entry
		Actor effect = new Actor(12, 12, 100, 100, new int[]{0, 0, 1000});
		GameScreen.removeActor(effect);
		ticks(1);
		assertEquals(destroyed + 1, GameScreen.destroyedCount);
		assertFalse(containsActor(effect));
	}

	@Test
	public void theMapReadsItsTileCodesAndIsMinusOneOutside() {
		newGame();
		assertEquals(150, GameScreen.mapWidth);
		assertEquals(16, GameScreen.mapHeight);
		assertEquals(8, GameScreen.tileAt(0, 0));
		assertEquals(0, GameScreen.tileAt(1, 0));
		// Codes 4, 6 and 8 come from the map's 'H', '+' and '#'.
		assertEquals(4, GameScreen.tileAt(68, 11));
		assertEquals(6, GameScreen.tileAt(56, 12));
		assertEquals(-1, GameScreen.tileAt(-1, 12));
		assertEquals(-1, GameScreen.tileAt(150, 12));
		assertEquals(-1, GameScreen.tileAt(5, 16));
		assertEquals(-1, GameScreen.tileAt(5, -1));
	}

	@Test
	public void theCameraStaysInsideTheMapAndFollowsAThrownGrenade() {
		newGame();
		assertEquals(0, GameScreen.cameraX);
		place(145, 11);
		// At the map's right end, the view's left is 150 tiles less one view width.
		assertEquals(-((150 << 12) - GameScreen.VIEW_W), GameScreen.cameraX);
		place(70, 3);
		assertEquals(0, GameScreen.cameraY);
		place(32, 10);
		player().data[4] = 4;
		player().data[5] = 5;
		player().data[9] = 1;
		int camera = GameScreen.cameraX;
		hold(FIRE, 1);
		ticks(6);
		// The thrown grenade becomes focusActor, so moveCamera follows it instead of the player
		// until it is gone.
		Actor grenade = GameScreen.focusActor;
		assertNotNull(grenade);
		assertEquals(47, grenade.type);
		ticks(4);
		assertTrue(GameScreen.cameraX < camera);
		ticks(30);
		assertNull(GameScreen.focusActor);
		// With its one grenade thrown, the player's weapon is back to 1.
		assertEquals(1, player().data[4]);
	}

	@Test
	public void keysSetTheirBitsAndATapCountsForOneTick() {
		newGame();
		GameScreen screen = GloftDIEH.gameScreen;
		// Pressed and released before a tick, RIGHT is still in keysHit, so that tick sees it both
		// pressed and held.
		screen.keyPressed(screen.getKeyCode(GameScreen.RIGHT));
		screen.keyReleased(screen.getKeyCode(GameScreen.RIGHT));
		screen.keyPressed(GameScreen.KEY_NUM9);
		ticks(1);
		assertEquals(RIGHT | KEY9, GameScreen.keysPressed);
		assertEquals(RIGHT | KEY9, GameScreen.keysHeld);
		// On the next tick only 9, the key still down, is held, and nothing counts as pressed.
		ticks(1);
		assertEquals(0, GameScreen.keysPressed);
		assertEquals(KEY9, GameScreen.keysHeld);
		screen.keyReleased(GameScreen.KEY_NUM9);
		ticks(12);
		// 0 swaps to the next weapon owned
		player().data[5] = 3;
		screen.keyPressed(GameScreen.KEY_NUM0);
		screen.keyReleased(GameScreen.KEY_NUM0);
		ticks(2);
		assertEquals(2, player().data[4]);
	}

	@Test
	public void theSpriteTablesHoldTheFramesActorWaitsFor() {
		// sheet, anim, a frame Actor acts on
		int[][] waits = {{4, 3, 1}, {4, 32, 3}, {4, 31, 7}, {5, 13, 7}, {5, 18, 3}, {5, 7, 1}, {5, 17, 1}, {5, 28, 1}, {3, 1, 1}, {4, 49, 1}, {4, 50, 1}};
		for (int i = 0; i < waits.length; i++) {
			int[] offsets = GameScreen.frameOffsets[waits[i][0]];
			// An animation's frame count is the gap between its offset and the next one, and it
			// must exceed the frame index that Actor waits for.
			assertTrue(offsets[waits[i][1] + 1] - offsets[waits[i][1]] > waits[i][2]);
		}
		// the frame's delay sits in bits 4-7; 0 never advances
		int[] frames = GameScreen.frameData[4];
		// Animation 1's first frame has delay 1, stored as 1 << 4 by buildSheet.
		assertEquals(1 << 4, frames[(GameScreen.frameOffsets[4][1] << 2) + 1]);
		assertEquals(0, frames[(GameScreen.frameOffsets[4][0] << 2) + 1]);
		// each animation's offsets end where the tile checks expect: a step of 1 climbs 2 tiles on and 1 up
		int last = (GameScreen.frameOffsets[4][36] - 1) << 2;
		assertEquals(32, frames[last + 2]);
		assertEquals(-16, frames[last + 3]);
	}
}
