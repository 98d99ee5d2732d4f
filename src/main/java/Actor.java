/*
 * Runs every object in a level through one Actor class whose behaviour is picked by the integer
 * type. The constructor turns per-type spawn parameters into fields and the data array, registers
 * the actor with GameScreen and sizes its bounds. Each tick, update runs the type's state machine
 * (updatePlayer and updateRobot for the two controlled kinds), advanceFrame steps the animation,
 * updateVisibility rebuilds bounds and on-screen bits, and render draws. Positions are fixed-point
 * with 8 fractional bits and tiles are 4096 units, so >> 12 gives a tile index. Actors share
 * static state: player, camera, nearestAhead/nearestBehind, scratchBox and the cooldowns.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
	/**
	 * Graphics target that only the type 524320 branch of render draws lines with, so it must be
	 * set before render runs for that type.
	 */
	public static Graphics gfx;

	/**
	 * Bare actor with empty four-slot bounds and data arrays. Unlike the typed constructor, it
	 * does not register with GameScreen and leaves type 0, so update and render take their default
	 * branches until the caller fills the fields.
	 */
	public Actor() {
		bounds = new int[4];
		data = new int[4];
	}

	/**
	 * Builds an actor of the given type at pixel position (x, y), stored shifted by 8 (x = 10
	 * gives posX 2560). Each case reads its own data array, and most then reach the common tail
	 * that calls GameScreen.addActor and sizes bounds from the sprite. Types 47 and 9437185 return
	 * early without registering, so their creators add them. Type 524320 registers itself and
	 * keeps bounds it builds by hand.
	 */
	public Actor(int type, int sheet, int x, int y, int[] data) {
		this.posX = x << 8;
		this.posY = y << 8;
		this.layer = 1;
		this.type = type;
		this.sheet = sheet;
		this.bounds = new int[4];

		switch (this.type) {
			case 12:
			// 0: anim
			// 1: flags
			// 2: layer (1000: removed once the animation ends)
				if (data != null) {
					this.setAnimation(data[0]);
					this.flags |= data[1];
					// Mode 1 is how update recognises a self-removing effect, 0x2000000 lets move
					// apply its frame offsets, and any other data[2] value is used directly as the
					// layer.
					if (data[2] == 1000) {
						this.mode = 1;
						this.flags |= 0x2000000;
						this.layer = 2;
						break;
					}
					this.layer = data[2];
				}
				break;

			case 14:
				this.setAnimation(24);
				this.state = 0;
				this.data = new int[6];
				this.flags = 0xc2000000;
				this.data[0] = -1;
				this.hp = 1;
				// GameScreen.total is incremented for this type and for type 9502724. data[0] = -1
				// means no player x has been recorded yet. Flags 0xc2000000 enable frame-offset
				// movement and keep updateVisibility recomputing bounds.
				GameScreen.total++;
				break;

			case 25:
			// 0: speed x
			// 1: speed y
			// 2: bullet type
			// 3: previous x
			// 4: previous y
				this.data = data;
				// The 0x20 active bit is set from the start because the shooter calls update right
				// after construction, and update deletes a bullet that lacks 0x20. timer 2 keeps
				// render from drawing it until update has counted the timer down to 0.
				this.flags |= 0x40000060;
				this.index = -1;
				this.setAnimation(this.data[2]);
				this.timer = 2;
				// A negative x speed sets flip bit 0, so the sprite faces left and the in-front
				// test in update uses the left side.
				if (this.data[0] < 0) {
					this.flags |= 0x00000001;
				}
				this.layer = 1;
				this.state = 0;
				break;

			case 26:
			// 0: anim
				this.data = data;
				this.setAnimation(data[0]);
				// Sheet 11 animation 6 stays in place: data[1] = 1 stops update from deleting it
				// when its animation ends, and it is snapped onto the floor. Every other explosion
				// gets the always-active flags instead.
				if ((this.sheet == 11) && (this.anim == 6)) {
					this.data[1] = 1;
					this.snapToGround();
				} else {
					this.flags |= 0xc0000060;
				}
				this.layer = 2;
				// Lowered by 2816 units (11 after the >> 8), applied after any snap.
				this.posY += 2816;
				break;

			case 47:
				// data is widened to 19 slots because update uses data[6..17] for counters and the
				// 3x3 tile neighbourhood. data[0] == 1 also makes attackArea use sheet 11 with
				// explosion animation 5. The return skips the common tail, so the thrower calls
				// GameScreen.addActor itself.
				this.data = new int[19];
				System.arraycopy(data, 0, this.data, 0, data.length);
				this.flags |= 0x40000060;
				this.setAnimation(data[0] == 1 ? 4 : 2);
				if (this.data[1] < 0) {
					this.flags |= 0x00000001;
				}
				this.layer = 2;
				this.timer = 1;
				return;

			case 54:
				// Type 54 is what hitBarrels targets. Its state is 0 idle, 1 primed with a timer
				// and 2 exploding, all driven by onHit and update.
				this.data = new int[1];
				this.setAnimation(1);
				this.layer = 1;
				break;

			case 524299:
				// When data[1] and data[2] are both negative the decoration is animated: animation
				// data[3] from frame data[4], frozen by 0x20000000 unless bit 0 of data[5] is set.
				// Otherwise data[1] and data[2] pick a fixed animation and frame, and subFrame -1
				// makes draw use drawSpriteCells and advanceFrame skip it. Bits 1 and 2 of data[5]
				// set horizontal and vertical flip.
				this.sheet = 7;
				if ((data[1] < 0) && (data[2] < 0)) {
					this.setAnimation(data[3]);
					this.frame = data[4];
					if ((data[5] & 0x01) == 0) {
						this.flags |= 0x20000000;
					}
				} else {
					this.anim = data[1];
					this.frame = data[2];
					this.subFrame = -1;
				}
				if ((data[5] & 0x02) != 0) {
					this.flags |= 0x00000001;
				}
				if ((data[5] & 0x04) != 0) {
					this.flags |= 0x00000002;
				}
				this.layer = -1;
				break;

			case 524303:
				// Pickup dropped by a dying robot. The item mode doubles as the animation index,
				// and giveItem reads mode when the player touches it.
				this.mode = data[0];
				this.setAnimation(this.mode);
				break;

			case 524304:
				// Trigger zone. data[0..1] become the absolute far corner (pixel offsets shifted
				// into units), and bounds span from the actor position to that corner. data[2] is
				// the event id, data[3] its argument and data[4] a remove-after-firing flag. The
				// value 2 is stored as 1 plus flag 0x100000, which makes update ignore the zone
				// while sound is off. 0x800000 stops it from drawing itself.
				this.data = new int[5];
				this.data[0] = this.posX + (data[0] << 8);
				this.data[1] = this.posY + (data[1] << 8);
				this.mode = 0;
				this.data[2] = data[2];
				this.data[3] = data[3];
				this.data[4] = data[4];
				if (this.data[4] == 2) {
					this.data[4] = 1;
					this.flags |= 0x00100000;
				}
				this.bounds[0] = this.posX;
				this.bounds[1] = this.posY;
				this.bounds[2] = this.data[0];
				this.bounds[3] = this.data[1];
				this.flags |= 0x00800000;
				break;

			case 524305:
				// Checkpoint zone with the same corner and bounds layout as 524304. data[2..3] are
				// the respawn coordinates in pixels, and data[4] takes data[5], the event handed
				// to GameScreen.pendingEvent on entry.
				this.data = new int[6];
				this.data[0] = this.posX + (data[0] << 8);
				this.data[1] = this.posY + (data[1] << 8);
				this.mode = 0;
				this.data[2] = data[2];
				this.data[3] = data[3];
				this.data[4] = data[5];
				this.bounds[0] = this.posX;
				this.bounds[1] = this.posY;
				this.bounds[2] = this.data[0];
				this.bounds[3] = this.data[1];
				this.flags |= 0x00800000;
				break;

			case 524306:
				// Hover zone. data[2..3] keep the original spawn point, where render draws the
				// sprite. The zone itself is moved by the data[0..1] offset and extends data[2..3]
				// pixels further to its far corner. A negative data[4] means no sprite (sheet -1).
				// data[5] ends up in data[4] as the item shown while the player is inside.
				this.data = new int[5];
				this.data[2] = this.posX;
				this.data[3] = this.posY;
				this.posX += data[0] << 8;
				this.posY += data[1] << 8;
				this.data[0] = this.posX + (data[2] << 8);
				this.data[1] = this.posY + (data[3] << 8);
				this.mode = 0;
				if (data[4] < 0) {
					this.sheet = -1;
				} else {
					this.flags |= 0x00200000;
					this.setAnimation(data[4]);
				}
				this.data[4] = data[5];
				this.bounds[0] = this.posX;
				this.bounds[1] = this.posY;
				this.bounds[2] = this.data[0];
				this.bounds[3] = this.data[1];
				break;

			case 524307:
				// Static sprite cell data[1] with param data[0]; subFrame -1 selects
				// drawSpriteCells. When data[2] is 0 the flags are replaced by frozen plus
				// 0x800000, so the cell starts hidden until setParam is called with a non-zero
				// value.
				this.param = data[0];
				this.subFrame = -1;
				this.anim = -1;
				this.frame = data[1];
				if (data[2] == 0) {
					this.flags = 0x20800000;
				}
				this.layer = 1;
				break;

			case 524310:
				// Crate. It stays idle in state 0 with animation 3. onHit only increments state,
				// after which update plays animation 4 and removes it.
				this.state = 0;
				this.setAnimation(3);
				this.layer = 1;
				break;

			case 524317:
				// Locker whose content depends on difficulty: data[0] holds one decimal digit per
				// level, units for difficulty 0, tens for 1, hundreds otherwise. For data[0] = 305
				// at difficulty 1 the digit is 0, so the early return leaves the locker
				// unregistered with null data. Otherwise the digit minus one is the giveItem mode,
				// so a 5 gives mode 4 (hp to 100). data[1..2] become the event id and argument
				// fired when it opens.
				this.setAnimation(0);
				if (GameScreen.difficulty == 0) {
					this.mode = data[0] % 10;
				} else if (GameScreen.difficulty == 1) {
					this.mode = data[0] / 10 % 10;
				} else {
					this.mode = data[0] / 100 % 10;
				}
				if (this.mode == 0) {
					return;
				}
				this.mode--;
				this.data = new int[3];
				this.data[0] = data[1];
				this.data[1] = data[2];
				this.layer = 1;
				break;

			case 524320:
				// Timed hazard with no sprite frame yet and timer -1. update only ever decrements
				// that timer, so its timer < 0 branch runs every tick. data[5] = 0 keeps it in the
				// inert mode until setParam stores a non-zero value.
				this.frame = -1;
				this.anim = -1;
				this.subFrame = -1;
				this.timer = -1;
				this.data = new int[7];
				this.data[5] = 0;
				this.data[4] = data[0];
				this.state = data[1];
				this.data[2] = data[2];
				this.data[3] = data[3];
				this.data[1] = data[4];// tick offset
				this.param = data[5];
				this.data[6] = data[6];// height
				this.mode = 0;
				if (this.state == 0) {
					this.mode = this.data[2];
				}
				if (this.state == 2) {
					this.mode = this.data[3];
				}
				this.setAnimation(this.state);
				this.layer = 1;
				// Bounds are built by hand: a quarter tile beyond the left and top, one and a
				// quarter tiles to the right, and one tile plus data[6] pixels downward. With
				// data[6] = 32 the box is 6144 units wide and 1024 + 4096 + 8192 = 13312 tall. It
				// registers itself and returns, so the tail never replaces these bounds with
				// sprite bounds.
				this.bounds[0] = this.posX - 1024;
				this.bounds[1] = this.posY - 1024;
				this.bounds[2] = this.posX + 5120;
				this.bounds[3] = this.posY + 4096 + (this.data[6] << 8);
				GameScreen.addActor(this);
				return;

			case 8912901:
				// Robot spawner. hp, the thousands part of data[9], is the number of robots left
				// to spawn. The rest of data is copied down one slot so it can be handed straight
				// to the robot constructor. The copied data[8] and data[5] are split into slots 9
				// to 11: data[9] equals the starting hp, data[10] is the respawn delay, data[11] a
				// countdown length for update and setParam.
				this.param = data[0];
				this.hp = data[9] / 1000;
				this.data = new int[14];
				System.arraycopy(data, 1, this.data, 0, data.length - 1);
				this.data[9] = this.data[8] / 1000;
				this.data[10] = this.data[8] % 1000;
				this.data[11] = this.data[5] % 1000;
				this.data[5] /= 1000;
				this.data[13] = 0;
				this.state = 1;
				this.setAnimation(0);
				this.layer = 1;
				break;

			case 9437185:
				// Player actor whose 13 data slots updatePlayer uses for weapon, ammo, fall start,
				// fall speed and counters. It returns without GameScreen.addActor or bounds, so
				// the caller registers it.
				this.data = new int[13];
				this.layer = 2;
				this.flags = 0xc2000000;
				return;

			case 9502724:
				// Robot. data[0] and data[1] are the two patrol ends in pixels and data[2]/data[3]
				// the waits at each end. In data[4], bit 0 is the initial flip, bit 1 goes to
				// data[8] and the thousands give the dropped item. data[5] is the kind, data[6]
				// the script variant, and data[7] packs two event ids as hundreds and remainder.
				this.layer = 1;
				GameScreen.total++;
				this.data = new int[26];
				this.data[6] = data[2];
				this.data[7] = data[3];
				// (a + b) << 7 equals ((a + b) / 2) << 8 without losing the half. So ends a = 10
				// and b = 30 give 5120 (20 pixels), and the range |a - b| << 7 gives 2560 (10
				// pixels either side).
				this.data[4] = data[0] + data[1] << 7;// patrol centre
				this.data[5] = Math.abs(data[0] - data[1]) << 7;// patrol range
				this.data[8] = (data[4] >> 1) % 2;
				this.data[24] = data[4] / 1000;
				this.data[9] = data[5];// kind
				// The script row is kind * 2 + variant, so kind 3 variant 0 selects
				// patrolScripts[6], the row that contains the dash command 3.
				this.data[14] = (data[5] << 1) + data[6];// patrol script
				this.data[15] = 0;// patrol script step
				this.data[17] = data[7] / 100;
				this.data[18] = data[7] % 100;
				// Kind 2 sees 10 tiles (40960) and must stay 1536 units inside the view edges.
				// Kind 3 sees 11 tiles, and its negative margin lets it engage up to 10 tiles
				// outside the view. Other kinds see 6.25 tiles and engage up to 1 tile outside.
				if (this.data[9] == 2) {
					this.data[16] = 40960;// sight range
					this.data[21] = 1536;// margin from the screen edges
				} else if (this.data[9] == 3) {
					this.data[16] = 45056;
					this.data[21] = -40960;
				} else {
					this.data[21] = -4096;
					this.data[16] = 25600;
				}
				if (this.data[9] == 2) {
					this.hp = 20;
				} else if (this.data[9] == 3) {
					this.hp = 20;
				} else {
					this.hp = 10;
				}
				// Flags become frame-offset movement plus the flip bit from data[4]. snapToGround
				// drops the robot onto the floor before data[13] records that height, which patrol
				// mode 2 compares against to notice the robot has been displaced. State 5 with
				// mode 2 starts the patrol, and data[25] = -1 means no overlay animation.
				this.flags = 0x2000000;
				this.flags |= data[4] & 0x00000001;
				this.snapToGround();
				this.setAnimation(0);
				this.state = 5;
				this.mode = 2;
				this.data[13] = this.posY;
				this.data[25] = -1;
				break;

			default:
				break;
		}

		// Common tail: register, then size bounds from the current frame. Animated actors
		// (subFrame >= 0) use computeFrameBounds and static cells use computeSpriteBounds. Sheet
		// -1 keeps whatever bounds the case set.
		GameScreen.addActor(this);

		if (this.sheet >= 0) {
			if (this.subFrame >= 0) {
				GameScreen.computeFrameBounds(this.sheet, this.bounds, this.anim, this.frame, this.posX, this.posY, this.flags, 0, 0);
				return;
			}
			GameScreen.computeSpriteBounds(this.sheet, this.bounds, this.frame, this.posX, this.posY, this.flags, 0, 0);
		}
	}

	public final void setAnimation(int anim) {
		// Restarts at frame 0 only when the animation changes. Zeroing dx/dy makes the old
		// animation's last frame offset permanent, because move then subtracts nothing before
		// applying the new offset. With 0x2000000, move also runs for an unchanged animation: it
		// undoes and reapplies the same offset, so repeated calls change nothing unless the flip
		// bits changed in between, which mirrors the offset.
		if (anim != this.anim) {
			this.anim = anim;
			this.frame = 0;
			this.subFrame = 0;
			this.dx = 0;
			this.dy = 0;
		}
		if ((this.flags & 0x2000000) != 0) {
		// moving sprites
			this.move();
		}
	}

	private void move() {
		// Keeps the position equal to a base point plus the current frame's offset. It removes the
		// offset applied last time (dx, dy), reads the new one from frameData, shifts it from
		// pixels into units, mirrors it by flip bits 0x1 and 0x2, and applies it.
		int oldX = this.posX;
		int oldY = this.posY;
		this.posX -= this.dx;
		this.posY -= this.dy;

		// Each frame takes four ints in frameData, so the index is (first frame of the animation +
		// frame) * 4; the shift binds after the addition. Slot +1 holds the delay in bits 4 to 7,
		// and slots +2 and +3 the x and y offsets.
		int ofs = GameScreen.frameOffsets[this.sheet][this.anim] + this.frame << 2;
		this.dx = GameScreen.frameData[this.sheet][ofs + 2] << 8;
		if ((this.flags & 0x1) != 0) {
			this.dx = -this.dx;
		}
		this.dy = GameScreen.frameData[this.sheet][ofs + 3] << 8;
		if ((this.flags & 0x2) != 0) {
			this.dy = -this.dy;
		}

		this.posX += this.dx;
		this.posY += this.dy;

		// Only types with bit 0x100000 are clipped; 9437185 (0x900001) and 9502724 (0x910004) both
		// have it. If the feet row in either column the actor straddles is solid or off-map, X
		// (0x8000) and/or Y (0x10000) go back to where they were before this call, so a frame
		// offset cannot push the actor into a wall.
		if ((this.flags & 0x18000) != 0) {
			int tileY = this.posY >> 12;
			int tileX = this.posX + 2048 >> 12;
			if (((this.type & 0x100000) != 0) && (isBlocked(GameScreen.tileAt(tileX, tileY)) || isBlocked(GameScreen.tileAt(tileX - 1, tileY)))) {
				if ((this.flags & 0x8000) != 0) {
					this.posX = oldX;
				}
				if ((this.flags & 0x10000) != 0) {
					this.posY = oldY;
				}
			}
		}
	}

	// return true if an animation has ended; otherwise, return false
	public final boolean isAnimDone() {
		// The frameOffsets difference is the frame count, so an animation of 5 frames can only be
		// done at frame 4. That last frame must also be on its final tick (subFrame == delay - 1),
		// or have delay 0, which never advances. Animations frozen by 0x20000000 can only finish
		// if the code stepping them by hand reaches that point.
		if (this.frame != GameScreen.frameOffsets[this.sheet][this.anim + 1] - GameScreen.frameOffsets[this.sheet][this.anim] - 1) {
			return false;
		}
		int delay = (GameScreen.frameData[this.sheet][(GameScreen.frameOffsets[this.sheet][this.anim] + this.frame << 2) + 1] & 0xF0) >> 4;
		if (delay != 0 && this.subFrame != delay - 1) {
			return false;
		}
		return true;
	}

	private void draw() {
		if (this.sheet < 0) {
			return;
		}
		// World to screen: the camera offset is added, the sum scaled by 11/16 and then shifted
		// out of fixed point. One tile (4096) becomes 45056 >> 4 = 2816, then >> 8 = 11 pixels.
		// The y axis adds a constant 11-pixel margin.
		int x = (this.posX + camera.posX) * 11 >> 4 >> 8;
		int y = 11 + ((this.posY + camera.posY) * 11 >> 4 >> 8);
		// subFrame >= 0 marks an animated sprite drawn by animation and frame. Static cells
		// (subFrame -1) are drawn by cell index, taken from frame.
		if (this.subFrame >= 0) {
			GameScreen.drawSpriteAt(this.sheet, this.anim, this.frame, x, y, this.flags, 0, 0);
			return;
		}
		GameScreen.drawSpriteCells(this.sheet, this.frame, x, y, this.flags, 0, 0);
	}

	public final void advanceFrame() {
		// Steps the animation once per call and returns early for spriteless, static and frozen
		// actors. With delay d a frame is shown for d calls: subFrame counts 1, 2, … and at d
		// resets to 0 while the frame advances. Delay 0 holds the frame forever. Wrapping to frame
		// 0 clears dx/dy, so the last frame's offset stays in the position before move applies
		// frame 0's offset.
		if (this.sheet < 0) {
			return;
		}
		// sprite-less objects don't animate
		if (this.subFrame < 0) {
			return;
		}
		// animations that can't be stopped
		if ((this.flags & 0x20000000) != 0) {
			return;
		}
		// check animation speed
		int delay = (GameScreen.frameData[this.sheet][(GameScreen.frameOffsets[this.sheet][this.anim] + this.frame << 2) + 1] & 0xF0) >> 4;
		if (delay == 0) {
			return;
		}
		if (delay > ++this.subFrame) {
			return;
		}
		this.subFrame = 0;
		this.frame++;
		if (this.frame >= GameScreen.frameOffsets[this.sheet][this.anim + 1] - GameScreen.frameOffsets[this.sheet][this.anim]) {
			this.frame = 0;
			this.dx = 0;
			this.dy = 0;
		}
		if ((this.flags & 0x2000000) != 0) {
		// moving sprites
			this.move();
		}
	}

	private static boolean intersects(int[] bounds1, int[] bounds2) {
		// Box test on [left, top, right, bottom] arrays with inclusive edges, so boxes that only
		// touch count as overlapping.
		if (bounds1[0] > bounds2[2]) {
			return false;
		}
		if (bounds1[2] < bounds2[0]) {
			return false;
		}
		if (bounds1[1] > bounds2[3]) {
			return false;
		}
		if (bounds1[3] < bounds2[1]) {
			return false;
		}
		return true;
	}

	private static boolean intersectsRect(int x1, int x2, int y1, int y2, int x3, int x4, int y3, int y4) {
		// Same inclusive test, but each box is passed as an x range then a y range. Callers can
		// test ad-hoc boxes, or a point (x3 == x4), without filling an array.
		if (x1 > x4) {
			return false;
		}
		if (x2 < x3) {
			return false;
		}
		if (y1 > y4) {
			return false;
		}
		if (y2 < y3) {
			return false;
		}
		return true;
	}

	public final void updateVisibility() {
		// Recomputes bounds for sprite actors outside the 0x80000 type group that carry 0x40000000
		// or 0x20; zones and other 0x80000 types keep their fixed bounds. It then rebuilds bits
		// 0x20/0x40. Bounds touching the camera bounds give 0x60. A position inside the wider
		// camera.data rectangle gives 0x20 alone. Otherwise neither bit is set. 0x80 is cleared
		// and never set here.
		if ((this.type & 0x80000) == 0 && this.sheet >= 0 && (this.flags & 0x40000020) != 0) {
			if (this.subFrame >= 0) {
				GameScreen.computeFrameBounds(this.sheet, this.bounds, this.anim, this.frame, this.posX, this.posY, this.flags, 0, 0);
			} else {
				GameScreen.computeSpriteBounds(this.sheet, this.bounds, this.frame, this.posX, this.posY, this.flags, 0, 0);
			}
		}

		this.flags &= ~0xe0;
		if (Actor.intersects(this.bounds, Actor.camera.bounds)) {
		// active and on screen
			this.flags |= 0x60;
			return;
		}
		boolean visible;
		if (this.posX < Actor.camera.data[0]) {
			visible = false;
		} else if (this.posX > Actor.camera.data[2]) {
			visible = false;
		} else if (this.posY < Actor.camera.data[1]) {
			visible = false;
		} else if (this.posY > Actor.camera.data[3]) {
			visible = false;
		} else {
			visible = true;
		}
		if (visible) {
		// active
			this.flags |= 0x20;
		}
	}

	private void onHit(int damage, int dir, int kind) {
		// Reaction to damage from direction dir (bit 0 clear when the source is left of this
		// actor) and a kind code. Callers set hitBy to the bullet when shooter-based rules should
		// apply and clear it afterwards. Type 14 detonates, barrels explode, crates advance their
		// state, and the player and robots lose hp and choose a hit or death animation by kind.
		Actor actor = null;
		switch (this.type) {
			case 14:
				// hits counts successful hits credited to the player when the bullet's owner is
				// the player. State 3 makes update detonate on the next tick.
				if ((this.hitBy != null) && (this.hitBy.parent == player)) {
					GameScreen.hits++;
				}
				this.state = 3;
				return;

			case 54:
				// An exploding barrel ignores further hits, and so do barrels hit by bullets from
				// robots. Otherwise it explodes at once with bounds widened by two tiles. The scan
				// hits robots and crates within 3 tiles horizontally and 2 vertically (100 damage,
				// kind 5). Other idle barrels within 2 by 1 tiles are primed to state 1 with timer
				// 5, so update blows them up a few ticks later in a chain.
				if (this.state == 2) {
					return;
				}
				if ((this.hitBy != null) && (this.hitBy.type == 25) && (this.hitBy.parent.type == 9502724)) {
					return;
				}
				if ((this.hitBy != null) && (this.hitBy.parent == player) && (this.hitBy.type != 47)) {
					GameScreen.hits++;
				}
				GameScreen.playSound(4);
				this.state = 2;
				this.flags |= 0x40000000;
				this.bounds[0] -= 8192;
				this.bounds[1] -= 8192;
				this.bounds[2] += 8192;
				this.bounds[3] += 8192;
				for (int i = 0; i < GameScreen.activeCount; i++) {
					actor = GameScreen.activeActors[i];
					if (((actor.type != 9502724) && (actor.type != 524310)) || (Math.abs(this.posX - actor.posX) >= 12288)
							|| (Math.abs(this.posY - actor.posY) >= 8192)) {
						if ((actor.type == 54) && (actor != this) && (actor.state == 0) && (Math.abs(this.posX - actor.posX) < 8192)
								&& (Math.abs(this.posY - actor.posY) < 4096)) {
							actor.state = 1;
							actor.timer = 5;
							actor.flags |= 0x40000000;
						}
					} else {
						actor.hitBy = null;
						actor.onHit(100, this.posX < actor.posX ? 0 : 1, 5);
					}
				}

				// After the scan the box shrinks to one tile around the barrel. The player takes
				// 70 damage if within 2 tiles horizontally and 1 vertically.
				this.bounds[0] = this.posX - 4096;
				this.bounds[2] = this.posX + 4096;
				this.bounds[1] = this.posY - 4096;
				this.bounds[3] = this.posY + 4096;
				if ((Math.abs(this.posX - player.posX) < 8192) && (Math.abs(this.posY - player.posY) < 4096)) {
					player.onHit(70, this.posX < player.posX ? 0 : 1, 5);
				}
				this.setAnimation(2);
				this.flags |= 0x80000000;
				// actor is the last one the scan visited, so the camera focus moves to the barrel
				// whenever the active list was not empty.
				if (actor != null) {
					GameScreen.focusActor = this;
				}
				break;

			case 524310:
				// Crates break on any hit; update then plays animation 4 and removes them.
				this.state++;
				return;

			case 9437185:
				// Player hit handling. The 0x20000000 freeze is lifted first, so a hit on the
				// ladder lets the animation run again. Hits are ignored once hp is 0 or while
				// dying (state 2). Any damage above 0 asks the HUD to redraw through the high half
				// of hudFlags.
				this.flags &= 0xdfffffff;
				if (this.hp > 0) {
					if (this.state == 2) {
					// dying
						return;
					}
					this.hp -= damage;
					GameScreen.playSound(5);
					if (damage > 0) {
						GameScreen.hudFlags |= 0xffff0000;
					}
					// On a fatal hit the player turns toward the source: dir bit 0 clear means the
					// source is on the left, so the flip bit is set. On the ladder it plays 43
					// with Y clipping before dying. Kinds 4, 5 and 6 play animation 29 first, and
					// any other kind goes straight to state 2.
					if (this.hp <= 0) {
						if ((dir & 0x01) == 0) {
							this.flags |= 0x00000001;
						} else {
							this.flags &= ~0x00000001;
						}
						if (this.state == 11) {
							this.flags |= 0x00010000;
							this.setStateAndFlag(43, 2, true);
							return;
						}
						if ((kind != 5) && (kind != 4) && (kind != 6)) {
							this.state = 2;
							return;
						}
						this.setStateAndFlag(29, 2, true);
						return;
					}
					// A non-fatal hit in state 9 drops the player to the floor, except for kind 4.
					if ((this.state == 9) && (kind != 4)) {
						this.snapToGround();
					}
					// Hit reactions only interrupt animations outside this exclusion list, and
					// kind 4 also spares 6, 7 and 8. The kind picks the reaction animation, each
					// followed by state 1 with the crush flag set. Unknown kinds just play 5 in
					// place. When the current animation is excluded and the player is on the
					// ladder, 43 plays and the player returns to ladder state 11.
					if ((this.anim != 24) && (this.anim != 19) && (this.anim != 20) && (this.anim != 21) && (this.anim != 25) && (this.anim != 26) && (this.anim != 30) && (this.anim != 29)
							&& ((kind != 4) || ((this.anim != 6) && (this.anim != 7) && (this.anim != 8)))) {
						if ((dir & 0x01) == 0) {
							this.flags |= 0x00000001;
						} else {
							this.flags &= ~0x00000001;
						}
						if (kind == 3) {
							this.setStateAndFlag(29, 1, true);
							return;
						}
						if (kind == 1) {
							this.setStateAndFlag(33, 1, true);
							return;
						}
						if (kind == 5) {
							this.setStateAndFlag(30, 1, true);
							return;
						}
						if (kind == 6) {
							this.setStateAndFlag(33, 1, true);
							return;
						}
						if (kind == 4) {
							this.setStateAndFlag(5, 1, true);
							return;
						}
						if (kind == 8) {
							this.setStateAndFlag(5, 1, true);
							return;
						}
						this.setAnimation(5);
						return;
					}
					if (this.state == 11) {
						this.flags |= 0x00010000;
						this.setStateAndFlag(43, 11, true);
						return;
					}
				}
				break;

			case 9502724:
				// Robots ignore hits when already dead, in state 9 or in state 3 (already
				// reacting). Otherwise hp drops and hits by player bullets are counted. With no
				// bullet set (melee or blast), the robot turns toward the source.
				if (this.hp <= 0) {
					return;
				}
				if (this.state != 9) {
					if (this.state == 3) {
						return;
					}
					this.hp -= damage;
					if (kind != 6) {
						GameScreen.playSound(5);
					}
					if ((this.hitBy != null) && (this.hitBy.parent == player)) {
						GameScreen.hits++;
					}
					if (this.hitBy == null) {
						if ((dir & 0x01) == 0) {
							this.flags |= 0x00000001;
						} else {
							this.flags &= ~0x00000001;
						}
					}
					// The death animation depends on kind: 8 for kinds 5, 6 and 8, 23 for 7, 4 and
					// 0, 5 for kind 9 (through the generic state 0 path), and plain state 2
					// otherwise. All of them lead to state 2 without the crush flag. 0x40000000
					// keeps its bounds updating. A robot from a spawner clears the spawner's link
					// so the spawner sees it as gone.
					if (this.hp <= 0) {
						if (kind == 5) {
							this.setStateAndFlag(8, 2, false);
						} else if (kind == 6) {
							this.setStateAndFlag(8, 2, false);
						} else if (kind == 7) {
							this.setStateAndFlag(23, 2, false);
						} else if (kind == 4) {
							this.setStateAndFlag(23, 2, false);
						} else if (kind == 9) {
							this.setStateFor(5, 2);
						} else if (kind == 8) {
							this.setStateAndFlag(8, 2, false);
						} else if (kind == 0) {
							this.setStateAndFlag(23, 2, false);
						} else {
							this.state = 2;
						}
						this.flags |= 0x40000000;
						if ((this.parent != null) && (this.parent.type == 8912901)) {
							this.parent.parent = null;
							return;
						}
						break;
					}
					// Kind 8 knocks the robot down even with hp left. After animation 8 it enters
					// state 2, and updateRobot's state 3 then sets hp to 0.
					if (kind == 8) {
						this.setStateAndFlag(8, 2, false);
						return;
					}
					// A robot outside generic state 0 flinches with animation 2 (21 while
					// crouched). It goes to alert (state 6) with data[12] = 1, or, if already
					// attacking in state 7, its script restarts at mode 0. updateRobot waits for
					// animation 2 or 21 to end before acting.
					if (this.state != 0) {
						if ((this.flags & 0x20000) == 0) {
							this.setAnimation(2);
						} else {
							this.setAnimation(21);
						}
						if (this.state != 7) {
							this.state = 6;
							this.data[12] = 1;
							return;
						}
						this.mode = 0;
						this.data[12] = 1;
						return;
					}
				}
				break;

			default:
				break;
		}
	}

	public final void update() {
		// Per-tick logic; 0x80000 skips the actor entirely. timer counts down every tick for all
		// actors, and many branches compare it with 0. Types with bit 0x800000 (player, robots,
		// spawners) treat state 0 as 'play the current animation, then switch to mode', which
		// setStateFor relies on. Everything else dispatches on type.
		if ((this.flags & 0x80000) != 0) {
			return;
		}

		this.timer--;
		// clear left/right clipping
		this.flags &= ~0x18000;
		// While the camera is locked the player is held inside the view: x within 4096 to 43520
		// units and y within 4096 to 32768 units of the point (-cameraX, -cameraY).
		if ((this.type == 9437185) && GameScreen.cameraLock) {
			this.posX = Math.max(Math.min(this.posX, 43520 - GameScreen.cameraX), 4096 - GameScreen.cameraX);
			this.posY = Math.max(Math.min(this.posY, 32768 - GameScreen.cameraY), 4096 - GameScreen.cameraY);
		}
		if (((this.type & 0x800000) != 0) && (this.state == 0)) {
			// In generic state 0 the player gets full clipping and always-on bounds, except during
			// the listed animations (the same list pushAside exempts). Robots only clip
			// horizontally. takedownSoundFrame, set by the takedown code, plays sound 3 once when
			// that frame starts and is then cleared.
			if ((this.type == 9437185) && (this.anim != 19) && (this.anim != 21) &&
					(this.anim != 40) && (this.anim != 41) && (this.anim != 42) &&
					(this.anim != 35) && (this.anim != 36) && (this.anim != 37) &&
					(this.anim != 14) && (this.anim != 15)) {
				this.flags |= 0xc2018000;
			}
			if (this.type == 9502724) {
				this.flags |= 0x2008000;
			}
			if ((this.frame == takedownSoundFrame) && (this.subFrame == 0)) {
				GameScreen.playSound(3);
				takedownSoundFrame = -1;
			}
			if (this.isAnimDone()) {
				this.state = this.mode;
			}
		} else {
			switch (this.type) {
				case 12:
					// State 0 plays the effect. A self-removing effect (mode 1) goes when the
					// animation ends; others pass through state 1 and are removed on the next
					// tick. State 2 restarts the cycle.
					if (this.state == 0) {
						if (this.isAnimDone()) {
							if (this.mode == 1) {
								this.state = 3;
								GameScreen.removeActor(this);
								break;
							}
							this.state = 1;
						}
						break;
					}
					if (this.state == 1) {
						GameScreen.removeActor(this);
						break;
					}
					if (this.state == 2) {
						this.state = 0;
					}
					break;

				case 14:
					if (this.state == 0) {
						// Finds the first solid tile below the actor and wakes only when the
						// player's feet are on the row above it and the player is not in one of
						// the listed animations. Sight is tested with the actor moved to the
						// player's height, so the tile scan covers just the player's row; posY is
						// restored either way.
						int blockX = this.posX >> 12;
						int blockY = this.posY >> 12;
						while (blockY < GameScreen.mapHeight) {
							if (isBlocked(GameScreen.tileAt(blockX, blockY))) {
								break;
							}
							blockY++;
						}
						if ((player.posY >> 12 == blockY - 1) && (player.anim != 21) && (player.anim != 19) && (player.anim != 23) && (player.anim != 14)
								&& (player.anim != 15) && (player.anim != 16) && (player.anim != 8) && (player.anim != 6) && (player.anim != 7)) {
							int oldY = this.posY;
							this.posY = player.posY;
							if (this.canSeePlayer(23040, true)) {
								// Once it sees the player it stores the player's x in data[0],
								// turns toward the player and starts animation 26 in state 7,
								// whose frame offsets carry it down.
								this.data[0] = player.posX;
								if (!this.isFacing(player)) {
									this.flags ^= 0x00000001;
								}
								this.state = 7;
								this.setAnimation(26);
							}
							this.posY = oldY;
						}
						break;
					}
					if (this.state == 7) {
						// State 7 waits until the tile under it is solid or a ladder, then starts
						// moving with animation 25 in state 1.
						if (isBlockingTile(GameScreen.tileAt(this.posX >> 12, (this.posY >> 12) + 1))) {
							this.state = 1;
							this.setAnimation(25);
						}
						break;
					}
					if (this.state == 1) {
						// Moves half a tile per tick in the facing direction while the player
						// stays visible within 23040 units; losing sight returns it to idle. It
						// arms (state 2) within one tile of the stored x or of the player, and
						// detonates at once (state 3) on entering a solid tile.
						if (!this.canSeePlayer(23040, true)) {
							this.state = 0;
							break;
						}
						this.setAnimation(25);
						if ((this.flags & 0x00000001) == 0) {
							// right
							this.posX += 2048;
						} else {
							// left
							this.posX -= 2048;
						}
						if ((Math.abs(this.posX - this.data[0]) < 4096) || (Math.abs(this.posX - player.posX) < 4096)) {
							this.state = 2;
						} else if (isBlocked(GameScreen.tileAt(this.posX >> 12, this.posY >> 12))) {
							this.state = 3;
						}
						break;
					}
					if (this.state == 2) {
						this.setAnimation(27);
						if (this.isAnimDone()) {
							this.state = 3;
						}
						break;
					}
					if (this.state == 3) {
						// On the first tick of frame 1, a 4-tile-square blast hits on-screen
						// robots, idle crates, barrels, hazards in state 2 or 3 and undetonated
						// type 14 actors, with kind 8 and no damage. hitBy is cleared for all but
						// robots. The player takes 20 if within 3 tiles horizontally and between 3
						// tiles above and 1 tile below this actor.
						this.setAnimation(28);
						GameScreen.playSound(4);
						if ((this.frame == 1) && (this.subFrame == 0)) {
							Actor.scratchBox[0] = this.posX - 8192;
							Actor.scratchBox[1] = this.posY - 8192;
							Actor.scratchBox[2] = this.posX + 8192;
							Actor.scratchBox[3] = this.posY + 8192;
							for (int i = 0; i < GameScreen.activeCount; i++) {
								Actor actor = GameScreen.activeActors[i];
								if (((actor.flags & 64) != 0) && ((actor.type == 9502724) || ((actor.type == 524310) && (actor.state == 0))
										|| (actor.type == 54) || ((actor.type == 524320) && (actor.state >= 2)) || ((actor.type == 14) && (actor.state != 3)))
										&& Actor.intersects(Actor.scratchBox, actor.bounds)) {
									if (actor.type != 9502724) {
										actor.hitBy = null;
									}
									actor.onHit(0, this.posX < player.posX ? 0 : 1, 8);
								}
							}
							if ((Math.abs(this.posX - player.posX) < 12288) && (this.posY > player.posY - 12288) && (this.posY < player.posY + 4096)) {
								player.onHit(20, this.posX < player.posX ? 0 : 1, 8);
							}
						}
						if (this.isAnimDone()) {
							GameScreen.removeActor(this);
							GameScreen.defeated++;
						}
						break;
					}
					if (this.state == 6) {
						// Slide set up by tryEngage (speed 4096, deceleration 512, timer 2). After
						// two ticks of waiting it moves by data[4] and slows by data[5]: 4096,
						// 3584, … 512, 0, or 4.5 tiles in all. It detonates once the speed goes
						// negative, or earlier on a wall or on any on-screen robot, idle crate,
						// active hazard or barrel.
						this.setAnimation(29);
						if (this.timer >= 0) {
							break;
						}
						if ((this.flags & 0x00000001) == 0) {
							// right
							this.posX += this.data[4];
						} else {
							// left
							this.posX -= this.data[4];
						}
						this.data[4] -= this.data[5];
						if (this.data[4] < 0) {
							if (!this.isFacing(player)) {
								this.flags ^= 0x00000001;
							}
							this.state = 3;
							break;
						}
						if (isBlocked(GameScreen.tileAt(this.posX >> 12, this.posY >> 12))) {
							this.state = 3;
							break;
						}
						for (int i = 0; i < GameScreen.activeCount; i++) {
							Actor actor = GameScreen.activeActors[i];
							if (((actor.flags & 64) != 0) && ((actor.type == 9502724) || ((actor.type == 524310) && (actor.state == 0))
									|| ((actor.type == 524320) && (actor.state >= 2)) || (actor.type == 54)) && Actor.intersects(this.bounds, actor.bounds)) {
								this.state = 3;
								break;
							}
						}
					}
					break;

				case 25: {
					// State 1, set after hitting the player, lasts one more tick so the bullet is
					// drawn at the impact before removal. Each tick the bullet stores its previous
					// position in data[3..4], dies once outside the active area, moves by its
					// speed and tests everything it passed over.
					if (this.state == 1) {
						GameScreen.removeActor(this);
						break;
					}
					this.data[3] = this.posX;
					this.data[4] = this.posY;
					if ((this.flags & 32) == 0) {
					// out of the active area
						GameScreen.removeActor(this);
						break;
					}
					this.posX += this.data[0];
					this.posY += this.data[1];
					int x = this.posX;
					int y = this.posY;

					int oldX = this.data[3];
					int oldY = this.data[4];
					Actor targetActor = null;

					int bulletType = this.data[2];
					// swept box between the old and the new position
					this.bounds[0] = this.posX - 768;
					this.bounds[2] = this.posX + 768;
					this.bounds[1] = this.posY;
					this.bounds[3] = this.posY;
					if (x > oldX) {
						this.bounds[0] -= x - oldX;
					} else {
						this.bounds[2] += oldX - x;
					}
					if (y > oldY) {
						this.bounds[1] -= y - oldY;
					} else {
						this.bounds[3] += oldY - y;
					}

					for (int i = 0; i < GameScreen.activeCount; i++) {
						Actor actor = GameScreen.activeActors[i];
						// Targets are the player, robots, type 14, barrels (not for robot bullets)
						// and idle crates. Skipped: dying or already-hit robots, primed or
						// exploding barrels, the shooter and actors without 0x40000020. Above
						// difficulty 0, robot bullets also pass through other robots.
						if (((GameScreen.difficulty <= 0) || (this.parent.type != 9502724) || (actor.type != 9502724))
								&& ((actor.type == 9437185) || (actor.type == 9502724) || (actor.type == 14)
										|| ((actor.type == 54) && ((this.parent == null) || (this.parent.type != 9502724)))
										|| ((actor.type == 524310) && (actor.state == 0)))
								&& ((actor.type != 9502724) || ((actor.state != 2) && (actor.state != 3)))
								&& (actor != this.parent) && ((actor.flags & 0x40000020) != 0)
								&& ((actor.type != 54) || ((actor.state != 2) && (actor.state != 1)))) {
							if (actor.type == 14) {
								// Type 14 targets are tested with the swept box lowered by half a
								// tile, restored after the test.
								this.bounds[1] += 2048;
								this.bounds[3] += 2048;
							}
							boolean hit = false;
							// The player and actors in the 0x10000 type group must still have hp.
							// Only targets on the bullet's side of its shooter count. The player
							// and robots are narrowed to one tile wide around their x before the
							// overlap test.
							if ((((actor.type & 0x10000) == 0) && (actor.type != 9437185)) || ((actor.type == 9437185) && (actor.hp > 0))
									|| (((actor.type & 0x10000) != 0) && (actor.hp > 0))) {
								// only actors in front of the shooter
								if ((this.parent == null) || (((this.flags & 1) == 0) ? (actor.posX > this.parent.posX) : (actor.posX < this.parent.posX))) {
									System.arraycopy(actor.bounds, 0, Actor.scratchBox, 0, 4);
									if ((actor.type == 9437185) || (actor.type == 9502724)) {
										Actor.scratchBox[0] = actor.posX - 2048;
										Actor.scratchBox[2] = actor.posX + 2048;
									}
									hit = Actor.intersects(this.bounds, Actor.scratchBox);
								}
							}
							// Of all candidates, the one closest to the bullet's previous x wins,
							// so the first thing along the path takes the hit.
							if (hit && ((targetActor == null) || (Math.abs(oldX - targetActor.posX) > Math.abs(oldX - actor.posX)))) {
								targetActor = actor;
							}
							if (actor.type == 14) {
								this.bounds[1] -= 2048;
								this.bounds[3] -= 2048;
							}
						}
					}

					if (targetActor != null) {
						// Damage and kind follow the bullet type: type 7 deals 10 with kind 5,
						// type 1 deals 10 with kind 5 from a robot and kind 4 otherwise, and type
						// 0 deals 5 with kind 7. A bullet that hits the player stays one tick in
						// state 1 instead of being removed at once.
						targetActor.hitBy = this;
						this.posY += 2048;
						if (bulletType == 7) {
							targetActor.onHit(10, this.flags & 0x00000001, 5);
						} else if ((bulletType == 1) && (this.parent.type == 9502724)) {
							targetActor.onHit(10, this.flags & 0x00000001, 5);
						} else if (bulletType == 0) {
							targetActor.onHit(5, this.flags & 0x00000001, 7);
						} else if (bulletType == 1) {
							targetActor.onHit(10, this.flags & 0x00000001, 4);
						}
						targetActor.hitBy = null;
						if (targetActor.type == 9437185) {
							this.state = 1;
							this.timer = -1;
							this.posY -= 2048;
							break;
						}
						GameScreen.removeActor(this);
						break;
					}

					// walk the tiles from the old position to the new one
					int tileX = oldX >> 12;
					int endX = x >> 12;
					int tileY = oldY >> 12;
					// The end column is pushed one past the new tile in the direction of travel,
					// so the landing tile is checked too. Only the previous row is scanned: from
					// tile 3 to tile 5 the loop visits 3, 4 and 5.
					if (oldX > x) {
						endX--;
					} else {
						endX++;
					}
					while (tileX != endX) {
						if (isBlocked(GameScreen.tileAt(tileX, tileY))) {
							GameScreen.removeActor(this);
							break;
						}
						if (oldX > x) {
							tileX--;
						} else {
							tileX++;
						}
					}
					break;
				}

				case 26:
					// Each tick attackArea damages the 2-tile square around the explosion (10,
					// kind 6) without spawning another explosion. It is removed when its animation
					// ends, unless it is the anchored sheet 11 animation 6, and also as soon as it
					// leaves the screen. Removal clears player.parent if that points here.
					if ((this.data[1] == 0) && this.isAnimDone()) {
						if (player.parent == this) {
							player.parent = null;
						}
						GameScreen.removeActor(this);
						break;
					}
					this.attackArea(null, 10, 6);
					if (((this.sheet == 11) && (this.anim == 6)) || ((this.flags & 64) != 0)) {
						break;
					}
					GameScreen.removeActor(this);
					break;

				case 47: {
					int oldX = this.posX;

					this.flags |= 0x40000000;
					// In flight while not exploded and while the sum of squared speeds, in units
					// of 64, is above 32. vx = 1536 alone gives 24 * 24 = 576. vx = vy = 256 gives
					// 16 + 16 = 32, which counts as stopped.
					if ((this.data[8] == 0) && ((this.data[2] >> 6) * (this.data[2] >> 6) + (this.data[1] >> 6) * (this.data[1] >> 6) > 32)) {
						this.posX += this.data[1];
						this.posY += this.data[2];
						int x = this.posX >> 12;
						int y = this.posY >> 12;
						// data[9..17]: the 3x3 tiles around the grenade
						for (int j = -1; j <= 1; j++) {
							for (int k = -1; k <= 1; k++) {
								int tile = GameScreen.tileAt(x + k, y + j);
								// Off-map cells count as solid (8). A ladder cell (4) also counts
								// as solid when the tiles left and right of the grenade's own tile
								// are both solid; this neighbour test always looks at the
								// grenade's own row.
								if (tile == -1) {
									tile = 8;
								}
								if ((tile == 4) && (GameScreen.tileAt(x + 1, y) == 8) && (GameScreen.tileAt(x - 1, y) == 8)) {
									tile = 8;
								}
								// Cells are stored row by row at 9 + (j + 1) * 3 + (k + 1).
								// data[13] is the grenade's own tile and data[10] the one above,
								// and bounce takes offsets 0 to 8 into this block.
								this.data[9 + (1 + j) * 3 + (1 + k)] = tile;
							}
						}

						// Inside a solid tile the player's grenade explodes, switching to
						// explosion sheet 6 when the tile above is solid too. A robot's grenade
						// bounces instead, choosing which neighbour cells to compare from the
						// signs of its velocity.
						if (this.data[13] == 8) {
							if (this.parent == player) {
								if (this.data[10] == 8) {
									this.data[0] = 0;
								}
								this.attackArea(null, 35, 6);
							} else if (this.data[1] > 0) {
								if (this.data[2] > 0) {
									this.bounce(0, 1, 3);
								} else if (this.data[2] < 0) {
									this.bounce(6, 7, 3);
								} else {
									// Speeds are scaled by truncating division: /100*50 roughly
									// halves and /100*33 keeps about a third. vx = 1536 becomes 15
									// * 50 = 750 before the sign change.
									this.data[1] = -(this.data[1] / 100) * 50;
									this.data[2] = -(this.data[2] / 100) * 33;
								}
							} else if (this.data[1] < 0) {
								if (this.data[2] > 0) {
									this.bounce(2, 1, 5);
								} else if (this.data[2] < 0) {
									this.bounce(8, 7, 5);
								} else {
									this.data[1] = -(this.data[1] / 100) * 50;
									this.data[2] = this.data[2] / 100 * 33;
								}
							} else {
								this.data[1] = this.data[1] / 100 * 50;
								this.data[2] = -(this.data[2] / 100) * 33;
							}
						} else {
							// In open air, a robot's grenade bounces off idle crates while the
							// player's explodes on them. The player's grenade also explodes on
							// type 14, and on a robot's two-tile-wide box, limited to its bottom
							// two tiles while the robot crouches.
							for (int i = 0; i < GameScreen.activeCount; i++) {
								Actor actor = GameScreen.activeActors[i];
								if (actor.type == 524310) {
									if (Actor.intersects(this.bounds, actor.bounds) && (actor.state == 0)) {
										if (this.parent == player) {
											this.data[0] = 0;
											this.attackArea(null, 35, 6);
										} else if (oldX < actor.posX) {
											this.posX -= actor.bounds[0] - this.posX;
											this.data[1] = -(this.data[1] / 100) * 50;
											this.data[2] = this.data[2] / 100 * 33;
										} else {
											this.posX -= actor.bounds[2] - this.posX;
											this.data[1] = -(this.data[1] / 100) * 50;
											this.data[2] = this.data[2] / 100 * 33;
										}
									}
								} else if (this.parent == player) {
									if ((actor.type == 14) && Actor.intersects(this.bounds, actor.bounds)) {
										this.data[0] = 0;
										this.attackArea(null, 35, 6);
									} else if (actor.type == 9502724) {
										System.arraycopy(actor.bounds, 0, Actor.scratchBox, 0, 4);
										Actor.scratchBox[0] = actor.posX - 4096;
										Actor.scratchBox[2] = actor.posX + 4096;
										if ((actor.flags & 0x20000) != 0) {
											Actor.scratchBox[1] = Actor.scratchBox[3] - 8192;
										}
										if (Actor.intersects(this.bounds, Actor.scratchBox)) {
											this.data[0] = 0;
											this.attackArea(null, 35, 6);
										}
									}
								}
							}
						}

						// Gravity: data[4] (512 for both throwers) is added to the vertical speed,
						// capped at one tile per tick either way. data[6] counts flight ticks.
						this.data[2] += this.data[4];
						if (this.data[2] > 4096) {
							this.data[2] = 4096;
						}
						if (this.data[2] < -4096) {
							this.data[2] = -4096;
						}
						this.data[6]++;
						break;
					}
					// Once stopped or exploded, data[7] counts ticks. Before 12 animation 3 plays,
					// at 12 it explodes unless it already has, and at 16 it is removed. Removal
					// also clears the living robot thrower's 0x40000000 bit and param and releases
					// the camera focus.
					this.data[7]++;
					if (this.data[7] < 12) {
						this.setAnimation(3);
						break;
					}
					if ((this.data[7] == 12) && (this.data[8] == 0)) {
						this.attackArea(null, 35, 6);
						break;
					}
					if (this.data[7] == 16) {
						if ((this.parent != null) && (this.parent.type == 9502724) && (this.parent.hp > 0)) {
							this.parent.flags &= 0xbfffffff;
							this.parent.param = 0;
						}
						GameScreen.removeActor(this);
						if (GameScreen.focusActor == this) {
							GameScreen.focusActor = null;
						}
					}
					break;
				}

				case 54:
					// A primed barrel explodes when its timer runs out. An exploding one is
					// removed when the animation ends, releasing the camera focus if it held it.
					if ((this.state == 1) && (this.timer <= 0)) {
						this.onHit(999, 0, 5);
						break;
					}
					if ((this.state == 2) && this.isAnimDone()) {
						GameScreen.removeActor(this);
						if (this == GameScreen.focusActor) {
							GameScreen.focusActor = null;
						}
					}
					break;

				case 524303:
					if ((this.state == 0) && Actor.intersects(this.bounds, player.bounds)) {
						this.state = 1;
						this.giveItem();
					}
					if ((this.state == 1) && this.isAnimDone()) {
						GameScreen.removeActor(this);
					}
					break;

				case 524304: {
					// Fires on the tick the player enters (mode 0 -> 1), but hp delays it: each
					// entry tick with hp > 0 spends a point and drops mode to 0, so entry is seen
					// again next tick. For event 255, a target within 6 tiles of the player
					// refills hp to 30, so the event waits until such targets have been gone 30
					// ticks. Event 254 also stores the zone position as camera offset.
					if (!GameScreen.soundOn && ((this.flags & 0x100000) != 0)) {
						break;
					}
					int oldMode = this.mode;
					this.updateEngagement();
					if ((oldMode == 0) && (this.mode == 1)) {
						if ((this.data[2] == 255) && (((Actor.nearestAhead != null) && (Math.abs(Actor.nearestAhead.posX - player.posX) < 24576))
								|| ((Actor.nearestBehind != null) && (Math.abs(Actor.nearestBehind.posX - player.posX) < 24576)))) {
							this.hp = 30;
						}
						if (this.hp > 0) {
							this.hp--;
							this.mode = 0;
							break;
						}
						if (this.data[2] != 0) {
							if (this.data[2] == 254) {
								GameScreen.cameraOffsetX = this.posX;
								GameScreen.cameraOffsetY = this.posY;
							}
							GameScreen.triggerEvent(this.data[2], this.data[3]);
						}
						if (this.data[4] != 0) {
							GameScreen.removeActor(this);
						}
					}
					break;
				}

				case 524305: {
					// Ignored while the player is in state 4. On entry the checkpoint removes
					// itself and stores the respawn point, event, weapon and ammo. It snapshots
					// every active actor except the player and robots into savedActorStates using
					// the layout below, plus the destroyed-id list and the tick count.
					if (player.state == 4) {
						break;
					}
					int oldMode = this.mode;
					this.updateEngagement();
					if ((oldMode == 0) && (this.mode == 1)) {
						GameScreen.removeActor(this);
						GameScreen.spawnX = this.data[2] << 8;
						GameScreen.spawnY = this.data[3] << 8;
						GameScreen.startFacingLeft = false;
						GameScreen.pendingEvent = this.data[4];
						GameScreen.spawnParams[0] = 1;
						GameScreen.spawnParams[1] = GameScreen.playerActor.data[4];
						GameScreen.spawnParams[2] = GameScreen.playerActor.data[5];
						GameScreen.spawnParams[3] = GameScreen.playerActor.data[8];
						GameScreen.spawnParams[4] = GameScreen.playerActor.data[9];
						GameScreen.spawnParams[5] = hardMode ? 1 : 0;
						GameScreen.savedLevel = GameScreen.selectedLevel;
						GameScreen.savedStateCount = 0;
						GameScreen.savedActorStates = new int[64][];
						System.gc();
						for (int j = 0; j < GameScreen.activeCount; j++) {
							if ((GameScreen.activeActors[j].type != 9502724) && (GameScreen.activeActors[j].type != 9437185)) {
								int saveCount = GameScreen.activeActors[j].data != null ? GameScreen.activeActors[j].data.length : 0;
								// 0: index
								// 1: x
								// 2: y
								// 3: dx
								// 4: dy
								// 5: flags
								// 6: state
								// 7: mode
								// 8: HP
								// 9: animation
								// 10: frame
								// 11: subframe
								// 12: data ...
								int[] saved = new int[12 + saveCount];
								saved[0] = GameScreen.activeActors[j].index;
								saved[1] = GameScreen.activeActors[j].posX;
								saved[2] = GameScreen.activeActors[j].posY;
								saved[3] = GameScreen.activeActors[j].dx;
								saved[4] = GameScreen.activeActors[j].dy;
								saved[5] = GameScreen.activeActors[j].flags;
								saved[6] = GameScreen.activeActors[j].state;
								saved[7] = GameScreen.activeActors[j].mode;
								saved[8] = GameScreen.activeActors[j].hp;
								saved[9] = GameScreen.activeActors[j].anim;
								saved[10] = GameScreen.activeActors[j].frame;
								saved[11] = GameScreen.activeActors[j].subFrame;
								for (int k = 0; k < saveCount; k++) {
									saved[12 + k] = GameScreen.activeActors[j].data[k];
								}
								GameScreen.savedActorStates[GameScreen.savedStateCount++] = saved;
							}
						}
						for (int j = 0; j < GameScreen.destroyedCount; j++) {
							GameScreen.savedDestroyedIds[j] = GameScreen.destroyedIds[j];
						}
						GameScreen.savedDestroyedCount = GameScreen.destroyedCount;
						GameScreen.savedTick = GameScreen.tickCount;
					}
					break;
				}

				case 524306: {
					// Active only while sound is on. Entering restarts the animation and shows the
					// data[4] item on the HUD. Leaving clears the hover item, asks the HUD to
					// redraw its low half and removes the zone, so it works once.
					if (!GameScreen.soundOn) {
						break;
					}
					int oldMode = this.mode;
					this.updateEngagement();
					if ((oldMode == 0) && (this.mode == 1)) {
					// idle -> interact
						this.frame = 0;
						this.subFrame = 0;
						if (this.data[4] >= 0) {
							GameScreen.setHoverItem(this.data[4]);
						}
						break;
					}
					if ((oldMode == 1) && (this.mode == 0)) {
					// interact -> idle
						if (this.data[4] >= 0) {
							GameScreen.hoverItem = -1;
							GameScreen.hudFlags |= 0xffff;
						}
						GameScreen.removeActor(this);
					}
					break;
				}

				case 524310:
					// An idle crate keeps the player, on-screen robots not in state 3 and type 14
					// actors at least 1.5 tiles (6144) from its x. pushAside breaks it instead
					// when the player is in state 4 or 9.
					if (this.state == 0) {
						this.pushAside(player, 6144);
						for (int i = 0; i < GameScreen.activeCount; i++) {
							Actor actor = GameScreen.activeActors[i];
							if (((actor.flags & 32) != 0) && (((actor.type == 9502724) && (actor.state != 3)) || (actor.type == 14))) {
							// in the active area
								this.pushAside(actor, 6144);
							}
						}
						this.setAnimation(3);
						break;
					}
					this.setAnimation(4);
					if (this.isAnimDone()) {
						GameScreen.removeActor(this);
					}
					break;

				case 524317:
					// The item is given and the event fired on the first tick of frame 1 of
					// animation 1. Then animation 2 is shown and bounds are recomputed here,
					// because type 524317 (0x8001D) is in the 0x80000 group that updateVisibility
					// skips.
					if ((this.anim == 1) && (this.frame == 1) && (this.subFrame == 0)) {
						this.giveItem();
						GameScreen.triggerEvent(this.data[0], this.data[1]);
					}
					if ((this.anim == 1) && this.isAnimDone()) {
						this.setAnimation(2);
						GameScreen.computeFrameBounds(this.sheet, this.bounds, this.anim, this.frame, this.posX, this.posY, this.flags, 0, 0);
					}
					break;

				case 524320: {
					// The box is one tile square from the actor position. In inert mode (data[5]
					// == 0) it shows animation 4, and touching a barrel hits the barrel and
					// removes the hazard.
					int[] box = new int[4];
					box[0] = this.posX;
					box[1] = this.posY;
					box[2] = this.posX + 4096;
					box[3] = this.posY + 4096;
					if (this.data[5] == 0) {
						this.setAnimation(4);
						if (this.hitBarrels(box, 20)) {
							GameScreen.removeActor(this);
						}
						break;
					}
					if (this.timer < 0) {
						// The phase comes from the global tick plus offset data[1], modulo data[3]
						// + 16 + data[2] + 16: state 0 lasts data[3] ticks, state 1 16, state 2
						// data[2] and state 3 16. With data[3] = 30 and data[2] = 20 the period is
						// 82, and tick 50 falls in state 2. A negative duration keeps the state
						// set at construction.
						if ((this.data[3] >= 0) && (this.data[2] >= 0)) {
							int tick = (GameScreen.tickCount + this.data[1]) % (this.data[3] + 16 + this.data[2] + 16);
							if (tick < this.data[3]) {
								this.state = 0;
							} else if (tick < this.data[3] + 16) {
								this.state = 1;
							} else if (tick < this.data[3] + 16 + this.data[2]) {
								this.state = 2;
							} else {
								this.state = 3;
							}
							this.setAnimation(this.state);
						} else {
							this.setAnimation(this.state);
						}
						// The hazard is removed when it touches a barrel, or when its state 2
						// attack (20 damage, kind 1) hits anything.
						if (!this.hitBarrels(box, 20) && ((this.state != 2) || !this.attackArea(box, 20, 1))) {
							break;
						}
						GameScreen.removeActor(this);
					}
					break;
				}

				case 8912901:
					// In state 3, while spawns remain and the current robot is gone or dying, the
					// spawner removes a dying one (counted and unlinked). It then spawns a robot
					// from its own data at the patrol end picked by data[4] bit 0, links both ways
					// and spends one hp. timer 6 makes the robot attack at once. The spawner plays
					// animation 2, returns to state 1 and waits out the respawn delay in timer.
					if (this.state == 3) {
						if ((this.hp > 0) && ((this.parent == null) || (this.parent.state == 2))) {
							if ((this.parent != null) && (this.parent.state == 2)) {
								GameScreen.removeActor(this.parent);
								GameScreen.defeated++;
								if (player.parent == this.parent) {
									player.parent = null;
								}
								if (this.parent.parent != null) {
									this.parent.parent.parent = null;
								}
							}
							this.setStateFor(2, 1);
							this.timer = this.data[10] % 1000;
							if ((this.data[4] & 1) != 0) {
								this.parent = new Actor(9502724, 5, this.data[1], this.posY >> 8, this.data);
							} else {
								this.parent = new Actor(9502724, 5, this.data[0], this.posY >> 8, this.data);
							}
							this.parent.parent = this;
							this.parent.timer = 6;
							// data[12] is loaded with the countdown length data[11] only when it
							// is 0, in practice the first spawn.
							if ((this.data[12] == 0) && (this.data[11] > 0)) {
								this.data[12] = this.data[11];
							}
							this.hp--;
						}
						break;
					}
					if (this.state == 1) {
						// In state 1 it respawns (animation 1, then state 3) once the delay has
						// elapsed, hp is below the starting count data[9] and the robot is gone.
						// The first spawn therefore comes through setParam. While data[12] is
						// above 1 it counts down each tick, and reaching 1 sets hp to 0, which
						// ends spawning.
						this.setAnimation(0);
						if (this.hp > 0) {
							if ((this.timer < 0) && (this.hp < this.data[9]) && ((this.parent == null) || (this.parent.state == 2))) {
								this.setStateFor(1, 3);
							}
							if (this.data[12] > 1) {
								this.data[12]--;
								break;
							}
							if (this.data[12] == 1) {
								this.hp = 0;
							}
						}
					}
					break;

				case 9437185:
					this.updatePlayer();
					break;

				case 9502724:
					this.updateRobot();
					// After the robot logic, a robot whose feet row is not free goes back to the
					// position stored at the end of the last tick (data[0..1]). Unless both
					// columns below are floor, it is made to fall.
					if ((this.state != 9) && (this.state != 4) && !this.hasRoom(true)) {
						this.posX = this.data[0];
						this.posY = this.data[1];
						this.flags |= 0x40000000;
						int blockX = this.posX + 2048 >> 12;
						int blockY = this.posY >> 12;
						if (isBlockingTile(GameScreen.tileAt(blockX, blockY + 1)) &&
							isBlockingTile(GameScreen.tileAt(blockX - 1, blockY + 1))) {
							break;
						}
						this.state = 4;// jumping
						this.setAnimation(4);
					}
					break;

				default:
					break;
			}
		}

		// Player and robots copy their end-of-tick position into data[0..1]; the robot branch
		// above uses it as the fallback.
		if ((this.type == 9437185) || (this.type == 9502724)) {
			this.data[0] = this.posX;
			this.data[1] = this.posY;
		}
	}

	private void updatePlayer() {
		// Clears the hold counter data[11] outside the states that use it, ticks both cooldowns,
		// finds the nearest target on each side, releases the camera lock when allowed, then runs
		// the state machine. shotCooldown is set by robots but counts player ticks.
		if ((this.state != 11) && (this.state != 7) && (this.state != 8) && (this.state != 28)) {
			this.data[11] = 0;
		}

		if (shotCooldown > 0) {
			shotCooldown--;
		}
		if (dashCooldown > 0) {
			dashCooldown--;
		}

		nearestAhead = null;
		nearestBehind = null;
		// get nearest ahead and behind, if any
		for (int i = 0; i < GameScreen.collidableCount; i++) {
			Actor actor = GameScreen.collidableActors[i];
			// Candidates are collidable, self-rendering, living, active actors not in states 2, 3
			// or 9 and within one tile vertically. One left of the player goes to nearestAhead,
			// keeping the largest x; one at or right of it goes to nearestBehind, keeping the
			// smallest x. With flip bit 0 clear nearestAhead is on the left, and the swap below
			// mirrors this when the bit is set.
			if (((actor.flags & 0x800000) == 0) && (actor.state != 3) && (actor.state != 9) && (actor.state != 2)
					&& ((actor.flags & 0x40000020) != 0) && (actor.hp > 0) && (Math.abs(player.posY - actor.posY) <= 4096)) {
				if (player.posX > actor.posX) {
					if ((nearestAhead == null) || (nearestAhead.posX < actor.posX)) {
						nearestAhead = actor;
					}
				} else if ((nearestBehind == null) || (nearestBehind.posX > actor.posX)) {
					nearestBehind = actor;
				}
			}
		}
		// drop targets that are on the other side of a crate
		for (int i = 0; i < GameScreen.crateCount; i++) {
			Actor actor = GameScreen.crateActors[i];
			if ((actor.state == 0) && (player.posY > actor.posY - 5120) && (player.posY < actor.posY + 5120)) {
				// The crate is between the two when the offsets from it have opposite signs: crate
				// at 120, player at 100 and target at 150 gives 20 * -30 < 0. The offsets are
				// reduced to pixels first, which keeps the product well inside int range. The loop
				// stops after the first dropped target.
				if ((nearestAhead != null) && ((actor.posX - player.posX >> 8) * (actor.posX - nearestAhead.posX >> 8) < 0)) {
					nearestAhead = null;
					break;
				}
				if ((nearestBehind != null) && ((actor.posX - player.posX >> 8) * (actor.posX - nearestBehind.posX >> 8) < 0)) {
					nearestBehind = null;
					break;
				}
			}
		}
		// check for a clear path ahead and behind
		int start = player.posX >> 12;
		int row = player.posY >> 12;
		// A solid tile two rows above the feet, in any column between the player and a target,
		// also drops that target.
		if (nearestAhead != null) {
			for (int i = nearestAhead.posX >> 12; i < start; i++) {
				if (isBlocked(GameScreen.tileAt(i, row - 2))) {
					nearestAhead = null;
					break;
				}
			}
		}
		if (nearestBehind != null) {
			int end = nearestBehind.posX >> 12;
			for (; start < end; start++) {
				if (isBlocked(GameScreen.tileAt(start, row - 2))) {
					nearestBehind = null;
					break;
				}
			}
		}
		if ((player.flags & 0x00000001) != 0) {
		// swap nearest ahead/behind based on player's orientation
			Actor actor = nearestAhead;
			nearestAhead = nearestBehind;
			nearestBehind = actor;
		}
		// The lock is released once neither target's parent is a spawner and the lock counter is 0
		// or below. updateRobot raises that counter while spawned robots live.
		if (GameScreen.cameraLock &&
			((nearestBehind == null) || (nearestBehind.parent == null) || (nearestBehind.parent.type != 8912901)) &&
			((nearestAhead == null) || (nearestAhead.parent == null) || (nearestAhead.parent.type != 8912901)) &&
			(GameScreen.cameraLockTicks <= 0)) {
			GameScreen.cameraLock = false;
			GameScreen.hudFlags |= 0xffff0000;
		}
		// The player always has always-on bounds, frame-offset movement and X clipping. Falling
		// and ladder states drop clipping so walls do not stop those moves.
		this.flags |= 0xc2008000;
		if ((this.state == 4) || (this.state == 11) || (this.state == 12)) {
			this.flags &= ~0x18000;// clear left/right clipping
		}
		if (this.anim == 43) {
			this.flags |= 0x10000;
		}
		if (this.anim == 5) {
			// While animation 5 (set by onHit) plays, pressing down switches to crouch animation
			// 2; otherwise the tick ends until the current animation is done.
			if ((GameScreen.keysPressed & 0x900) != 0) {
				this.flags |= 0x20000;
				this.setAnimation(2);
			}
			// wait for the animation to finish before checking what to do
			if (!this.isAnimDone()) {
				return;
			}
		}
		// Death check for every state except 2 and 4: hp gone, or feet more than three rows below
		// the map.
		if ((this.state != 2) && (this.state != 4) && ((this.hp <= 0) || (((this.posY >> 12) - 3) >= GameScreen.mapHeight))) {
			this.hp = 0;
			this.setAnimation(11);
			this.state = 2;// dying
		}

		switch (this.state) {
			case 1:// idle
				// Idle: falls or steps first, stands or crouches (crouching when there is no
				// headroom), then reads input.
				if (this.tryStartMove(true)) {
					return;
				}
				if (((this.flags & 0x00020000) == 0) && !this.hasRoom(true)) {
					this.flags |= 0x20000;
				}
				if ((this.flags & 0x00020000) == 0) {
					this.setAnimation(0);
				} else {
					this.setAnimation(2);
				}
				this.chooseState();
				return;
			case 2:// dying
				if (this.tryStartMove(false)) {
					return;
				}
				this.setAnimation(11);
				return;
			case 3: {// hit
				// Hit state from setStateAndFlag. While either column below is open (neither solid
				// nor ladder) it falls on the same speed curve as fall(). It dies below the map,
				// lands when both columns are floor, dies touching a wall with no hp, and is
				// pushed out of walls. Otherwise it snaps to the floor, and when the animation
				// ends it enters mode. Animation 43 becomes a plain fall.
				this.flags |= 0x40000000;
				this.flags |= 0x8000;
				int blockX = this.posX + 2048 >> 12;
				int blockY = this.posY >> 12;
				if (this.anim != 43) {
					if ((!isBlocked(GameScreen.tileAt(blockX, blockY + 1)) && (GameScreen.tileAt(blockX, blockY + 1) != 4))
							|| (!isBlocked(GameScreen.tileAt(blockX - 1, blockY + 1)) && (GameScreen.tileAt(blockX - 1, blockY + 1) != 4))) {
						int speed = this.data[3];
						this.posY += speed + 256;
						this.data[3] = Math.min(speed + 512, 3072);
						int newY = this.posY >> 12;
						if (newY - 3 >= GameScreen.mapHeight) {
							this.hp = 0;
							this.setAnimation(11);
							this.state = 2;
							return;
						}
						boolean left = isBlockingTile(GameScreen.tileAt(blockX - 1, newY));
						boolean right = isBlockingTile(GameScreen.tileAt(blockX, newY));
						if (left && right) {
							this.snapToGround();
							this.state = this.mode;
							return;
						}
						if ((this.hp <= 0) && (left || right)) {
							this.state = 2;
							return;
						}
						if (left) {
							blockX++;
							this.posX = blockX << 12;
						}
						if (right) {
							blockX--;
							this.posX = blockX << 12;
						}
						if (this.posY - this.data[2] > 24576) {
							return;
						}
					} else {
						this.snapToGround();
					}
				} else if ((this.anim == 43) && ((!isBlocked(GameScreen.tileAt(blockX, blockY + 1)) && (GameScreen.tileAt(blockX, blockY + 1) != 4))
						|| (!isBlocked(GameScreen.tileAt(blockX - 1, blockY + 1)) && (GameScreen.tileAt(blockX - 1, blockY + 1) != 4)))) {
					this.state = 4;
					this.data[3] = 512;
					return;
				}
				if (this.isAnimDone()) {
					this.state = this.mode;
				}
				break;
			}
			case 4:// jumping
				this.fall();
				return;
			case 5:
				// Plays data[6] (12 from tryStartMove and chooseState, 18 from probeStep); fire
				// attacks. During 12 the column ahead is probed. Holding forward, except during
				// 18, switches to state 6 and runs that logic in the same tick. Otherwise the
				// player idles when the animation ends.
				if ((GameScreen.keysPressed & 0x4020) != 0) {
					this.attack();
					return;
				}
				this.setAnimation(this.data[6]);
				if ((this.anim == 12) && (this.probeStep() != 0)) {
					break;
				}
				if (this.tryStartMove(this.isAnimDone())) {
					return;
				}
				if ((this.anim != 18) && this.isForwardHeld()) {
					this.state = 6;
					this.mode = 0;
					if ((GameScreen.keysPressed & 0x4020) != 0) {
						this.attack();
						return;
					}
					this.setAnimation(1);
					if (this.probeStep() != 0) {
						return;
					}
					if (this.tryStartMove(this.isAnimDone())) {
						return;
					}
					if (isSteering(GameScreen.keysPressed, this.flags)) {
						this.chooseDirection();
						return;
					}
					if (!this.isForwardHeld()) {
						this.setAnimation(0);
						this.state = 1;// idle
						return;
					}
					break;
				}
				if (this.isAnimDone()) {
					this.state = 1;// idle
					return;
				}
				break;
			case 6:
				// State 6 with animation 1: each tick probes the column ahead, checks for a fall,
				// lets steering keys pick a climb or jump through chooseDirection, and stops when
				// forward is released.
				if ((GameScreen.keysPressed & 0x4020) != 0) {
					this.attack();
					return;
				}
				this.setAnimation(1);
				if (this.probeStep() != 0) {
					return;
				}
				if (this.tryStartMove(this.isAnimDone())) {
					return;
				}
				if (isSteering(GameScreen.keysPressed, this.flags)) {
					this.chooseDirection();
					return;
				}
				if (!this.isForwardHeld()) {
					this.setAnimation(0);
					this.state = 1;// idle
					return;
				}
				break;
			case 7:
				// Animation 10 while forward is held; after 4 consecutive ticks it moves on to
				// state 8. Releasing forward idles once the animation ends, and a wall or a fall
				// ends it early.
				this.setAnimation(10);
				if (!this.hitWallAhead() && !this.tryStartMove(this.isAnimDone())) {
					if (this.isForwardHeld()) {
						this.data[11]++;
						if (this.data[11] >= 4) {
							this.state = 8;
							return;
						}
						break;
					}
					this.data[11] = 0;
					if (this.isAnimDone()) {
						this.state = 1;// idle
						return;
					}
				}
				break;
			case 8:
				// Animation 9 runs until it ends, a wall is hit or the ground drops away.
				this.setAnimation(9);
				if (!this.hitWallAhead() && !this.tryStartMove(this.isAnimDone()) && this.isAnimDone()) {
					this.state = 1;// idle
					return;
				}
				break;
			case 9:
				this.decideAction();
				return;
			case 10:
				// State 10 (animation 13): x is rounded to the nearest tile edge. Up probes the
				// spot 2 tiles ahead and 4 tiles up. A robot there (not in state 0, 4 or 2) is
				// placed 3.25 tiles ahead, turned away and knocked into a fall while the player
				// plays 27 and keeps hanging. Otherwise the player plays 14, whose offsets do the
				// climb, then idles. The probe move is always undone first.
				this.setAnimation(13);
				this.posX = this.posX + 2048 & ~0xfff;
				if ((GameScreen.keysPressed & 0x404) != 0) {
					if ((this.flags & 0x00000001) == 0) {
						this.posX += 8192;
					} else {
						this.posX -= 8192;
					}
					this.posY -= 16384;
					// hasRoom at the raised spot only decides whether the player arrives crouched.
					if (!this.hasRoom(true)) {
						this.flags |= 0x20000;
					}
					for (int i = 0; i < GameScreen.collidableCount; i++) {
						Actor actor = GameScreen.collidableActors[i];
						if ((actor.type == 9502724) && (actor.state != 0) && (actor.state != 4) && (actor.state != 2) &&
							(Math.abs(this.posX - actor.posX) < 8192) && (Math.abs(this.posY - actor.posY) < 4096)) {
							if ((this.flags & 0x00000001) == 0) {
								this.posX -= 8192;
							} else {
								this.posX += 8192;
							}
							this.posY += 16384;
							actor.posX = this.posX + ((this.flags & 0x00000001) == 0 ? 13312 : -13312);
							if (actor.isFacing(this)) {
								actor.flags ^= 0x00000001;
							}
							this.setStateFor(27, 10);
							actor.setStateFor(11, 4);
							return;
						}
					}
					if ((this.flags & 0x00000001) == 0) {
						this.posX -= 8192;
					} else {
						this.posX += 8192;
					}
					this.posY += 16384;
					this.setStateFor(14, 1);
					return;
				}
				// Down lets go (idle, where tryStartMove then starts the fall). Fire does the same
				// robot check without climbing, and setStateAndFlag makes that robot crush others
				// as it falls.
				if ((GameScreen.keysPressed & 0x900) != 0) {
					this.state = 1;
					return;
				}
				if ((GameScreen.keysPressed & 0x4020) != 0) {
					if ((this.flags & 0x00000001) == 0) {
						this.posX += 8192;
					} else {
						this.posX -= 8192;
					}
					this.posY -= 16384;
					for (int i = 0; i < GameScreen.collidableCount; i++) {
						Actor actor = GameScreen.collidableActors[i];
						if ((actor.type == 9502724) && (actor.state != 0) && (actor.state != 4) && (actor.state != 2) &&
							(Math.abs(this.posX - actor.posX) < 8192) && (Math.abs(this.posY - actor.posY) < 4096)) {
							if ((this.flags & 0x00000001) == 0) {
								this.posX -= 8192;
							} else {
								this.posX += 8192;
							}
							this.posY += 16384;
							actor.posX = this.posX + ((this.flags & 0x00000001) == 0 ? 13312 : -13312);
							if (actor.isFacing(this)) {
								actor.flags ^= 0x00000001;
							}
							this.setStateFor(27, 10);
							actor.setStateAndFlag(11, 4, true);
							return;
						}
					}
					if ((this.flags & 0x00000001) == 0) {
						this.posX -= 8192;
					} else {
						this.posX += 8192;
					}
					this.posY += 16384;
					return;
				}
				break;
			case 11: {// ladder
				// Ladder frames are stepped by hand here because 0x20000000 stops advanceFrame. Up
				// climbs half a tile per tick while the tile three rows up is ladder. At the top
				// the player climbs off (animation 21) only if a solid tile lies beside the
				// climb-off row and the camera is not locked. Down moves half a tile, or a full
				// tile after 4 held ticks, crushing robots below. Left or right jump off when both
				// rows beside are free.
				boolean moveUp = (GameScreen.keysHeld & 0x404) != 0;
				boolean moveDown = (GameScreen.keysHeld & 0x900) != 0;
				boolean moveLeft = (GameScreen.keysPressed & 0x1010) != 0;
				boolean moveRight = (GameScreen.keysPressed & 0x2040) != 0;

				if (!moveDown) {
					this.data[11] = 0;
				} else {
					this.data[11]++;
				}
				if (this.data[11] >= 4) {
					this.setAnimation(22);
				} else {
					this.setAnimation(20);
				}
				this.flags |= 0x20000000;
				if (moveUp) {
					if ((GameScreen.tileAt(this.posX >> 12, (this.posY >> 12) - 3) != 4) && !isBlockingTile(GameScreen.tileAt(this.posX >> 12, (this.posY >> 12) - 3))) {
						if ((!isBlockingTile(GameScreen.tileAt((this.posX >> 12) - 1, (this.posY >> 12) - 2)) && !isBlockingTile(GameScreen.tileAt((this.posX >> 12) + 1, (this.posY >> 12) - 2)))
								|| GameScreen.cameraLock) {
							break;
						}
						this.flags |= 0x00000001;
						this.setStateFor(21, 1);
						this.flags &= 0xdfffffff;
						return;
					}
					this.frame++;
					if (this.frame >= GameScreen.frameOffsets[this.sheet][this.anim + 1] - GameScreen.frameOffsets[this.sheet][this.anim]) {
						this.frame = 0;
					}
					if (GameScreen.tileAt(this.posX >> 12, (this.posY >> 12) - 3) == 4) {
						this.posY -= 2048;
						return;
					}
					break;
				}
				if (moveDown) {
					if (GameScreen.tileAt(this.posX >> 12, (this.posY >> 12) + 1) != 4) {
						if (isBlockingTile(GameScreen.tileAt(this.posX >> 12, (this.posY >> 12) + 1))) {
							this.flags &= 0xdfffffff;
							this.state = 1;// idle
							// Stands on the floor: feet on the last line of the current tile (tile
							// top + 3840, 15 pixels down).
							this.posY = (this.posY & ~0xfff) + 3840;
							return;
						}
						this.flags &= 0xdfffffff;
						this.state = 4;// jumping
						this.flags &= 0xfdfdffff;
						this.data[3] = 0;
						this.posY = (this.posY & ~0xfff) + 4096;
						return;
					}
					this.crushRobots();
					if (this.data[11] >= 4) {
						this.frame = 0;
						if (GameScreen.tileAt(this.posX >> 12, (this.posY >> 12) + 1) == 4) {
							this.posY += 4096;
							return;
						}
						break;
					}
					this.frame--;
					if (this.frame < 0) {
						this.frame = GameScreen.frameOffsets[this.sheet][this.anim + 1] - GameScreen.frameOffsets[this.sheet][this.anim] - 1;
					}
					if (GameScreen.tileAt(this.posX >> 12, (this.posY >> 12) + 1) == 4) {
						this.posY += 2048;
						return;
					}
					break;
				}
				if (moveLeft) {
					int blockX = this.posX + 2048 >> 12;
					int blockY = this.posY >> 12;
					if (!isBlocked(GameScreen.tileAt(blockX - 2, blockY - 2)) && !isBlocked(GameScreen.tileAt(blockX - 2, blockY - 1))) {
						this.flags |= 0x00000001;
						this.state = 9;
						// Jumping off sideways: state 9 mode 2 runs beginAction(47). data[12] = 1
						// stops beginAction from grabbing a ladder again, and data[2] records the
						// start height for the fall distance.
						this.data[12] = 1;
						this.mode = 2;
						this.flags &= 0xdfffffff;
						this.data[2] = this.posY;
						return;
					}
					break;
				}
				if (moveRight) {
					int blockX = this.posX + 2048 >> 12;
					int blockY = this.posY >> 12;
					if (!isBlocked(GameScreen.tileAt(blockX + 2, blockY - 2)) && !isBlocked(GameScreen.tileAt(blockX + 2, blockY - 1))) {
						this.flags &= ~1;
						this.state = 9;
						this.data[12] = 1;
						this.mode = 2;
						this.flags &= 0xdfffffff;
						this.data[2] = this.posY;
						return;
					}
				}
				break;
			}
			case 12:
				// State 12, reached after ladder entry animations, becomes ladder state 11 with
				// frames frozen.
				this.setAnimation(20);
				this.flags |= 0x20000000;
				this.state = 11;
				return;
			case 28: {// attacking
				// For weapon 1 the input is read again whenever the attack timer has run out,
				// which allows repeated fire. The animation depends on weapon, crouch and
				// hardMode. Shots spawn on the first tick of a fixed frame. A crouched shot
				// without room is dropped.
				boolean crouched = (this.flags & 0x00020000) != 0;
				if ((this.timer <= 0) && (this.data[4] == 1)) {
					this.chooseState();
				}
				if (this.data[4] == 4) {
					this.setAnimation(crouched ? 54 : 32);
				} else if ((this.data[4] == 2) && hardMode) {
					this.setAnimation(crouched ? 52 : 51);
				} else {
					this.setAnimation(crouched ? 53 : 3);
				}

				// dir is +1 facing right and -1 when flip bit 0 is set.
				int dir = 1 - ((this.flags & 1) << 1);
				// Weapon 4 throws a grenade at frame 3, takes one from data[9] and moves the
				// camera focus to it.
				if ((this.frame == 3) && (this.subFrame == 0) && (this.data[4] == 4)) {
					int[] params = new int[]{
						1,// type
						dir * 1536, // X speed
						-1536, // Y speed
						0,
						512,
						0,
						1,
					};

					Actor actor = new Actor(47, 11, (this.posX >> 8) + dir * 32, (this.posY >> 8) - (crouched ? 32 : 48) + 8, params);
					GameScreen.shots++;
					GameScreen.addActor(actor);
					actor.parent = this;
					actor.flags |= this.flags & 0x00000001;
					GameScreen.focusActor = actor;
					this.data[9]--;
					GameScreen.hudFlags |= 0xffff0000;
				} else if ((this.frame == 1) && (this.subFrame == 0) && (this.data[4] == 1)) {
					GameScreen.playSound(6);
					if (crouched && !this.hasRoom(false)) {
						return;
					}
					int y = this.posY >> 8;
					if (crouched) {
						y -= 25;
					} else {
						y -= 38;
					}
					int[] params = new int[]{
						dir * 9216, // X speed
						0,
						0, // bullet type
						0,
						0,
					};

					Actor actor = new Actor(25, 11, this.posX >> 8, y, params);
					GameScreen.shots++;
					actor.flags |= this.flags & 0x00000001;
					actor.parent = this;
					// The bullet is updated right away so its swept hit test covers the first step
					// before it is ever drawn.
					actor.update();
				} else if ((this.frame == 1) && (this.subFrame == 0) && (this.data[4] == 2) && !hardMode) {
					GameScreen.playSound(7);
					if (crouched && !this.hasRoom(false)) {
						return;
					}
					this.data[8]--;
					GameScreen.hudFlags |= 0xffff0000;
					int[] params = new int[]{28, this.flags & 1, 1000};
					int y = this.posY >> 8;
					if (crouched) {
						y -= 25;
					} else {
						y -= 38;
					}
					new Actor(12, 4, this.posX >> 8, y + 8, params);
					int[] bulletParams = new int[]{dir * 8192, 0, 7, 0, 0};
					Actor actor = new Actor(25, 11, this.posX >> 8, y, bulletParams);
					GameScreen.shots++;
					actor.flags |= this.flags & 0x00000001;
					actor.parent = this;
					actor.update();
				}
				// An empty weapon 4, or an empty weapon 2 outside hardMode, falls back to weapon 1
				// when the animation ends.
				if (this.isAnimDone()) {
					if (((this.data[4] == 4) && (this.data[9] == 0)) || ((this.data[4] == 2) && (this.data[8] == 0) && !hardMode)) {
						this.data[4] = 1;
						GameScreen.hudFlags |= 0xffff0000;
					}
					this.state = 1;
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	// what a locker of this mode gives, with its effect
	private void giveItem() {
		// Applies the item for mode to the player. Mode 4 sets hp to 100. Mode 0 grants weapon bit
		// 2 with 12 ammo, selects it when the current weapon is 1 or 2 and clears hardMode. Mode 1
		// grants bit 4 with 4 grenades and selects it. Modes 2 and 3 add 12 or 4 only when that
		// weapon is owned. A HUD redraw is asked only when the selected weapon changed. A
		// self-removing type 12 effect follows.
		GameScreen.playSound(8);
		if (this.mode == 4) {
			player.hp = 100;
			GameScreen.hudFlags |= 0xffff0000;
		} else if (this.mode == 0) {
			hardMode = false;
			player.data[5] |= 2;
			player.data[8] += 12;
			if (player.data[4] <= 2) {
				player.data[4] = 2;
			}
			if (player.data[4] == 2) {
				GameScreen.hudFlags |= 0xffff0000;
			}
		} else if (this.mode == 1) {
			player.data[5] |= 4;
			player.data[9] += 4;
			if (player.data[4] <= 4) {
				player.data[4] = 4;
			}
			if (player.data[4] == 4) {
				GameScreen.hudFlags |= 0xffff0000;
			}
		} else if ((this.mode == 2) && ((player.data[5] & 2) != 0)) {
			player.data[8] += 12;
			if (player.data[4] == 2) {
				GameScreen.hudFlags |= 0xffff0000;
			}
		} else if ((this.mode == 3) && ((player.data[5] & 4) != 0)) {
			player.data[9] += 4;
			if (player.data[4] == 4) {
				GameScreen.hudFlags |= 0xffff0000;
			}
		}

		int[] params = new int[]{this.mode, 0, 1000};
		new Actor(12, 12, this.posX >> 8, this.posY >> 8, params);
	}

	private void setStateFor(int anim, int mode) {
		// Puts an actor with a 0x800000 type into generic state 0: update plays anim and switches
		// to state mode when it ends.
		this.setAnimation(anim);
		this.state = 0;
		this.mode = mode;
	}

	// hit: plays anim, then goes to state mode; a crushing robot knocks down the robots it touches
	private void setStateAndFlag(int anim, int mode, boolean crushing) {
		// State 3 is the hit state in updatePlayer and updateRobot. data[10] carries the crush
		// flag that updateRobot's state 3 tests each tick.
		this.setAnimation(anim);
		this.state = 3;
		this.mode = mode;
		if (crushing) {
			this.data[10] = 1;
			return;
		}
		this.data[10] = 0;
	}

	public final void snapToGround() {
		// Walks down from the feet row until either straddled column is solid, stopping at the row
		// before the last. It then walks back up to the first row free in both columns and puts
		// the feet on that row's last line. Feet in row 10 with floor at row 12 end at (11 << 12)
		// + 3840. Player ladder states and robot state 9 are left alone.
		if ((this.type == 9437185) && ((this.state == 11) || (this.state == 12))) {
			return;
		}
		if ((this.type == 9502724) && (this.state == 9)) {
			return;
		}

		int blockX = this.posX + 2048 >> 12;
		int blockY = this.posY >> 12;
		// move down to the first blocked row
		while (!isBlocked(GameScreen.tileAt(blockX - 1, blockY)) && !isBlocked(GameScreen.tileAt(blockX, blockY))) {
			if (++blockY >= GameScreen.mapHeight - 1) {
				break;
			}
		}
		// then up to the first free row above it
		do {
			if (!isBlocked(GameScreen.tileAt(blockX - 1, blockY)) && !isBlocked(GameScreen.tileAt(blockX, blockY))) {
				break;
			}
		} while (--blockY > 0);
		this.posY = (blockY << 12) + 3840;
	}

	private boolean isFacing(Actor actor) {
		// True when the other actor is strictly on the side this one faces (left when flip bit 0
		// is set); equal x is not facing.
		if ((this.flags & 0x00000001) != 0) {
			if (actor.posX < this.posX) {
				return true;
			}
		} else if (actor.posX > this.posX) {
			return true;
		}
		return false;
	}

	private boolean isForwardHeld() {
		// Forward means the held left keys (0x1010) when flipped and the right keys (0x2040)
		// otherwise.
		if ((this.flags & 0x00000001) != 0) {
			if ((GameScreen.keysHeld & 0x00001010) != 0) {
				return true;
			}
			return false;
		}
		if ((GameScreen.keysHeld & 0x00002040) != 0) {
			return true;
		}
		return false;
	}

	private boolean tryBreakCrate() {
		// Runs only with no target within 3 tiles on either side. The first on-screen idle crate
		// within one tile vertically and up to 3 tiles ahead is broken, and the player plays
		// animation 46 then returns to its current state.
		if (((nearestAhead == null) || (Math.abs(this.posX - nearestAhead.posX) > 12288))
				&& ((nearestBehind == null) || (Math.abs(this.posX - nearestBehind.posX) > 12288))) {
			for (int i = 0; i < GameScreen.crateCount; i++) {
				Actor actor = GameScreen.crateActors[i];
				if (((actor.flags & 64) != 0) && (Math.abs(this.posY - actor.posY) < 4096) && (actor.state == 0)
						&& ((((this.flags & 1) == 0) && (this.posX < actor.posX) && (actor.posX < this.posX + 12288))
								|| (((this.flags & 1) != 0) && (this.posX > actor.posX) && (actor.posX > this.posX - 12288)))) {
					this.setStateAndFlag(46, this.state, false);
					actor.hitBy = null;
					actor.onHit(9, this.flags ^ 1, 7);
					return true;
				}
			}
		}
		return false;
	}

	private boolean tryEngage() {
		// Close-range chooser for attack, in order: break a crate; push the nearest type 14 above
		// (up to 4 tiles up, 4 ahead or 1 behind) into its slide; take down a target within 3
		// tiles; open an overlapped locker. Returning true means attack fires nothing.
		if (this.tryBreakCrate()) {
			return true;
		}
		Actor targetActor = null;
		for (int i = 0; i < GameScreen.activeCount; i++) {
			Actor actor = GameScreen.activeActors[i];
			if ((actor.type == 14) && (actor.state != 3) && (this.posY > actor.posY) && (actor.posY > this.posY - 16384)
					&& ((this.isFacing(actor) && (Math.abs(this.posX - actor.posX) < 16384)) || (!this.isFacing(actor) && (Math.abs(this.posX - actor.posX) < 4096)))
					&& ((targetActor == null) || (Math.abs(actor.posX - this.posX) < Math.abs(targetActor.posX - this.posX)))) {
				targetActor = actor;
			}
		}
		if (targetActor != null) {
			targetActor.state = 6;
			if (this.posX < targetActor.posX) {
				targetActor.flags &= ~1;
				this.flags &= ~1;
			} else {
				targetActor.flags |= 0x00000001;
				this.flags |= 0x00000001;
			}
			targetActor.data[5] = 512;
			targetActor.data[4] = 4096;
			targetActor.timer = 2;
			this.setStateFor(44, this.state);
			return true;
		}

		// Target on the nearestBehind side that is not in state 0. If it faces the player, a dash
		// caught by frame 4 is countered (player 31, robot 12 then dying). Otherwise the pair is
		// set 3 tiles apart, moving the player if that spot is free and else the robot; the player
		// plays 24 and the robot 8, then dies with the crush flag. takedownSoundFrame picks the
		// frame that plays the impact sound.
		if ((nearestBehind != null) && (Math.abs(this.posX - nearestBehind.posX) <= 12288) && (nearestBehind.state != 0)) {
			if (nearestBehind.isFacing(this)) {
				this.flags &= ~0x20000;
				if ((nearestBehind.state == 7) && (nearestBehind.mode == 5)) {
					if (nearestBehind.frame <= 4) {
						this.setStateFor(31, this.state);
						nearestBehind.setStateFor(12, 2);
						takedownSoundFrame = 7;
					}
				} else {
					if (isFreeAt(nearestBehind.posX - ((this.flags & 0x00000001) == 0 ? 12288 : -12288), this.posY)) {
						this.posX = nearestBehind.posX - ((this.flags & 0x00000001) == 0 ? 12288 : -12288);
					} else if (isFreeAt(this.posX + ((this.flags & 0x00000001) == 0 ? 12288 : -12288), nearestBehind.posY)) {
						nearestBehind.posX = this.posX + ((this.flags & 0x00000001) == 0 ? 12288 : -12288);
					}
					this.setStateFor(24, this.state);
					nearestBehind.setStateAndFlag(8, 2, true);
					takedownSoundFrame = 2;
				}
			} else {
				// A target facing away is set 2.125 tiles (8704) apart instead, with player
				// animation 25 and robot animation 10.
				this.flags &= ~0x20000;
				if (nearestBehind.isFacing(this)) {
					return false;
				}
				if (isFreeAt(nearestBehind.posX - ((this.flags & 0x00000001) == 0 ? 8704 : -8704), this.posY)) {
					this.posX = nearestBehind.posX - ((this.flags & 0x00000001) == 0 ? 8704 : -8704);
				} else {
					nearestBehind.posX = this.posX + ((this.flags & 0x00000001) == 0 ? 8704 : -8704);
				}
				this.setStateFor(25, this.state);
				if (nearestBehind.isFacing(this)) {
					nearestBehind.flags ^= 0x00000001;
				}
				nearestBehind.setStateAndFlag(10, 2, true);
				takedownSoundFrame = 3;
			}
			return true;
		}
		// A target on the nearestAhead side must face the player. They end 3.125 tiles (12800)
		// apart, and the player plays 26 while the robot plays 9 and dies.
		if ((nearestAhead != null) && (Math.abs(this.posX - nearestAhead.posX) <= 12288) && (nearestAhead.state != 0) && nearestAhead.isFacing(this)) {
			if (isFreeAt(nearestAhead.posX + ((this.flags & 0x00000001) == 0 ? 12800 : -12800), this.posY)) {
				this.posX = nearestAhead.posX + ((this.flags & 0x00000001) == 0 ? 12800 : -12800);
			} else if (isFreeAt(this.posX - ((this.flags & 0x00000001) == 0 ? 12800 : -12800), nearestAhead.posY)) {
				nearestAhead.posX = this.posX - ((this.flags & 0x00000001) == 0 ? 12800 : -12800);
			}
			this.flags &= ~0x20000;
			this.setStateFor(26, this.state);
			nearestAhead.setStateAndFlag(9, 2, true);
			takedownSoundFrame = 3;
			return true;
		}
		// Lockers open only without camera lock and with no living on-screen nearestBehind. The
		// player's bounds, widened by half a tile, must overlap a closed locker (animation 0).
		if (!GameScreen.cameraLock && ((nearestBehind == null) || (nearestBehind.state == 2) || ((nearestBehind.flags & 64) == 0))) {
			System.arraycopy(this.bounds, 0, Actor.scratchBox, 0, 4);
			Actor.scratchBox[0] -= 2048;
			Actor.scratchBox[2] += 2048;
			for (int i = 0; i < GameScreen.activeCount; i++) {
				Actor actor = GameScreen.activeActors[i];
				if ((actor.type == 524317) && (actor.anim == 0) && Actor.intersects(Actor.scratchBox, actor.bounds)) {
					this.setStateFor(34, 1);
					actor.setAnimation(1);
					return true;
				}
			}
		}
		return false;
	}

	private void attack() {
		if (this.tryEngage()) {
			// fights is not counted for animations 44, 34 and 46, the type 14 push, locker and
			// crate actions above.
			if ((this.anim != 44) && (this.anim != 34) && (this.anim != 46)) {
				GameScreen.fights++;
			}
			return;
		}

		// data[11] counts consecutive presses while already attacking, and timer 2 throttles
		// chooseState from attacking again. Only weapon 1, weapon 2 or 4 with ammo, or any weapon
		// in hardMode, goes on to state 28; otherwise the player returns to idle.
		boolean crouched = (this.flags & 0x00020000) != 0;
		if (this.state == 28) {
			this.data[11]++;
		} else {
			this.data[11] = 0;
		}
		if (crouched && !this.hasRoom(false)) {
			return;
		}
		int anim;
		if (this.data[4] == 4) {
			anim = crouched ? 2 : 0;
		} else if (hardMode) {
			anim = crouched ? 52 : 51;
		} else {
			anim = crouched ? 53 : 3;
		}
		this.setAnimation(anim);
		this.timer = 2;
		// attack only if there is something to attack with
		if ((this.data[4] != 1) && ((this.data[4] != 2) || (this.data[8] <= 0)) && !hardMode && ((this.data[4] != 4) || (this.data[9] <= 0))) {
			this.state = 1;// idle
			return;
		}
		this.state = 28;
	}

	// choose the next state based on player input
	private void chooseState() {
		// Input priority: fire (once the attack timer has run out), then weapon swap, boost, back,
		// and finally the standing or crouched moves. Fire, forward and back read held keys; the
		// rest read the newly pressed keys.
		boolean crouched = (this.flags & 0x00020000) != 0;
		boolean pressFire = (GameScreen.keysHeld & 0x00004020) != 0;
		boolean pressSwap = (GameScreen.keysPressed & 0x00040000) != 0;
		boolean pressUp = (GameScreen.keysPressed & 0x404) != 0;
		boolean pressDown = (GameScreen.keysPressed & 0x900) != 0;
		boolean pressForward = this.isForwardHeld();
		boolean pressBack;
		if ((this.flags & 1) == 0) {
			pressBack = (GameScreen.keysHeld & 0x1010) != 0;
		} else {
			pressBack = (GameScreen.keysHeld & 0x2040) != 0;
		}
		boolean steerAhead = isSteering(GameScreen.keysPressed, this.flags);
		boolean steerBack = isSteering(GameScreen.keysPressed, this.flags ^ 1);
		boolean boostAhead = isBoosting(GameScreen.keysPressed, this.flags);
		boolean boostBack = isBoosting(GameScreen.keysPressed, this.flags ^ 1);
		if (pressFire) {
			if (this.timer <= 0) {
				this.attack();
				return;
			}
		} else if (pressSwap) {
		// switch to the next owned weapon
			if (hardMode) {
				return;
			}
			// Cycles weapon bits 1 -> 2 -> 4 -> 1 until one owned in data[5] turns up. From weapon
			// 2 with data[5] = 5 (bits 1 and 4) it selects 4. hardMode disables swapping.
			int weapon = this.data[4];
			boolean found = false;
			while (!found) {
				weapon <<= 1;
				if (weapon > 4) {
					weapon = 1;
				}
				if ((this.data[5] & weapon) != 0) {
					GameScreen.hudFlags |= 0xffff0000;
					this.data[4] = weapon;
					found = true;
				}
			}
		} else {
			// Boost keys crouch and enter state 8 unless a wall or fall takes over; boostBack
			// turns around first.
			if (boostAhead) {
				this.flags |= 0x00020000;
				if (this.hitWallAhead()) {
					return;
				}
				if (this.tryStartMove(this.isAnimDone())) {
					return;
				}
				this.state = 8;
				return;
			}
			if (boostBack) {
				this.flags ^= 0x00000001;
				this.flags |= 0x00020000;
				if (this.hitWallAhead()) {
					return;
				}
				if (this.tryStartMove(this.isAnimDone())) {
					return;
				}
				this.state = 8;
				return;
			}
			if (pressBack) {
				// Back with a facing target ahead within 3 tiles places it 2.5 tiles (10240) from
				// the player, on the left when flip bit 0 is clear and on the right otherwise. The
				// target plays 9 and dies without crushing. Otherwise back turns around, and a
				// crouched turn plays animation 2.
				if ((nearestAhead != null) && (Math.abs(this.posX - nearestAhead.posX) <= 12288) && (nearestAhead.state != 0) && nearestAhead.isFacing(this)) {
					nearestAhead.posX = this.posX + ((this.flags & 0x00000001) != 0 ? 10240 : -10240);
					this.flags &= ~0x20000;
					this.setStateFor(26, 1);
					nearestAhead.setStateAndFlag(9, 2, false);
					takedownSoundFrame = 3;
					return;
				}
				this.flags ^= 0x00000001;
				if (crouched) {
					this.setStateFor(2, this.state);
					return;
				}
			} else if (!crouched) {
				// Standing: steering climbs or jumps through chooseDirection (steerBack turns
				// first), down crouches, and forward starts state 5 with animation 12. Crouched:
				// up stands if there is headroom, steering stands and climbs, down tries to climb
				// down, and forward starts state 7.
				if (steerAhead) {
					this.chooseDirection();
					return;
				}
				if (steerBack) {
					this.flags ^= 0x00000001;
					this.chooseDirection();
					return;
				}
				if (pressDown) {
					this.flags |= 0x00020000;
					this.setAnimation(2);
					return;
				}
				if (pressForward) {
					this.state = 5;
					this.data[6] = 12;
					this.mode = 0;
					return;
				}
			} else if (pressUp) {
				if (this.hasRoom(true)) {
					this.flags &= ~0x20000;
					if (this.state == 1) {
						this.setAnimation(0);
						return;
					}
					this.setAnimation(4);
					return;
				}
			} else if (steerAhead) {
				if (this.hasRoom(true)) {
					this.flags &= ~0x20000;
					this.chooseDirection();
					return;
				}
			} else {
				if (pressDown) {
					this.tryClimbDown();
					return;
				}
				if (pressForward) {
					this.state = 7;
				}
			}
		}
	}

	private boolean tryClimbDown() {
		// Tries the edge on the facing side first, then the other side, then a ladder below either
		// column (animation 19, then ladder entry state 12). Disabled while the camera is locked.
		int tileX = this.posX + 2048 >> 12;
		int tileY = this.posY >> 12;
		if (GameScreen.cameraLock) {
			return false;
		}
		if (this.isClearSpanStep(tileX, tileX - 1, tileX + ((this.flags & 0x00000001) != 0 ? -2 : 1), tileY)) {
			if (this.anim == 15) {
				this.flags ^= 0x00000001;
			}
			return true;
		}
		if (this.isClearSpanStep(tileX, tileX - 1, tileX + ((this.flags & 0x00000001) != 0 ? 1 : -2), tileY)) {
			return true;
		}
		if (GameScreen.tileAt(tileX, tileY + 1) == 4) {
			this.posX = (tileX << 12) + 2048;
			this.setStateFor(19, 12);
			return true;
		}
		if (GameScreen.tileAt(tileX - 1, tileY + 1) == 4) {
			this.posX = (tileX << 12) - 2048;
			this.setStateFor(19, 12);
			return true;
		}
		return false;
	}

	private boolean isClearSpanStep(int tileX, int x1, int x2, int tileY) {
		// Succeeds when column x1 has floor under the feet, column x2 is open at the feet row and
		// the row below, and both columns are inside the map. The first floor under x2 picks the
		// move: 2 rows down plays 40, 3 plays 41, 4 plays 42, all ending idle with x on x2's edge.
		// Deeper drops hang from the edge (animation 15, then state 10).
		if (isBlockingTile(GameScreen.tileAt(x1, tileY + 1)) && !isBlockingTile(GameScreen.tileAt(x2, tileY)) && !isBlockingTile(GameScreen.tileAt(x2, tileY + 1))
				&& (x1 >= 0) && (x1 < GameScreen.mapWidth) && (x2 >= 0) && (x2 < GameScreen.mapWidth)) {
			if (isBlockingTile(GameScreen.tileAt(x2, tileY + 2))) {
				this.setAnimation(0);
				if ((this.flags & 0x00000001) == 0) {
					this.posX = x2 << 12;
				} else {
					this.posX = (x2 << 12) + 4096;
				}
				this.flags &= ~0x20000;
				this.setStateFor(40, 1);
				return true;
			}
			if (isBlockingTile(GameScreen.tileAt(x2, tileY + 3))) {
				if ((this.flags & 0x00000001) == 0) {
					this.posX = x2 << 12;
				} else {
					this.posX = (x2 << 12) + 4096;
				}
				this.flags &= ~0x20000;
				this.setStateFor(41, 1);
				return true;
			}
			if (isBlockingTile(GameScreen.tileAt(x2, tileY + 4))) {
				if ((this.flags & 0x00000001) == 0) {
					this.posX = x2 << 12;
				} else {
					this.posX = (x2 << 12) + 4096;
				}
				this.flags &= ~0x20000;
				this.setStateFor(42, 1);
				return true;
			}
			this.posX = tileX << 12;
			this.setStateFor(15, 10);
			this.flags &= ~0x20000;
			return true;
		}
		return false;
	}

	private int probeStep() {
		// Checks the column ahead over the player's three rows. Open with floor under it: go on,
		// return 0 and reset data[7]. Open over a drop: the first time plays 18 as state 5, the
		// second aligns and tries to climb down, else stops frame movement; return 1. Wall: align
		// to the tile, idle if the height changed since the move began (data[2]) else play 18;
		// return 6. Callers only test for non-zero.
		int tileX0 = this.posX + 2048 >> 12;
		int tileX = tileX0 + ((this.flags & 0x00000001) == 0 ? 1 : -2);
		int tileY = this.posY >> 12;
		int blocks = 0;
		for (int i = 0; i < 3; i++) {// 3 tiles tall
			if (isBlocked(GameScreen.tileAt(tileX, tileY - i))) {
				blocks |= 1 << i;
			}
		}
		if (blocks == 0) {
			if (isBlockingTile(GameScreen.tileAt(tileX, tileY + 1))) {
				this.data[7] = 0;
				return 0;
			}
			if (this.data[7] < 1) {
				this.setAnimation(18);
				this.data[6] = 18;
				this.state = 5;
				this.data[7]++;
			} else {
				this.data[7] = 0;
				this.posX = tileX0 << 12;
				if (!this.tryClimbDown()) {
					this.flags &= 0xfdffffff;
				}
			}
			return 1;
		}
		this.posX = tileX0 << 12;
		if (this.posY != this.data[2]) {
			this.state = 1;// idle
			this.flags &= 0xfdffffff;
		} else {
			this.setStateFor(18, 1);
		}
		return 6;
	}

	// return true if there's an obstacle ahead; otherwise, return false
	private boolean hitWallAhead() {
		// Checks two rows in the column just beyond the pair the player straddles (tileX + 1
		// facing right, tileX - 2 facing left). On a hit the player is aligned to its tile and
		// plays animation 2 before idling.
		int tileX0 = this.posX + 2048 >> 12;
		int tileX = tileX0 + ((this.flags & 0x00000001) == 0 ? 1 : -2);
		int tileY = this.posY >> 12;
		if (!isBlocked(GameScreen.tileAt(tileX, tileY)) && !isBlocked(GameScreen.tileAt(tileX, tileY - 1))) {
			return false;
		}
		this.posX = tileX0 << 12;
		this.setStateFor(2, 1);
		return true;
	}

	private boolean tryStartMove(boolean onAnimationDone) {
		// Ground check run before most moves; it also records the current height in data[2] as the
		// fall start. Both columns on floor: snap feet to the tile, return false. Neither: start
		// falling now. Only one: nothing until onAnimationDone. Then, facing right over a solid
		// right column, it starts a step (state 5, animation 12); any other case moves half a tile
		// forward and one tile down and falls. True means it took over the state.
		this.data[2] = this.posY;
		if (this.state == 0) {
			return false;
		}
		int tileX = this.posX + 2048 >> 12;
		int tileY = this.posY >> 12;
		if (tileY - 3 >= GameScreen.mapHeight) {
			return false;
		}
		boolean groundRight = isBlockingTile(GameScreen.tileAt(tileX, tileY + 1));
		boolean groundLeft = isBlockingTile(GameScreen.tileAt(tileX - 1, tileY + 1));
		if (groundRight && groundLeft) {
			this.posY = (tileY << 12) + 3840;
			return false;
		}
		if (!groundRight && !groundLeft) {
			this.data[3] = 0;
			this.state = 4;// jumping
			this.flags &= ~0x20000;
			this.fall();
			return true;
		}
		if (!onAnimationDone) {
			return false;
		}
		if (isBlocked(GameScreen.tileAt(tileX, tileY + 1)) && (groundLeft == ((this.flags & 0x00000001) != 0))) {
			this.posX = tileX << 12;
			this.posY = (tileY << 12) + 3840;
			this.state = 5;
			this.data[6] = 12;
			this.mode = 0;
		} else {
			this.posX = tileX << 12;
			this.posY = (tileY << 12) + 3840;
			if ((this.flags & 0x00000001) == 0) {
				this.posX += 2048;
			} else {
				this.posX -= 2048;
			}
			this.posY += 4096;
			this.state = 4;// jumping
			this.flags &= ~0x20000;
			this.data[3] = 0;
		}
		this.flags &= 0xfdffffff;
		return true;
	}

	// check if the position is free
	private static boolean isFreeAt(int x, int y) {
		// Free when both columns an actor at x would straddle are open at row y; off-map counts as
		// blocked.
		int tileX = x + 2048 >> 12;
		int tileY = y >> 12;
		if (!Actor.isBlocked(GameScreen.tileAt(tileX, tileY)) && !Actor.isBlocked(GameScreen.tileAt(tileX - 1, tileY))) {
			return true;
		}
		return false;
	}

	private void fall() {
		// Speed in data[3] grows by 512 per tick up to 3072, and the step is speed + 256. Steps go
		// 256, 768, 1280, … up to 3328, always under one tile, so a floor row is never skipped.
		if (this.anim != 11) {
			this.setAnimation(16);
		}

		int speed = this.data[3];
		this.posY += speed + 256;
		this.data[3] = Math.min(speed + 512, 3072);
		int tileX = this.posX + 2048 >> 12;
		int tileY = this.posY >> 12;
		if (tileY - 3 >= GameScreen.mapHeight) {
			this.hp = 0;
			this.setAnimation(11);
			this.state = 2;// dying
			return;
		}
		// Lands when both columns hit floor or ladder; robots under the landing spot are crushed.
		// More than 10 tiles, or no hp, kills: falling from row 5 to row 17 is 12 tiles. More than
		// 1 tile plays landing animation 17. A short drop lands crouched when there is no
		// headroom.
		boolean left = isBlockingTile(GameScreen.tileAt(tileX - 1, tileY));
		boolean right = isBlockingTile(GameScreen.tileAt(tileX, tileY));
		if (left && right) {
			this.snapToGround();
			int landing = this.posY - this.data[2] >> 12;// fallen distance in tiles
			this.crushRobots();
			if ((landing <= 10) && (this.hp != 0)) {
				if (landing > 1) {
					this.setStateFor(17, 1);
					return;
				}
				if (!this.hasRoom(true)) {
					this.flags |= 0x20000;
					this.state = 1;
					return;
				}
				this.setStateFor(17, 1);
				return;
			}
			this.hp = 0;
			this.setAnimation(11);
			this.state = 2;
			return;
		}
		// Without camera lock, a ladder in either column catches the faller.
		if (!GameScreen.cameraLock) {
			// grab a ladder
			if ((GameScreen.tileAt(tileX, tileY) == 4) || (GameScreen.tileAt(tileX, tileY - 1) == 4)) {
				this.posX = (tileX << 12) + 2048;
				this.setAnimation(20);
				this.state = 11;
				this.flags |= 0x20000000;
				return;
			}
			if ((GameScreen.tileAt(tileX - 1, tileY) == 4) || (GameScreen.tileAt(tileX - 1, tileY - 1) == 4)) {
				this.posX = (tileX << 12) - 2048;
				this.setAnimation(20);
				this.state = 11;
				this.flags |= 0x20000000;
				return;
			}
		}
		if ((this.hp <= 0) && (left || right)) {
			this.state = 2;
			return;
		}
		// A wall on one side pushes the player a tile away from it. Edge grabs are tried only in
		// the first 6 tiles (24576) of a fall, using isLandingSpot at rows tileY - 2 and tileY - 3
		// in three columns toward the facing side; dx is the column offset, 999 meaning none.
		if (left) {
			tileX++;
			this.posX = tileX << 12;
		}
		if (right) {
			tileX--;
			this.posX = tileX << 12;
		}
		if (this.posY - this.data[2] > 24576) {
			return;
		}

		int dx = 999;// none
		if ((this.flags & 0x00000001) != 0) {
			if (isLandingSpot(tileX - 1, tileX - 0, tileY - 2, tileY - 3)) {
				dx = 1;
			} else if (isLandingSpot(tileX - 2, tileX - 1, tileY - 2, tileY - 3)) {
				dx = 0;
			} else if (isLandingSpot(tileX - 3, tileX - 2, tileY - 2, tileY - 3)) {
				dx = -1;
			}
		} else if (isLandingSpot(tileX + 0, tileX - 1, tileY - 2, tileY - 3)) {
			dx = -1;
		} else if (isLandingSpot(tileX + 1, tileX + 0, tileY - 2, tileY - 3)) {
			dx = 0;
		} else if (isLandingSpot(tileX + 2, tileX + 1, tileY - 2, tileY - 3)) {
			dx = 1;
		}
		// A grab puts the player in state 10 (animation 13) with the feet on the next row's last
		// line.
		if (dx != 999) {
			this.posX = tileX + dx << 12;
			this.posY = (tileY + 1 << 12) + 3840;
			this.flags &= ~0x20000;
			this.state = 10;
			this.setAnimation(13);
		}
	}

	// choose where to move based on the tiles ahead
	private void chooseDirection() {
		// Breaks a crate ahead first, or grabs a ladder when the camera is not locked. Otherwise
		// it samples three columns over six rows into bit masks, bit i for row i above the feet:
		// the column ahead, the player's own front column and its other column.
		if (this.tryBreakCrate()) {
			return;
		}
		int direction;
		int tileX = this.posX + 2048 >> 12;
		int tileAhead = tileX + ((this.flags & 0x00000001) == 0 ? 1 : -2);
		int tileAhead2 = tileX + ((this.flags & 0x00000001) == 0 ? 0 : -1);
		int tileBehind = tileX + ((this.flags & 0x00000001) == 0 ? -1 : 0);
		int tileY = this.posY >> 12;
		if (!GameScreen.cameraLock) {
			if ((GameScreen.tileAt(tileX, tileY) == 4) || (GameScreen.tileAt(tileX, tileY - 1) == 4)) {
				this.posX = (tileX << 12) + 2048;
				this.setStateFor(23, 12);
				return;
			}
			if ((GameScreen.tileAt(tileX - 1, tileY) == 4) || (GameScreen.tileAt(tileX - 1, tileY - 1) == 4)) {
				this.posX = (tileX << 12) - 2048;
				this.setStateFor(23, 12);
				return;
			}
		}

		int mask0 = 0;
		int mask1 = 0;
		int mask2 = 0;
		for (int i = 0; i < 6; i++) {// 6 tiles tall
			if (isBlocked(GameScreen.tileAt(tileAhead, tileY - i))) {
				mask0 |= 1 << i;
			}
			if (isBlocked(GameScreen.tileAt(tileAhead2, tileY - i))) {
				mask1 |= 1 << i;
			}
			if (isBlocked(GameScreen.tileAt(tileBehind, tileY - i))) {
				mask2 |= 1 << i;
			}
		}
		// Direction d means the obstacle's top is at row d - 1 with the two rows above it clear.
		// mask0 & 0x70 == 16 is a block at row 4 with row 5 open and the own column clear, giving
		// 5. A negative 5 or 4 means the step is in the own column, so x shifts back one tile.
		// Flat ground starts a jump through decideAction (mode 0 from state 6, else 1); anything
		// else plays 18.
		if (((mask0 & 0x70) == 16) && ((mask1 & 0x70) == 0)) {
			direction = 5;
		} else if (((mask1 & 0x70) == 16) && ((mask2 & 0x70) == 0)) {
			direction = -5;
		} else if (((mask0 & 0x38) == 8) && ((mask1 & 0x38) == 0)) {
			direction = 4;
		} else if (((mask1 & 0x38) == 8) && ((mask2 & 0x38) == 0)) {
			direction = -4;
		} else if (((mask0 & 0x1c) == 4) && ((mask1 & 0x1c) == 0)) {
			direction = 3;
		} else if (((mask0 & 0xe) == 2) && ((mask1 & 0xe) == 0)) {
			direction = 2;
		} else {
			if (((mask0 & 7) != 1) || ((mask1 & 7) != 0)) {
				if (((mask0 & 7) == 0) && ((mask1 & 7) == 0)) {
					if (this.state == 6) {
						this.state = 9;
						this.mode = 0;
					} else {
						this.state = 9;
						this.mode = 1;
					}
					this.decideAction();
					return;
				}
				this.setStateFor(18, 1);
				return;
			}
			direction = 1;
		}

		if (direction < 0) {
			if ((this.flags & 0x00000001) == 0) {
				tileX--;
			} else {
				tileX++;
			}
			direction = -direction;
		}
		this.posX = tileX << 12;
		this.posY = (tileY << 12) + 3840;
		// Directions 1 to 3 play 35 to 37 and end idle; 4 and 5 play 38 and 39 and end hanging in
		// state 10.
		if (direction < 4) {
			this.setStateFor(35 + direction - 1, 1);
			return;
		}
		this.setStateFor(38 + direction - 4, 10);
		this.flags &= ~0x20000;
	}

	private void beginAction(int action) {
		// Plays action, then grabs a ladder unless the camera is locked or data[12] marks a ladder
		// jump outside mode 4. Next it searches for an edge: the landing-spot pattern two rows up
		// for every action, and for 6 and 7 also one row higher (depth 1) and a plain isPitFloor
		// edge (depth 0). direction is the tile offset to move to; depth 0 only repositions, other
		// depths hang in state 10.
		this.setAnimation(action);
		int tileX = this.posX + 2048 >> 12;
		int tileAhead = tileX + ((this.flags & 0x00000001) == 0 ? 1 : -2);
		int tileY = this.posY >> 12;
		if (!GameScreen.cameraLock && ((this.data[12] == 0) || (this.mode == 4))) {
			// grab a ladder
			if ((GameScreen.tileAt(tileX, tileY) == 4) || (GameScreen.tileAt(tileX, tileY - 1) == 4)) {
				this.posX = (tileX << 12) + 2048;
				this.setAnimation(20);
				this.state = 11;
				this.flags |= 0x20000000;
				return;
			}
			if ((GameScreen.tileAt(tileX - 1, tileY) == 4) || (GameScreen.tileAt(tileX - 1, tileY - 1) == 4)) {
				this.posX = (tileX << 12) - 2048;
				this.setAnimation(20);
				this.state = 11;
				this.flags |= 0x20000000;
				return;
			}
		}

		int direction = 999;
		int depth = 2;
		if ((this.flags & 0x00000001) != 0) {
		// left
			if (isLandingSpot(tileX, tileX + 1, tileY - 2, tileY - 3)) {
				direction = 2;
			} else if (isLandingSpot(tileX - 1, tileX, tileY - 2, tileY - 3)) {
				direction = 1;
			} else if (isLandingSpot(tileX - 2, tileX - 1, tileY - 2, tileY - 3)) {
				direction = 0;
			} else if ((action == 7) || (action == 6)) {
				if (isLandingSpot(tileX, tileX + 1, tileY - 3, tileY - 4)) {
					direction = 2;
					depth = 1;
				} else if (isLandingSpot(tileX - 1, tileX, tileY - 3, tileY - 4)) {
					direction = 1;
					depth = 1;
				} else if (isLandingSpot(tileX - 2, tileX - 1, tileY - 3, tileY - 4)) {
					direction = 0;
					depth = 1;
				} else if (isPitFloor(tileX, tileX + 1, tileY - 1, tileY - 2)) {
					direction = 2;
					depth = 0;
				} else if (isPitFloor(tileX - 1, tileX, tileY - 1, tileY - 2)) {
					direction = 1;
					depth = 0;
				} else if (isPitFloor(tileX - 2, tileX - 1, tileY - 1, tileY - 2)) {
					direction = 0;
					depth = 0;
				}
			}
		} else if (isLandingSpot(tileX - 1, tileX - 2, tileY - 2, tileY - 3)) {
		// right
			direction = -2;
		} else if (isLandingSpot(tileX, tileX - 1, tileY - 2, tileY - 3)) {
			direction = -1;
		} else if (isLandingSpot(tileX + 1, tileX, tileY - 2, tileY - 3)) {
			direction = 0;
		} else if ((action == 7) || (action == 6)) {
			if (isLandingSpot(tileX - 1, tileX - 2, tileY - 3, tileY - 4)) {
				direction = -2;
				depth = 1;
			} else if (isLandingSpot(tileX, tileX - 1, tileY - 3, tileY - 4)) {
				direction = -1;
				depth = 1;
			} else if (isLandingSpot(tileX + 1, tileX, tileY - 3, tileY - 4)) {
				direction = 0;
				depth = 1;
			} else if (isPitFloor(tileX - 1, tileX - 2, tileY - 1, tileY - 2)) {
				direction = -2;
				depth = 0;
			} else if (isPitFloor(tileX, tileX - 1, tileY - 1, tileY - 2)) {
				direction = -1;
				depth = 0;
			} else if (isPitFloor(tileX + 1, tileX, tileY - 1, tileY - 2)) {
				direction = 0;
				depth = 0;
			}
		}
		if (direction != 999) {
			this.posX = tileX + direction << 12;
			this.posY = (tileY + depth << 12) - 256;
			this.flags &= ~0x20000;
			if (depth != 0) {
				this.state = 10;
				this.setAnimation(13);
				this.data[12] = 0;
			}
			return;
		}

		// With no edge and two open rows ahead plus an open feet row: on frame 1, action 8 falls
		// if the leading edge lacks floor, else idles at the end. Action 48 falls unless a ladder
		// is at the leading edge, and always falls at the end. Others move to mode 3, or 4 after
		// 47. A blocked feet row lands the player (animation 17); a blocked column ahead starts a
		// fall.
		if (!isBlocked(GameScreen.tileAt(tileAhead, tileY)) && !isBlocked(GameScreen.tileAt(tileAhead, tileY - 1))) {
			if (!isBlocked(GameScreen.tileAt(tileX, tileY)) && !isBlocked(GameScreen.tileAt(tileX - 1, tileY))) {
				if (action == 8) {
					if (this.frame == 1) {
						int x;
						if ((this.flags & 0x00000001) == 0) {
							x = this.posX + 3840 >> 12;
						} else {
							x = this.posX + 256 >> 12;
						}
						int y = this.posY >> 12;
						if (!isBlockingTile(GameScreen.tileAt(x, y + 1)) || !isBlockingTile(GameScreen.tileAt(x - 1, y + 1))) {
							this.data[3] = 0;
							this.state = 4;// jumping
							this.flags &= 0xfdfdffff;
							this.data[12] = 0;
							return;
						}
					}
					if (this.isAnimDone()) {
						this.state = 1;// idle
						this.data[12] = 0;
						return;
					}
				} else if (action == 48) {
					if (this.frame == 1) {
						int x;
						if ((this.flags & 0x00000001) == 0) {
							x = this.posX + 5120 >> 12;
						} else {
							x = this.posX - 1024 >> 12;
						}
						int y = this.posY >> 12;
						if ((GameScreen.tileAt(x, y) != 4) && (GameScreen.tileAt(x - 1, y) != 4)) {
							this.data[3] = 0;
							this.state = 4;// jumping
							this.flags &= 0xfdfdffff;
							this.data[12] = 0;
							return;
						}
					}
					if (this.isAnimDone()) {
						this.data[3] = 0;
						this.state = 4;// jumping
						this.flags &= 0xfdfdffff;
						this.data[12] = 0;
						return;
					}
				} else if (this.isAnimDone()) {
					if (this.mode == 2) {
						this.mode = 4;
						return;
					}
					this.mode = 3;
				}
				return;
			}
			this.posX = tileX << 12;
			this.posY = (tileY << 12) - 256;
			this.setStateFor(17, 1);
			this.data[12] = 0;
			return;
		}
		this.posX = tileX << 12;
		this.data[12] = 0;
		this.state = 4;// jumping
		this.flags &= 0xfdfdffff;
	}

	private static boolean isSteering(int keys, int flags) {
		// Steering is any up key, key bit 8 while facing right, or key bit 2 while facing left.
		if (((keys & 0x00000404) == 0) && (((keys & 8) == 0) || ((flags & 0x00000001) != 0)) && (((keys & 2) == 0) || ((flags & 0x00000001) == 0))) {
			return false;
		}
		return true;
	}

	private static boolean isBoosting(int keys, int flags) {
		// Boost is key bit 0x200 facing right or 0x80 facing left; callers pass flags ^ 1 to ask
		// about the opposite direction.
		if ((((keys & 0x200) != 0) && ((flags & 0x00000001) == 0)) || (((keys & 0x80) != 0) && ((flags & 0x00000001) != 0))) {
			return true;
		}
		return false;
	}

	private void alignY() {
		// If either straddled column has a solid tile two rows up with the row between open, the
		// feet go to the last line of the current tile ((tileY + 1) * 4096 - 256). This is skipped
		// on frames 3 and 4 of animation 6 and frame 2 of animation 7.
		int tileX = this.posX + 2048 >> 12;
		int tileY = this.posY >> 12;
		if (((isBlocked(GameScreen.tileAt(tileX, tileY - 2)) && !isBlocked(GameScreen.tileAt(tileX, tileY - 1)))
				|| (isBlocked(GameScreen.tileAt(tileX - 1, tileY - 2)) && !isBlocked(GameScreen.tileAt(tileX - 1, tileY - 1))))
				&& ((this.anim != 6) || ((this.frame != 4) && (this.frame != 3))) && ((this.anim != 7) || (this.frame != 2))) {
			this.posY = (tileY + 1 << 12) - 256;
		}
	}

	private void decideAction() {
		// Maps mode to the next jump phase: 0 and 1 start animations 7 and 6, and 2 starts 47.
		// beginAction then moves mode to 3 or 4, which continue with 8 and 48. Only the first
		// three align the height first.
		switch (this.mode) {
			case 0:
				this.alignY();
				this.beginAction(7);
				return;
			case 1:
				this.alignY();
				this.beginAction(6);
				return;
			case 2:
				this.alignY();
				this.beginAction(47);
				return;
			case 3:
				this.beginAction(8);
				return;
			case 4:
				this.beginAction(48);
				break;
			default:
				break;
		}
	}

	private static boolean isPitFloor(int x1, int x2, int y1, int y2) {
		// True when (x1, y1) is solid or off-map and the other three cells of the 2x2 block are
		// all tile 6.
		if (Actor.isBlocked(GameScreen.tileAt(x1, y1)) && (GameScreen.tileAt(x1, y2) == 6) && (GameScreen.tileAt(x2, y1) == 6) && (GameScreen.tileAt(x2, y2) == 6)) {
			return true;
		}
		return false;
	}

	private static boolean isLandingSpot(int x1, int x2, int y1, int y2) {
		// isPitFloor plus three rows under (x2, y1) that are neither solid nor ladder.
		if (isPitFloor(x1, x2, y1, y2) && !Actor.isBlockingTile(GameScreen.tileAt(x2, y1 + 1)) && !Actor.isBlockingTile(GameScreen.tileAt(x2, y1 + 2)) && !Actor.isBlockingTile(GameScreen.tileAt(x2, y1 + 3))) {
			return true;
		}
		return false;
	}

	// mode becomes 1 while the player overlaps the area, 0 once the player leaves it
	private void updateEngagement() {
		// Mode goes to 1 only when the player's bounds overlap the zone rectangle (posX..data[0],
		// posY..data[1]). It drops to 0 only once the bounds are more than a tile outside on some
		// side, so small moves at the border do not toggle it. A dead player always resets it.
		// Callers compare mode before and after the call to detect entry and exit.
		if (player.hp <= 0) {
			this.mode = 0;
			return;
		}
		int[] playerBox = player.bounds;
		int x = this.data[0];
		int y = this.data[1];
		if (this.mode != 0) {
			if ((playerBox[0] > x + 4096) ||
				(playerBox[2] < this.posX - 4096) ||
				(playerBox[1] > y + 4096) ||
				(playerBox[3] < this.posY - 4096)) {
				this.mode = 0;
				return;
			}
		} else if ((playerBox[0] <= x) && (playerBox[2] >= this.posX) && (playerBox[1] <= y)) {
			if (playerBox[3] < this.posY) {
				return;
			}
			this.mode = 1;
		}
	}

	private void bounce(int d1, int d2, int d3) {
		// Compares the neighbour cells d1, d2 and d3 (offsets into data[9..17]). The same tile in
		// d2 and d3 with d1 not solid reverses both axes; only d3 solid reverses y; only d2 solid
		// reverses x; any other mix stops the grenade. Each reversal also damps the speed to about
		// half horizontally and a third vertically.
		if ((this.data[9 + d2] == this.data[9 + d3]) && (this.data[9 + d1] != 8)) {
			this.data[1] = -(this.data[1] / 100) * 50;
			this.data[2] = -(this.data[2] / 100) * 33;
			return;
		}
		if ((this.data[9 + d2] != 8) && (this.data[9 + d3] == 8)) {
			this.data[1] = this.data[1] / 100 * 50;
			this.data[2] = -(this.data[2] / 100) * 33;
			return;
		}
		if ((this.data[9 + d2] == 8) && (this.data[9 + d3] != 8)) {
			this.data[1] = -(this.data[1] / 100) * 50;
			this.data[2] = this.data[2] / 100 * 33;
			return;
		}
		this.data[1] = 0;
		this.data[2] = 0;
	}

	private boolean attackArea(int[] box, int damage, int kind) {
		// Blast used by grenades, explosions (26) and hazards (524320). Grenades play sound 4 and
		// spawn a type 26 explosion (sheet 11 animation 5 when data[0] is 1, else sheet 6
		// animation 0). The box is the given one or a 2-tile square in scratchBox. Collidable
		// actors, on-screen type 14 and idle crates, all barrels and the player inside it get
		// onHit. The return value says whether anything was hit.
		int[] params = new int[]{
			this.data[0] == 1 ? 5 : 0,
			0,
			1,
		};
		boolean eliminated = false;
		if ((this.type != 524320) && (this.type != 26)) {
			GameScreen.playSound(4);
			new Actor(26, this.data[0] == 1 ? 11 : 6, this.posX >> 8, this.posY >> 8, params);
		}
		if (box == null) {
		// 32x32 hit box around the actor
			Actor.scratchBox[0] = this.posX - 4096;
			Actor.scratchBox[1] = this.posY - 4096;
			Actor.scratchBox[2] = this.posX + 4096;
			Actor.scratchBox[3] = this.posY + 4096;
		} else {
			Actor.scratchBox = box;
		}
		for (int i = 0; i < GameScreen.collidableCount; i++) {
			Actor actor = GameScreen.collidableActors[i];
			if (Actor.intersects(Actor.scratchBox, actor.bounds)) {
				actor.onHit(damage, this.posX < actor.posX ? 0 : 1, kind);
				eliminated = true;
			}
		}
		for (int i = 0; i < GameScreen.activeCount; i++) {
			Actor actor = GameScreen.activeActors[i];
			if ((actor.type == 14) && ((actor.flags & 64) != 0) && Actor.intersects(Actor.scratchBox, actor.bounds)) {
				actor.onHit(damage, this.posX < actor.posX ? 0 : 1, kind);
				eliminated = true;
			} else if ((actor.type == 524310) && ((actor.flags & 64) != 0) && Actor.intersects(Actor.scratchBox, actor.bounds) && (actor.state == 0)) {
				actor.onHit(damage, 0, kind);
				eliminated = true;
			} else if ((actor.type == 54) && Actor.intersects(Actor.scratchBox, actor.bounds)) {
				actor.onHit(damage, 0, kind);
				eliminated = true;
			}
		}

		if (Actor.intersects(Actor.scratchBox, player.bounds)) {
			player.onHit(damage, this.posX < player.posX ? 0 : 1, kind);
			eliminated = true;
			GameScreen.focusActor = null;
		}

		// Hazards that hit something show a sheet 6 animation 3 effect.
		if ((this.type == 524320) && eliminated) {
			params[0] = 3;
			new Actor(26, 6, this.posX >> 8, this.posY >> 8, params);
		}

		if ((this.type != 524320) && (this.type != 26)) {
			// data[8] = 1 marks a grenade as exploded, which hides it in render and sends update
			// to its countdown.
			this.data[8] = 1;
		}
		return eliminated;
	}

	private boolean hitBarrels(int[] box, int damage) {
		// Hits every barrel in box with kind 6 and spawns a sheet 2 animation 3 effect at this
		// actor for each; returns whether any barrel was touched.
		boolean eliminated = false;
		for (int i = 0; i < GameScreen.activeCount; i++) {
			Actor actor = GameScreen.activeActors[i];
			if ((actor.type == 54) && Actor.intersects(box, actor.bounds)) {
				actor.onHit(damage, 0, 6);
				int[] params = new int[]{
					3,
					0,
					1,
				};
				new Actor(26, 2, this.posX >> 8, this.posY >> 8, params);
				eliminated = true;
			}
		}
		return eliminated;
	}

	// push the actor out of the given horizontal range around this actor
	private boolean pushAside(Actor actor, int range) {
		// Tests this actor's x range, one pixel narrower on each side, against the other actor's x
		// as a point, with both bounds vertically. A player in state 4 or 9 breaks a crate instead
		// of being pushed. Otherwise the actor is set exactly range units away on its own side.
		// Robots stop frame movement. The player gets a ground check, then idles from state 9 or
		// stops frame movement outside the listed animations.
		if (actor == null) {
			return false;
		}
		if (Actor.intersectsRect(this.posX - range + 256, this.posX + range - 256, this.bounds[1], this.bounds[3], actor.posX, actor.posX, actor.bounds[1], actor.bounds[3])) {
			if ((this.type == 524310) && (actor.type == 9437185) && ((actor.state == 9) || (actor.state == 4))) {
				this.onHit(999, this.flags ^ 1, 0);
				return false;
			}
			if (actor.posX < this.posX) {
				actor.posX = this.posX - range;
			} else {
				actor.posX = this.posX + range;
			}
			if (actor.type == 9502724) {
				actor.flags &= 0xfdffffff;
			} else if ((actor.type == 9437185) && !actor.tryStartMove(false)) {
				if (actor.state == 9) {
					actor.state = 1;
					actor.setAnimation(0);
				} else if ((actor.anim != 19) && (actor.anim != 21) && (actor.anim != 40) && (actor.anim != 41) && (actor.anim != 42) && (actor.anim != 35)
						&& (actor.anim != 36) && (actor.anim != 37) && (actor.anim != 14) && (actor.anim != 15)) {
					actor.flags &= 0xfdffffff;
				}
			}
			return true;
		}
		return false;
	}

	// room to stand where the actor is (not standing: room to crouch)
	private boolean hasRoom(boolean standing) {
		// The ladder state always has room. Otherwise the feet row must be open in both straddled
		// columns, and when standing so must the row two above the feet; the row between is not
		// checked.
		if (this.state == 11) {
			return true;
		}
		int tileX = this.posX + 2048 >> 12;
		int tileY = this.posY >> 12;
		if (!isBlocked(GameScreen.tileAt(tileX, tileY)) && !isBlocked(GameScreen.tileAt(tileX - 1, tileY))) {
			if (standing && (isBlocked(GameScreen.tileAt(tileX, tileY - 2)) || isBlocked(GameScreen.tileAt(tileX - 1, tileY - 2)))) {
				return false;
			}
			return true;
		}
		return false;
	}

	private boolean fallOffEdge() {
		// With floor under only one column the robot moves a full tile toward the open side and
		// falls; with no floor it drops an extra tile. It uses the same speed curve as the player.
		// True means it is falling; false means it is supported.
		int tileX = this.posX + 2048 >> 12;
		int tileY = this.posY >> 12;
		boolean groundRight = isBlockingTile(GameScreen.tileAt(tileX, tileY + 1));
		boolean groundLeft = isBlockingTile(GameScreen.tileAt(tileX - 1, tileY + 1));
		if (groundRight & !groundLeft) {
			this.posX -= 4096;
			int speed = this.data[3];
			this.posY += speed + 256;
			this.data[3] = Math.min(speed + 512, 3072);
			this.flags |= 0x40000000;
			return true;
		}
		if (!groundRight & groundLeft) {
			this.posX += 4096;
			int speed = this.data[3];
			this.posY += speed + 256;
			this.data[3] = Math.min(speed + 512, 3072);
			this.flags |= 0x40000000;
			return true;
		}
		if (!groundRight & !groundLeft) {
		// no ground
			this.posY += 4096;
			int speed = this.data[3];
			this.posY += speed + 256;
			this.data[3] = Math.min(speed + 512, 3072);
			this.flags |= 0x40000000;
			return true;
		}
		return false;
	}

	private void updateRobot() {
		// Enables frame movement and both clip axes, keeps a spawner's camera lock alive, removes
		// robots below the map, waits out flinch animation 2, resolves body contact with the
		// player, then runs the state machine.
		this.flags |= 0x2018000;
		// While a spawned robot is alive and the lock counter is at 1 or 2, the counter is raised
		// by 2; updatePlayer only releases the lock once it is 0 or less.
		if ((this.parent != null) && (this.parent.type == 8912901) && (this.state != 2) && ((GameScreen.cameraLockTicks == 1) || (GameScreen.cameraLockTicks == 2))) {
			GameScreen.cameraLockTicks += 2;
		}

		if ((this.anim == 0) || (this.anim == 1)) {
			this.snapToGround();
		}
		if (((this.posY >> 12) - 3) >= GameScreen.mapHeight) {
			GameScreen.removeActor(this);
			GameScreen.defeated++;
			if (player.parent == this) {
				player.parent = null;
			}
			if (this.parent != null) {
				this.parent.parent = null;
			}
			return;
		}
		if ((this.anim == 2) && !this.isAnimDone()) {
			return;
		}
		// 0: no contact, 1: push the player away, 2: step away from the player
		int action;
		if (player.state == 2) {
			action = 0;
		} else {
			int playerAnim = player.anim;
			if ((playerAnim != 26) && (playerAnim != 24) && (playerAnim != 25) && (player.state != 12) && (player.state != 11) && (playerAnim != 19)
					&& (playerAnim != 21) && (playerAnim != 23) && (playerAnim != 43) && (playerAnim != 20) && (playerAnim != 16) && (playerAnim != 17)) {
				if ((this.state != 2) && (this.state != 4)) {
					if (this.state == 3) {
						action = 0;
					} else if ((this.state == 7) && (this.mode == 7)) {
						action = 2;
					} else if ((playerAnim != 35) && (playerAnim != 36) && (playerAnim != 37) && (playerAnim != 38) && (playerAnim != 39) && (playerAnim != 14)) {
						action = 1;
					} else {
						action = 2;
					}
				} else {
					action = 0;
				}
			} else {
				action = 0;
			}
		}

		// Contact range is under 2.5 tiles vertically and 2 horizontally. Pushing puts the player
		// 2 tiles away on its own side; without floor under either column there, it goes half a
		// tile further and plays 16, and it is put back if it lacks room. Stepping away moves the
		// robot 2 tiles to the far side of the player, undone if blocked.
		if ((action != 0) && (Math.abs(player.posY - this.posY) < 10240) && (Math.abs(this.posX - player.posX) < 8192)) {
			if (action == 1) {
				int oldX = player.posX;
				int offset = 8192;
				if (player.posX < this.posX) {
					offset = -8192;
				}
				player.posX = this.posX + offset;
				int tileX = player.posX + 2048 >> 12;
				int tileY = player.posY >> 12;
				if (!isBlockingTile(GameScreen.tileAt(tileX - 1, tileY + 1)) || !isBlockingTile(GameScreen.tileAt(tileX, tileY + 1))) {
					player.posX += offset >> 1;
					player.setStateFor(16, 1);
				}
				if (!player.hasRoom(true)) {
					player.posX = oldX;
				}
			} else if (action == 2) {
				int oldX = this.posX;
				int offset = 8192;
				if (player.posX > this.posX) {
					offset = -8192;
				}
				this.posX = player.posX + offset;
				if (!this.hasRoom(true)) {
					this.posX = oldX;
				}
			}
		}

		switch (this.state) {
			// On the first tick (data[23] == 0) a dying robot settles on the floor, plays 3, fires
			// event data[18] + 100 once and starts a 15-tick countdown in data[12]. At 0 it is
			// removed, counted and unlinked from the player and spawner. If data[24] is set it
			// drops a pickup with mode data[24] - 1.
			case 2:// dying
				this.fallOffEdge();
				if (this.data[23] == 0) {
					this.layer = 1;
					this.snapToGround();
					if (player.parent == this) {
						player.parent = null;
					}
					this.setAnimation(3);
					if (this.data[18] > 0) {
						GameScreen.triggerEvent(this.data[18] + 100, 1);
						this.data[18] = 0;
					}
					this.data[23] = 1;
					this.data[12] = 15;
				}
				this.data[12]--;
				if (this.data[12] <= 0) {
					GameScreen.removeActor(this);
					GameScreen.defeated++;
					if (player.parent == this) {
						player.parent = null;
					}
					if (this.parent != null) {
						this.parent.parent = null;
					}
					if (this.data[24] != 0) {
						int[] params = new int[]{
							this.data[24] - 1,
							0,
							0,
						};
						new Actor(524303, 12, this.posX >> 8, (this.posY >> 8) + 8, params);
					}
				}
				break;
			case 3: {// hit
				// Falls off edges, crushes robots below when the crush flag is set, and damages
				// crates it overlaps. When the animation ends it falls (state 4) or enters mode.
				// Entering state 2 resets data[23] so the dying setup runs, and sets hp to 0.
				boolean falling = this.fallOffEdge();
				if (this.data[10] == 1) {
					this.crushRobots();
				}
				for (int i = 0; i < GameScreen.crateCount; i++) {
					Actor actor = GameScreen.crateActors[i];
					if (((actor.flags & 64) != 0) && Actor.intersectsRect(this.posX - 2048, this.posX + 2048, this.posY - 8192, this.posY,
							actor.posX - 2048, actor.posX + 2048, actor.posY - 8192, actor.posY)) {
						actor.onHit(5, this.flags ^ 1, 7);
					}
				}
				if (this.isAnimDone()) {
					if (falling) {
						this.setAnimation(4);
						this.state = 4;// jumping
						return;
					}
					this.state = this.mode;
					if (this.state == 2) {
						this.data[23] = 0;
						this.hp = 0;
						return;
					}
				}
				break;
			}
			case 4:// jumping
				// Keeps animation 3 if set, uses 15 after 11 or 15, otherwise 4. On landing it
				// crushes robots beneath once its timer has expired, plays 3 or 16 and then always
				// enters state 2.
				this.flags |= 0x40000000;
				if ((this.anim != 11) && (this.anim != 15)) {
					if (this.anim == 3) {
						this.setAnimation(3);
					} else {
						this.setAnimation(4);
					}
				} else {
					this.setAnimation(15);
				}
				if (!this.fallOffEdge()) {
					this.layer = 1;
					this.snapToGround();
					if (this.timer <= 0) {
						this.crushRobots();
					}
					if ((this.anim != 11) && (this.anim != 15)) {
						this.setStateFor(3, 2);
					} else {
						this.setStateFor(16, 2);
					}
					this.data[23] = 0;
					return;
				}
				break;
			case 5:// patrolling
				// Clears the top two flag bits unless param is -2. If the player is visible within
				// sight range and 45 degrees in front, and the robot is inside the screen margins,
				// a robot fresh from a spawner (timer still positive) attacks at once. Others go
				// to alert state 6 with a pause of 1, 0 or 3 ticks by kind and start the data[25]
				// overlay.
				if (this.param != -2) {
					this.flags &= 0x3fffffff;
				}
				this.data[11] = this.data[16];
				if (this.canSeePlayer(this.data[11], false) && (this.posX >= -GameScreen.cameraActor.posX + this.data[21])
						&& (this.posX <= -GameScreen.cameraActor.posX + GameScreen.VIEW_W - this.data[21])) {
					if ((this.parent != null) && (this.parent.type == 8912901) && (this.timer > 0)) {
						this.state = 7;
						this.mode = 0;
						this.data[12] = 1;
					} else {
						this.state = 6;
						if (this.data[9] == 2) {
							this.data[12] = 1;
						} else if (this.data[9] == 3) {
							this.data[12] = 0;
						} else {
							this.data[12] = 3;
						}
						this.data[25] = 0;
					}
					return;
				}

				// Mode 0 waits data[12] ticks (a negative wait never ends), then turns and walks.
				// Mode 1 walks with animation 6 until past the end it faces, then waits data[6] at
				// the left end or data[7] at the right. Mode 2 resumes the patrol, first disabling
				// it (range 0, endless waits) when the robot is off its spawn height.
				switch (this.mode) {
					case 0:// waiting
						this.setAnimation(0);
						if (this.data[12] < 0) {
							break;
						}
						this.data[12]--;
						if (this.data[12] > 0) {
							break;
						}
						this.flags ^= 0x00000001;
						this.mode = 1;
						break;
					case 1:// walking
						if (((this.flags & 0x00000001) != 0) && (this.data[4] - this.data[5] >= this.posX)) {
							this.mode = 0;
							this.data[12] = this.data[6];
							break;
						}
						if (((this.flags & 0x00000001) == 0) && (this.data[4] + this.data[5] <= this.posX)) {
							this.mode = 0;
							this.data[12] = this.data[7];
							break;
						}
						this.setAnimation(6);
						break;
					case 2:
						this.setAnimation(0);
						if (this.data[13] != this.posY) {
							this.data[6] = -1;
							this.data[7] = -1;
							this.data[5] = 0;
						}
						if (((this.flags & 0x00000001) != 0) && (this.data[4] - this.data[5] >= this.posX)) {
							this.mode = 0;
							this.data[12] = this.data[6];
							break;
						}
						if (((this.flags & 0x00000001) == 0) && (this.data[4] + this.data[5] <= this.posX)) {
							this.mode = 0;
							this.data[12] = this.data[7];
							break;
						}
						this.mode = 1;
						break;
					default:
						break;
				}
				return;
			case 6:
				// After any flinch ends, the robot faces the player and counts down data[12]. At 0
				// it attacks if it still sees the player inside the margins, else it resumes
				// patrol.
				this.data[11] = this.data[16];
				if (((this.anim != 2) && (this.anim != 21)) || this.isAnimDone()) {
					this.setAnimation(0);
					if (!this.isFacing(player)) {
						this.flags ^= 0x00000001;
					}
					this.data[12]--;
					if (this.data[12] <= 0) {
						if (this.canSeePlayer(this.data[11], false) && (this.posX >= -GameScreen.cameraActor.posX + this.data[21])
								&& (this.posX <= -GameScreen.cameraActor.posX + GameScreen.VIEW_W - this.data[21])) {
							this.state = 7;
							this.mode = 0;
							this.data[12] = 1;
							return;
						}
						this.state = 5;
						this.mode = 2;
						return;
					}
					break;
				}
				return;
			case 7:// attacking
				// Attack uses double sight range. In mode 0 the robot counts down data[12];
				// leaving the margins or losing sight returns it to alert. At 0 it runs the next
				// command of row data[14] at step data[15], wrapping. 0 stands 10 ticks and 2
				// crouches 10. 1 shoots when the shared shotCooldown is free, otherwise retries in
				// 10 (kind 3 fires three). 3 dashes if the floor row under the player is solid all
				// the way. The data[17] event fires once.
				if (((this.anim != 2) && (this.anim != 21)) || this.isAnimDone()) {
					this.data[11] = this.data[16] << 1;
					boolean crouched = (this.flags & 0x00020000) != 0;
					if (this.data[17] > 0) {
						GameScreen.triggerEvent(this.data[17] + 100, 1);
						this.data[17] = 0;
					}

					if (this.mode == 0) {
						this.data[12]--;
						if (crouched) {
							this.setAnimation(19);
						} else {
							this.setAnimation(0);
						}
						if ((this.posX < -GameScreen.cameraActor.posX + this.data[21]) || (this.posX > -GameScreen.cameraActor.posX + GameScreen.VIEW_W - this.data[21])) {
							this.state = 6;
							this.data[12] = 24;
							this.flags &= ~0x20000;
						}
						if (this.data[12] > 0) {
							if (!this.canSeePlayer(this.data[11], false)) {
								this.state = 6;
								this.data[12] = 2;
								this.flags &= ~0x20000;
								return;
							}
						} else {
							int step = this.data[15];
							int command = patrolScripts[this.data[14]][step];
							if (command == 2) {
								this.data[12] = 10;
								this.flags |= 0x00020000;
								step++;
								step %= patrolScripts[this.data[14]].length;
							} else if (command == 0) {
								this.data[12] = 10;
								this.flags &= ~0x20000;
								step++;
								step %= patrolScripts[this.data[14]].length;
							} else if (command == 1) {
								if (shotCooldown <= 0) {
									if (this.data[9] == 3) {
										if (!this.isFacing(player)) {
											this.flags ^= 0x00000001;
										}
										this.mode = 8;
										this.data[20] = 3;
									} else {
										if (!this.isFacing(player)) {
											this.flags ^= 0x00000001;
										}
										this.mode = 2;
									}
									step++;
									step %= patrolScripts[this.data[14]].length;
								} else {
									this.data[12] = 10;
								}
							} else if (command == 3) {
								// dash only if the floor up to the player is solid
								boolean clear = true;
								int tileX = this.posX >> 12;
								int playerX = player.posX >> 12;
								int playerY = player.posY >> 12;
								int stepX = tileX > playerX ? -1 : 1;
								for (; tileX != playerX; tileX += stepX) {
									if (!isBlockingTile(GameScreen.tileAt(tileX, playerY + 1))) {
										clear = false;
										break;
									}
								}
								if (clear) {
									this.mode = 7;
									dashCooldown = 15;
								} else {
									this.data[12] = 10;
									this.flags &= ~0x20000;
								}
								step++;
								step %= patrolScripts[this.data[14]].length;
							}
							this.data[15] = step;
						}
					}

					int direction = 1 - ((this.flags & 0x00000001) << 1);
					switch (this.mode) {
						// Kind 2 throws a grenade at frame 3 and kind 0 fires a type 1 bullet at
						// 2304 units per tick on frame 1. At the end shotCooldown becomes 10 for
						// every robot, and data[12] = -1 runs the next command on the following
						// tick.
						case 2:// shooting
							if (this.data[9] == 2) {
								this.setAnimation(18);
							} else if ((this.flags & 0x00020000) != 0) {
								this.setAnimation(20);
							} else {
								this.setAnimation(7);
							}
							if ((this.frame == 3) && (this.subFrame == 0) && (this.data[9] == 2)) {
								int[] params = new int[]{
									0,
									direction * 1536, // X speed
									-1536, // Y speed
									0,
									512,
									0,
									1,
								};
								Actor actor = new Actor(47, 11, (this.posX >> 8) + direction * 32, (this.posY >> 8) - 48 + 8, params);
								GameScreen.addActor(actor);
								actor.parent = this;
								actor.flags |= this.flags & 0x00000001;
							} else if ((this.frame == 1) && (this.subFrame == 0) && (this.data[9] == 0)) {
								GameScreen.playSound(7);
								int y = this.posY >> 8;
								if ((this.flags & 0x00020000) != 0) {
									y -= 26;
								} else {
									y -= 36;
								}
								int[] params = new int[]{
									direction * 2304, // X speed
									0,
									1, // bullet type
									0,
									0,
								};
								Actor actor = new Actor(25, 11, (this.posX >> 8) + direction * 19, y, params);
								actor.flags |= this.flags & 0x00000001;
								actor.parent = this;
								actor.update();
							}
							if (this.isAnimDone()) {
								this.data[12] = -1;
								shotCooldown = 10;
								this.mode = 0;
							}
							break;
						case 5: {// dash hit
							// On frame 7, if the player is within 3 tiles ahead and not climbing,
							// one of the two is moved so they end 3 tiles apart and the player
							// takes 15 (kind 3). The mode ends with the animation or once the
							// robot no longer faces the player.
							this.setAnimation(13);
							int playerAnim = player.anim;
							if ((player.state != 12) && (player.state != 11) && (playerAnim != 19) && (playerAnim != 21) && (playerAnim != 23) && (playerAnim != 43)
									&& (playerAnim != 20) && (playerAnim != 16) && (this.frame == 7) && this.isFacing(player) && (Math.abs(player.posX - this.posX) < 12288)) {
								if (((this == nearestAhead) && isFreeAt(this.posX + ((this.flags & 0x00000001) == 0 ? 12288 : -12288), player.posY))
										|| ((this == nearestBehind) && isFreeAt(this.posX + ((this.flags & 0x00000001) == 0 ? 12288 : -12288), player.posY))) {
									player.posX = this.posX + ((this.flags & 0x00000001) == 0 ? 12288 : -12288);
								} else if (isFreeAt(player.posX - ((this.flags & 0x00000001) == 0 ? 12288 : -12288), this.posY)) {
									this.posX = player.posX - ((this.flags & 0x00000001) == 0 ? 12288 : -12288);
								}
								player.onHit(15, this.flags & 1, 3);
							}
							if (!this.isAnimDone() && this.isFacing(player)) {
								break;
							}
							this.data[12] = -1;
							this.mode = 0;
							break;
						}
						case 7:// dash
							// The dash moves by animation 14's offsets. At its end a player within
							// 3 tiles ahead turns it into the dash hit (mode 5); otherwise the
							// robot turns to face the player and dashes again.
							this.setAnimation(14);
							if (this.isAnimDone()) {
								if (this.isFacing(player) && (Math.abs(player.posX - this.posX) < 12288)) {
									this.mode = 5;
									break;
								}
								if (!this.isFacing(player)) {
									this.flags ^= 0x00000001;
								}
							}
							break;
						case 8:// wave shots
							// Fires a type 1 bullet at 2816 units per tick on frame 1 of each loop
							// of animation 17; three loops (data[20] = 3) end the mode.
							this.setAnimation(17);
							if ((this.frame == 1) && (this.subFrame == 0)) {
								GameScreen.playSound(6);
								int y = this.posY >> 8;
								if ((this.flags & 0x00020000) != 0) {
									y -= 26;
								} else {
									y -= 36;
								}
								int[] params = new int[]{
									direction * 2816, // X speed
									0,
									1, // bullet type
									0,
									0,
								};
								Actor actor = new Actor(25, 11, (this.posX >> 8) + direction * 15, y, params);
								actor.flags |= this.flags & 0x00000001;
								actor.parent = this;
								actor.update();
								this.data[20]--;
							}
							if (this.data[20] == 0) {
								this.mode = 0;
								this.data[12] = -1;
							}
							break;
						default:
							break;
					}
					return;
				}
				return;
			case 9:
				// State 9 returns to patrol mode 2 once its animation ends.
				if (this.isAnimDone()) {
					this.setAnimation(0);
					this.state = 5;
					this.mode = 2;
					return;
				}
				break;
			default:
				break;
		}
	}

	private void crushRobots() {
		// Knocks over at most one collidable actor, the first other one that is alive, not in
		// state 2 or 3, has no positive timer, and whose 3-tile-tall box overlaps the 2-tile box
		// above this actor's feet. It takes 999 with kind 0. Robots fresh from a spawner (timer 6)
		// are therefore safe for a few ticks. A robot clears its crush flag after crushing.
		for (int i = 0; i < GameScreen.collidableCount; i++) {
			Actor actor = GameScreen.collidableActors[i];
			if ((actor == this)
					|| !Actor.intersectsRect(this.posX - 2048, this.posX + 2048, this.posY - 8192, this.posY, actor.posX - 2048, actor.posX + 2048, actor.posY - 12288, actor.posY)
					|| (actor.hp <= 0) || (actor.state == 2) || (actor.state == 3) || (actor.timer > 0)) {
				continue;
			}
			actor.onHit(999, actor.posX < this.posX ? 0 : 1, 0);
			if (this.type == 9502724) {
				this.data[10] = 0;
				return;
			}
			break;
		}
	}

	// return true if the player is within range with no blocked tiles in between
	private boolean canSeePlayer(int range, boolean anyDirection) {
		// Requires |dx| <= range and |dy| <= 5 tiles. Unless anyDirection, the player must also be
		// on the facing side and within 45 degrees (|dy| <= |dx|). Any solid tile anywhere in the
		// tile rectangle spanned by the two positions blocks sight: robot in tile (10, 5) and
		// player in (14, 7) checks all 15 tiles of the 5 x 3 block.
		if ((Math.abs(this.posX - player.posX) <= range) && (Math.abs(this.posY - player.posY) <= 20480) && (anyDirection || (Math.abs(this.posY - player.posY) <= Math.abs(this.posX - player.posX)))) {
			if (anyDirection || (((this.flags & 1) == 0) && (player.posX >= this.posX)) || (((this.flags & 1) != 0) && (player.posX <= this.posX))) {
				int x1 = Math.min(this.posX, player.posX);
				int y1 = Math.min(this.posY, player.posY);
				int x2 = Math.max(this.posX, player.posX);
				int y2 = Math.max(this.posY, player.posY);
				int top = y1 >> 12;
				int right = x2 >> 12;
				int bottom = y2 >> 12;
				for (int tileX = x1 >> 12; tileX <= right; tileX++) {
					for (int tileY = top; tileY <= bottom; tileY++) {
						if (Actor.isBlocked(GameScreen.tileAt(tileX, tileY))) {
							return false;
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	public final void setParam(int param) {
		// For a spawner, 0 stops spawning (hp 0). Otherwise event 246 fires if it is on screen.
		// With a countdown configured (data[11]) it waits data[11] ticks in state 1 and decrements
		// hp; without one it starts a spawn at once when idle with no robot alive. Hazards take
		// param as their active flag, and 524307 is shown for non-zero and hidden for 0.
		if (this.type == 8912901) {
			if (param == 0) {
				this.hp = 0;
				return;
			}
			if ((this.flags & 0x40) != 0) {
				GameScreen.triggerEvent(246, 10);
			}
			if (this.data[11] != 0) {
				this.state = 1;
				this.timer = this.data[11];
				this.hp--;
				return;
			}
			if (((this.parent == null) || (this.parent.state == 2)) && (this.state == 1) && (this.hp > 0)) {
				this.setStateFor(1, 3);
				return;
			}
		} else {
			if (this.type == 524320) {
				this.data[5] = param;
				return;
			}
			if (this.type == 524307) {
				this.flags &= ~0x800000;
				if (param == 0) {
					this.flags |= 0x800000;
				}
			}
		}
	}

	// draws the shadow on the ground below the actor
	private void drawShadow() {
		// Drawn only for self-rendering actors. Scans down from the row under the feet until
		// either straddled column is solid; leaving the map (-1) means no shadow. Sheet 8 cell 1
		// is used when the floor is at least 3584 units (14 pixels) below the feet, cell 0
		// otherwise. It is drawn half a tile into the floor row, two screen pixels higher,
		// unflipped.
		if ((this.flags & 0x00800000) != 0) {
			return;
		}

		int tileX = this.posX + 2048 >> 12;
		int tileY = (this.posY >> 12) + 1;
		for (;;) {
			int i = GameScreen.tileAt(tileX, tileY);
			if (i == -1) {
				return;
			}
			if (isBlocked(i)) {
				break;
			}
			i = GameScreen.tileAt(tileX - 1, tileY);
			if (i == -1) {
				return;
			}
			if (isBlocked(i)) {
				break;
			}
			tileY++;
		}

		int y2 = (tileY << 12) + 2048;
		GameScreen.drawSpriteCells(8, y2 - this.posY >= 3584 ? 1 : 0, (this.posX + camera.posX) * 11 >> 4 >> 8,
				11 + ((y2 + camera.posY) * 11 >> 4 >> 8) - 2, 0, 0, 0);
	}

	public final void render() {
		// do not self-render
		if ((this.flags & 0x800000) != 0) {
			return;
		}
		if (this.skipRender) {
			this.skipRender = false;
			return;
		}

		switch (this.type) {
			case 20:
				break;
			case 25:
				if (this.timer > 0) {
					return;
				}
				this.posY += 2048;
				this.draw();
				this.posY -= 2048;
				return;
			case 47:
				if (this.data[8] == 1) {
					return;
				}
				// falls through
			default:
				this.draw();
				return;
			case 524306:
				// Drawn only with sound on. While the player is inside, the sprite is drawn at the
				// stored origin, then control falls through so the plain draw at the zone position
				// also runs.
				if (!GameScreen.soundOn) {
					return;
				}
				if ((this.mode == 1) && (this.sheet >= 0)) {
					int x = this.posX;
					this.posX = this.data[2];
					int y = this.posY;
					this.posY = this.data[3];
					this.draw();
					this.posX = x;
					this.posY = y;
				}
				// falls through
			case 524307:
				if (!GameScreen.soundOn) {
					return;
				}
				break;
			case 524320: {
				// In state 2 a white diagonal 11 screen pixels long is drawn from the tile corner,
				// flanked by two lines whose colour swaps each tick as timer changes parity.
				int x = (this.posX + camera.posX) * 11 >> 4 >> 8;
				int y = 11 + ((this.posY + camera.posY) * 11 >> 4 >> 8);
				this.draw();
				if (this.state == 2) {
					gfx.setColor(0xffffff);
					gfx.drawLine(x, y, x + 11, y + 11);
					gfx.setColor(this.timer % 2 == 0 ? 0x732a2a : 0xfd0101);
					gfx.drawLine(x - 1, y, x - 1 + 11, y + 11);
					gfx.drawLine(x + 1, y, x + 1 + 11, y + 11);
				}
				return;
			}
			case 9437185:
				// The player draws shadow, then sprite with GameScreen.remapIndex[4] set to -1,
				// then overlay animation 49 (for 5 and 30) or 50 (for 51 and 52) on their first
				// two frames.
				this.drawShadow();
				GameScreen.remapIndex[4] = -1;
				this.posY += 2048;
				this.draw();
				if (((this.anim == 5) || (this.anim == 30)) && (this.frame < 2)) {
					int x = (this.posX + camera.posX) * 11 >> 4 >> 8;
					int y = 11 + ((this.posY + camera.posY) * 11 >> 4 >> 8);
					GameScreen.drawSpriteAt(this.sheet, 49, this.frame, x, y, 0, 0, 0);
				}
				if (((this.anim == 52) || (this.anim == 51)) && (this.frame < 2)) {
					int x = (this.posX + camera.posX) * 11 >> 4 >> 8;
					int y = 11 + ((this.posY + camera.posY) * 11 >> 4 >> 8);
					GameScreen.drawSpriteAt(this.sheet, 50, this.frame, x, y, 0, 0, 0);
				}
				this.posY -= 2048;
				return;
			case 9502724:
				// blink while dying
				if ((this.state != 2) || (Math.abs(this.timer) % 4 < 2)) {
					this.drawShadow();
					this.posY += 2048;
					if (this.data[9] == 2) {
						GameScreen.remapIndex[5] = 1;
					} else if (this.data[9] == 3) {
						GameScreen.remapIndex[5] = 2;
					} else {
						GameScreen.remapIndex[5] = 0;
					}
					this.draw();
					if (this.data[25] >= 0) {
						int x = (this.posX + camera.posX) * 11 >> 4 >> 8;
						int y = 11 + ((this.posY + camera.posY) * 11 >> 4 >> 8);
						GameScreen.drawSpriteAt(this.sheet, 22, this.data[25], x, y, this.flags, 0, 0);
						this.data[25]++;
						if (this.data[25] >= GameScreen.frameOffsets[this.sheet][23] - GameScreen.frameOffsets[this.sheet][22]) {
							this.data[25] = -1;
						}
					}
					this.posY -= 2048;
				}
				return;
		}
		this.draw();
	}

	// solid or ladder tile
	private static boolean isBlockingTile(int i) {
		// Tile 8 or 4. Off-map (-1) does not block here, but it does in isBlocked.
		if ((i != 8) && (i != 4)) {
			return false;
		}
		return true;
	}

	// solid or outside the map
	private static boolean isBlocked(int i) {
		// Tile 8 or off-map (-1); ladders (4) do not block here.
		if ((i != 8) && (i != -1)) {
			return false;
		}
		return true;
	}

	// Data members
	public int posX;
	/**
	 * Fixed-point with 8 fractional bits. For an actor on the floor it is the last line of the
	 * feet tile (tile top + 3840).
	 */
	public int posY;
	/**
	 * Frame offset move currently adds to posX/posY; posX - dx is the base position.
	 */
	public int dx;
	public int dy;
	public int layer;
	public int type;
	/**
	 * Shared bits: 0x1/0x2 flip, 0x20/0x40 active and on screen, 0x8000/0x10000 X/Y clipping,
	 * 0x20000 crouched, 0x80000 skips update, 0x800000 no self-rendering, 0x2000000 frame-offset
	 * movement, 0x20000000 frozen animation, 0x40000000 keeps bounds recomputed.
	 */
	public int flags;
	public int param;
	public int index;
	public int state;
	/**
	 * The state entered after generic state 0, or a sub-state within a state (patrol, attack, jump
	 * phase, zone engagement).
	 */
	public int mode;
	/**
	 * Decremented at the start of every update; branches compare it with 0.
	 */
	public int timer;
	public boolean skipRender;
	public int hp;
	public int sheet;
	public int anim;
	public int frame;
	/**
	 * Tick within the current frame; -1 marks a static sprite cell drawn by index.
	 */
	public int subFrame;
	public int[] bounds;// left, top, right, bottom
	/**
	 * Per-type layout, set up in the constructor.
	 */
	public int[] data;
	/**
	 * Cross link whose meaning depends on the pair: a shot to its shooter, or a robot and its
	 * spawner to each other. Code clears it when the target is removed.
	 */
	public Actor parent;
	/**
	 * The bullet currently hitting this actor; set only around the onHit call.
	 */
	public Actor hitBy;

	// Static members
	public static Actor camera;
	/**
	 * Actor driven by updatePlayer; many other types read and change it directly.
	 */
	public static Actor player;
	/**
	 * Recomputed each player tick; updatePlayer decides which side each one holds.
	 */
	public static Actor nearestAhead;
	public static Actor nearestBehind;
	/**
	 * Shared temporary box; attackArea assigns a passed box to it.
	 */
	public static int[] scratchBox = new int[4];
	/**
	 * Frame of the generic state 0 animation on which sound 3 plays once; -1 means none.
	 */
	public static int takedownSoundFrame = -1;
	/**
	 * Shared by all robots: a robot shot sets it to 10, and only player ticks count it down.
	 */
	public static int shotCooldown;
	public static int dashCooldown;
	/**
	 * Cleared by the mode 0 item. It changes the player's weapon-2 animations and bypasses the
	 * ammo check in attack.
	 */
	public static boolean hardMode;
	/**
	 * Command rows for robots in attack state 7, indexed by kind * 2 + variant: 0 stand 10 ticks,
	 * 1 shoot, 2 crouch 10 ticks, 3 dash. The step index wraps around.
	 */
	public static final int[][] patrolScripts = {
		{1, 0, 2, 2},
		{1, 0, 2},
		{0},
		{0},
		{1, 0},
		{1, 1, 0},
		{1, 3, 2, 2},
		{1, 0, 0},
	};
}
