/**
 * Simulates one car per instance in fixed-point units and steers cars that the computer drives.
 * update advances one tick: it moves the car by its velocity plus a decaying side impulse, manages
 * throttle, drift meter and boost, and picks a sprite frame from the heading. When its flag is
 * set, it also runs resolveTrackBounds to push the car off diagonal or solid map cells and
 * updateWaypoint to track route progress and laps. steerAI acts through steer, applyBrake and
 * setDrifting, aiming with findSteerHeading, which uses isLineBlocked and angleBetween over
 * RaceGame's cell grid. Positions use 24576 units per cell and headings 1024 units per turn;
 * applyDifficulty sets the tuning fields, and the static goal fields are shared by every car.
 */
public class AiCar {
    /**
     * Goal line shared by all cars: horizontalGoal picks whether cellX is compared with goalX or
     * cellY with goalY, and reverseGoal flips the comparison from <= to >=.
     */
    public static int goalX;
    public static int goalY;
    public static boolean horizontalGoal;
    public static boolean reverseGoal;
    /**
     * Throttle gained per update, doubled while drifting; braking and bounces subtract multiples
     * of it.
     */
    public int accelStep = 128;
    public int velX;
    public int velY;
    public int boostPending;
    /**
     * Drift energy clamped to 0..1000; a drift can only start when it is full.
     */
    public int driftMeter = 1000;
    public int sideImpulseX;
    public int sideImpulseY;
    public int smoothedSideX;
    public int smoothedSideY;
    /**
     * Position in 1/24576 of a map cell, so posX / 24576 is the cell column and posX >> 10 counts
     * 24ths of a cell.
     */
    public int posX;
    public int posY;
    public int boostCharge;
    public int speed;
    public int skin;
    public int frameIndex;
    /**
     * Heading in 1024 units per full turn.
     */
    public int heading;
    public int turnRate;
    public int unusedScale = 12;
    public int unusedSlot;
    public int topSpeed = 7168;
    public int steerStep = 25;
    public int speedBonusRange = 2048;
    public int recoverTimer = 0;
    public int driftDrain = 20;
    public int driftRecharge = 20;
    public int throttle;
    public int tick = 0;
    public int prevPosX;
    public int prevPosY;
    public int zone;
    public int tileType;
    public int cellX;
    public int cellY;
    public int prevCellX;
    public int prevCellY;
    public int lapCount = 0;
    public int prevLastWaypointX;
    public int prevLastWaypointY;
    public int prevZone;
    public int lastWaypointX;
    public int lastWaypointY;
    public int lastWaypointIndex;
    public int waypointIndex;
    public int waypointX;
    public int waypointY;
    public int targetX;
    public int targetY;
    public int routeIndex;
    public int desiredHeading = 0;
    /**
     * Velocity samples taken every 4th tick; index 2 is the oldest and is blended into the new
     * velocity to give the car inertia.
     */
    public int[] velXHistory = new int[3];
    public int[] velYHistory = new int[3];
    public int[] posXHistory = new int[3];
    public int[] posYHistory = new int[3];
    public int[] headingHistory = new int[3];
    public int[] frameHistory = new int[3];
    public int[] speedHistory = new int[3];
    public int historyIndex = 0;
    /**
     * Blend weights out of 256 for fresh versus historic velocity; applyDifficulty keeps them
     * summing to 256.
     */
    public int currentWeight = 128;
    public int historyWeight = 128;
    public boolean awaitingLap;
    public boolean drifting;
    public boolean bounced;
    public int collisionFlags;
    public int invulnerableTimer = 0;

