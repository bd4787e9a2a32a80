import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;

/**
 * Car – physical car model: rigid-body dynamics (position, velocity and
 * quaternion orientation), wheel-ground contact, car-car collision
 * and track node/cell navigation.
 */
public abstract class Car {

	// M3G node for rendering
	public Group group;

	// Steering
	public int steerInput;         // sign gives the steering direction, 0 none
	public boolean crashed;
	public float brake;
	public float steerAngle;
	public float maxSteerAngle = 45f;
	public int steerRate = 100;
	public boolean flipped = false;

	//=========================================================================
	// Physics state
	//=========================================================================

	public static final float HULL_RADIUS = (float) Math.sqrt(8 * 8 + 6 * 6 + 12 * 12); // ~15.6

	private static float[] HULL_POINTS;
	public float[] transformedHull;
	private static VertexArray hullVerts;
	// Inverse inertia tensor in local space
	private static Transform inertiaInverse = new Transform();
	static {
		byte[] c = {
			//X, Y, Z
			8, -2, 12,
			-8, -2, 12,
			-8, -2, -12,
			8, -2, -12,
			6, 6, 10,
			-6, 6, 10,
			-6, 6, -10,
			6, 6, -10,
			8, 0, 0,
			-8, 0, 0
		};
		// Ten points with three byte components each. They are transformed into pointPositions
		// every step, so their order fixes which index is a wheel: 0 to 3 are the low corners and
		// 4 to 9 the upper corners and side points.
		hullVerts = new VertexArray(10, 3, 1);
		hullVerts.set(0, 10, c);

		// Diagonal inertia tensor
		float[] ian = {
			106.666664f, 0, 0, 0,
			0, 138.66667f, 0, 0,
			0, 0, 53.333332f, 0,
			0, 0, 0, 1
		};

		// The tensor is diagonal, so its inverse only takes the reciprocal of each diagonal entry.
		// The fourth diagonal entry of 1 keeps the matrix invertible.
		inertiaInverse.set(ian);
		inertiaInverse.invert();

		// hull points xyz + dummy w component for projection
		HULL_POINTS = new float[] {
			6, -2, 7, 1,
			-6, -2, 7, 1,
			-6, -2, -7, 1,
			6, -2, -7, 1
		};
	}

	// Hull points in world space: 10 points, xyz + w
	public float[] pointPositions = new float[10 * 4];
	/**
	 * The previous frame's world points let collideWith tell whether a point of another car
	 * entered this frame or was already inside.
	 */
	public float[] prevPointPositions = new float[10 * 4];
	/**
	 * Sized for 8 points, the most that the ground loop in step visits.
	 */
	public float[] pointHeights = new float[2 * 4];

	// Position
	public float heading;
	public float posX, posY, posZ;
	public float prevPosX, prevPosY, prevPosZ;

	// Linear velocity
	public float velX, velY, velZ;

	// Linear acceleration
	private float accX, accY, accZ;

	// Orientation quaternion (x, y, z, w)
	private float quatX, quatY, quatZ, quatW;
	/**
	 * The pre-integration quaternion, used by collideWith to build last frame's local space.
	 */
	private float prevQuatX, prevQuatY, prevQuatZ, prevQuatW;

	// Angular state, integrated from angular acceleration
	public float angVelX, angVelY, angVelZ;

	// World-space rotation rate (inertiaTransform * angVel)
	private float axisX, axisY, axisZ;

	// Angular acceleration
	private float angAccX, angAccY, angAccZ;

	// Impulse accumulators (per-frame collision response)
	public float impulseX, impulseY, impulseZ;
	public float impulseAngX, impulseAngY, impulseAngZ;

	/**
	 * This array is shared by all cars. It is only a scratch buffer for one transform, and w stays
	 * 1.
	 */
	private static float[] homogeneousPoint = {0, 0, 0, 1};
	/**
	 * Maps the angular state to the world-space rate held in axisX..axisZ. It is rebuilt each step
	 * after orientation changes.
	 */
	private Transform inertiaTransform = new Transform(); // rotation * inverse inertia * rotation^T

	// Orientation transform
	private Transform orientation = new Transform();
	/**
	 * Column-major M3G matrix. Index 5 is the up vector's Y component, and indices 2 and 10 are
	 * the forward vector's X and Z, as used below.
	 */
	public float[] rotationMatrix = new float[16]; // cached flat rotation

	// Cached world transform for rendering and hull transform (reused every frame)
	private Transform worldTransform = new Transform();

	private float[] forwardVec = { 0, 0, 0, 1 }; // steered wheel direction (w=1 for M3G transform)
	/**
	 * Holds entries only for the points passed to applyGroundContact. step counts a contact only
	 * where this is positive.
	 */
	private float[] contactForces = new float[8]; // normal contact impulse per point

