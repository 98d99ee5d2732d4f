/*
 * Runs the game on one full-screen canvas: a thread calls tick every TICK_MS, and tick, under a
 * shared lock, turns the key bits that keyPressed and keyReleased gather into held and pressed
 * masks. It then runs the title menu, a play tick or the level statistics, and paint draws that
 * same state under the same lock. Level and sprite text is read whole by readResource and then
 * line by line through the shared text and textPos, so one file must be parsed before the next is
 * read. A play tick moves the camera, updates actors, and only then drops the ones removeActor
 * marked. loadLevel rebuilds a level, from the saved checkpoint state when one applies.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameScreen extends Canvas implements Runnable {
	// screens
	static final int TITLE = 0;
	static final int PLAY = 1;
	static final int END = 2;

	static final int TICK_MS = 66;
	// the view in world units: 128 x 117 screen px below the 11 px HUD
	static final int VIEW_W = 47616;
	/**
	 * A map tile is 1 << 12 units wide and is drawn 11 px wide, since paintPlay turns units into
	 * pixels as units * 11 >> 4 >> 8.
	 */
	static final int VIEW_H = 43520;
	// actors this far outside the view still update
	static final int ACTIVE_MARGIN = 16384;

	static final String[] MENU = {"START", "DIFFICULTY", "SOUND", "EXIT"};
	static final String[] DIFFICULTIES = {"EASY", "NORMAL", "HARD"};
	// sprite transforms by flags & 3 (1 mirror, 2 flip)
	static final int[] TRANSFORMS = {0, 2, 1, 3};
	// tones by sound id: takedown, explosion, hit, shot, machine gun, locker
	static final int[] TONES = {0, 0, 0, 60, 40, 52, 76, 72, 84};
	static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public GameScreen() {
		this.setFullScreenMode(true);
		// Actor.camera and cameraActor are one object, so what moveCamera writes into it is what
		// Actor code reads.
		cameraActor = Actor.camera = new Actor();
		loadSprites();
		// Only tile codes 4, 6 and 8 get images: loadLevel's map parser writes just those and 0,
		// and paintPlay draws no tile below 1.
		tiles[4] = loadImage("/img/t4.png");
		tiles[6] = loadImage("/img/t6.png");
		tiles[8] = loadImage("/img/t8.png");
		hud = Image.createImage(128, 11);
	}

	// shows the canvas and starts or resumes the game thread
	public void start() {
		Display.getDisplay(GloftDIEH.instance).setCurrent(this);
		paused = false;
		// A second start only clears paused, so one running thread is not doubled; after stop it
		// makes a new one.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	// stops ticking; everything is redrawn on resume
	public static void pause() {
		paused = true;
		// -1 sets every bit, so drawHud repaints both halves of the HUD on the next painted tick.
		hudFlags = -1;
	}

	// ends the game thread
	public static void stop() {
		// run leaves its loop when thread no longer equals the thread running it, so the game ends
		// after the pass under way.
		thread = null;
	}

	/**
	 * Each pass ticks and paints in step, since serviceRepaints waits for paint; a 20 ms pass then
	 * sleeps 46 ms, and a 70 ms pass still sleeps 1 ms. While paused, the loop only sleeps.
	 */
	public void run() {
		Thread self = Thread.currentThread();
		while (thread == self) {
			long start = System.currentTimeMillis();
			if (!paused) {
				tick();
				this.repaint();
				this.serviceRepaints();
			}
			long wait = TICK_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	static void tick() {
		synchronized (lock) {
			// keysHit holds every press since the last tick, so a key pressed and released between
			// ticks still shows in keysHeld and keysPressed for exactly one tick. Clearing it
			// makes the next tick see only new presses.
			keysHeld = keysDown | keysHit;
			keysPressed = keysHit;
			keysHit = 0;
			if (screen == PLAY) {
				play();
			} else if (screen == TITLE) {
				menu();
			} else if ((keysPressed & 0x4020) != 0) {
				// the statistics: on to the next level, or back to the title
				selectedLevel++;
				// With no /level file for the next number, loadLevel returns false and the game
				// goes back to the title at level 0.
				if (loadLevel()) {
					keysDown = 0;
					screen = PLAY;
				} else {
					selectedLevel = 0;
					screen = TITLE;
				}
			}
		}
	}

	static void menu() {
		// 0x404 is UP or keypad 2, and 0x900 is DOWN or keypad 8. Adding MENU.length - 1 steps
		// back with wrap-around, so from item 0 it goes to item 3.
		if ((keysPressed & 0x404) != 0) {
			menuItem = (menuItem + MENU.length - 1) % MENU.length;
		}
		if ((keysPressed & 0x900) != 0) {
			menuItem = (menuItem + 1) % MENU.length;
		}
		if ((keysPressed & 0x4020) == 0) {
			return;
		}
		if (menuItem == 0) {
			selectedLevel = 0;
			// Clearing the checkpoint mark makes loadLevel build a fresh level rather than resume.
			spawnParams[0] = 0;
			loadLevel();
			// the key that chose start is not held into play
			keysDown = 0;
			screen = PLAY;
		} else if (menuItem == 1) {
			difficulty = (difficulty + 1) % DIFFICULTIES.length;
		} else if (menuItem == 2) {
			soundOn = !soundOn;
		} else {
			GloftDIEH.instance.destroyApp(true);
		}
	}

	static void play() {
		// The lock time only counts down here; cameraLock itself is set by event 246, and this
		// method never clears it.
		if (cameraLockTicks > 0) {
			cameraLockTicks--;
		}
		// The camera moves first so that the visibility pass and the actor updates see this tick's
		// view.
		moveCamera(false);
		// n is taken before the loops, so actors that addActor appends during updates wait until
		// the next tick to update.
		int n = activeCount;
		for (int i = 0; i < n; i++) {
			activeActors[i].updateVisibility();
		}
		for (int i = 0; i < n; i++) {
			Actor actor = activeActors[i];
			// An actor marked for removal earlier in this same tick is skipped, and only actors
			// with a flag bit of 0x40000020 set update at all.
			if (!isRemoved(actor) && ((actor.flags & 0x40000020) != 0)) {
				actor.update();
				actor.advanceFrame();
			}
		}
		// Removed actors leave all three lists only now, and this tick's removal marks are then
		// forgotten.
		activeCount = keep(activeActors, activeCount);
		collidableCount = keep(collidableActors, collidableCount);
		crateCount = keep(crateActors, crateCount);
		removedCount = 0;
		// The states array is compared by reference: a new array object stands for a newly passed
		// checkpoint.
		if (savedActorStates != checkpointStates) {
			// a checkpoint was passed: keep the statistics it goes back to
			checkpointStates = savedActorStates;
			savedStats = new int[]{total, defeated, shots, hits, fights};
		}
		tickCount++;
		// Once the player is in state 2 with anim 11 finished, the level reloads, from the
		// checkpoint if one is set. An event that switched the screen to END during the tick
		// prevents this.
		if ((screen == PLAY) && (playerActor.state == 2) && (playerActor.anim == 11) && playerActor.isAnimDone()) {
			loadLevel();
		}
	}

	// the camera follows the player, or the focus actor, or a pan; it stands still while locked
	static void moveCamera(boolean snap) {
		// camera.posX and posY hold the view's left and top negated.
		Actor camera = cameraActor;
		if (!cameraLock) {
			int x;
			int y;
			if (panTicks > 0) {
				panTicks--;
				x = cameraOffsetX;
				y = cameraOffsetY;
			} else {
				Actor target = focusActor != null ? focusActor : playerActor;
				// The target sits at the view's horizontal middle and 29013 units, two thirds of
				// VIEW_H, below the view's top.
				x = target.posX - (VIEW_W >> 1);
				y = target.posY - (VIEW_H * 2 / 3);
			}
			// The view stays inside the map: with 150 tiles its left lies between 0 and 614400 -
			// 47616 = 566784.
			x = Math.max(0, Math.min(x, (mapWidth << 12) - VIEW_W));
			y = Math.max(0, Math.min(y, (mapHeight << 12) - VIEW_H));
			int left = -camera.posX;
			int top = -camera.posY;
			// A snap, or a target more than a view away, jumps straight there. Otherwise the view
			// covers a quarter of the distance each tick, so from 4000 units off it moves 1000,
			// and integer division leaves it up to 3 units short.
			if (snap || (Math.abs(x - left) > VIEW_W) || (Math.abs(y - top) > VIEW_H)) {
				left = x;
				top = y;
			} else {
				left += (x - left) / 4;
				top += (y - top) / 4;
			}
			camera.posX = -left;
			camera.posY = -top;
		}
		cameraX = camera.posX;
		cameraY = camera.posY;
		camera.bounds[0] = -camera.posX;
		camera.bounds[1] = -camera.posY;
		camera.bounds[2] = camera.bounds[0] + VIEW_W;
		camera.bounds[3] = camera.bounds[1] + VIEW_H;
		// data gets the view widened by ACTIVE_MARGIN on each side, while bounds gets the view
		// itself.
		camera.data[0] = camera.bounds[0] - ACTIVE_MARGIN;
		camera.data[1] = camera.bounds[1] - ACTIVE_MARGIN;
		camera.data[2] = camera.bounds[2] + ACTIVE_MARGIN;
		camera.data[3] = camera.bounds[3] + ACTIVE_MARGIN;
	}

	// builds the selected level, from its last checkpoint when the player has passed one;
	// false when there is no such level
	static boolean loadLevel() {
		text = readResource("/level" + selectedLevel + ".txt");
		if (text == null) {
			return false;
		}
		// Resuming needs a set checkpoint (spawnParams[0] == 1) that was taken in this same level.
		boolean resume = (spawnParams[0] == 1) && (savedLevel == selectedLevel);
		activeCount = 0;
		collidableCount = 0;
		crateCount = 0;
		removedCount = 0;
		focusActor = null;
		cameraLock = false;
		cameraLockTicks = 0;
		panTicks = 0;
		hoverItem = -1;
		hudFlags = -1;
		destroyedCount = resume ? savedDestroyedCount : 0;
		// Destroyed ids carry over only on resume; addEntry also skips these entries so they are
		// not built again.
		System.arraycopy(savedDestroyedIds, 0, destroyedIds, 0, destroyedCount);
		total = 0;
		int entry = 0;
		String line;
		while ((line = nextLine()) != null) {
			int[] values = numbers(line);
			// A map line gives width and height and is followed by exactly that many rows, read
			// here so the outer loop never sees them. '#' gives 8, 'H' 4, '+' 6 and anything else
			// 0; a row shorter than the width throws.
			if (line.startsWith("map")) {
				mapWidth = values[0];
				mapHeight = values[1];
				map = new byte[mapWidth * mapHeight];
				for (int y = 0; y < mapHeight; y++) {
					String row = nextLine();
					for (int x = 0; x < mapWidth; x++) {
						char c = row.charAt(x);
						map[y * mapWidth + x] = (byte) (c == '#' ? 8 : c == 'H' ? 4 : c == '+' ? 6 : 0);
					}
				}
			} else if (line.startsWith("actor")) {
				// entry counts actor lines in file order, so the first line is always entry 0, the
				// player, and each level actor gets the same index on every load.
				addEntry(entry++, values, resume);
			}
		}
		// A fresh load keeps the total reached while the entries were built, with the other
		// counters at zero; a resume takes all five from savedStats.
		int[] stats = resume ? savedStats : new int[]{total, 0, 0, 0, 0};
		total = stats[0];
		defeated = stats[1];
		shots = stats[2];
		hits = stats[3];
		fights = stats[4];
		tickCount = resume ? savedTick : 0;
		// The event pending at the checkpoint runs again with value 1, since the actors it reached
		// were just rebuilt.
		if (resume && (pendingEvent != 0)) {
			triggerEvent(pendingEvent, 1);
		}
		// The camera snaps to the player instead of easing in from the old level's view.
		moveCamera(true);
		return true;
	}

	// makes level entry i: type, sheet, x, y, data
	static void addEntry(int i, int[] values, boolean resume) {
		// data is every number after type, sheet, x and y.
		int[] data = new int[values.length - 4];
		System.arraycopy(values, 4, data, 0, data.length);
		if (i == 0) {
			Actor player = new Actor(values[0], values[1], values[2], values[3], null);
			// A player entry's data[0] is 1 for facing left, and data[1] to data[5] fill the same
			// slots as spawnParams[1] to [5], which is why spawnParams can stand in for it on
			// resume.
			boolean left = data[0] == 1;
			if (resume) {
				player.posX = spawnX;
				player.posY = spawnY;
				left = startFacingLeft;
				data = spawnParams;
			}
			player.hp = 100;
			player.data[4] = data[1];
			player.data[5] = data[2];
			player.data[8] = data[3];
			player.data[9] = data[4];
			Actor.hardMode = data[5] != 0;
			player.state = 1;
			if (left) {
				player.flags |= 0x00000001;
			}
			Actor.player = playerActor = player;
			addActor(player);
			return;
		}
		// On resume, an entry whose index was destroyed before the checkpoint is not built.
		for (int k = 0; resume && (k < savedDestroyedCount); k++) {
			if (savedDestroyedIds[k] == i) {
				return;
			}
		}
		Actor actor = new Actor(values[0], values[1], values[2], values[3], data);
		actor.index = i;
		// A saved record is the entry index, then posX, posY, dx, dy, flags, state, mode, hp,
		// anim, frame and subFrame, and from slot 12 the actor's data.
		for (int k = 0; resume && (k < savedStateCount); k++) {
			int[] saved = savedActorStates[k];
			if (saved[0] == i) {
				actor.posX = saved[1];
				actor.posY = saved[2];
				actor.dx = saved[3];
				actor.dy = saved[4];
				actor.flags = saved[5];
				actor.state = saved[6];
				actor.mode = saved[7];
				actor.hp = saved[8];
				actor.anim = saved[9];
				actor.frame = saved[10];
				actor.subFrame = saved[11];
				if (actor.data != null) {
					System.arraycopy(saved, 12, actor.data, 0, saved.length - 12);
				}
			}
		}
	}

	public static int tileAt(int tx, int ty) {
		// Returning -1 outside the map lets callers tell that apart from an empty tile, code 0.
		if ((tx < 0) || (ty < 0) || (tx >= mapWidth) || (ty >= mapHeight)) {
			return -1;
		}
		return map[ty * mapWidth + tx];
	}

	/**
	 * The lists hold 128, 64 and 32 actors, and one more throws ArrayIndexOutOfBoundsException.
	 * Only type 9502724 enters the collidable list, and only type 524310 the crate list.
	 */
	public static void addActor(Actor actor) {
		activeActors[activeCount++] = actor;
		if (actor.type == 9502724) {
			collidableActors[collidableCount++] = actor;
		} else if (actor.type == 524310) {
			crateActors[crateCount++] = actor;
		}
	}

	// the actor leaves the lists at the end of the tick, so loops over them stay whole
	public static void removeActor(Actor actor) {
		// A second removal in the same tick is ignored, so destroyedIds never gets the same actor
		// twice from one tick.
		if (isRemoved(actor)) {
			return;
		}
		removed[removedCount++] = actor;
		// Only actors with a positive index, which addEntry gives each level entry, are counted as
		// destroyed for the checkpoint.
		if (actor.index > 0) {
			destroyedIds[destroyedCount++] = actor.index;
		}
	}

	static boolean isRemoved(Actor actor) {
		for (int i = 0; i < removedCount; i++) {
			if (removed[i] == actor) {
				return true;
			}
		}
		return false;
	}

	// drops the removed actors from a list; returns its new length
	static int keep(Actor[] list, int count) {
		// The kept actors keep their order: [A, B, C, D] with B removed becomes [A, C, D, null]
		// and returns 3. The freed slots are nulled so no stale reference stays.
		int n = 0;
		for (int i = 0; i < count; i++) {
			if (!isRemoved(list[i])) {
				list[n++] = list[i];
			}
		}
		for (int i = n; i < count; i++) {
			list[i] = null;
		}
		return n;
	}

	public static void triggerEvent(int id, int value) {
		// Ids 246, 254 and 255 act on the camera or screen. Any other id reaches every active
		// actor whose param equals it, possibly several.
		if (id == 246) {
			cameraLock = true;
			cameraLockTicks = value;
		} else if (id == 254) {
			// The pan holds the view at cameraOffsetX and cameraOffsetY for value ticks, after
			// which moveCamera follows its target again.
			panTicks = value;
		} else if (id == 255) {
			screen = END;
		} else {
			for (int i = 0; i < activeCount; i++) {
				if (activeActors[i].param == id) {
					activeActors[i].setParam(value);
				}
			}
		}
	}

	public static void setHoverItem(int item) {
		hoverItem = item;
		// Setting the low half makes drawHud repaint the hover slot without touching the health
		// and weapon part.
		hudFlags |= 0xffff;
	}

	public static void playSound(int id) {
		if (!soundOn) {
			return;
		}
		try {
			// Each TONES value is a MIDI note, played for 80 ms at volume 60. An id past the
			// table, or a platform without audio, throws inside this try, so a sound never stops a
			// tick.
			Manager.playTone(TONES[id], 80, 60);
		} catch (Exception e) {
			// no audio here
		}
	}

	// sprites
	public static void drawSpriteAt(int sheet, int anim, int frame, int x, int y, int flags, int a, int b) {
		// frameData keeps four ints per frame (cell, delay << 4, dx, dy), so the frame's cell is
		// at (offset + frame) << 2.
		drawSpriteCells(sheet, frameData[sheet][(frameOffsets[sheet][anim] + frame) << 2], x, y, flags, a, b);
	}

	public static void drawSpriteCells(int sheet, int cell, int x, int y, int flags, int a, int b) {
		// remapIndex picks one of the sheet's three palette images for this draw only: it is reset
		// to -1, so the next draw uses image 0 unless it is set again.
		Image image = images[sheet][Math.max(remapIndex[sheet], 0)];
		remapIndex[sheet] = -1;
		placeCell(sheet, cell, flags);
		// Cell units are scaled by 11/16 to pixels, so a 32-unit cell is drawn 22 px wide.
		int w = Math.max(1, Math.min(cellW * 11 >> 4, image.getWidth()));
		int h = Math.max(1, Math.min(cellH * 11 >> 4, image.getHeight()));
		// TRANSFORMS holds the MIDP Sprite transform constants: flag 1 gives 2 (mirror), flag 2
		// gives 1 (mirror with a half turn, which is a vertical flip), and 3 gives 3 (a half turn,
		// both at once).
		Actor.gfx.drawRegion(image, image.getWidth() - w, image.getHeight() - h, w, h, TRANSFORMS[flags & 3],
				x + (cellX * 11 >> 4), y + (cellY * 11 >> 4), Graphics.TOP | Graphics.LEFT);
	}

	public static void computeFrameBounds(int sheet, int[] bounds, int anim, int frame, int posX, int posY, int flags, int a, int b) {
		computeSpriteBounds(sheet, bounds, frameData[sheet][(frameOffsets[sheet][anim] + frame) << 2], posX, posY, flags, a, b);
	}

	public static void computeSpriteBounds(int sheet, int[] bounds, int cell, int posX, int posY, int flags, int a, int b) {
		placeCell(sheet, cell, flags);
		// A cell unit is 256 world units, so these bounds match what drawSpriteCells draws after
		// its 11/16 scaling.
		bounds[0] = posX + (cellX << 8);
		bounds[1] = posY + (cellY << 8);
		bounds[2] = bounds[0] + (cellW << 8);
		bounds[3] = bounds[1] + (cellH << 8);
	}

	// the cell's rectangle, mirrored or flipped by flags, into cellX, cellY, cellW, cellH
	static void placeCell(int sheet, int cell, int flags) {
		int[] rects = cellRects[sheet];
		int c = cell << 2;
		cellW = rects[c + 2];
		cellH = rects[c + 3];
		// Mirroring moves the rectangle to the other side of the origin: x = -8 with w = 16 stays
		// at -8, while x = 0 with w = 16 becomes -16.
		cellX = (flags & 1) != 0 ? -(rects[c] + cellW) : rects[c];
		cellY = (flags & 2) != 0 ? -(rects[c + 1] + cellH) : rects[c + 1];
	}

	// input: keypad n sets bit n, 0 swaps the weapon, the game actions set 0x400 up to 0x4000
	protected void keyPressed(int keyCode) {
		synchronized (lock) {
			int bit = this.keyBit(keyCode);
			keysDown |= bit;
			keysHit |= bit;
		}
	}

	protected void keyReleased(int keyCode) {
		synchronized (lock) {
			// Only keysDown is cleared, so a press still in keysHit is seen by the next tick.
			keysDown &= ~this.keyBit(keyCode);
		}
	}

	private int keyBit(int keyCode) {
		// Number keys are checked before game actions, so on a phone that maps 2 to UP that key
		// gives 0x4 alone; the masks in tick and menu accept both forms.
		if (keyCode == KEY_NUM0) {
			return 0x40000;
		}
		if ((keyCode >= KEY_NUM1) && (keyCode <= KEY_NUM9)) {
			// Keypad 1 to 9 give 0x2 up to 0x200.
			return 1 << (keyCode - KEY_NUM0);
		}
		switch (this.getGameAction(keyCode)) {
			case UP:
				return 0x400;
			case DOWN:
				return 0x800;
			case LEFT:
				return 0x1000;
			case RIGHT:
				return 0x2000;
			case FIRE:
				return 0x4000;
			default:
				return 0;
		}
	}

	protected void paint(Graphics g) {
		// Painting under the lock never shows a state halfway through a tick.
		synchronized (lock) {
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setFont(FONT);
			if (screen == PLAY) {
				paintPlay(g);
			} else if (screen == TITLE) {
				g.setColor(0xffcc00);
				g.drawString("GLOFTDIEH", 64, 12, Graphics.TOP | Graphics.HCENTER);
				for (int i = 0; i < MENU.length; i++) {
					String item = MENU[i];
					// Items 1 and 2 show their current setting. The chosen item is white and the
					// rest grey, 16 px apart from y = 44.
					if (i == 1) {
						item += " " + DIFFICULTIES[difficulty];
					} else if (i == 2) {
						item += soundOn ? " ON" : " OFF";
					}
					g.setColor(i == menuItem ? 0xffffff : 0x808080);
					g.drawString(item, 64, 44 + i * 16, Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				g.setColor(0xffffff);
				g.drawString("LEVEL DONE", 64, 12, Graphics.TOP | Graphics.HCENTER);
				g.drawString("ENEMIES " + defeated + "/" + total, 64, 40, Graphics.TOP | Graphics.HCENTER);
				g.drawString("HITS " + hits + "/" + shots, 64, 56, Graphics.TOP | Graphics.HCENTER);
				g.drawString("FIGHTS " + fights, 64, 72, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	// the tiles, then the actors in the view by layer (back to front), then the HUD
	static void paintPlay(Graphics g) {
		// Actor render code draws through Actor.gfx, so it has to point at this Graphics before
		// the actor loop.
		Actor.gfx = g;
		g.setClip(0, 11, 128, 117);
		g.setColor(0x283848);
		g.fillRect(0, 11, 128, 117);
		int left = -cameraX;
		int top = -cameraY;
		// The loops run up to the row and column holding the far view edge, so a tile only partly
		// in view is still drawn. For example, column 5 with the view's left at 8192 goes to x =
		// (20480 - 8192) * 11 >> 12 = 33.
		for (int ty = top >> 12; ty <= (top + VIEW_H) >> 12; ty++) {
			for (int tx = left >> 12; tx <= (left + VIEW_W) >> 12; tx++) {
				int tile = tileAt(tx, ty);
				if (tile > 0) {
					g.drawImage(tiles[tile], ((tx << 12) + cameraX) * 11 >> 4 >> 8, 11 + (((ty << 12) + cameraY) * 11 >> 4 >> 8), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// Layers -1 to 2 are drawn in that order; an actor on any other layer, or without flag
		// 0x40, is not drawn.
		for (int layer = -1; layer <= 2; layer++) {
			for (int i = 0; i < activeCount; i++) {
				Actor actor = activeActors[i];
				if ((actor.layer == layer) && ((actor.flags & 0x40) != 0)) {
					actor.render();
				}
			}
		}
		// The HUD image keeps its last contents, so it is redrawn only when hudFlags asks for it
		// but copied to the screen on every frame.
		if (hudFlags != 0) {
			drawHud();
		}
		g.setClip(0, 0, 128, 128);
		g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// the parts of the HUD that hudFlags ask for: health and weapon (high half), hover item (low half)
	static void drawHud() {
		Graphics g = hud.getGraphics();
		g.setFont(FONT);
		if ((hudFlags & 0xffff0000) != 0) {
			Actor player = playerActor;
			g.setColor(0);
			g.fillRect(0, 0, 104, 11);
			g.setColor(0x808080);
			g.drawRect(1, 2, 41, 6);
			g.setColor(0xe02020);
			// The bar is 40 px at 100 hp, with hp clamped to 0..100, so 50 hp fills 20 px.
			g.fillRect(2, 3, Math.max(0, Math.min(player.hp, 100)) * 40 / 100, 5);
			String weapon = "PISTOL";
			// Weapon 2 shows machine-gun ammo from data[8], weapon 4 shows grenades from data[9],
			// and any other weapon shows PISTOL.
			if (player.data[4] == 2) {
				weapon = "MG " + player.data[8];
			} else if (player.data[4] == 4) {
				weapon = "GRN " + player.data[9];
			}
			g.setColor(0xffffff);
			g.drawString(weapon, 46, 0, Graphics.TOP | Graphics.LEFT);
		}
		if ((hudFlags & 0xffff) != 0) {
			g.setColor(0);
			g.fillRect(104, 0, 24, 11);
			if (hoverItem >= 0) {
				// drawSpriteAt draws through Actor.gfx, so it is pointed at the HUD image for this
				// one sprite and then restored.
				Graphics keep = Actor.gfx;
				Actor.gfx = g;
				drawSpriteAt(12, hoverItem, 0, 116, 14, 0, 0, 0);
				Actor.gfx = keep;
			}
		}
		// Clearing the flags lets later paints reuse the image until something asks for a redraw
		// again.
		hudFlags = 0;
	}

	// resources
	static byte[] readResource(String name) {
		try {
			InputStream in = GameScreen.class.getResourceAsStream(name);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Reading stops when read returns 0 or less; any exception, a missing resource
			// included, yields null.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			// textPos is reset so nextLine begins at the start of the new text.
			textPos = 0;
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	// the next line of text with its // comment cut off; null at the end
	static String nextLine() {
		while (textPos < text.length) {
			int start = textPos;
			// Lines split on '\n' alone; trim then drops any '\r', and the last line needs no
			// newline.
			while ((textPos < text.length) && (text[textPos] != '\n')) {
				textPos++;
			}
			String line = new String(text, start, textPos - start);
			textPos++;
			int comment = line.indexOf("//");
			if (comment >= 0) {
				line = line.substring(0, comment);
			}
			line = line.trim();
			// Blank and comment-only lines are skipped, so null only ever means the end of the
			// text.
			if (line.length() > 0) {
				return line;
			}
		}
		return null;
	}

	// the numbers after a line's first word
	static int[] numbers(String line) {
		// The line length bounds how many numbers the line can hold. With no space the result is
		// empty, and "actor 5 12 100" gives {5, 12, 100}; a word that is not a number throws
		// NumberFormatException.
		int[] values = new int[line.length()];
		int n = 0;
		int i = line.indexOf(' ');
		while ((i >= 0) && (i < line.length())) {
			while ((i < line.length()) && (line.charAt(i) <= ' ')) {
				i++;
			}
			int j = i;
			while ((j < line.length()) && (line.charAt(j) > ' ')) {
				j++;
			}
			if (j > i) {
				values[n++] = Integer.parseInt(line.substring(i, j));
			}
			i = j;
		}
		int[] result = new int[n];
		System.arraycopy(values, 0, result, 0, n);
		return result;
	}

	// sprites.txt: "sheet n", then its cells (x y w h) and anims (cell delay dx dy per frame)
	static void loadSprites() {
		text = readResource("/sprites.txt");
		Vector cells = new Vector();
		Vector anims = new Vector();
		int sheet = -1;
		String line;
		do {
			line = nextLine();
			// A sheet line, or the end of the text, builds the sheet gathered so far before the
			// next one starts.
			if ((line == null) || line.startsWith("sheet")) {
				if (sheet >= 0) {
					buildSheet(sheet, cells, anims);
				}
				if (line != null) {
					sheet = numbers(line)[0];
				}
			} else if (line.startsWith("cell")) {
				cells.addElement(numbers(line));
			} else {
				// Any line that is neither a sheet nor a cell line is read as an animation.
				anims.addElement(numbers(line));
			}
		} while (line != null);
	}

	static void buildSheet(int sheet, Vector cells, Vector anims) {
		int[] rects = new int[cells.size() << 2];
		for (int i = 0; i < cells.size(); i++) {
			System.arraycopy((int[]) cells.elementAt(i), 0, rects, i << 2, 4);
		}
		// offsets are running sums of frame counts at four ints per frame: animations of 8 and 12
		// ints give {0, 2, 5}, so animation a has offsets[a + 1] - offsets[a] frames.
		int[] offsets = new int[anims.size() + 1];
		for (int i = 0; i < anims.size(); i++) {
			offsets[i + 1] = offsets[i] + (((int[]) anims.elementAt(i)).length >> 2);
		}
		int[] frames = new int[offsets[anims.size()] << 2];
		for (int i = 0; i < anims.size(); i++) {
			int[] anim = (int[]) anims.elementAt(i);
			System.arraycopy(anim, 0, frames, offsets[i] << 2, anim.length);
			for (int k = 1; k < anim.length; k += 4) {
				// the delay goes in bits 4-7
				frames[(offsets[i] << 2) + k] <<= 4;
			}
		}
		cellRects[sheet] = rects;
		frameOffsets[sheet] = offsets;
		frameData[sheet] = frames;
		// one image per palette: s5.png, s5_1.png, s5_2.png
		images[sheet] = new Image[3];
		images[sheet][0] = loadImage("/img/s" + sheet + ".png");
		for (int p = 1; p < 3; p++) {
			images[sheet][p] = loadImage("/img/s" + sheet + "_" + p + ".png");
		}
		// loadSprites passes the same Vectors for every sheet, so they must be emptied for the
		// next one.
		cells.removeAllElements();
		anims.removeAllElements();
	}

	// actors
	public static Actor[] activeActors = new Actor[128];
	public static int activeCount;
	public static Actor[] collidableActors = new Actor[64];
	public static int collidableCount;
	public static Actor[] crateActors = new Actor[32];
	public static int crateCount;
	/**
	 * destroyedIds holds the entry indices that removeActor recorded; loadLevel starts it from
	 * savedDestroyedIds on resume.
	 */
	public static int[] destroyedIds = new int[128];
	public static int destroyedCount;
	/**
	 * Removal marks for the current tick only; more than 64 in one tick throws.
	 */
	static Actor[] removed = new Actor[64];
	static int removedCount;
	public static Actor playerActor;
	public static Actor focusActor;
	public static int total;
	public static int defeated;
	public static int shots;
	public static int hits;
	public static int fights;

	// camera
	public static Actor cameraActor;
	/**
	 * The camera actor's position, copied each tick: the view's left and top, negated.
	 */
	public static int cameraX;
	public static int cameraY;
	public static boolean cameraLock;
	public static int cameraLockTicks;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	static int panTicks;

	// map, in tiles
	public static int mapWidth;
	public static int mapHeight;
	static byte[] map;

	// sprites
	public static int[][] frameOffsets = new int[14][];
	public static int[][] frameData = new int[14][];
	public static int[] remapIndex = new int[14];
	static int[][] cellRects = new int[14][];
	static Image[][] images = new Image[14][];
	static Image[] tiles = new Image[9];
	static int cellX;
	static int cellY;
	static int cellW;
	static int cellH;

	// input: held now, pressed since the last tick
	public static int keysHeld;
	public static int keysPressed;
	static int keysDown;
	static int keysHit;

	// flow
	static final Object lock = new Object();
	static volatile Thread thread;
	static volatile boolean paused;
	static int screen;
	static int menuItem;
	public static int tickCount;
	public static int hoverItem = -1;
	/**
	 * -1 redraws the whole HUD. The high half asks for health and weapon, and the low half for the
	 * hover slot.
	 */
	public static int hudFlags;
	static Image hud;
	public static boolean soundOn = true;
	public static int difficulty;
	public static int selectedLevel;
	static byte[] text;
	static int textPos;

	// checkpoint
	public static int spawnX;
	public static int spawnY;
	public static boolean startFacingLeft;
	public static int pendingEvent;
	// 1 when set, weapon, owned weapons, machine-gun ammo, grenades, hard mode
	public static int[] spawnParams = new int[6];
	public static int savedLevel;
	/**
	 * A new array object here tells play that a checkpoint was passed.
	 */
	public static int[][] savedActorStates;
	public static int savedStateCount;
	public static int[] savedDestroyedIds = new int[128];
	public static int savedDestroyedCount;
	public static int savedTick;
	static int[][] checkpointStates;
	/**
	 * total, defeated, shots, hits and fights as they stood at the checkpoint.
	 */
	static int[] savedStats = new int[5];
}