    public void update(boolean sampleHistory) {
		// The tick counter gates work on its low bits: history every 4th tick here, drift attempts
		// every 16th, re-aiming every 8th and route checks every 2nd in steerAI.
		this.tick = this.tick + 1;
		if ((this.tick & 3) == 0) {
			for (int i = 3; --i >= 1;) {
				this.velXHistory[i] = this.velXHistory[i - 1];
				this.velYHistory[i] = this.velYHistory[i - 1];
			}
			this.velXHistory[0] = this.velX;
			this.velYHistory[0] = this.velY;
		}

		int boostChance = 90;
		if (this.drifting) {
			boostChance = 75;
		}

		// Boost starts only when no charge remains and speed exceeds 80% of topSpeed, on a random
		// roll above the threshold.
		if (this.boostCharge <= 0 && this.speed > this.topSpeed * 8 / 10 && RaceGame.randomInt(100) > boostChance) {
			if (this.drifting) {
				this.boostPending = 300;
			} else {
				this.boostPending = 200;
			}
		}

		if (this.invulnerableTimer > 0) {
			this.invulnerableTimer = this.invulnerableTimer - 1;
		}

		// Smoothed impulse is the average of the new impulse and the old smoothed value, while the
		// raw impulse halves every tick, so a push fades over several ticks.
		this.smoothedSideX = (this.sideImpulseX + this.smoothedSideX) >> 1;
		this.smoothedSideY = (this.sideImpulseY + this.smoothedSideY) >> 1;
		this.sideImpulseX = this.sideImpulseX >> 1;
		this.sideImpulseY = this.sideImpulseY >> 1;
		this.prevPosX = this.posX;
		this.prevPosY = this.posY;
		this.posX = (this.posX + (this.velX + this.smoothedSideX));
		this.posY = (this.posY + (this.velY + this.smoothedSideY));
		// Pending boost feeds the charge and falls by 200 each tick. Pending 200 gives charge 200,
		// 200, 0, then -400, which resets both to 0, so the charge builds and then drains away.
		this.boostCharge = (this.boostCharge + this.boostPending);
		this.boostPending = this.boostPending - 200;
		if (this.boostCharge < 0) {
			this.boostPending = this.boostCharge = 0;
		}

		// Heading is kept in the range 0..1024 by adding or subtracting one full turn.
		this.heading += this.turnRate;
		if (this.heading < 0) {
			this.heading = 1024 + this.heading;
		} else if (this.heading > 1024) {
			this.heading = this.heading - 1024;
		}

		// Quartering the rate and zeroing anything under 10 stops the turn quickly; every negative
		// rate falls below 10, so a left turn stops after one update unless steer is called again.
		this.turnRate = this.turnRate >> 2;
		if (this.turnRate < 10) {
			this.turnRate = 0;
		}

		// Divides the turn into 48 slots of 21 units and pairs them into 24 sprite frames. For
		// example, heading 100 gives slot 4 and frame 2, while heading 1000 gives slot 47 and
		// frame 24, which wraps to 0.
		int frameSlot = this.heading / 21;
		if (frameSlot < 0) {
			frameSlot = 48 + frameSlot;
		}

		if (frameSlot > 0 && frameSlot < 48) {
			this.frameIndex = frameSlot + 1 >> 1;
		} else {
			this.frameIndex = 0;
		}
		if (this.frameIndex == 24) {
			this.frameIndex = 0;
		}

		this.throttle = (this.throttle + this.accelStep);
		if (this.recoverTimer > 0) {
			this.recoverTimer = this.recoverTimer - 1;
		}

		// Drifting drains the meter but doubles the throttle gain. The meter recharges only when
		// the car is not drifting and no recovery countdown is running.
		if (this.drifting) {
			this.driftMeter = this.driftMeter - this.driftDrain;
			this.throttle = (this.throttle + this.accelStep);
		} else if (this.recoverTimer <= 0) {
			this.driftMeter = this.driftMeter + this.driftRecharge;
		}

		// Emptying the meter ends the drift and starts a 5-tick recovery, during which the speed
		// cap drops.
		if (this.driftMeter < 0) {
			this.driftMeter = 0;
			this.drifting = false;
			this.recoverTimer = 5;
		} else if (this.driftMeter > 1000) {
			this.driftMeter = 1000;
		}

		// Speed cap is adjusted by the drift state: half the bonus range below it while
		// recovering, the full range above it while drifting, and a third of the range below it
		// while the meter refills.
		int speedBonus = 0;
		if (this.recoverTimer > 0) {
			speedBonus = -(this.speedBonusRange >> 1);
		} else if (this.drifting) {
			speedBonus = this.speedBonusRange;
		} else if (this.driftMeter < 1000) {
			speedBonus = -(this.speedBonusRange / 3);
		}

		if (this.throttle > (this.topSpeed + speedBonus)) {
			this.throttle = this.topSpeed + speedBonus;
		}

		// Speed moves halfway toward the throttle each tick, so it eases toward the throttle value
		// rather than jumping to it.
		this.speed = (this.throttle + this.speed) >> 1;
		this.velX = RaceGame.sinLookup(this.heading) * this.speed >> 10;
		// Y is negated, so a positive cosine moves the car toward smaller posY.
		this.velY = -(RaceGame.cosLookup(this.heading) * this.speed) >> 10;
		// Weighted blend with the oldest history sample, divided by 256. With the default weights
		// of 128 and 128 this is a plain average.
		this.velX = (this.velX * this.currentWeight + this.velXHistory[2] * this.historyWeight) >> 8;
		this.velY = (this.velY * this.currentWeight + this.velYHistory[2] * this.historyWeight) >> 8;
		if (sampleHistory) {
			// zone keeps the tile from the last resolution, and the previous cell is saved,
			// because resolveTrackBounds corrects the move against where the car was.
			this.zone = this.tileType;
			this.prevCellX = this.cellX;
			this.prevCellY = this.cellY;
			resolveTrackBounds();
			updateWaypoint();
		}

		// Three-entry ring buffer of recent states; frames are stored doubled.
		this.historyIndex = (this.historyIndex + 1) % 3;
		this.posXHistory[this.historyIndex] = this.posX;
		this.posYHistory[this.historyIndex] = this.posY;
		this.headingHistory[this.historyIndex] = this.heading;
		this.frameHistory[this.historyIndex] = this.frameIndex << 1;
		this.speedHistory[this.historyIndex] = this.speed;
	}