	// Steering
	public float sinSteer;
	private float cosSteer;

	// Track node/cell navigation
	public Node2 currentNode;
	private Cell currentCell = null; // current cell for height lookup

	/**
	 * Static, so the count covers all cars together.
	 */
	public static int collisionCount; // car-car impulses applied

	// Career state
	public String label;
	public float drift;
	public int targetIndex;
	public int lapCount;
	public float progress;
	public int recoverTimer;
	/**
	 * A value of 2 is set on edge contact or when the car is upside down. The ground loop then
	 * tests all 8 points instead of the 4 wheels.
	 */
	public int contactFrames; // frames left in off-track handling
	public boolean debugDraw = false;
	public boolean airborne = true;

	//=========================================================================
	// Init
	//=========================================================================

	public Car() {
		// Identity quaternion. orientation is still identity here, so the world inertia below
		// equals the local inverse tensor.
		quatX = quatY = quatZ = 0; quatW = 1;

		// Builds R * I^-1 * R^T. Transposing orientation in place gives R^T for one multiply. The
		// second transpose restores it, and skipping it would leave orientation inverted.
		inertiaTransform.set(orientation);
		inertiaTransform.postMultiply(inertiaInverse);
		orientation.transpose();
		inertiaTransform.postMultiply(orientation);
		orientation.transpose();

		//  recompute axis (zero at start)
		homogeneousPoint[0] = angVelX; homogeneousPoint[1] = angVelY; homogeneousPoint[2] = angVelZ;
		// Angular velocity is zero at construction, so the axis starts at zero. The same steps run
		// in step.
		inertiaTransform.transform(homogeneousPoint);
		axisX = homogeneousPoint[0]; axisY = homogeneousPoint[1]; axisZ = homogeneousPoint[2];

		// w components of the first 8 points
		for (int i = 8; i-- > 0; ) pointPositions[i * 4 + 3] = 1;

		transformedHull = new float[HULL_POINTS.length];
	}

	//=========================================================================
	// Nearest track edge finder
	//=========================================================================

	private int nearestIndex = -1;

	public final int findNearestIndex() {
		Entity[] edges = TrackScene.instance.entities;
		// Sentinel larger than any accepted distance, so the first qualifying edge wins when there
		// is no cached index.
		float bestDist = 2.1474836E9f;
		int best = -1;
		// Start from last known segment
		if (nearestIndex >= 0) {
			// The cached index seeds the search, but every edge is still scanned. The cached edge
			// is kept without re-checking the limits below.
			best = nearestIndex;
			bestDist = edges[best].distanceTo(posX, posZ);
		}
		// Full brute-force search
		for (int i = edges.length; i-- > 0; ) {
			float dist = edges[i].distanceTo(posX, posZ);
			// An edge is accepted only within the distance cutoff and with the car on its negative
			// side. If none qualify and there is no cache, -1 is returned.
			if (bestDist > dist && dist < 250000f && edges[i].sideOf(posX, posZ) < 0) {
				best = i;
				bestDist = dist;
			}
		}
		nearestIndex = best;
		return nearestIndex;
	}

	//=========================================================================
	// Respawn at a track segment
	//=========================================================================

	public final void respawn() {
		int seg = findNearestIndex();
		//  Place on centerline, aligned with track direction
		Entity e = TrackScene.instance.entities[seg < 0 ? 0 : seg];
		// The signed side distance is projected along the edge direction to get the spawn point.
		// heading then faces along the edge, offset by 180. With no edge near (-1), the car goes
		// back to the first one.
		float distToCenter = e.sideOf(posX, posZ);
		posX = e.x + distToCenter * e.dirX;
		posZ = e.z + distToCenter * e.dirZ;
		heading = 180 + FastMath.atan2(e.dirX, e.dirZ);
		resetState();
	}

	public final void resetState() {
		TrackScene track=TrackScene.instance;
		posY = 10;
		Cell c;
		// Look up cell height for Y
		if (track != null && (c = track.cellAt((int) posX << 5, (int) posZ << 5, null)) != null) {
			posY = c.heightAt(posX, posZ)+5;
		}
		angVelX = angVelY = angVelZ = 0;
		axisX = axisY = axisZ = 0;
		angAccX = angAccY = angAccZ = 0;

		velX = velY = velZ = 0;
		accX = accY = accZ = 0;
		quatX = quatY = quatZ = 0;
		// Rotation about Y by heading uses half angles. For example, heading 90 gives w = cos 45 =
		// 0.707 and y = sin 45 = 0.707.
		quatW = (float) Math.cos(Math.toRadians(heading) / 2);
		quatY = (float) Math.sin(Math.toRadians(heading) / 2);
		steerAngle = 0;
		brake = 0;

		// rotationMatrix is refreshed here so heading and forward checks are valid before the next
		// step.
		orientation.setIdentity();
		orientation.postRotateQuat(quatX, quatY, quatZ, quatW);
		orientation.get(rotationMatrix);
	}

