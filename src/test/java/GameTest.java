import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// drives the real MIDlet in MicroEmulator's headless phone: key bits in, ticks, then what the game did
public class GameTest {
	static final int KEY3 = 0x8;
	static final int KEY9 = 0x200;
	static final int UP = 0x400;
	static final int DOWN = 0x800;
	static final int LEFT = 0x1000;
	static final int RIGHT = 0x2000;
	static final int FIRE = 0x4000;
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
		GameScreen.variant = 0;
		GameScreen.musicOn = false;
	}

	static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			GameScreen.tick();
		}
	}

	// keys held for n ticks, pressed on the first
	static void hold(int keys, int n) {
		GameScreen.keysDown = keys;
		GameScreen.keysHit = keys;
		ticks(n);
		GameScreen.keysDown = 0;
	}

	static void newGame() {
		hold(FIRE, 1);
		ticks(3);
	}

	static Actor player() {
		return GameScreen.playerActor;
	}

	// the player standing with its right foot column at tx, feet in row ty, facing right
	static void place(int tx, int ty) {
		player().posX = tx << 12;
		player().posY = (ty << 12) + 3840;
		player().flags &= ~1;
		GameScreen.moveCamera(true);
		ticks(4);
	}

	static Actor find(int type, int nth) {
		for (int i = 0; i < GameScreen.activeCount; i++) {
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
		assertEquals(x + (16 << 8), player().posX);
		assertEquals(1, player().state);
		x = player().posX;
		hold(RIGHT, 10);
		assertEquals(1, player().anim);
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
		assertEquals(x + (48 << 8), player().posX);
		assertTrue((player().flags & 0x20000) != 0);
	}

	@Test
	public void climbsStepsOfOneTwoAndThreeTiles() {
		newGame();
		for (int height = 1; height <= 3; height++) {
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
		assertTrue(GameScreen.cameraX < camera);
		assertTrue((player().flags & 0x40) != 0);
		Image screen = Image.createImage(128, 128);
		GameScreen.hudFlags = -1;
		GloftDIEH.lifecycle.paint(screen.getGraphics());
		int[] hud = new int[128 * 11];
		screen.getRGB(hud, 0, 128, 0, 0, 128, 11);
		assertEquals(0xe02020, hud[5 * 128 + 40] & 0xffffff);
		player().hp = 50;
		GameScreen.hudFlags = 0xffff0000;
		GloftDIEH.lifecycle.paint(screen.getGraphics());
		screen.getRGB(hud, 0, 128, 0, 0, 128, 11);
		assertEquals(0xe02020, hud[5 * 128 + 20] & 0xffffff);
		assertFalse((hud[5 * 128 + 40] & 0xffffff) == 0xe02020);
		int text = 0;
		for (int i = 0; i < hud.length; i++) {
			if (((i % 128) > 46) && ((hud[i] & 0xffffff) == 0xffffff)) {
				text++;
			}
		}
		assertTrue(text > 10);
	}
}