    /**
     * Keeps the car on open track after a move. On the diagonal tiles (zones 2 to 5) it slides the
     * car back onto the diagonal line. Off the map it clamps the car to the edge. On tiles of type
     * 1 it reverts the axis that crossed into them. A bounce takes 2 × accelStep off the throttle
     * while the throttle is above half topSpeed.
     */
    private void resolveTrackBounds() {
		this.bounced = false;
		int movingLeft = this.prevPosX > this.posX ? 1 : 0;
		int movingUp = this.prevPosY > this.posY ? 1 : 0;
		if (this.zone != 0 && this.zone != 1) {
			boolean horizontal = Math.abs(this.velX) > Math.abs(this.velY);
			// Offsets within the previous cell in 24ths, so a cell spans 0..23 on each axis. Zones
			// 2 and 5 test against the anti-diagonal (x + y = 24, with slack up to 27), and zones
			// 3 and 4 test against the main diagonal (x = y, with 3 units of slack).
			int tileOffsetX = (this.posX >> 10) - this.prevCellX * 24;
			int tileOffsetY = (this.posY >> 10) - this.prevCellY * 24;
			headingSector(this.heading);
			if (this.zone == 2) {
				if (tileOffsetX + tileOffsetY < 27) {
					if (horizontal) {
						if (movingLeft != 0) {
							// Advances half a step along the dominant axis, then sets the other
							// axis so the local coordinates sum to one cell (y = 24576 - x), which
							// places the car exactly on the anti-diagonal.
							this.posX = this.prevPosX + (this.velX >> 1);
							this.posY = 24576 - (this.posX - this.prevCellX * 24576) + this.prevCellY * 24576;
							this.bounced = true;
						} else if (movingUp != 0) {
							this.posY = this.prevPosY + (this.velY >> 1);
							this.posX = 24576 - (this.posY - this.prevCellY * 24576) + this.prevCellX * 24576;
							this.bounced = true;
						}
					} else if (movingUp != 0) {
						this.posY = this.prevPosY + (this.velY >> 1);
						this.posX = 24576 - (this.posY - this.prevCellY * 24576) + this.prevCellX * 24576;
						this.bounced = true;
					} else if (movingLeft != 0) {
						this.posX = this.prevPosX + (this.velX >> 1);
						this.posY = 24576 - (this.posX - this.prevCellX * 24576) + this.prevCellY * 24576;
						this.bounced = true;
					}
				}
			} else if (this.zone == 3) {
				if (tileOffsetX > tileOffsetY - 3) {
					if (horizontal) {
						if (movingLeft == 0) {
							this.posX = this.prevPosX + (this.velX >> 1);
							// Sets the other axis equal to the local coordinate along the movement
							// axis (y = x), which places the car on the main diagonal.
							this.posY = this.posX - this.prevCellX * 24576 + this.prevCellY * 24576;
							this.bounced = true;
						} else if (movingUp != 0) {
							this.posY = this.prevPosY + (this.velY >> 1);
							this.posX = this.posY - this.prevCellY * 24576 + this.prevCellX * 24576;
							this.bounced = true;
						}
					} else if (movingUp != 0) {
						this.posY = this.prevPosY + (this.velY >> 1);
						this.posX = this.posY - this.prevCellY * 24576 + this.prevCellX * 24576;
						this.bounced = true;
					} else if (movingLeft == 0) {
						this.posX = this.prevPosX + (this.velX >> 1);
						this.posY = this.posX - this.prevCellX * 24576 + this.prevCellY * 24576;
						this.bounced = true;
					}
				}
			} else if (this.zone == 4) {
				if (tileOffsetX < tileOffsetY - 3) {
					if (horizontal) {
						if (movingLeft != 0) {
							this.posX = this.prevPosX + (this.velX >> 1);
							this.posY = this.posX - this.prevCellX * 24576 + this.prevCellY * 24576;
							this.bounced = true;
						} else if (movingUp == 0) {
							this.posY = this.prevPosY + (this.velY >> 1);
							this.posX = this.posY - this.prevCellY * 24576 + this.prevCellX * 24576;
							this.bounced = true;
						}
					} else if (movingUp == 0) {
						this.posY = this.prevPosY + (this.velY >> 1);
						this.posX = this.posY - this.prevCellY * 24576 + this.prevCellX * 24576;
						this.bounced = true;
					} else if (movingLeft != 0) {
						this.posX = this.prevPosX + (this.velX >> 1);
						this.posY = this.posX - this.prevCellX * 24576 + this.prevCellY * 24576;
						this.bounced = true;
					}
				}
			} else if (this.zone == 5) {
				if (tileOffsetX + tileOffsetY > 27) {
					if (horizontal) {
						if (movingLeft == 0) {
							this.posX = this.prevPosX + (this.velX >> 1);
							this.posY = 24576 - (this.posX - this.prevCellX * 24576) + this.prevCellY * 24576;
							this.bounced = true;
						} else if (movingUp == 0) {
							this.posY = this.prevPosY + (this.velY >> 1);
							this.posX = 24576 - (this.posY - this.prevCellY * 24576) + this.prevCellX * 24576;
							this.bounced = true;
						}
					} else if (movingUp == 0) {
						this.posY = this.prevPosY + (this.velY >> 1);
						this.posX = 24576 - (this.posY - this.prevCellY * 24576) + this.prevCellX * 24576;
						this.bounced = true;
					} else if (movingLeft == 0) {
						this.posX = this.prevPosX + (this.velX >> 1);
						this.posY = 24576 - (this.posX - this.prevCellX * 24576) + this.prevCellY * 24576;
						this.bounced = true;
					}
				}
			}
		}

		this.cellX = this.posX / 24576;
		this.cellY = this.posY / 24576;
		// Negative positions are tested directly because integer division truncates toward zero:
		// -100 / 24576 is 0, so cellX alone would not show the car leaving the left edge.
		int outLeft = this.posX < 0 ? 1 : 0;
		int outTop = this.posY < 0 ? 1 : 0;
		int outRight = this.cellX >= RaceGame.mapColumns ? 1 : 0;
		int outBottom = this.cellY >= RaceGame.mapRows ? 1 : 0;
		if (outLeft != 0 || outTop != 0 || outRight != 0 || outBottom != 0) {
			if (outLeft != 0) {
				this.posX = 0;
			}
			if (outRight != 0) {
				// Clamped one unit inside the last cell, so the cell index stays below mapColumns
				// and the waterMask lookup stays in range.
				this.posX = RaceGame.mapColumns * 24576 - 1;
			}
			if (outTop != 0) {
				this.posY = 0;
			}
			if (outBottom != 0) {
				this.posY = RaceGame.mapRows * 24576 - 1;
			}
			this.cellX = this.posX / 24576;
			this.cellY = this.posY / 24576;
			this.tileType = RaceGame.waterMask[this.cellY * RaceGame.mapColumns + this.cellX];
		} else {
			this.tileType = RaceGame.waterMask[this.cellY * RaceGame.mapColumns + this.cellX];
			if (this.tileType == 1) {
				this.bounced = true;
				// If the previous row at the new column is open, only the vertical move hit the
				// obstacle. posY then goes back into the previous row, 1 unit past its top edge
				// or, when moving down, at 23553, which is 1024 units (one 24th) short of the
				// bottom.
				if (RaceGame.waterMask[this.prevCellY * RaceGame.mapColumns + this.cellX] != 1) {
					this.posY = this.prevCellY * 24576 + 1;
					if (movingUp == 0) {
						this.posY += 23552;
					}
				} else if (RaceGame.waterMask[this.cellY * RaceGame.mapColumns + this.prevCellX] != 1) {
					this.posX = this.prevCellX * 24576 + 1;
					if (movingLeft == 0) {
						this.posX += 23552;
					}
				} else {
					// Both single-axis moves are blocked, so the car returns to where it was.
					this.posY = this.prevPosY;
					this.posX = this.prevPosX;
				}
				this.cellX = this.posX / 24576;
				this.cellY = this.posY / 24576;
				this.tileType = RaceGame.waterMask[this.cellY * RaceGame.mapColumns + this.cellX];
			}
		}

		if (this.bounced && this.throttle > this.topSpeed >> 1) {
			this.throttle -= this.accelStep << 1;
		}
	}