	//=========================================================================
	// Steering
	//=========================================================================

	public void updateSteering(float dt) {
		if (steerInput > 0) {
			steerAngle += steerRate * dt;
			if (steerAngle > maxSteerAngle) steerAngle = maxSteerAngle;
		}
		else if (steerInput < 0) {
			steerAngle -= steerRate * dt;
			if (steerAngle < -maxSteerAngle) steerAngle = -maxSteerAngle;
		}
		else if (steerAngle != 0) {
			// With no input the angle halves each call and snaps to 0 below 1 degree. For example,
			// 10 becomes 5, then 2.5, then 1.25, then 0.625, then 0.
			steerAngle /= 2;
			if (Math.abs(steerAngle) < 1) steerAngle = 0;
		}
		float rad = (float) (steerAngle * Math.PI / 180);
		sinSteer = (float) Math.sin(rad);
		cosSteer = (float) Math.cos(rad);

		// The copy is transformed in place using the world transform from the last step, so it
		// lags one step behind physics.
		for (int i = HULL_POINTS.length; i-- > 0; ) {
			transformedHull[i] = HULL_POINTS[i];
		}
		worldTransform.transform(transformedHull);
		group.setTransform(worldTransform);
	}

	public void step() {
		// Tiny rates are snapped to zero so resting cars do not drift from float noise.
		if (angVelX < 0.0001f && angVelX > -0.0001f) angVelX = 0;
		if (angVelY < 0.0001f && angVelY > -0.0001f) angVelY = 0;
		if (angVelZ < 0.0001f && angVelZ > -0.0001f) angVelZ = 0;
		if (velX < 0.0001f && velX > -0.0001f) velX = 0;
		if (velY < 0.0001f && velY > -0.0001f) velY = 0;
		if (velZ < 0.0001f && velZ > -0.0001f) velZ = 0;

		prevPosX = posX; prevPosY = posY; prevPosZ = posZ;
		// Position advances with the 0.033 time step. Velocity below is integrated with half of
		// it, 0.0165.
		posX += 0.033f * velX; posY += 0.033f * velY; posZ += 0.033f * velZ;
		worldTransform.setIdentity();
		worldTransform.postTranslate(posX,posY,posZ);
		worldTransform.postMultiply(orientation);

		// Keep previous frame's hull points for car-car collision
		for (int i = pointPositions.length; i-- > 0; ) prevPointPositions[i] = pointPositions[i];

		// The world transform must be rebuilt before this, so the hull points match the new
		// position but the orientation from the previous step.
		worldTransform.transform(hullVerts, pointPositions,true);

		if (targetIndex >= 0) {
			flipped = false;
			crashed = false;
			brake = 0;

			// Compare heading with the first track segment
			Entity e = TrackScene.instance.entities[0];
			// The dot of the first track segment's direction with car forward is below -0.7,
			// meaning more than about 135 degrees apart.
			if (e.dirZ * rotationMatrix[10] + e.dirX * rotationMatrix[2] < -0.7f) {
				angAccY += 6000;
				if (velX * velX + velZ * velZ > 1600) crashed = true;
			} else {
				crashed = true;
			}
		}

		// gravity
		accY += -100;

		// quadratic drag
		angAccX += -((angVelX < 0) ? -angVelX : angVelX) * angVelX * 0.002f;
		angAccY += -((angVelY < 0) ? -angVelY : angVelY) * angVelY * 0.002f;
		angAccZ += -((angVelZ < 0) ? -angVelZ : angVelZ) * angVelZ * 0.002f;
		//
		accX += -((velX < 0) ? -velX : velX) * velX * 0.002f;
		accY += -((velY < 0) ? -velY : velY) * velY * 0.002f;
		accZ += -((velZ < 0) ? -velZ : velZ) * velZ * 0.002f;

		velX += 0.0165f * accX;
		velY += 0.0165f * accY;
		velZ += 0.0165f * accZ;

		//integrate orientation quaternion
		prevQuatX = quatX; prevQuatY = quatY; prevQuatZ = quatZ; prevQuatW = quatW;
		// First-order quaternion integration, q += (omega x q_v + w * omega, -omega . q_v) * 0.01,
		// using the world-space rate in axis.
		float qx2 = axisY * quatZ - quatY * axisZ;
		float qy2 = axisZ * quatX - quatZ * axisX;
		float qz2 = axisX * quatY - quatX * axisY;
		quatX += ((qx2 + axisX * quatW)) * 0.01f;
		quatY += ((qy2 + axisY * quatW)) * 0.01f;
		quatZ += ((qz2 + axisZ * quatW)) * 0.01f;
		quatW += (-(axisX * quatX + axisY * quatY + axisZ * quatZ)) * 0.01f;
		//rebuild orientation matrix
		orientation.setIdentity();
		orientation.postRotateQuat(quatX, quatY, quatZ, quatW);

		//integrate angular
		angVelX += 0.033f * angAccX;
		angVelY += 0.033f * angAccY;
		angVelZ += 0.033f * angAccZ;

		//rebuild inertia tensor in world space = rotation * inertiaInverse * rotation^T
		inertiaTransform.set(orientation);
		inertiaTransform.postMultiply(inertiaInverse);
		orientation.transpose();
		inertiaTransform.postMultiply(orientation);
		orientation.transpose();

		orientation.get(rotationMatrix);
		// recompute axis
		homogeneousPoint[0] = angVelX; homogeneousPoint[1] = angVelY; homogeneousPoint[2] = angVelZ;
		inertiaTransform.transform(homogeneousPoint);
		axisX = homogeneousPoint[0]; axisY = homogeneousPoint[1]; axisZ = homogeneousPoint[2];

		// Forces are re-accumulated from zero by the contact code further down this step, and take
		// effect next step.
		angAccX = angAccY = angAccZ = 0;
		accX = accY = accZ = 0;

		// ---- Upside down ----
		if (rotationMatrix[5] < -0.1f) contactFrames = 2;
		if (contactFrames > 0) {
			// Off-track / crash detection + respawn
			contactTimer++;
			// At 0.033 per frame, 151.5 frames is 5.0 seconds. Respawn happens only below a planar
			// speed of sqrt(40), about 6.3. Otherwise the timer restarts.
			if (contactTimer > 151.51515f) {
				// Respawn once nearly stopped
				if (velX * velX + velZ * velZ < 40) {
					respawn();
				} else {
					contactTimer = 0;
				}
			}
		} else {
			contactTimer = 0;

			// Angular damping while on the track
			if (pointPositions[4 * 4 + 0] - pointPositions[0 * 4 + 0] > 0.01f * angVelZ || pointPositions[4 * 4 + 0] - pointPositions[0 * 4 + 0] < 0.01f * angVelZ) {
				angAccZ += -1.3199999f * angVelZ;
			}
			if (pointPositions[0 * 4 + 2] - pointPositions[4 * 4 + 2] > 0.01f * angVelX || pointPositions[0 * 4 + 2] - pointPositions[4 * 4 + 2] < 0.01f * angVelX) {
				angAccX += -1.3199999f * angVelX;
			}
		}

		//compute world heading from rotation matrix
		heading = FastMath.atan2(rotationMatrix[2], rotationMatrix[10]);

		// Update world-space steering directions
		forwardVec[0] = sinSteer;
		forwardVec[1] = 0;
		forwardVec[2] = cosSteer;
		orientation.transform(forwardVec);
		// Reset collision impulse accumulators
		int contacts = 0;
		impulseAngX = impulseAngY = impulseAngZ = 0;
		impulseX = impulseY = impulseZ = 0;

		if (recoverTimer > 0) recoverTimer--;

		TrackScene track = TrackScene.instance;

		airborne = true;
		// ---- Steering + wheel-ground collision ----
		for (int i = contactFrames > 0 ? 8 : 4; i-- > 0; ) {
			int j = i;
			int k = j << 2;
			float px = pointPositions[k + 0];
			float pz = pointPositions[k + 2];

			// Shifted by 5 to match the cell coordinate scale used by cellAt.
			final int x = (int) (px) << 5, z = (int) (pz) << 5;

			Cell c = null;
			// The cell from the last point is tried first to avoid a full lookup for points in the
			// same cell.
			if (currentCell != null && currentCell.contains(x, z)) {
				c = currentCell;
			}

			if (c == null)
				if ((c = track.cellAt(x, z, currentNode)) == null) {
					c = currentCell;//fallback

					if (currentNode != null) {
						float[] edge = null;
						// Reset before the neighbour scan so each nearestEdge call is measured
						// against this point only. The last non-null edge found is the one used.
						Node2.minDistance = Float.MAX_VALUE;
						for (int h = currentNode.nodes.size(); h-- > 0; ) {
							Node2 n = (Node2) currentNode.nodes.elementAt(h);
							if (n.blocked)
								continue;
							float[] bestEdge = n.nearestEdge(px, pz);
							if (bestEdge != null)
								edge = bestEdge;
						}

						// The push-out depth is capped at 5 so a far-off point does not get a huge
						// impulse.
						if (Node2.minDistance > 5)
							Node2.minDistance = 5;

						// push back from the track edge
						if (edge != null) {
							applyPointImpulse(j, edge, Node2.minDistance);
							contactFrames = 2;
						}
					}
				}

			currentNode = c.node;
			currentCell = c;
			pointHeights[j] = c.heightAt(px, pz);
			{
				float penetration = pointHeights[j] - pointPositions[k + 1];
				// Only wheels record an error, scaled by 0.7. A negative value means the wheel is
				// above the ground.
				if (j < 4) pointErrors[j] = penetration * 0.7f;
				//penetration
				if (penetration > 0) {
					airborne = false;
					applyGroundContact(j, c.normal, penetration);
					if (contactForces[j] > 0) {
						contacts++;
					}
				}
			}
		}

		if (contactFrames > 0) contactFrames--;
		if (recoverTimer > 0 && airborne) recoverTimer -= 2;
		// ---- Apply accumulated collision impulses ----
		if (contacts > 0) {
			// Impulses are averaged over contacting wheels, so four touching wheels do not push
			// four times as hard.
			float scale = 1f / contacts;
			velX += impulseX * scale;
			velY += impulseY * scale;
			velZ += impulseZ * scale;
			angVelX += impulseAngX * scale;
			angVelY += impulseAngY * scale;
			angVelZ += impulseAngZ * scale;
		}

		for (int i  = rollSpeeds.length;i-->0;) {
			rollAngles[i] += rollSpeeds[i];
		}

	}

