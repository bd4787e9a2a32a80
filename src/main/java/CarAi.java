/*
 * Drives one computer-controlled car each frame. update first moves the car's segment index
 * forward along TrackScene's segment list until the car projects onto a segment, then samples
 * track points to get steering angles. It then chooses steering and a target speed in normal or
 * reverse mode, swerves around nearby cars, and adjusts speedMultiplier from the gap to
 * Player.car. The static difficulty field is shared by every AI car and scales steering margins
 * and catch-up speeds. setModel swaps the car's M3G group in and out of GameCanvas.world.
 */
import javax.microedition.m3g.Group;

/**
 * AI drivers
 */
public final class CarAi extends Car {

	// current AI mode
	private int mode;
	// current AI speed
	public float speedMultiplier = 1.0F;
	// difficulty level
	public static int difficulty = 0;
	// temp vector
	private float[] scratchPoint = {0, 0, 0, 1};

	/**
	 * Updates the AI
	 */
	public final void update(Car[] others) {

		Entity[] segments = TrackScene.current.segments;

		// project position onto current segment
		Entity segment;
		float delta;
		// A negative projection means the car has passed this segment, so its length is added to
		// drift and lapCount moves to the next segment, wrapping modulo the segment count; this
		// can skip several segments in one call.
		while ((delta = (segment = segments[lapCount % segments.length]).project(
				posX, posZ)) < 0) {
			drift += segment.length;
			lapCount++;
		}
		progress = delta;
		// stop at the end of the race
		int lap = (lapCount - 1) / segments.length + 1;
		// lapCount counts segments passed, so with 10 segments a lapCount of 25 gives lap (24 /
		// 10) + 1 = 3; targetIndex is set only once, when it is still negative.
		if (lap > GameCanvas.getTotalLaps() && targetIndex < 0) {
			targetIndex = GameCanvas.getStartIndex();
		}

		float width = segment.width;
		// sample a point on the segment
		segment.sample(delta - 500, scratchPoint);
		float dx = scratchPoint[0] - posX;
		float dz = scratchPoint[2] - posZ;
		float distance = (float) Math.sqrt(dx * dx + dz * dz);
		// Cross product of the direction to the sample point with the car's forward axis (matrix
		// entries 2 and 10), divided by distance, gives the sine of the bearing; its sign tells
		// which side the point is on.
		float side = (dz * rotationMatrix[2] - dx * rotationMatrix[10])
				/ distance;
		// A positive dot product with the forward axis means the sample point is in front of the
		// car.
		boolean ahead = dx * rotationMatrix[2] + dz * rotationMatrix[10] > 0;
		// look ahead to detect turns
		segment.sample(distance - 1500, scratchPoint);
		dx = scratchPoint[0] - posX;
		dz = scratchPoint[2] - posZ;
		distance = (float) Math.sqrt(dx * dx + dz * dz);
		// side2 comes from the second, farther sample and is used only by the hairpin speed caps
		// below.
		float side2 = (dz * rotationMatrix[2] - dx * rotationMatrix[10])
				/ distance;
		// detect obstructions
		if (contactFrames > 0) {
			// While in contact the car coasts straight with zero target speed, and all mode and
			// speed logic is skipped for this frame.
			steerDir = 0;
			targetSpeed = 0;
			return;
		}
		// In mode 0 targetSpeed takes the speedMultiplier left by the previous call, since the
		// multiplier is recomputed only after this switch.
		switch (mode) {
		case 0: // normal mode
			if (!ahead) {
				steerDir = side < 0 ? 1 : -1;
			} else if (sinSteer > -side + 0.05F) {
				steerDir = -1;
				// The steering limit is the bearing magnitude plus a margin that shrinks with
				// difficulty; at difficulty 1 the margin is (3 - 1) * 5 = 10.
				maxSteerAngle = Math.abs(FastMath.copySign(side, 1.0F))
						+ (3 - difficulty) * 5;
			} else if (sinSteer < -side - 0.05F) {
				steerDir = 1;
				maxSteerAngle = Math.abs(FastMath.copySign(side, 1.0F))
						+ (3 - difficulty) * 5;
			} else {
				steerDir = 0;
			}
			
			// set target speed
			targetSpeed = speedMultiplier;

			// attempt to recover in case of impact
			if (steerDir != 0 && recoverTimer > 100) {
				// A long recoverTimer while still steering is treated as being stuck: above
				// difficulty 1 finishRun is called, otherwise the car switches to reverse mode.
				recoverTimer = 0;
				if (difficulty > 1) {
					finishRun();
				} else {
					mode = 1;
				}
			}

			// check for collisions
			for (int c = others.length; --c >= 0;) {
				if (others[c] == this) {
					continue;
				}
				dx = others[c].posX - posX;
				dz = others[c].posZ - posZ;
				distance = (float) Math.sqrt(dx * dx + dz * dz);

				// Only cars within 300 units are checked; dx and dz become a unit direction so
				// relSpeed is the closing speed along it.
				if (distance < 300.0F) {
					dx /= distance;
					dz /= distance;
					float relSpeed = (velX - others[c].velX) * dx
							+ (velZ - others[c].velZ) * dz;
					boolean otherAhead = (dx * rotationMatrix[2] + dz
							* rotationMatrix[10] > 0);
					// offset is the sine of the other car's bearing; only cars ahead, closing, and
					// within about ±0.3 of straight ahead trigger a swerve with a 0.3 speed boost.
					float offset = (dz * rotationMatrix[2] - dx * rotationMatrix[10]);
					if (otherAhead && relSpeed > 0
							&& (offset < 0.3F && offset > -0.3F)) {
						if (sinSteer + offset < HULL_RADIUS / distance
								&& offset > 0) {
							steerDir = 1;
							maxSteerAngle = Math.abs(FastMath.copySign(
									offset, 1.0F)) + (3 - difficulty) * 5;
							targetSpeed = speedMultiplier + 0.3F;
						}
						if (sinSteer + offset > -HULL_RADIUS / distance
								&& offset < 0) {
							steerDir = -1;
							maxSteerAngle = Math.abs(FastMath.copySign(
									offset, 1.0F)) + (3 - difficulty) * 5;
							targetSpeed = speedMultiplier + 0.3F;
						}
					}
				}
			}

			break;
		case 1: // reverse mode
			// Reverse mode backs up at -2 while steering toward the sample point, and returns to
			// normal once it is ahead within ±0.2 or recoverTimer passes 100.
			if (ahead) {
				maxSteerAngle = 45.0F;
				if (side > 0.2F) {
					steerDir = 1;
				} else if (side < -0.2F) {
					steerDir = -1;
				} else {
					mode = 0;
				}
			} else {
				steerDir = side < 0 ? -1 : 1;
			}
			targetSpeed = -2.0F;
			// stop reversing after a while
			if (recoverTimer > 100) {
				mode = 0;
				recoverTimer = 0;
			}

			break;
		}
		
		// set maximum steering amount
		if (maxSteerAngle > 45.0F) {
			maxSteerAngle = 45.0F;
		}

		// figure out how much to accelerate
		int gridPosition = (int) ((drift - progress - (Player.car.drift - Player.car.progress)) / 100.0F);
		float base = Player.car.targetSpeed;
		// slow down if ahead
		if (gridPosition > 1) {
			switch (difficulty) {
			case 2:
				speedMultiplier = base - 0.5F;
				break;
			case 1:
				speedMultiplier = base - 1.0F;
				break;
			default:
				speedMultiplier = base - 1.5F;
			}
		} else if (gridPosition == 0 && speedMultiplier < base) {
			switch (difficulty) {
			case 2:
			case 1:
				speedMultiplier = base;
			default:
				speedMultiplier = base;
			}
		} else if (gridPosition > 0) {
			switch (difficulty) {
			case 2:
				speedMultiplier = base;
				break;
			case 1:
				speedMultiplier = base - 0.5F;
				break;
			default:
				speedMultiplier = base - 1.0F;
			}
		} else if (gridPosition < -2) { // speed up if behind
			switch (difficulty) {
			case 2:
				speedMultiplier = base + 3.0F;
				break;
			case 1:
				speedMultiplier = base + 2.5F;
				break;
			default:
				speedMultiplier = base + 2.0F;
			}
		} else if (gridPosition < -1) {
			switch (difficulty) {
			case 2:
				speedMultiplier = base + 2.0F;
				break;
			case 1:
				speedMultiplier = base + 1.5F;
				break;
			default:
				speedMultiplier = base + 1.0F;
			}
		} else if (gridPosition < 0) {
			switch (difficulty) {
			case 2:
				speedMultiplier = base + 1.0F;
				break;
			case 1:
				speedMultiplier = base + 0.5F;
				break;
			default:
				speedMultiplier = base;
			}
		}
		// but don't go over 4.0x
		if (speedMultiplier > 4.0F) {
			// The 1 to 4 clamp runs before the difficulty 3 override and the hairpin caps, so
			// those caps still apply at difficulty 3.
			speedMultiplier = 4.0F;
		}
		// but keep at least 1.0x
		if (speedMultiplier < 1.0F) {
			speedMultiplier = 1.0F;
		}
		// AI is supposed to be super-fast in super difficulty
		if (difficulty == 3) {
			speedMultiplier = 4.0F;
		}

		// slow down if we're near a hairpin
		if ((Math.abs(side) > 0.2F || Math.abs(side2) > 0.2F)
				&& speedMultiplier > 3.0F) {
			// Sharp bearings on either sample cap the speed at 3, and sharper ones at 2.
			speedMultiplier = 3.0F;
		}
		if ((Math.abs(side) > 0.3F || Math.abs(side2) > 0.3F)
				&& speedMultiplier > 2.0F) {
			speedMultiplier = 2.0F;
		}
		// don't fly off...
		float speed = velX * velX + velZ * velZ;
		// speed is the squared velocity, compared directly with the segment width; above width the
		// multiplier drops to 0 even though it was clamped to at least 1 above.
		overSpeed = speed > width * 1.5F;
		if (speed > width) {
			speedMultiplier = 0.0F;
		}

		// race finished
		if (targetIndex >= 0) {
			// Once the race is over this overrides any target speed set above in every later
			// frame.
			targetSpeed = 0.0F;
		}

	}

	/**
	 * Removes any previous model from the world before attaching the new one 5 units up with a
	 * zero-angle orientation.
	 */
	public final void setModel(Group model) {
		if (this.model != null) {
			GameCanvas.world.removeChild(this.model);
		}
		this.model = model;
		this.model.setTranslation(0, 5, 0);
		this.model.setOrientation(0, 0, 1, 0);
		GameCanvas.world.addChild(this.model);
	}

}