    /**
     * Maps a heading to one of four quarter-turn sectors centred on 0, 256, 512 and 768. Sector 0
     * covers headings above 896 and below 128, so 900 gives 0 and 500 gives 2.
     */
    public static int headingSector(int angle) {
		return angle < 128 || angle > 896 ? 0 : (angle < 384 ? 1 : (angle < 640 ? 2 : 3));
	}

    public void applyBrake() {
		// Each call removes 2.5 × accelStep, twice that while drifting, with a floor of -256 so
		// the car can only back up slowly. With accelStep 128 this is -320, or -640 while
		// drifting.
		this.throttle -= this.accelStep * 5 / 2;
		if (this.drifting) {
			this.throttle -= this.accelStep * 5 / 2;
		}

		if (this.throttle < -256) {
			this.throttle = -256;
		}

	}

    public void steer(boolean steerLeft) {
		if (steerLeft) {
			// Left turns are negative, so the heading decreases.
			this.turnRate = -this.steerStep;
		} else {
			this.turnRate = this.steerStep;
		}

	}

    /**
     * Stopping a drift is always allowed, but starting one needs a full meter. At a meter of 980,
     * setDrifting(true) is ignored.
     */
    public void setDrifting(boolean drift) {
		if (this.drifting) {
			this.drifting = drift;
		} else if (this.driftMeter >= 1000) {
			this.drifting = drift;
		}
	}