	//=========================================================================
	// Apply point impulse against a track edge
	//=========================================================================
	private void applyPointImpulse(int point, float[] normal, float penetration) {
		// Each edge hit adds 5 to the recovery timer, up to about 204.
		if (recoverTimer < 200) recoverTimer += 5;
		float nx = normal[0], ny = normal[1], nz = normal[2];

		// Offset from center of mass to contact point (world axis)
		float rx = pointPositions[point * 4 + 0] - posX;
		float ry = pointPositions[point * 4 + 1] - posY;
		float rz = pointPositions[point * 4 + 2] - posZ;

		// Relative velocity at contact point
		float vx = velX + (axisY * rz - ry * axisZ);
		float vy = velY + (axisZ * rx - rz * axisX);
		float vz = velZ + (axisX * ry - rx * axisY);

		float dot = (nx * vx + ny * vy + nz * vz);

		// Only resolve if moving towards the edge
		if (dot > 1.0f) return;
		float px = (ry * nz - ny * rz);
		float py = (rz * nx - nz * rx);
		float pz = (rx * ny - nx * ry);

		tmpForce[0] = px;
		tmpForce[1] = py;
		tmpForce[2] = pz;
		inertiaTransform.transform(tmpForce);
		// angular term of the effective mass
		float K = (nx * (tmpForce[1] * rz - ry * tmpForce[2]) + ny * (tmpForce[2] * rx - rz * tmpForce[0]) + nz * (tmpForce[0] * ry - rx * tmpForce[1]));

		// Penetration times 15 is a position-correction bias, and 1.05 * dot adds slight
		// restitution. The 0.5 is the inverse mass, matching the 0.5 used on the linear velocity
		// below. The impulse is clamped to push only.
		float lambda = (penetration * 15f - 1.05f * dot) / (0.5f + K);
		if (lambda < 0) lambda = 0;

		// Apply linear impulse
		float lx = lambda * nx;
		float ly = lambda * ny;
		float lz = lambda * nz;
		velX += lx * 0.5f;
		velY += ly * 0.5f;
		velZ += lz * 0.5f;

		// Apply angular impulse: r × (lambda * n)
		angVelX += ry * lz - ly * rz;
		angVelY += rz * lx - lz * rx;
		angVelZ += rx * ly - lx * ry;
	}

