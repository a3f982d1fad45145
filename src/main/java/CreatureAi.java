/**
 * Runs a creature as a timed state machine: setState enters a state by picking an animation, a
 * facing, a delay and the follow-up state in pendingAction, and update counts the delay down and
 * calls setState with that follow-up when it expires, so most states chain or loop by themselves.
 * Per frame, update either stops or refreshes movement according to the current state, while the
 * tile and collision callbacks only change the facing. Once the creature is in state 10, setState
 * does nothing further, and update re-targets the player whenever the target is missing, locked or
 * expired.
 */
public final class CreatureAi extends Actor {

	public CreatureAi(Level level) {
		super(level);
		this.movementType = 2;
		this.radiusX = 12;
		this.radiusY = 12;
		this.offsetX = -6;
		this.offsetY = -6;
		this.velocityX = 0;
		this.timer = 1500;
		this.solid = true;
		this.reversed = true;
		this.collisionEnabled = true;
		this.speed = 10;
		this.collisionEnabled = true;
		this.target = level.game.player;
	}

	/**
	 * Order matters: the movement switch runs before the delay may change state, so a newly
	 * entered state drives movement only from the next frame on.
	 */
	public final void update(int dtMs) {
		// Set when state 12 is entered, so walkToward runs once, on the following update.
		if (this.restartFlag) {
			this.restartFlag = false;
			this.walkToward(255, -5);
		}
		if (this.cooldown > 0) {
			this.cooldown -= dtMs;
		}
		if (this.reloadTimer > 0) {
			this.reloadTimer -= dtMs;
		}
		switch (this.state) {
		case 0:
		case 3:
		case 5:
		case 7:
		case 8:
		case 9:
			this.stopMoving();
			break;
		case 1:
		case 4:
		case 12:
			this.refreshVelocity();
			break;
		case 6:
			this.refreshVelocity();
			break;
		}
		// States 17 and 18 set delay to 0, so they never advance here and wait for an outside
		// setState call.
		if (this.delay > 0) {
			this.delay -= dtMs;
			if (this.delay <= 0) {
				this.setState(this.pendingAction);
			}
		}
		if (!this.locked && (this.dead || this.frozen)) {
			this.timer = 1500;
		}
		super.update(dtMs);
		if (this.target == null || this.target.locked || this.target.expired) {
			this.target = map.game.player;
		}
	}