    /**
     * Computer driving for one tick, to be called alongside update. It sometimes tries to drift,
     * re-aims every 8 ticks, turns toward desiredHeading when more than 25 units off, brakes on
     * turns sharper than a quarter turn at high speed, and picks the next route waypoint when the
     * car is within 5 cells of its target.
     */
    public void steerAI() {

		if ((this.tick & 15) == 0 && !this.drifting && RaceGame.randomInt(100) > 75) {
			setDrifting(true);
		}

		if ((this.tick & 7) == 0) {
			this.desiredHeading = findSteerHeading(this.targetX, this.targetY);
		}

		int diff = angleDifference(this.desiredHeading, this.heading);
		if (diff > 25) {
			if (diff > 256 && this.throttle > this.topSpeed >> 1) {
				applyBrake();
			}

			// Chooses the turn direction by the quarter-turn bands (256 units each) that hold the
			// heading and the target. Within one band it turns toward the target directly. In the
			// next band one way or the other, it turns that way. In the opposite band, it compares
			// the raw difference with half a turn.
			if (this.heading < 256) {
				if (this.desiredHeading < 256) {
					steer(this.heading > this.desiredHeading);
				} else if (this.desiredHeading < 512) {
					steer(false);
				} else if (this.desiredHeading < 768) {
					steer(this.desiredHeading - this.heading > 512);
				} else {
					steer(true);
				}
			} else if (this.heading < 512) {
				if (this.desiredHeading < 256) {
					steer(true);
				} else if (this.desiredHeading < 512) {
					steer(this.heading > this.desiredHeading);
				} else if (this.desiredHeading < 768) {
					steer(false);
				} else {
					steer(this.desiredHeading - this.heading > 512);
				}
			} else if (this.heading < 768) {
				if (this.desiredHeading < 256) {
					steer(this.desiredHeading - this.heading > 512);
				} else if (this.desiredHeading < 512) {
					steer(true);
				} else if (this.desiredHeading < 768) {
					steer(this.heading > this.desiredHeading);
				} else {
					steer(false);
				}
			} else if (this.desiredHeading < 256) {
				steer(false);
			} else if (this.desiredHeading < 512) {
				steer(this.desiredHeading - this.heading > 512);
			} else if (this.desiredHeading < 768) {
				steer(true);
			} else {
				steer(this.heading > this.desiredHeading);
			}

		}

		if ((this.tick & 1) == 0) {
			int deltaX = this.cellX - this.targetX;
			int deltaY = this.cellY - this.targetY;
			// Squared cell distance, so this means within 5 cells of the target.
			if (deltaX * deltaX + deltaY * deltaY <= 25) {
				int next = this.routeIndex;
				// Waypoint arrays hold pairs: even entries are the main points and odd entries are
				// alternates, with -1 marking an absent one. A car on an odd entry stays on odd
				// entries, while one on an even entry randomly steps 2 or 3 ahead.
				if ((this.routeIndex & 1) == 1) {
					next = this.routeIndex + 2;
				} else {
					next = this.routeIndex + RaceGame.randomInt(2) + 2;
					if ((next & 1) == 1 && this.routeIndex > 2 && RaceGame.waypointX[next - 2] != -1) {
						--next;
					}
				}

				// Past waypointLimit the route wraps to entry 1, or to entry 0 when entry 1 is
				// undefined. Any undefined pick then drops to the even entry just below it.
				if (next > RaceGame.waypointLimit) {
					next = 1;
					if (RaceGame.waypointX[next] == -1) {
						next = 0;
					}
				}

				if (RaceGame.waypointX[next] == -1) {
					--next;
				}

				this.routeIndex = next;
				this.targetX = RaceGame.waypointX[this.routeIndex];
				this.targetY = RaceGame.waypointY[this.routeIndex];
			}
		}
	}