	//=========================================================================
	// Wheel friction and ground contact impulse for one point
	//=========================================================================
	private float[] rollSpeeds = new float[4];

	/** Accumulated rolling value per wheel */
	public float[] rollAngles = new float[4];

	/** Scaled penetration depth per wheel */
	public float[] pointErrors = new float[4];

	private void applyGroundContact(int point, float[] normal, float penetration) {
		float nx = normal[0], ny = normal[1], nz = normal[2];

		// Offset from mass center to contact point (world axis)
		float rx = pointPositions[point * 4 + 0] - posX;
		float ry = pointPositions[point * 4 + 1] - posY;
		float rz = pointPositions[point * 4 + 2] - posZ;

		// Relative velocity at contact point
		float vx = velX + (axisY * rz - ry * axisZ);
		float vy = velY + (axisZ * rx - rz * axisX);
		float vz = velZ + (axisX * ry - rx * axisY);
		float stx, stz, sdx, sdz;
		// wheel direction: steered for front wheels, body forward otherwise
		stx = ((point < 2) ? forwardVec[0] : rotationMatrix[2]);
		stz = ((point < 2) ? forwardVec[2] : rotationMatrix[10]);

		if(point<4){
				float vfc;
				vfc=(vx * stx + vz * stz);

				//  Wheel rolling speed plus brake
				rollSpeeds[point] = (vfc + brake) * 0.2f;
				if (crashed) rollSpeeds[point] = 0;

				// Sideways slip at the wheel
				sdx = (vx * stz - vz * stx);
				sdz = (2.5f * sdx);

				float G;

				float pr=(float)Math.sqrt((vx*vx+vz*vz));
				// The slip angle is in degrees. Grip rises linearly up to 5 degrees, then falls
				// toward half. For example, at 45 degrees the factor is (1 - 0.5 * 40 / 85) * 5,
				// about 3.82.
				float angleAtan=pr==0?0:FastMath.atan2(sdx/ pr,1);
				float angleAbt=Math.abs(angleAtan);
				if(angleAbt<5f)
					G = sdz * angleAbt;
				else
					G = sdz * ((1-0.5f*(angleAbt-5f)/(85f))*5f);
				// Lateral force is capped at 112.5 for the rear wheels and 75 for the front,
				// scaled by the normal's Y, so grip drops on slopes.
				float maxForce=(point>1?150*0.75f:100*0.75f)*ny;
				if(G>maxForce) {
					G=maxForce;
					if(debugDraw)
					Debug.log(point,vx,vz);
				}
				if(G<-maxForce) {
					G=-maxForce;
					if(debugDraw)
						Debug.log(point,vx,vz);
				}

				// lateral grip plus rolling resistance
				float forceX = -stz * G - stx * vfc * 0.2f;
				float forceZ = stx * G - stz * vfc * 0.2f;

				if(crashed){
					float gg = (stx * vx + stz * vz);
					//back resistance
					accX += -stx * gg * 2.0f;
					accZ += -stz * gg * 2.0f;
				}
				else if(point<2&&brake!=0){
					float brakeL=0;
					// Brake force applies only while upright, scaled by the up component.
					if(rotationMatrix[5]>0) brakeL=brake*30*ny*rotationMatrix[5];
					if(flipped){
						forceX+= stx*brakeL*1.6f;
						forceZ+= stz*brakeL*1.6f;
					}else{
						forceX+= stx*brakeL;
						forceZ+= stz*brakeL;
					}
				}

				angAccX += ry * forceZ;
				angAccY += rz * forceX - forceZ * rx;
				angAccZ -= forceX * ry;
				accX += forceX;
				accZ += forceZ;
		}
		else{
			// Non-wheel points only get planar drag against their velocity.
			float vdz=-vz*5,vdx=-vx*5;
				angAccX += ry * vdz ;
				angAccY += rz * vdx - vdz * rx;
				angAccZ -= vdx * ry;
				accX += vdx;
				accZ += vdz;
		}

		// ---- Normal contact impulse ----
		float dot = nx * vx + ny * vy + nz * vz;
		// Same normal impulse as applyPointImpulse with restitution 1.3, but accumulated into the
		// impulse fields so step can average it over contacts.
		if (dot > 1.0f) {
			contactForces[point] = 0;
			return;
		}
		tmpForce[0] = ry * nz - ny * rz;
		tmpForce[1] = rz * nx - nz * rx;
		tmpForce[2] = rx * ny - nx * ry;
		inertiaTransform.transform(tmpForce);

		float K = (nx * (tmpForce[1] * rz - ry * tmpForce[2]) + ny * (tmpForce[2] * rx - rz * tmpForce[0]) + nz * (tmpForce[0] * ry - rx * tmpForce[1]));
		contactForces[point] = (penetration * 15f - 1.3f * dot) / (0.5f + K);
		if (contactForces[point] < 0) {
			contactForces[point] = 0;
			return;
		}
		float lx = contactForces[point] * nx;
		float ly = contactForces[point] * ny;
		float lz = contactForces[point] * nz;
		impulseX += 0.5f * lx;
		impulseY += 0.5f * ly;
		impulseZ += 0.5f * lz;
		impulseAngX += ry * lz - ly * rz;
		impulseAngY += rz * lx - lz * rx;
		impulseAngZ += rx * ly - lx * ry;
	}