	/**
	 * Redirecting cases change next and continue; all others break to the single
	 * super.setState(next) at the end, so state still holds the old value while a case runs.
	 */
	public final void setState(int next) {
		while (this.state != 10) {
			switch (next) {
			case 0: {
				this.delay = 1000;
				this.pendingAction = 0;
				this.animation.play(this.animationIds[5], true);
				break;
			}
			case 1: {
				this.animation.play(this.animationIds[0], true);
				this.pendingAction = 3;
				this.delay = GameLoop.randomRange(3500, 5000);
				break;
			}
			case 2: {
				// Restores the facing that state 9 saved, then re-enters as walking state 1.
				this.setDirection(this.savedDirection);
				next = 1;
				continue;
			}
			case 3: {
				// A roll above 30 skips the pause: state 3 is recorded through the base class and
				// the creature walks again at once; otherwise it idles 2.5–4 s before walking, so
				// states 1 and 3 alternate.
				if (GameLoop.randomBelow(100) > 30) {
					super.setState(next);
					next = 1;
					continue;
				}
				this.animation.play(this.animationIds[1], true);
				this.pendingAction = 1;
				this.delay = GameLoop.randomRange(2500, 4000);
				break;
			}
			case 4: {
				this.animation.play(this.animationIds[3], true);
				// Up to 10 draws, stopping at the first direction that is not toward the target;
				// if all 10 match, the last, target-facing draw stays.
				int dirA = CameraController.getDirection(this.posX, this.posY, this.target.posX, this.target.posY);
				int i = 0;
				while (i < 10) {
					int dirB = GameLoop.randomBelow(4);
					this.setDirection(dirB);
					if (dirB != dirA) break;
					++i;
				}
				this.delay = GameLoop.randomRange(300, 700);
				this.pendingAction = 4;
				break;
			}
			case 5: {
				// Because state still holds the old value, re-entering 5 from its own timer does
				// not restart the one-shot animation.
				if (this.state != next) {
					this.animation.play(this.animationIds[4], false);
				}
				this.delay = GameLoop.randomRange(500, 1500);
				this.pendingAction = 5;
				int dir = CameraController.getDirection(this.posX, this.posY, this.target.posX, this.target.posY);
				this.setDirection(dir);
				break;
			}
			case 6: {
				int dist = CameraController.estimateDistance(this.posX, this.posY, this.target.posX, this.target.posY);
				// Beyond 80000 estimateDistance units the creature keeps approaching, re-checking
				// every 0.7–1 s; nearer than that it switches to the attack of state 7.
				if (dist > 80000) {
					this.animation.play(this.animationIds[2], true);
					this.setDirection(CameraController.getDirection(this.posX, this.posY, this.target.posX, this.target.posY));
					this.delay = GameLoop.randomRange(700, 1000);
					this.pendingAction = 6;
					break;
				}
				next = 7;
				continue;
			}
			case 7:
			case 14: {
				int newDir = CameraController.getDirection(this.posX, this.posY, this.target.posX, this.target.posY);
				this.setDirection(newDir);
				this.animation.play(this.animationIds[6 + this.script.stack[this.script.stack[3]]], false);
				// The value fire() returns is both the new reload time and the wait before the
				// follow-up state.
				if (this.reloadTimer <= 0 && this.target != null && this.isInSector(this.direction, this.target.posX, this.target.posY)) {
					this.reloadTimer = this.fire();
					this.delay = this.reloadTimer;
				} else {
					this.delay = GameLoop.randomRange(1000, 1500);
				}
				// An attack entered as 7 resumes the chase in 6; one entered as 14 returns to the
				// distance check of 13.
				this.pendingAction = 6;
				if (next != 14) break;
				this.pendingAction = 13;
				break;
			}
			case 8: {
				if (this.animation.sequence != this.animationIds[11]) {
					this.animation.play(this.animationIds[11], false);
				}
				this.delay = 1000;
				this.pendingAction = 8;
				int dir = CameraController.getDirection(this.posX, this.posY, this.target.posX, this.target.posY);
				this.setDirection(dir);
				break;
			}
			case 9: {
				this.savedDirection = this.direction;
				this.pendingAction = 2;
				this.setDirection(CameraController.getDirection(this.posX, this.posY, this.target.posX, this.target.posY));
				this.animation.play(this.animationIds[12], false);
				this.delay = GameLoop.randomRange(3000, 5000);
				break;
			}
			// The zero delay keeps update from scheduling anything after this final state.
			case 10: {
				this.delay = 0;
				this.lock();
				this.timer = 5000;
				this.stopMoving();
				break;
			}
			case 13: {
				int dstA = CameraController.estimateDistance(this.posX, this.posY, this.target.posX, this.target.posY);
				if (dstA < 80000) {
					this.setState(14);
				} else {
					this.animation.play(this.animationIds[1], true);
					this.pendingAction = 13;
					this.delay = GameLoop.randomRange(500, 1000);
				}
				break;
			}
			case 11: {
				this.delay = 4000;
				this.pendingAction = 11;
				break;
			}
			case 12: {
				this.animation.play(this.animationIds[19], true);
				int newDir = GameLoop.randomBelow(4);
				this.setDirection(newDir);
				this.delay = GameLoop.randomRange(500, 900);
				this.pendingAction = 12;
				this.restartFlag = true;
				break;
			}
			// States 15 and 16 hand over to each other indefinitely, with waits of 5–10 s and
			// 10–25 s.
			case 15: {
				this.animation.play(this.animationIds[6], true);
				this.delay = GameLoop.randomRange(5000, 10000);
				this.pendingAction = 16;
				break;
			}
			case 16: {
				this.animation.play(this.animationIds[7], true);
				this.delay = GameLoop.randomRange(10000, 25000);
				this.pendingAction = 15;
				break;
			}
			case 17: {
				this.animation.play(this.animationIds[4], false);
				this.delay = 0;
				this.pendingAction = 17;
				break;
			}
			case 18: {
				this.animation.play(this.animationIds[3], true);
				this.delay = 0;
				this.pendingAction = 18;
				break;
			}
			}
			super.setState(next);
			break;
		}
	}