    /**
     * Smallest gap between two headings on the 1024-unit circle, in the range 0..512. For example,
     * a = 10 and b = 1000 gives -990, then 34.
     */
    public static final int angleDifference(int a, int b) {
		a -= b;
		if (a > 1024) {
			a -= 1024;
		}

		if (a < 0) {
			a += 1024;
		}

		if (a > 512) {
			a = 1024 - a;
		}

		return a;
	}

    /**
     * Coarse direction of the vector from (x1, y1) to (x2, y2), chosen from five slope bands
     * (|dy/dx| × 100 above 400, 150, 75 or 25, or below) and so quantised to 64-unit steps. A dx
     * of 0 is treated as 1 to avoid dividing by zero, while the sign is taken before that change.
     * For example, (5, 0) to (0, 0) gives slope 0, offset 256, and angle 512 - 256 = 256.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		boolean positiveX = dx > 0;
		boolean positiveY = dy > 0;
		if (dx == 0) {
			dx = 1;
		}

		int slope = dy * 100 / dx;
		int abs = Math.abs(slope);
		int offset;
		if (abs > 400) {
			offset = 0;
		} else if (abs > 150) {
			offset = 64;
		} else if (abs > 75) {
			offset = 128;
		} else if (abs > 25) {
			offset = 192;
		} else {
			offset = 256;
		}

		int angle;
		if (positiveX) {
			if (positiveY) {
				angle = 1024 - offset;
			} else {
				angle = 512 + offset;
			}
		} else if (positiveY) {
			angle = offset;
		} else {
			angle = 512 - offset;
		}

		return angle;
	}

    // Returns true when a non-zero map cell lies on the line between the two cells.
    public static boolean isLineBlocked(int x1, int y1, int x2, int y2) {
		boolean blocked = false;
		// Walks the longer axis from its lower end, excluding the end cell, and interpolates the
		// other axis with integer division. Equal points take the second branch with an empty
		// loop, so they are never blocked and never divide by zero.
		if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
			int startX;
			int startY;
			int endX;
			int endY;
			if (x1 > x2) {
				startX = x2;
				startY = y2;
				endX = x1;
				endY = y1;
			} else {
				startX = x1;
				startY = y1;
				endX = x2;
				endY = y2;
			}

			int spanX = endX - startX;
			int spanY = endY - startY;

			for (int x = startX; x < endX; ++x) {
				int y = startY + (x - startX) * spanY / spanX;
				if (RaceGame.waterMask[x + y * RaceGame.mapColumns] != 0) {
					blocked = true;
					break;
				}
			}
		} else {
			int startX;
			int startY;
			int endX;
			int endY;
			if (y1 > y2) {
				startX = x2;
				startY = y2;
				endX = x1;
				endY = y1;
			} else {
				startX = x1;
				startY = y1;
				endX = x2;
				endY = y2;
			}

			int spanX = endX - startX;
			int spanY = endY - startY;

			for (int y = startY; y < endY; ++y) {
				int x = startX + (y - startY) * spanX / spanY;
				if (RaceGame.waterMask[x + y * RaceGame.mapColumns] != 0) {
					blocked = true;
					break;
				}
			}
		}

		return blocked;
	}

    /**
     * Returns a heading toward a point one third of the way from the car's cell to the
     * destination. Distant aims with a clear line get random jitter sized by difficulty, which is
     * ±3, ±2 or ±1 cells for levels 0 to 2 and none otherwise. The aim is then shifted along one
     * axis to the nearest row or column whose line from the car is clear.
     */
    public int findSteerHeading(int destX, int destY) {
		// Integer third of the way: from cell (10, 10) toward (19, 4), the aim is (13, 8).
		int aimX = (destX + this.cellX * 2) / 3;
		int aimY = (destY + this.cellY * 2) / 3;
		// Squared distance above 32 means more than about 5.6 cells away.
		if ((aimX - this.cellX) * (aimX - this.cellX) + (aimY - this.cellY) * (aimY - this.cellY) > 32
				&& !isLineBlocked(this.cellX, this.cellY, aimX, aimY)) {
			switch (PowerboatRace.difficulty) {
			case 0: {
				aimX += RaceGame.randomInt(7) - 3;
				aimY += RaceGame.randomInt(7) - 3;
				break;
			}
			case 1: {
				aimX += RaceGame.randomInt(5) - 2;
				aimY += RaceGame.randomInt(5) - 2;
				break;
			}
			case 2: {
				aimX += RaceGame.randomInt(3) - 1;
				aimY += RaceGame.randomInt(3) - 1;
				break;
			}
			default:
				break;
			}

			if (aimY < 0) {
				aimY = 0;
			} else if (aimY >= RaceGame.mapRows) {
				aimY = RaceGame.mapRows - 1;
			}

			if (aimX < 0) {
				aimX = 0;
			} else if (aimX >= RaceGame.mapColumns) {
				aimX = RaceGame.mapColumns - 1;
			}

		}

		// Random rolls weighted by separation: a wider gap in X makes it more likely that Y is
		// adjusted, and the reverse.
		if (RaceGame.randomInt(Math.abs(this.cellX - aimX) + 2) > RaceGame.randomInt(Math.abs(this.cellY - aimY) + 2)) {
			int forward = aimY;

			while (isLineBlocked(this.cellX, this.cellY, aimX, forward)) {
				++forward;
				if (forward >= RaceGame.mapRows) {
					// -1 marks that this search ran off the map edge without finding a clear line.
					forward = -1;
					break;
				}
			}

			int backward = aimY;

			while (isLineBlocked(this.cellX, this.cellY, aimX, backward)) {
				--backward;
				if (backward < 0) {
					backward = -1;
					break;
				}
			}

			int origin = aimY;
			// The shorter shift wins, and a tie goes forward. If both searches fail, the aim stays
			// where it was.
			if (forward != -1 && backward != -1) {
				if (Math.abs(origin - forward) > Math.abs(origin - backward)) {
					aimY = backward;
				} else {
					aimY = forward;
				}
			} else if (forward != -1) {
				aimY = forward;
			} else if (backward != -1) {
				aimY = backward;
			}
		} else {
			int forward = aimX;

			while (isLineBlocked(this.cellX, this.cellY, forward, aimY)) {
				++forward;
				if (forward >= RaceGame.mapColumns) {
					forward = -1;
					break;
				}
			}

			int backward = aimX;

			while (isLineBlocked(this.cellX, this.cellY, backward, aimY)) {
				--backward;
				if (backward < 0) {
					backward = -1;
					break;
				}
			}

			int origin = aimX;
			if (forward != -1 && backward != -1) {
				if (Math.abs(origin - forward) > Math.abs(origin - backward)) {
					aimX = backward;
				} else {
					aimX = forward;
				}
			} else if (forward != -1) {
				aimX = forward;
			} else if (backward != -1) {
				aimX = backward;
			}
		}

		// Arguments are passed aim first, car second, the order that angleBetween's quadrant table
		// expects for a heading from the car toward the aim.
		return angleBetween(aimX, aimY, this.cellX, this.cellY);
	}