	//=========================================================================
	// Render visibility (skip distant cars)
	//=========================================================================

	public final void updateRenderVisibility() {
		// Camera position pulled back for culling
		float cx = CameraController.camera.x - 50 * CameraController.camera.dirX;
		float cz = CameraController.camera.z - 50 * CameraController.camera.dirZ;
		group.setRenderingEnable(false);

		float vx = posX - cx, vz = posZ - cz;
		float d = (float) Math.sqrt(vx * vx + vz * vz);
		float dot = (CameraController.camera.dirX * vx + CameraController.camera.dirZ * vz) / d;
		// 0.707 is about cos 45, so cars more than 45 degrees off the camera's direction or beyond
		// 1200 units are hidden. The camera point is pulled back 50 so cars near the camera stay
		// visible.
		if (dot > 0.707f && d < 1200)
			group.setRenderingEnable(true);
	}

	//=========================================================================
	// Car-car collision response (with collision normal)
	//=========================================================================
	private static float[] tmpForce = new float[4];
	private int contactTimer;

	public final void collideWith(Car o) {
		// world -> this car's local space
		Transform selfTrans = new Transform();
		// Inverse rotation after inverse translation maps world to this car's local frame.
		// Conjugating xyz inverts the unit quaternion.
		selfTrans.postRotateQuat(-quatX, -quatY, -quatZ, quatW);
		selfTrans.postTranslate(-posX, -posY, -posZ);
		// world -> this car's local space of the previous frame
		Transform prevTrans = new Transform();
		prevTrans.postRotateQuat(-prevQuatX, -prevQuatY, -prevQuatZ, prevQuatW);
		prevTrans.postTranslate(-prevPosX, -prevPosY, -prevPosZ);

		// other car's center in local space
		float[] otherCenter = {o.posX,o.posY,o.posZ,1};
		selfTrans.transform(otherCenter);

		float[] ppos = {0, 0, 0, 1};
		// Test each of the other car's points against this hull box
		for (int point = o.pointPositions.length>>2; point--> 0; ) {
			int i4 = (point << 2);

			float[] lpos = {o.pointPositions[0+i4], o.pointPositions[1+i4], o.pointPositions[2+i4], 1};
			selfTrans.transform(lpos);
			float px = lpos[0];
			float py = lpos[1];
			float pz = lpos[2];

			// The box bounds equal the hull extents: X from -8 to 8, Y from -2 to 6, Z from -12 to
			// 12.
			if (!(-8 <= px && px <= 8 && -2 <= py && py <= 6 && -12 <= pz && pz <= 12)) continue;

			float[] mCollisionNormal = {0, 0, 0, 1};
			float depth = 0;
			ppos[0] = o.prevPointPositions[0+i4];
			ppos[1] = o.prevPointPositions[1+i4];
			ppos[2] = o.prevPointPositions[2+i4];
			prevTrans.transform(ppos);

			float ppx=ppos[0], ppy=ppos[1], ppz=ppos[2];

			if (-8 <= ppx && ppx <= 8 &&
				-2 <= ppy && ppy <= 6 &&
				-12 <= ppz && ppz <= 12) {
				// already inside last frame: pick the face towards the other car
				float maxDot = -Float.MAX_VALUE;
				float valZ, valX, valY;
				// For a point already inside, the face is chosen on the axis where the point and
				// the other car's centre most agree in sign. depth is the distance to that face.
				if ((valZ = pz * otherCenter[2]) > maxDot) {
					maxDot = valZ;
					if (pz < 0) {
						mCollisionNormal[2] = -1;
						depth = pz - -12;
					} else {
						mCollisionNormal[2] = 1;
						depth = 12 - pz;
					}
				}
				if ((valX = px * otherCenter[0]) > maxDot) {
					maxDot = valX;
					mCollisionNormal[2] = 0;
					if (px < 0) {
						mCollisionNormal[0] = -1;
						depth = px - -8;
					} else {
						mCollisionNormal[0] = 1;
						depth = 8 - px;
					}
				}
				if ((valY = py * otherCenter[1]) > maxDot) {
					mCollisionNormal[0] = mCollisionNormal[2] = 0;
					if (py < 0) {
						mCollisionNormal[1] = -1;
						depth = py - -2;
					} else {
						mCollisionNormal[1] = 1;
						depth = 6 - py;
					}
				}
			} else {
				// entered this frame: the crossed faces give the normal
				if (ppx > 8) {
					depth = 8 - px;
					mCollisionNormal[0] += 1;
				}
				if (ppx < -8) {
					depth = px - -8;
					mCollisionNormal[0] -= 1;
				}
				if (ppy > 6) {
					depth = 6 - py;
					mCollisionNormal[1] += 1;
				}
				if (ppy < -2) {
					depth = py - -2;
					mCollisionNormal[1] -= 1;
				}
				if (ppz > 12) {
					depth = 12 - pz;
					mCollisionNormal[2] += 1;
				}
				if (ppz < -12) {
					depth = pz - -12;
					mCollisionNormal[2] -= 1;
				}
			}
			if (depth > 0) {
				// normal to world space
				orientation.transform(mCollisionNormal);
				applyCarImpulse(point, o, mCollisionNormal);
			}
		}
	}