	/**
	 * Steers only while walking (state 1): a code%20 of 6–9 forces a fixed direction, 10–19 picks
	 * from routes[code%20-10], and anything else, negative codes included, leaves the facing
	 * alone.
	 */
	public final void onTileChanged(int code) {
		if (this.state == 1) {
			int dir = -1;
			switch (code % 20) {
			case 6: {
				dir = 2;
				break;
			}
			case 8: {
				dir = 0;
				break;
			}
			case 7: {
				dir = 3;
				break;
			}
			case 9: {
				dir = 1;
				break;
			}
			default: {
				if (code % 20 <= 9) break;
				int i = 0;
				// Draws at most 4 times, redrawing while the pick is the other direction of the
				// current one's parity (0 versus 2, 1 versus 3) unless a roll of 5 or less accepts
				// it; e.g. facing 0 with routes[4] = {2, 0}, drawing 2 usually redraws and drawing
				// 0 stops.
				do {
					int idx = code % 20 - 10;
					int slot = GameLoop.randomBelow(routes[idx].length);
					dir = routes[idx][slot];
					++i;
				} while (i < 4 && dir != this.direction && dir % 2 == this.direction % 2 && GameLoop.randomBelow(100) > 5);
			}
			}
			if (dir != -1) {
				this.setDirection(dir);
			}
		}
	}

	public final void onHit(Actor hit) {
		this.cooldown = 1000;
		super.onHit(hit);
		if (this.state == 6) {
			int val = GameLoop.randomBelow(100);
			if (val < 30) {
				int dir = GameLoop.randomBelow(4);
				this.setDirection(dir);
			}
		}
	}

	/**
	 * Turns to 2 or 0 on a roll under 50 or not; while chasing (state 6) a further roll under 30
	 * may replace that with any random direction. The other blocked callbacks work the same, up
	 * and down choosing between 1 and 3.
	 */
	public final void onBlockedLeft() {
		this.cooldown = 1000;
		int val = GameLoop.randomBelow(100);
		if (val < 50) {
			this.setDirection(2);
		} else {
			this.setDirection(0);
		}
		if (this.state == 6) {
			val = GameLoop.randomBelow(100);
			if (val < 30) {
				int dir = GameLoop.randomBelow(4);
				this.setDirection(dir);
			}
		}
	}

	public final void onBlockedRight() {
		this.cooldown = 1000;
		int val = GameLoop.randomBelow(100);
		if (val < 50) {
			this.setDirection(2);
		} else {
			this.setDirection(0);
		}
		if (this.state == 6) {
			val = GameLoop.randomBelow(100);
			if (val < 30) {
				int dir = GameLoop.randomBelow(4);
				this.setDirection(dir);
			}
		}
	}

	public final void onBlockedDown() {
		this.cooldown = 1000;
		int val = GameLoop.randomBelow(100);
		if (val < 50) {
			this.setDirection(1);
		} else {
			this.setDirection(3);
		}
		if (this.state == 6) {
			val = GameLoop.randomBelow(100);
			if (val < 30) {
				int dir = GameLoop.randomBelow(4);
				this.setDirection(dir);
			}
		}
	}

	public final void onBlockedUp() {
		this.cooldown = 1000;
		int val = GameLoop.randomBelow(100);
		if (val < 50) {
			this.setDirection(1);
		} else {
			this.setDirection(3);
		}
		if (this.state == 6) {
			val = GameLoop.randomBelow(100);
			if (val < 30) {
				int dir = GameLoop.randomBelow(4);
				this.setDirection(dir);
			}
		}
	}

	/**
	 * Candidate directions for tile codes whose code%20 is 10–19, indexed by code%20-10.
	 */
	private static final int[][] routes = new int[][]{
			{2, 3}, {0, 3}, {0, 1}, {2, 1}, {2, 0}, {1, 3}, {2, 1, 3}, {2, 0, 3}, {0, 1, 3}, {2, 0, 1}, {2, 0, 3, 1}};
	/**
	 * Milliseconds left before update enters pendingAction; only positive values count down.
	 */
	private int delay;
	private int pendingAction = -1;
	/**
	 * Set to 1000 on each hit or block and counted down in update.
	 */
	private int cooldown;
	private int savedDirection;
	private boolean restartFlag;
	/**
	 * Time left before fire() may be called again, set from fire()'s result in states 7 and 14.
	 */
	int reloadTimer;
}