	public void updateWaypoint() {
		// After the route wraps to entry 0, the lap is counted only once the car's cell reaches
		// the goal line on the configured side.
		if (this.awaitingLap) {
			if (horizontalGoal) {
				if (reverseGoal) {
					if (this.cellX >= goalX) {
						++this.lapCount;
						this.awaitingLap = false;
					}
				} else if (this.cellX <= goalX) {
					++this.lapCount;
					this.awaitingLap = false;
				}
			} else if (reverseGoal) {
				if (this.cellY >= goalY) {
					++this.lapCount;
					this.awaitingLap = false;
				}
			} else if (this.cellY <= goalY) {
				++this.lapCount;
				this.awaitingLap = false;
			}
		}

		// Every 4th tick, the car advances to the next waypoint pair when it is within 10 cells
		// (squared distance under 100) of the main point, or failing that of a defined alternate.
		// The old waypoint is kept in the last-waypoint fields.
		if ((this.tick & 3) == 0) {
			int nextIndex = (this.waypointIndex >> 1 << 1) + 2;
			boolean wrapped = false;
			if (nextIndex > RaceGame.waypointLimit) {
				nextIndex = 0;
				wrapped = true;
			}

			byte pointX = RaceGame.waypointX[nextIndex];
			byte pointY = RaceGame.waypointY[nextIndex];
			int dx = this.cellX - pointX;
			int dy = this.cellY - pointY;
			if (dx * dx + dy * dy < 100 && pointX != -1) {
				this.prevZone = this.zone;
				this.prevLastWaypointX = this.lastWaypointX;
				this.prevLastWaypointY = this.lastWaypointY;
				this.lastWaypointIndex = this.waypointIndex;
				this.lastWaypointX = this.waypointX;
				this.lastWaypointY = this.waypointY;
				this.waypointIndex = nextIndex;
				this.waypointX = RaceGame.waypointX[this.waypointIndex];
				this.waypointY = RaceGame.waypointY[this.waypointIndex];
				if (wrapped) {
					this.awaitingLap = true;
				}

			} else {
				// An undefined alternate means there is nothing else to reach this tick.
				if (RaceGame.waypointX[++nextIndex] == -1) {
					return;
				}

				byte altX = RaceGame.waypointX[nextIndex];
				byte altY = RaceGame.waypointY[nextIndex];
				dx = this.cellX - altX;
				dy = this.cellY - altY;
				if (dx * dx + dy * dy < 100) {
					this.prevZone = this.zone;
					this.prevLastWaypointX = this.lastWaypointX;
					this.prevLastWaypointY = this.lastWaypointY;
					this.lastWaypointIndex = this.waypointIndex;
					this.lastWaypointX = this.waypointX;
					this.lastWaypointY = this.waypointY;
					this.waypointIndex = nextIndex;
					this.waypointX = RaceGame.waypointX[this.waypointIndex];
					this.waypointY = RaceGame.waypointY[this.waypointIndex];
					if (wrapped) {
						this.awaitingLap = true;
					}
				}
			}
		}
	}