	private void applyCarImpulse(int point, Car o, float[] normal) {
		// Collision point (world axis)
		float cx = o.pointPositions[point * 4 + 0];
		float cy = o.pointPositions[point * 4 + 1];
		float cz = o.pointPositions[point * 4 + 2];

		float nx = normal[0], ny = normal[1], nz = normal[2];

		// Offset from mass center to contact point (world axis)
		float rx1 = cx - posX;
		float ry1 = cy - posY;
		float rz1 = cz - posZ;

		float rx2 = cx - o.posX;
		float ry2 = cy - o.posY;
		float rz2 = cz - o.posZ;

		// Relative normal velocity
		float dota =
			-nx * (axisY * rz1 - ry1 * axisZ + velX)
			- ny * (axisZ * rx1 - rz1 * axisX + velY)
			- nz * (axisX * ry1 - rx1 * axisY + velZ)
			+ nx * (o.axisY * rz2 - ry2 * o.axisZ + o.velX)
			+ ny * (o.axisZ * rx2 - rz2 * o.axisX + o.velY)
			+ nz * (o.axisX * ry2 - rx2 * o.axisY + o.velZ);

		if (dota > 1f) return;

		float px, py, pz;
		float K1, K2;

		// this car K computation
		px = (ry1 * nz - ny * rz1);
		py = (rz1 * nx - nz * rx1);
		pz = (rx1 * ny - nx * ry1);
		tmpForce[0] = px;
		tmpForce[1] = py;
		tmpForce[2] = pz;
		inertiaTransform.transform(tmpForce);
		K1 = (nx * (tmpForce[1] * rz1 - ry1 * tmpForce[2]) + ny * (tmpForce[2] * rx1 - rz1 * tmpForce[0]) + nz * (tmpForce[0] * ry1 - rx1 * tmpForce[1]));

		// other car K computation
		px = (ry2 * nz - ny * rz2);
		py = (rz2 * nx - nz * rx2);
		pz = (rx2 * ny - nx * ry2);
		tmpForce[0] = px;
		tmpForce[1] = py;
		tmpForce[2] = pz;
		o.inertiaTransform.transform(tmpForce);

		K2 = (nx * (tmpForce[1] * rz2 - ry2 * tmpForce[2]) + ny * (tmpForce[2] * rx2 - rz2 * tmpForce[0]) + nz * (tmpForce[0] * ry2 - rx2 * tmpForce[1]));

		// A fixed bias of 20 instead of penetration keeps overlapping cars separating. Both
		// inverse masses are counted as 1 in total.
		float lambda = (20f - 1.3f * dota) / (1 + K1 + K2);
		if (lambda < 0) {
			lambda = 0;
		}

		collisionCount++;
		float lx = lambda * nx;
		float ly = lambda * ny;
		float lz = lambda * nz;
		// Update other car
		o.impulseX += lx * 0.5f;
		o.impulseY += ly * 0.5f;
		o.impulseZ += lz * 0.5f;
		o.impulseAngX += ry2 * lz - ly * rz2;
		o.impulseAngY += rz2 * lx - lz * rx2;
		o.impulseAngZ += rx2 * ly - lx * ry2;

		// Update this car
		impulseX -= lx * 0.5f;
		impulseY -= ly * 0.5f;
		impulseZ -= lz * 0.5f;
		impulseAngX -= ry1 * lz - ly * rz1;
		impulseAngY -= rz1 * lx - lz * rx1;
		impulseAngZ -= rx1 * ly - lx * ry1;
	}


	//=========================================================================
	// Reset
	//=========================================================================

	public final void reset(float x, float z, float heading) {
		crashed = false;
		// Clears lap and nearest-edge caches so the next search is a full scan from the new
		// position.
		currentNode = TrackScene.instance.findNode();
		flipped = false;
		posX = x;
		posZ = z;
		this.heading = heading;
		resetState();
		lapCount = 0;
		targetIndex = -1;
		drift = 0;
		nearestIndex = -1;
	}

	/**
	 * Release track references.
	 */
	public final void release() {
		currentNode = null;
		currentCell = null;
	}
}