	/**
	 * Squared cell distance from the car to the nearer point of its next waypoint pair, skipping
	 * an undefined alternate.
	 */
	public static int distanceToWaypoint(AiCar car) {
		int nextIndex = (car.waypointIndex >> 1 << 1) + 2;
		if (nextIndex > RaceGame.waypointLimit) {
			nextIndex = 0;
		}

		byte pointX = RaceGame.waypointX[nextIndex];
		byte pointY = RaceGame.waypointY[nextIndex];
		int dx = car.cellX - pointX;
		int dy = car.cellY - pointY;
		int distSq = dx * dx + dy * dy;
		byte altX = RaceGame.waypointX[nextIndex + 1];
		byte altY = RaceGame.waypointY[nextIndex + 1];
		if (altX != -1 && altY != -1) {
			dx = car.cellX - altX;
			dy = car.cellY - altY;
			return Math.min(distSq, dx * dx + dy * dy);
		}
		return distSq;
	}

	/**
	 * Turns three stat levels, and the current PowerboatRace.difficulty, into tuning fields, so
	 * difficulty must be set before the call. With all stats at 2 and difficulty 1: accelStep is
	 * 280 and topSpeed is 10496 × 42 / 40 = 11020, then 12122. steerStep is 1024 / 41 = 24,
	 * recharge is 19, drain is 16, and the bonus range is 2252, then 3152. The weights are 131 and
	 * 125.
	 */
	public static void applyDifficulty(AiCar car, int accelStep, int steerStep, int driftStep) {
		car.accelStep = 256 + accelStep * 12;
		car.topSpeed = 9216 + accelStep * 640;
		int accelMul = 40 + (PowerboatRace.difficulty << 1);
		car.topSpeed = car.topSpeed * accelMul / 40;
		car.steerStep = 1024 / (35 + steerStep * 3);
		car.driftRecharge = 15 + driftStep * 2;
		car.driftDrain = 20 - driftStep * 2;
		car.speedBonusRange = 2048 * (100 + driftStep * 5) / 100;
		int weight = 95 + (accelStep + steerStep + driftStep) * 6;
		// The cap keeps at least 64/256 of the historic velocity in every blend.
		if (weight > 192) {
			weight = 192;
		}
		car.currentWeight = weight;
		car.historyWeight = 256 - weight;
		car.topSpeed = car.topSpeed * 11 / 10;
		car.accelStep = car.accelStep * 10 / 10;
		car.speedBonusRange = car.speedBonusRange * 14 / 10;
	}

	/**
	 * Clears lap, drift, steering and side-impulse state for a new race, but leaves position,
	 * speed and waypoint fields as they are. Fresh history arrays stop old velocities from leaking
	 * into the next blend.
	 */
	public void reset() {
		this.invulnerableTimer = 0;
		this.awaitingLap = false;
		this.lapCount = 0;
		this.throttle = 0;
		this.drifting = false;
		this.heading = 0;
		this.turnRate = 0;
		this.driftMeter = 1000;
		this.sideImpulseX = 0;
		this.sideImpulseY = 0;
		this.velXHistory = new int[3];
		this.velYHistory = new int[3];
	}
}
