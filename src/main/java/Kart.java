/*
 * Simulates one kart as a rigid body on the track's triangle mesh and turns the result into
 * fixed-point matrices for MascotCapsule rendering. Physics runs in float position units;
 * multiplying by 6 gives the integer grid units used by track lookups, segments and the render
 * matrices. Each simulate call steps position, velocity, a unit orientation quaternion and the
 * angular state, resolves ground and stage-wall contacts of the model points, and then refreshes
 * gridPos and the integer matrices. updateWheels reads the heights and projected points left by
 * simulate to steer and place the wheels, collideWith adds kart-pair impulses to both karts'
 * correction sums, and render draws four wheels and the body.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public abstract class Kart implements Constants {
   /**
    * Set by setTextures and pushed onto the body figure for this variant on every render call.
    */
   private Texture[] textures;
   /**
    * Indexes both wheelOffsets and GameCanvas.figures; wheelOffsets has three rows, so
    * updateWheels can only index values 0 to 2.
    */
   public int variant = 0;
   public boolean inRange;
   /**
    * Only the sign matters to updateWheels. Positive drives steerAngle down toward -maxSteerAngle,
    * negative drives it up toward +maxSteerAngle, and zero lets it decay.
    */
   public int steerInput;
   public boolean offTrack;
   public float throttle;
   /**
    * Uses units where 4096 is a full turn, as the π/2048 radian conversion in updateWheels shows,
    * so the default limit of 512 is 45 degrees.
    */
   public int steerAngle;
   public int maxSteerAngle = 512;
   /**
    * Change of steerAngle per unit of the elapsed value passed to updateWheels.
    */
   public float steerRate = 1.1111112F;
   /**
    * When true, front drive force is multiplied by 1.6. simulate clears it once finishTime is set,
    * and placeAt clears it on reset.
    */
   public boolean gripped = false;
   /**
    * Works out to about 93.7, since the square root of 244 is about 15.62.
    */
   public static final float WHEEL_RADIUS = (float)Math.sqrt(244.0D) * 6.0F;
   private static Vector3D[] cornerOffsets;
   private Vector3D[] worldCorners;
   /**
    * Ten body-frame points in position units. Indices 0-3 are lower corners at z -2, 4-7 are upper
    * ones at z 6, and 8-9 are side midpoints. Ground contact tests the first four, or eight while
    * bouncing, and collideWith tests all ten.
    */
   public static float[][] modelPoints;
   /**
    * modelPoints rotated by orientation and moved to the kart position. prevPointPos keeps the
    * previous tick's values for the entry test in collideWith.
    */
   public float[][] pointPos = new float[10][3];
   public float[][] prevPointPos = new float[10][3];
   /**
    * The same points scaled by 1.2 about the centre and converted to grid units, used for triangle
    * lookup.
    */
   public float[][] projectedPoints = new float[10][3];
   /**
    * Ground height in grid units under each checked point. updateWheels reads entries 0-3.
    */
   public float[] surfaceHeights = new float[8];
   /**
    * Uses Util3D angle units, with 4096 per turn. It is rebuilt from the orientation each tick,
    * and resetState halves it to build the start quaternion.
    */
   public int heading;
   /**
    * Kept in position units; syncTransforms multiplies by 6 and truncates to get gridPos.
    */
   public float posX;
   public float posY;
   public float posZ;
   public float prevPosX;
   public float prevPosY;
   public float prevPosZ;
   /**
    * Added to the position scaled by 0.033 on each simulate call.
    */
   public float velX;
   public float velY;
   public float velZ;
   /**
    * Force accumulators. Contact code fills them after simulate has cleared them, so they change
    * velocity during the following simulate call.
    */
   private float accelX;
   private float accelY;
   private float accelZ;
   /**
    * Kept at unit length by simulate after each step. The prev copies hold the previous tick's
    * value for collideWith.
    */
   private float quatX;
   private float quatY;
   private float quatZ;
   private float quatW;
   private float prevQuatX;
   private float prevQuatY;
   private float prevQuatZ;
   private float prevQuatW;
   /**
    * Stepped from torque each tick. These values passed through worldMatrix give the local axis
    * rates used for point velocities and the quaternion step. Contact impulses add arm × impulse
    * here.
    */
   public float angVelX;
   public float angVelY;
   public float angVelZ;
   private float localAxisX;
   private float localAxisY;
   private float localAxisZ;
   /**
    * Cleared in simulate right after integration and refilled by contact code for the next call.
    */
   private float torqueX;
   private float torqueY;
   private float torqueZ;
   /**
    * Per-tick impulse sums. simulate clears them before its contact pass and, when there was at
    * least one contact, adds their average to velocity and angVel.
    */
   public float corrVelX;
   public float corrVelY;
   public float corrVelZ;
   public float corrAngX;
   public float corrAngY;
   public float corrAngZ;
   /**
    * Inverse of a fixed diagonal matrix, shared by all karts. It is placed between orientation and
    * its transpose to form each worldMatrix.
    */
   private static Transform3D modelScale;
   /**
    * Holds orientation × modelScale × orientation transpose and is rebuilt whenever orientation
    * changes. It maps angVel to the local axis rates and appears in every impulse denominator.
    */
   private Transform3D worldMatrix;
   /**
    * Float rotation built from the quaternion. bodyTransform is its integer copy scaled by 4096.
    */
   public Transform3D orientation;
   public Transform3D2 bodyTransform;
   /**
    * Steering rotation set by updateWheels. simulate applies it before orientation to give upDir
    * the steered direction.
    */
   private Transform3D wheelMatrix;
   /**
    * (0, -1, 0) turned by steering and body rotation. Its x and y are the drive direction of the
    * front wheels in applyWheelContact.
    */
   private float[] upDir;
   /**
    * Normal impulse last produced at each checked point. A positive entry counts as a contact in
    * simulate.
    */
   private float[] contactImpulses;
   /**
    * Truncated grid-unit copy of the position, used by segment search, proximity and wheel
    * placement.
    */
   public Vector3D gridPos;
   /**
    * bodyTransform plus gridPos as translation, used for the body draw. positionMatrix carries the
    * translation alone.
    */
   public Transform3D2 renderMatrix;
   public Transform3D2 positionMatrix;
   public float sinSteer;
   public Stage currentStage;
   private Triangle currentTriangle;
   /**
    * Counts every pair impulse from any kart, including impulses clamped to zero.
    */
   public static int collisionCount;
   public String name;
   public float trackDistance;
   /**
    * Stays negative until the kart finishes. While it is zero or more, simulate cuts throttle and
    * runs the finish handling.
    */
   public int finishTime;
   public int lapCount;
   public float segmentSide;
   /**
    * Last segment chosen by findSegmentIndex. A value of -1 means the next search has no preferred
    * candidate.
    */
   private int segmentIndex;
   /**
    * Counts ticks while bounceTimer is above zero. At 152 it either resets the kart onto a segment
    * or restarts the count.
    */
   private int airTime;
   /**
    * Grows by 5 per wall contact while under 200, so it tops out at 204, and falls by 1 per
    * simulate call.
    */
   public int collisionCooldown;
   /**
    * Set to 2 by a wall push or by orientation.zz dropping below -0.1, and decremented every tick.
    * While it is above zero, eight points are checked and airTime runs.
    */
   public int bounceTimer;
   /**
    * When true, a side force that hits its limit emits sparks at the matching worldCorners entry.
    */
   public boolean emitSparks;
   /**
    * False only when some checked point ended the last contact pass below its surface.
    */
   public boolean airborne;
   /**
    * One buffer shared by every Kart for cross products. Because it is static and mutable, physics
    * calls on different karts must not overlap.
    */
   private static float[] scratchVec;
   public static Figure kartFigure;
   /**
    * Set from forward speed and throttle in applyWheelContact. simulate adds it, scaled by
    * 1024/90, to wheelRotation each tick.
    */
   private float[] wheelSpinRate;
   public float[] wheelRotation;
   /**
    * Suspension offsets in grid units, kept between -3 and 9.
    */
   private float[] clampedOffsets;
   public Vector3D[] wheelPositions;
   public Transform3D2[] wheelMatrices;
   private Transform3D2 wheelYawMatrix;
   /**
    * Per variant, the x and y grid offsets of the four wheels. Entries 1 and 3 sit at negative x.
    */
   public static int[][][] wheelOffsets;

   static {
      modelPoints = new float[][]{{8.0F, -12.0F, -2.0F}, {-8.0F, -12.0F, -2.0F}, {-8.0F, 12.0F, -2.0F}, {8.0F, 12.0F, -2.0F}, {-6.0F, 10.0F, 6.0F}, {6.0F, 10.0F, 6.0F}, {6.0F, -10.0F, 6.0F}, {-6.0F, -10.0F, 6.0F}, {8.0F, 0.0F, 0.0F}, {-8.0F, 0.0F, 0.0F}};
      // The diagonal is inverted below, so modelScale holds reciprocals, for example 1/53.333 =
      // 0.01875 on Y.
      float[] scaleMatrix = new float[]{106.666664F, 0.0F, 0.0F, 0.0F, 53.333332F, 0.0F, 0.0F, 0.0F, 138.66667F};
      modelScale = new Transform3D();
      modelScale.set(scaleMatrix);
      modelScale.invert();
      // Four lower corners in grid units, used only to place sparks through worldCorners.
      cornerOffsets = new Vector3D[]{new Vector3D(48, -84, -12), new Vector3D(-48, -84, -12), new Vector3D(-48, 84, -12), new Vector3D(48, 84, -12)};
   }

   /**
    * Starts from the identity quaternion and builds worldMatrix and the local axis the same way
    * simulate does, so contact math has valid matrices before the first step. The kart begins
    * airborne with no cached segment or triangle.
    */
   public Kart() {
      this.worldMatrix = new Transform3D();
      this.orientation = new Transform3D();
      this.bodyTransform = new Transform3D2();
      this.wheelMatrix = new Transform3D();
      this.upDir = new float[3];
      this.contactImpulses = new float[8];
      this.gridPos = new Vector3D();
      this.renderMatrix = new Transform3D2();
      this.positionMatrix = new Transform3D2();
      this.currentTriangle = null;
      this.segmentIndex = -1;
      this.collisionCooldown = 0;
      this.emitSparks = false;
      this.airborne = true;
      this.wheelSpinRate = new float[4];
      this.wheelRotation = new float[4];
      this.clampedOffsets = new float[4];
      this.wheelYawMatrix = new Transform3D2();
      this.quatX = 0.0F;
      this.quatY = 0.0F;
      this.quatZ = 0.0F;
      this.quatW = 1.0F;
      this.orientation.setIdentity();
      this.worldMatrix.set(this.orientation);
      this.worldMatrix.multiply(modelScale);
      this.orientation.transpose();
      this.worldMatrix.multiply(this.orientation);
      this.orientation.transpose();
      // The angular state is still zero here, so the local axis also comes out as zero.
      scratchVec[0] = this.angVelX;
      scratchVec[1] = this.angVelY;
      scratchVec[2] = this.angVelZ;
      scratchVec = this.worldMatrix.transformVector(scratchVec);
      this.localAxisX = scratchVec[0];
      this.localAxisY = scratchVec[1];
      this.localAxisZ = scratchVec[2];
      this.worldCorners = new Vector3D[4];

      int i;
      // The worldCorners objects are created once here. updateWheels later overwrites their x, y
      // and z in place, so they must exist before its first call.
      for(i = cornerOffsets.length; i-- > 0; this.worldCorners[i] = this.bodyTransform.transform(cornerOffsets[i])) {
         ;
      }

      this.wheelPositions = new Vector3D[4];
      this.wheelMatrices = new Transform3D2[4];

      for(i = this.wheelPositions.length; i-- > 0; this.wheelMatrices[i].setIdentity()) {
         // This is only a placeholder. updateWheels replaces each entry with a freshly transformed
         // vector.
         this.wheelPositions[i] = new Vector3D(50, 50, 0);
         this.wheelMatrices[i] = new Transform3D2();
      }

   }

   public final void setTextures(int variant, Texture[] textures) {
      this.textures = textures;
      this.variant = variant;
   }

   /**
    * Returns the outer segment nearest gridPos whose squared distance is under 9,000,000 (3,000
    * grid units) and whose side value is negative. The previous match seeds the best without
    * re-checking those limits, so a new one must be strictly closer. The result is -1 only when no
    * previous match exists and nothing qualifies.
    */
   public final int findSegmentIndex() {
      Segment[] segments = Track.current.outerSegments;
      // Starts above any value that can qualify, since qualifying distances are under 9,000,000.
      float bestDistance = 2.14748365E9F;
      int best = -1;
      if (this.segmentIndex >= 0) {
         best = this.segmentIndex;
         bestDistance = segments[best].distanceSquared(this.gridPos.x, this.gridPos.y);
      }

      for(int index = segments.length; index-- > 0; ) {
         float distance = segments[index].distanceSquared(this.gridPos.x, this.gridPos.y);
         if (bestDistance > distance && distance < 9000000.0F && segments[index].side(this.gridPos.x, this.gridPos.y) < 0.0F) {
            bestDistance = distance;
            best = index;
         }
      }

      this.segmentIndex = best;
      return best;
   }

   public final void placeOnSegment() {
      // When no segment qualifies (−1), the kart is put back on the first one.
      int index = this.findSegmentIndex();
      Segment segment = Track.current.outerSegments[index < 0 ? 0 : index];
      float side = segment.side(this.gridPos.x, this.gridPos.y);
      // Moves from the segment origin along its direction by the signed side value, then divides
      // by 6 to turn grid units into position units. resetState then sets the height and clears
      // all motion.
      this.posX = (segment.x + side * segment.dirX) / 6.0F;
      this.posY = (segment.y + side * segment.dirY) / 6.0F;
      this.heading = TrigMath.angleUnits(-segment.dirX, segment.dirY);
      this.resetState();
   }

   /**
    * Places the kart 20 grid units above the triangle under it, or at height 10 when there is no
    * track or triangle. It clears motion and steering and rebuilds the quaternion as a turn about
    * Z by heading.
    */
   public final void resetState() {
      this.posZ = 10.0F;
      Track track = Track.current;
      if (track != null) {
         Triangle triangle;
         if ((triangle = track.findTriangle(this.posX * 6.0F, this.posY * 6.0F, null)) != null) {
            // Example: a surface at grid height 100 gives (100 + 20) / 6 = 20 position units.
            this.posZ = (triangle.heightAt(this.posX * 6.0F, this.posY * 6.0F) + 20.0F) * 0.16666667F;
         }
      }

      this.angVelZ = 0.0F;
      this.angVelY = 0.0F;
      this.angVelX = 0.0F;
      this.velZ = 0.0F;
      this.velY = 0.0F;
      this.velX = 0.0F;
      this.localAxisZ = 0.0F;
      this.localAxisY = 0.0F;
      this.localAxisX = 0.0F;
      this.accelZ = 0.0F;
      this.accelY = 0.0F;
      this.accelX = 0.0F;
      this.torqueZ = 0.0F;
      this.torqueY = 0.0F;
      this.torqueX = 0.0F;
      this.quatY = 0.0F;
      this.quatX = 0.0F;
      // Util3D takes 4096 per turn and returns 4096 for 1.0. A heading of 1024 gives half-angle
      // 512, and cos and sin both come out near 0.707.
      this.quatW = Util3D.cos(this.heading / 2) / 4096.0F;
      this.quatZ = Util3D.sin(this.heading / 2) / 4096.0F;
      this.steerAngle = 0;
      this.throttle = 0.0F;
      this.orientation.setQuaternion(this.quatX, this.quatY, this.quatZ, this.quatW);
   }

   /**
    * Call this after simulate, because it reads surfaceHeights, projectedPoints, bodyTransform and
    * gridPos from that step. It moves steerAngle toward the input, rebuilds wheelMatrix and
    * sinSteer, and recomputes worldCorners, wheelPositions and wheelMatrices in grid units.
    */
   public void updateWheels(int elapsed) {
      if (this.steerInput > 0) {
         // With steerRate 1.1111 and elapsed 100, each call moves about 111 units. From 0 the
         // clamp at -512 is reached on the fifth call (-444, then -555).
         this.steerAngle = (int)(this.steerAngle - this.steerRate * elapsed);
         if (this.steerAngle < -this.maxSteerAngle) {
            this.steerAngle = -this.maxSteerAngle;
         }
      } else if (this.steerInput < 0) {
         this.steerAngle = (int)(this.steerAngle + this.steerRate * elapsed);
         if (this.steerAngle > this.maxSteerAngle) {
            this.steerAngle = this.maxSteerAngle;
         }
      } else {
         // With no input the angle halves on each call and snaps to zero below 10, so 512 goes
         // 256, 128, 64, 32, 16, 8, 0.
         this.steerAngle /= 2;
         if (Math.abs(this.steerAngle) < 10) {
            this.steerAngle = 0;
         }
      }

      // 1024 units map to 90 degrees here, so the limit of 512 turns 45 degrees.
      this.wheelMatrix.setRotationZ(-this.steerAngle * 90.0F / 1024.0F);
      float angle = (float)(this.steerAngle * 3.141592653589793D / 2048.0D);
      this.sinSteer = (float)Math.sin(angle);

      int index;
      for(index = cornerOffsets.length; index-- > 0; ) {
         Vector3D corner = this.bodyTransform.transform(cornerOffsets[index]);
         this.worldCorners[index].x = this.gridPos.x + corner.x;
         this.worldCorners[index].y = this.gridPos.y + corner.y;
         this.worldCorners[index].z = this.gridPos.z + corner.z;
      }

      for(index = 4; index-- > 0; ) {
         // Gap between the ground and each lower corner, clamped to a travel of -3 to 9.
         this.clampedOffsets[index] = this.surfaceHeights[index] - this.projectedPoints[index][2];
         if (this.clampedOffsets[index] > 9.0F) {
            this.clampedOffsets[index] = 9.0F;
         }

         if (this.clampedOffsets[index] < -3.0F) {
            this.clampedOffsets[index] = -3.0F;
         }
      }

      Vector3D wheelOffset = new Vector3D();

      for(index = 4; index-- > 0; ) {
         // The suspension offset is truncated to an int for the z component.
         wheelOffset.set(wheelOffsets[this.variant][index][0], wheelOffsets[this.variant][index][1], (int)this.clampedOffsets[index]);
         this.wheelPositions[index] = this.bodyTransform.transform(wheelOffset);
         this.wheelPositions[index].x += this.gridPos.x;
         this.wheelPositions[index].y += this.gridPos.y;
         this.wheelPositions[index].z += this.gridPos.z;
      }

      Transform3D2 spinMatrix = new Transform3D2();

      for(index = this.wheelPositions.length; index-- > 0; this.wheelMatrices[index].m23 = this.wheelPositions[index].z) {
         this.wheelYawMatrix.setIdentity();
         // Only the front pair, 0 and 1, follows the steering. Wheels 1 and 3 add 2048, a half
         // turn, so the shared wheel figure is turned around on that side.
         int yaw = index < 2 ? -this.steerAngle : 0;
         if (index == 1 || index == 3) {
            yaw += 2048;
         }

         this.wheelYawMatrix.rotationZ(yaw);
         this.wheelMatrices[index].set(this.bodyTransform);
         this.wheelMatrices[index].mul(this.wheelYawMatrix);
         // The accumulated rotation is scaled by 1024/90 and truncated before it becomes the spin
         // about X.
         spinMatrix.rotationX((int)(this.wheelRotation[index] * 1024.0F / 90.0F));
         this.wheelMatrices[index].mul(spinMatrix);
         // The wheel centres become the translation. m23 is written in the loop's update clause.
         this.wheelMatrices[index].m03 = this.wheelPositions[index].x;
         this.wheelMatrices[index].m13 = this.wheelPositions[index].y;
      }

   }

   /**
    * Runs one physics tick. It snaps tiny values to zero, moves by the old velocity, re-poses the
    * points, applies last tick's forces with gravity and drag, steps the quaternion and angular
    * state, and gathers contacts. Averaged impulses are applied now, while contact forces wait for
    * the next call. It ends by syncing the integer matrices.
    */
   public void simulate() {
      // Any component smaller than 1.0E-4 in size becomes exactly zero, so tiny leftovers stop
      // moving the kart.
      if (this.angVelX < 1.0E-4F && this.angVelX > -1.0E-4F) {
         this.angVelX = 0.0F;
      }

      if (this.angVelY < 1.0E-4F && this.angVelY > -1.0E-4F) {
         this.angVelY = 0.0F;
      }

      if (this.angVelZ < 1.0E-4F && this.angVelZ > -1.0E-4F) {
         this.angVelZ = 0.0F;
      }

      if (this.velX < 1.0E-4F && this.velX > -1.0E-4F) {
         this.velX = 0.0F;
      }

      if (this.velY < 1.0E-4F && this.velY > -1.0E-4F) {
         this.velY = 0.0F;
      }

      if (this.velZ < 1.0E-4F && this.velZ > -1.0E-4F) {
         this.velZ = 0.0F;
      }

      this.prevPosX = this.posX;
      this.prevPosY = this.posY;
      this.prevPosZ = this.posZ;
      // Position uses a step of 0.033, velocity a step of 0.0165, the quaternion 0.01, and angular
      // state 0.033.
      this.posX += 0.033F * this.velX;
      this.posY += 0.033F * this.velY;
      this.posZ += 0.033F * this.velZ;

      for(int point = 0; point < 10; ++point) {
         this.prevPointPos[point][0] = this.pointPos[point][0];
         this.prevPointPos[point][1] = this.pointPos[point][1];
         this.prevPointPos[point][2] = this.pointPos[point][2];
         this.pointPos[point][0] = modelPoints[point][0];
         this.pointPos[point][1] = modelPoints[point][1];
         this.pointPos[point][2] = modelPoints[point][2];
         this.pointPos[point] = this.orientation.transformVector(this.pointPos[point]);
         // Only the projected copy is scaled by 1.2 before the ×6 grid conversion; pointPos keeps
         // the unscaled rotated offset.
         this.projectedPoints[point][0] = (this.pointPos[point][0] * 1.2F + this.posX) * 6.0F;
         this.projectedPoints[point][1] = (this.pointPos[point][1] * 1.2F + this.posY) * 6.0F;
         this.projectedPoints[point][2] = (this.pointPos[point][2] * 1.2F + this.posZ) * 6.0F;
         this.pointPos[point][0] += this.posX;
         this.pointPos[point][1] += this.posY;
         this.pointPos[point][2] += this.posZ;
      }

      // After finishing, grip and throttle are cut, and the player's camera leaves widescreen.
      if (this.finishTime >= 0) {
         this.gripped = false;
         if (this == BattleManager.player) {
            GameCanvas.camera.widescreen = false;
         }

         this.offTrack = false;
         this.throttle = 0.0F;
         Segment firstSegment = Track.current.outerSegments[0];
         // If this orientation test against the first segment's direction exceeds 0.7, a spin
         // torque is added and offTrack is set only above a horizontal speed of 40 (40² = 1600).
         // Otherwise offTrack is set at once.
         if (this.orientation.yy * firstSegment.dirY - this.orientation.yx * firstSegment.dirX > 0.7D) {
            this.torqueZ += 6000.0F;
            if (this.velX * this.velX + this.velY * this.velY > 1600.0F) {
               this.offTrack = true;
            }
         } else {
            this.offTrack = true;
         }
      }

      // Adds a gravity of 100 plus quadratic drag: velX 50 gives 50 × 50 × 0.002 = 5 against the
      // motion.
      this.accelZ -= 100.0F;
      this.torqueX -= this.angVelX * (this.angVelX < 0.0F ? -this.angVelX : this.angVelX) * 0.002F;
      this.torqueY -= this.angVelY * (this.angVelY < 0.0F ? -this.angVelY : this.angVelY) * 0.002F;
      this.torqueZ -= this.angVelZ * (this.angVelZ < 0.0F ? -this.angVelZ : this.angVelZ) * 0.002F;
      this.accelX -= this.velX * (this.velX < 0.0F ? -this.velX : this.velX) * 0.002F;
      this.accelY -= this.velY * (this.velY < 0.0F ? -this.velY : this.velY) * 0.002F;
      this.accelZ -= this.velZ * (this.velZ < 0.0F ? -this.velZ : this.velZ) * 0.002F;
      this.velX += 0.0165F * this.accelX;
      this.velY += 0.0165F * this.accelY;
      this.velZ += 0.0165F * this.accelZ;
      this.prevQuatX = this.quatX;
      this.prevQuatY = this.quatY;
      this.prevQuatZ = this.quatZ;
      this.prevQuatW = this.quatW;
      // integrate the orientation quaternion by the local angular velocity
      float crossX = this.localAxisY * this.quatZ - this.quatY * this.localAxisZ;
      float crossY = this.localAxisZ * this.quatX - this.quatZ * this.localAxisX;
      float crossZ = this.localAxisX * this.quatY - this.quatX * this.localAxisY;
      this.quatX += (crossX + this.localAxisX * this.quatW) * 0.01F;
      this.quatY += (crossY + this.localAxisY * this.quatW) * 0.01F;
      this.quatZ += (crossZ + this.localAxisZ * this.quatW) * 0.01F;
      this.quatW -= (this.localAxisX * this.quatX + this.localAxisY * this.quatY + this.localAxisZ * this.quatZ) * 0.01F;
      // Renormalizing keeps the quaternion at unit length, so orientation stays a pure rotation
      // and collideWith can invert it by negating x, y and z.
      float length = (float)Math.sqrt(this.quatX * this.quatX + this.quatY * this.quatY + this.quatZ * this.quatZ + this.quatW * this.quatW);
      this.quatX /= length;
      this.quatY /= length;
      this.quatZ /= length;
      this.quatW /= length;
      this.orientation.setQuaternion(this.quatX, this.quatY, this.quatZ, this.quatW);
      // angVel is stepped after the quaternion, so this tick's rotation used last tick's local
      // axis.
      this.angVelX += 0.033F * this.torqueX;
      this.angVelY += 0.033F * this.torqueY;
      this.angVelZ += 0.033F * this.torqueZ;
      this.worldMatrix.set(this.orientation);
      this.worldMatrix.multiply(modelScale);
      this.orientation.transpose();
      this.worldMatrix.multiply(this.orientation);
      this.orientation.transpose();
      scratchVec[0] = this.angVelX;
      scratchVec[1] = this.angVelY;
      scratchVec[2] = this.angVelZ;
      scratchVec = this.worldMatrix.transformVector(scratchVec);
      this.localAxisX = scratchVec[0];
      this.localAxisY = scratchVec[1];
      this.localAxisZ = scratchVec[2];
      // Clearing here means force and torque added later in this call by contact code are
      // integrated on the next call.
      this.torqueZ = 0.0F;
      this.torqueY = 0.0F;
      this.torqueX = 0.0F;
      this.accelZ = 0.0F;
      this.accelY = 0.0F;
      this.accelX = 0.0F;
      // Once the body has rolled so its z axis points below -0.1, a two-tick bounce window opens.
      if (this.orientation.zz < -0.1F) {
         this.bounceTimer = 2;
      }

      this.heading = TrigMath.angleUnits(this.orientation.yx, this.orientation.yy);
      this.upDir[0] = 0.0F;
      this.upDir[1] = -1.0F;
      this.upDir[2] = 0.0F;
      // steering is applied first, then the body rotation.
      this.upDir = this.orientation.transformVector(this.wheelMatrix.transformVector(this.upDir));
      if (this.bounceTimer > 0) {
         ++this.airTime;
         // airTime must reach 152. A kart slower than 20 horizontally (20² = 400) is put back on a
         // segment; a faster one just restarts the count.
         if (this.airTime > 151.51515F) {
            if (this.velX * this.velX + this.velY * this.velY < 400.0F) {
               this.placeOnSegment();
            } else {
               this.airTime = 0;
            }
         }
      } else {
         // Unless the two compared values are exactly equal, a torque of -1.32 × angVelY is added.
         // That removes about 4.4% of it at the next integration. The X branch below does the
         // same.
         if (this.pointPos[4][0] - this.pointPos[0][0] > this.angVelY * 0.01F || this.pointPos[4][0] - this.pointPos[0][0] < this.angVelY * 0.01F) {
            this.torqueY -= 1.3199999F * this.angVelY;
         }

         if (this.pointPos[0][1] - this.pointPos[4][1] > this.angVelX * 0.01F || this.pointPos[0][1] - this.pointPos[4][1] < this.angVelX * 0.01F) {
            this.torqueX -= 1.3199999F * this.angVelX;
         }

         this.airTime = 0;
      }

      // Correction values added to these fields since the last contact pass are dropped here.
      this.airborne = true;
      int contacts = 0;
      this.corrAngZ = 0.0F;
      this.corrAngY = 0.0F;
      this.corrAngX = 0.0F;
      this.corrVelZ = 0.0F;
      this.corrVelY = 0.0F;
      this.corrVelX = 0.0F;

      // Checks the four lower points normally and eight while bouncing. Points 8 and 9 are never
      // checked against the ground.
      for(int point = this.bounceTimer > 0 ? 8 : 4; point-- > 0; ) {
         Track track = Track.current;
         Triangle triangle = null;
         // The cached triangle is reused when it still contains the point, which avoids a track
         // search.
         if (this.currentTriangle != null && this.currentTriangle.containsPoint((int)this.projectedPoints[point][0], (int)this.projectedPoints[point][1])) {
            triangle = this.currentTriangle;
         }

         if (triangle == null) {
            triangle = track.findTriangle(this.projectedPoints[point][0], this.projectedPoints[point][1], this.currentStage);
         }

         // With no triangle under the point, the old one is kept, and the point is pushed off the
         // nearest neighbouring stage wall.
         if (triangle == null) {
            triangle = this.currentTriangle;
            if (this.currentStage != null) {
               // push the point back from the nearest neighbouring stage
               float[] normal = null;
               // Stage.bestDistance is static and reset here. The normal kept is the last non-null
               // result from the loop, and the depth passed on is capped at 5.
               Stage.bestDistance = Float.MAX_VALUE;

               for(int index = this.currentStage.neighbors.size(); index-- > 0; ) {
                  Stage stage = (Stage)this.currentStage.neighbors.elementAt(index);
                  float[] candidate;
                  if (!stage.empty && (candidate = stage.nearestWallNormal(this.projectedPoints[point][0], this.projectedPoints[point][1])) != null) {
                     normal = candidate;
                  }
               }

               if (Stage.bestDistance > 5.0F) {
                  Stage.bestDistance = 5.0F;
               }

               if (normal != null) {
                  this.applyContact(point, normal, Stage.bestDistance);
                  this.bounceTimer = 2;
               }
            }
         }

         // Stage and triangle caches follow the last point looked up.
         this.currentStage = triangle.stage;
         this.currentTriangle = triangle;
         this.surfaceHeights[point] = triangle.heightAt(this.projectedPoints[point][0], this.projectedPoints[point][1]);
         float depth;
         // Depth is the surface height in position units minus the point's z. A positive value
         // means the point is below ground.
         if ((depth = this.surfaceHeights[point] * 0.16666667F - this.pointPos[point][2]) > 0.0F) {
            this.airborne = false;
            this.applyWheelContact(point, triangle.normal, depth);
            if (this.contactImpulses[point] > 0.0F) {
               ++contacts;
            }
         }
      }

      if (this.bounceTimer > 0) {
         --this.bounceTimer;
      }

      if (this.collisionCooldown > 0) {
         --this.collisionCooldown;
      }

      // The sums are averaged: two contacts adding 10 to corrVelZ raise velZ by 5.
      if (contacts > 0) {
         this.velX += this.corrVelX / contacts;
         this.velY += this.corrVelY / contacts;
         this.velZ += this.corrVelZ / contacts;
         this.angVelX += this.corrAngX / contacts;
         this.angVelY += this.corrAngY / contacts;
         this.angVelZ += this.corrAngZ / contacts;
      }

      // Wheel rotation advances by spin rate × 1024/90 each tick.
      for(int wheel = this.wheelSpinRate.length; wheel-- > 0; this.wheelRotation[wheel] += this.wheelSpinRate[wheel] * 1024.0F / 90.0F) {
         ;
      }

      this.syncTransforms();
   }

   /**
    * Pushes one point off a stage wall by changing velocity and angVel directly rather than
    * through the correction sums. It also raises collisionCooldown.
    */
   private void applyContact(int point, float[] normal, float depth) {
      if (this.collisionCooldown < 200) {
         this.collisionCooldown += 5;
      }

      float normalX = normal[0];
      float normalY = normal[1];
      float normalZ = normal[2];
      float armX = this.pointPos[point][0] - this.posX;
      float armY = this.pointPos[point][1] - this.posY;
      float armZ = this.pointPos[point][2] - this.posZ;
      // approach is the normal part of the point velocity (linear plus local axis × arm). Above 1
      // the point is already leaving, so nothing is applied.
      float approach = normalX * (this.localAxisY * armZ - armY * this.localAxisZ + this.velX) + normalY * (this.localAxisZ * armX - armZ * this.localAxisX + this.velY) + normalZ * (this.localAxisX * armY - armX * this.localAxisY + this.velZ);
      if (approach > 1.0F) {
         return;
      }

      scratchVec[0] = armY * normalZ - normalY * armZ;
      scratchVec[1] = armZ * normalX - normalZ * armX;
      scratchVec[2] = armX * normalY - normalX * armY;
      scratchVec = this.worldMatrix.transformVector(scratchVec);
      // Example: with the arm parallel to the normal the angular term is 0. Depth 5 and approach
      // -2 give (75 + 2.1) / 0.5 = 154.2, raising velocity by 77.1 along the normal.
      float impulse = (depth * 15.0F - 1.05F * approach) / (0.5F + (normalX * (scratchVec[1] * armZ - armY * scratchVec[2]) + normalY * (scratchVec[2] * armX - armZ * scratchVec[0]) + normalZ * (scratchVec[0] * armY - armX * scratchVec[1])));
      if (impulse < 0.0F) {
         impulse = 0.0F;
      }

      float impulseX = impulse * normalX;
      float impulseY = impulse * normalY;
      float impulseZ = impulse * normalZ;
      this.velX += impulseX * 0.5F;
      this.velY += impulseY * 0.5F;
      this.velZ += impulseZ * 0.5F;
      this.angVelX += armY * impulseZ - impulseY * armZ;
      this.angVelY += armZ * impulseX - impulseZ * armX;
      this.angVelZ += armX * impulseY - impulseX * armY;
   }

   /**
    * Adds grip, drive and rolling forces of one contact point to the accumulators and a normal
    * impulse to the correction sums. It returns whether that impulse is positive, but simulate
    * reads contactImpulses instead.
    */
   private boolean applyWheelContact(int point, Vector3D normal, float depth) {
      float normalX = normal.x / 4096.0F;
      float normalY = normal.y / 4096.0F;
      float normalZ = normal.z / 4096.0F;
      float armX = this.pointPos[point][0] - this.posX;
      float armY = this.pointPos[point][1] - this.posY;
      float armZ = this.pointPos[point][2] - this.posZ;
      float pointVelX = this.localAxisY * armZ - armY * this.localAxisZ + this.velX;
      float pointVelY = this.localAxisZ * armX - armZ * this.localAxisX + this.velY;
      float pointVelZ = this.localAxisX * armY - armX * this.localAxisY + this.velZ;
      // the front wheels follow the steered direction
      float forwardX = point < 2 ? this.upDir[0] : this.orientation.yx;
      float forwardY = point < 2 ? this.upDir[1] : -this.orientation.yy;
      if (point < 4) {
         // Sideways speed of the contact point: the 2D cross product of its velocity with the
         // wheel direction.
         float lateral = pointVelX * forwardY - pointVelY * forwardX;
         float slip = Math.abs(TrigMath.angleDeg(lateral / (float)Math.sqrt(pointVelX * pointVelX + pointVelY * pointVelY), 1.0F));
         float grip;
         // Grip rises with slip up to 5, then falls linearly to 2.5 at slip 90. For example, slip
         // 47.5 gives (1 - 0.5 × 42.5 / 85) × 5 = 3.75.
         if (slip < 5.0F) {
            grip = slip;
         } else {
            grip = (1.0F - 0.5F * (slip - 5.0F) / 85.0F) * 5.0F;
         }

         float sideForce = lateral * 2.5F * grip;
         // Rear points 2-3 may push up to 112.5 and front points 75, both scaled by the normal's
         // z. A force over the limit is clamped and can throw sparks.
         float maxForce = (point > 1 ? 112.5F : 75.0F) * normalZ;
         if (sideForce > maxForce) {
            sideForce = maxForce;
            if (this.emitSparks) {
               SparkParticle.emit(point, this.worldCorners[point], pointVelX * 6.0F, pointVelY * 6.0F);
            }
         }

         if (sideForce < -maxForce) {
            sideForce = -maxForce;
            if (this.emitSparks) {
               SparkParticle.emit(point, this.worldCorners[point], pointVelX * 6.0F, pointVelY * 6.0F);
            }
         }

         float forwardSpeed = pointVelX * forwardX + pointVelY * forwardY;
         // Spin follows forward speed plus throttle, and stops entirely when offTrack is set.
         this.wheelSpinRate[point] = (forwardSpeed + this.throttle) * 0.2F;
         if (this.offTrack) {
            this.wheelSpinRate[point] = 0.0F;
         }

         // Side force acts across the wheel direction, and rolling resistance of 0.2 ×
         // forwardSpeed acts along it.
         float forceX = -forwardY * sideForce - forwardX * forwardSpeed * 0.2F;
         float forceY = forwardX * sideForce - forwardY * forwardSpeed * 0.2F;
         if (this.offTrack) {
            // offTrack braking removes twice the forward speed as acceleration.
            float along = forwardX * pointVelX + forwardY * pointVelY;
            this.accelX += -forwardX * along * 2.0F;
            this.accelY += -forwardY * along * 2.0F;
         } else if (point < 2 && this.throttle != 0.0F) {
            // Only the front points drive. Drive scales with how upright the body is
            // (orientation.zz) and falls to zero when the body is not upright.
            float drive = this.orientation.zz > 0.0F ? 30.0F * this.throttle * normalZ * this.orientation.zz : 0.0F;
            if (this.gripped) {
               forceX += forwardX * drive * 1.6F;
               forceY += forwardY * drive * 1.6F;
            } else {
               forceX += forwardX * drive;
               forceY += forwardY * drive;
            }
         }

         // Torque is arm × (forceX, forceY, 0).
         this.torqueX -= forceY * armZ;
         this.torqueY += armZ * forceX;
         this.torqueZ += armX * forceY - forceX * armY;
         this.accelX += forceX;
         this.accelY += forceY;
      } else {
         // Upper points 4-7, checked only while bouncing, get plain drag of five times their
         // horizontal velocity.
         float forceX = -pointVelX * 5.0F;
         float forceY = -pointVelY * 5.0F;
         this.torqueX -= forceY * armZ;
         this.torqueY += armZ * forceX;
         this.torqueZ += armX * forceY - forceX * armY;
         this.accelX += forceX;
         this.accelY += forceY;
      }

      float approach = normalX * pointVelX + normalY * pointVelY + normalZ * pointVelZ;
      if (approach > 1.0F) {
         this.contactImpulses[point] = 0.0F;
         return false;
      } else {
         scratchVec[0] = armY * normalZ - normalY * armZ;
         scratchVec[1] = armZ * normalX - normalZ * armX;
         scratchVec[2] = armX * normalY - normalX * armY;
         scratchVec = this.worldMatrix.transformVector(scratchVec);
         float angular = normalX * (scratchVec[1] * armZ - armY * scratchVec[2]) + normalY * (scratchVec[2] * armX - armZ * scratchVec[0]) + normalZ * (scratchVec[0] * armY - armX * scratchVec[1]);
         // Same impulse form as applyContact but with a bias of 1.3 on approach. The result goes
         // into the correction sums, which simulate averages over contacts.
         this.contactImpulses[point] = (depth * 15.0F - 1.3F * approach) / (0.5F + angular);
         if (this.contactImpulses[point] < 0.0F) {
            this.contactImpulses[point] = 0.0F;
         }

         float impulseX = this.contactImpulses[point] * normalX;
         float impulseY = this.contactImpulses[point] * normalY;
         float impulseZ = this.contactImpulses[point] * normalZ;
         this.corrVelX += impulseX * 0.5F;
         this.corrVelY += impulseY * 0.5F;
         this.corrVelZ += impulseZ * 0.5F;
         this.corrAngX += armY * impulseZ - impulseY * armZ;
         this.corrAngY += armZ * impulseX - impulseZ * armX;
         this.corrAngZ += armX * impulseY - impulseX * armY;
         return this.contactImpulses[point] > 0.0F;
      }
   }

   /**
    * inRange becomes true when gridPos lies within 7200 grid units of a point 300 units behind (x,
    * y) and within 45 degrees of dir (cosine 0.707), with dir treated as unit length. If gridPos
    * sits exactly on that point, the division gives NaN and inRange stays false.
    */
   public final void checkProximity(float x, float y, float dirX, float dirY) {
      float originX = x - dirX * 300.0F;
      float originY = y - dirY * 300.0F;
      this.inRange = false;
      float dx = this.gridPos.x - originX;
      float dy = this.gridPos.y - originY;
      float distance = (float)Math.sqrt(dx * dx + dy * dy);
      float facing = (dirX * dx + dirY * dy) / distance;
      if (facing > 0.707F && distance < 7200.0F) {
         this.inRange = true;
      }
   }

   public final void collideWith(Kart other) {
      Transform3D inverse = new Transform3D();
      // Negating x, y and z of the unit quaternion gives its inverse rotation, taking world
      // offsets into this kart's frame.
      inverse.setQuaternion(-this.quatX, -this.quatY, -this.quatZ, this.quatW);
      Transform3D prevInverse = new Transform3D();
      prevInverse.setQuaternion(-this.prevQuatX, -this.prevQuatY, -this.prevQuatZ, this.prevQuatW);
      float[] relative = inverse.transformVector(new float[]{other.posX - this.posX, other.posY - this.posY, other.posZ - this.posZ});
      float[] prevLocal = new float[3];

      for(int index = other.pointPos.length; index-- > 0; ) {
         float[] local = inverse.transformVector(new float[]{other.pointPos[index][0] - this.posX, other.pointPos[index][1] - this.posY, other.pointPos[index][2] - this.posZ});
         float localX = local[0];
         float localY = local[1];
         float localZ = local[2];
         // the other kart's point lies inside this kart's box
         if (-8.0F <= localX && 8.0F >= localX && 32.0F >= localY && -32.0F <= localY && 6.0F >= localZ && -2.0F <= localZ) {
            prevLocal[0] = other.prevPointPos[index][0] - this.prevPosX;
            prevLocal[1] = other.prevPointPos[index][1] - this.prevPosY;
            prevLocal[2] = other.prevPointPos[index][2] - this.prevPosZ;
            prevLocal = prevInverse.transformVector(prevLocal);
            float prevX = prevLocal[0];
            float prevY = prevLocal[1];
            float prevZ = prevLocal[2];
            float[] pushDir = new float[]{0.0F, 0.0F, 0.0F};
            float depth = 0.0F;
            // If the point was already inside last tick, the push axis is the one with the largest
            // product of the point's coordinate and the other kart's centre offset, tested Y, then
            // X, then Z. Example: localY 30 × 20 = 600 beats localX 4 × 5 = 20, so the push is +Y
            // with depth 2.
            if (-8.0F <= prevX && 8.0F >= prevX && 32.0F >= prevY && -32.0F <= prevY && 6.0F >= prevZ && -2.0F <= prevZ) {
               float best = -3.4028235E38F;
               float score;
               if ((score = localY * relative[1]) > best) {
                  best = score;
                  if (localY < 0.0F) {
                     pushDir[1] = -1.0F;
                     depth = localY - -32.0F;
                  } else {
                     pushDir[1] = 1.0F;
                     depth = 32.0F - localY;
                  }
               }

               if ((score = localX * relative[0]) > best) {
                  best = score;
                  pushDir[1] = 0.0F;
                  if (localX < 0.0F) {
                     pushDir[0] = -1.0F;
                     depth = localX - -8.0F;
                  } else {
                     pushDir[0] = 1.0F;
                     depth = 8.0F - localX;
                  }
               }

               if ((score = localZ * relative[2]) > best) {
                  pushDir[0] = pushDir[1] = 0.0F;
                  if (localZ < 0.0F) {
                     pushDir[2] = -1.0F;
                     depth = localZ - -2.0F;
                  } else {
                     pushDir[2] = 1.0F;
                     depth = 6.0F - localZ;
                  }
               }
            } else {
               // If the point entered this tick, it is pushed toward each side it was outside of
               // before. Several axes can add up, and depth comes from the last matching axis.
               if (prevX > 8.0F) {
                  depth = 8.0F - localX;
                  ++pushDir[0];
               }

               if (prevX < -8.0F) {
                  depth = localX - -8.0F;
                  --pushDir[0];
               }

               if (prevY > 32.0F) {
                  depth = 32.0F - localY;
                  ++pushDir[1];
               }

               if (prevY < -32.0F) {
                  depth = localY - -32.0F;
                  --pushDir[1];
               }

               if (prevZ > 6.0F) {
                  depth = 6.0F - localZ;
                  ++pushDir[2];
               }

               if (prevZ < -2.0F) {
                  depth = localZ - -2.0F;
                  --pushDir[2];
               }
            }

            // The push direction is rotated back into world space before the impulse.
            this.applyPairImpulse(index, other, this.orientation.transformVector(pushDir), depth);
         }
      }

   }

   /**
    * Applies equal and opposite impulses at a point of the other kart. The denominator holds both
    * karts' 0.5 linear terms plus each one's angular term, with a bias of 5 × depth. The other
    * kart is pushed along the normal and this one against it, both through the correction sums.
    */
   private void applyPairImpulse(int point, Kart other, float[] normal, float depth) {
      float worldX = other.pointPos[point][0];
      float worldY = other.pointPos[point][1];
      float worldZ = other.pointPos[point][2];
      float armX = worldX - this.posX;
      float armY = worldY - this.posY;
      float armZ = worldZ - this.posZ;
      float otherArmX = worldX - other.posX;
      float otherArmY = worldY - other.posY;
      float otherArmZ = worldZ - other.posZ;
      float pointVelX = this.localAxisY * armZ - armY * this.localAxisZ + this.velX;
      float pointVelY = this.localAxisZ * armX - armZ * this.localAxisX + this.velY;
      float pointVelZ = this.localAxisX * armY - armX * this.localAxisY + this.velZ;
      float otherVelX = other.localAxisY * otherArmZ - otherArmY * other.localAxisZ + other.velX;
      float otherVelY = other.localAxisZ * otherArmX - otherArmZ * other.localAxisX + other.velY;
      float otherVelZ = other.localAxisX * otherArmY - otherArmX * other.localAxisY + other.velZ;
      float approach = -normal[0] * pointVelX - normal[1] * pointVelY - normal[2] * pointVelZ + normal[0] * otherVelX + normal[1] * otherVelY + normal[2] * otherVelZ;
      if (approach > 1.0F) {
         return;
      } else {
         scratchVec[0] = armY * normal[2] - normal[1] * armZ;
         scratchVec[1] = armZ * normal[0] - normal[2] * armX;
         scratchVec[2] = armX * normal[1] - normal[0] * armY;
         scratchVec = this.worldMatrix.transformVector(scratchVec);
         float angular = normal[0] * (scratchVec[1] * armZ - armY * scratchVec[2]) + normal[1] * (scratchVec[2] * armX - armZ * scratchVec[0]) + normal[2] * (scratchVec[0] * armY - armX * scratchVec[1]);
         scratchVec[0] = otherArmY * normal[2] - normal[1] * otherArmZ;
         scratchVec[1] = otherArmZ * normal[0] - normal[2] * otherArmX;
         scratchVec[2] = otherArmX * normal[1] - normal[0] * otherArmY;
         scratchVec = other.worldMatrix.transformVector(scratchVec);
         float impulse = (5.0F * depth - 1.3F * approach) / (1.0F + angular + (normal[0] * (scratchVec[1] * otherArmZ - otherArmY * scratchVec[2]) + normal[1] * (scratchVec[2] * otherArmX - otherArmZ * scratchVec[0]) + normal[2] * (scratchVec[0] * otherArmY - otherArmX * scratchVec[1])));
         if (impulse < 0.0F) {
            impulse = 0.0F;
         }

         float impulseX = impulse * normal[0];
         float impulseY = impulse * normal[1];
         float impulseZ = impulse * normal[2];
         ++collisionCount;
         other.corrVelX += impulseX * 0.5F;
         other.corrVelY += impulseY * 0.5F;
         other.corrVelZ += impulseZ * 0.5F;
         other.corrAngX += otherArmY * impulseZ - impulseY * otherArmZ;
         other.corrAngY += otherArmZ * impulseX - impulseZ * otherArmX;
         other.corrAngZ += otherArmX * impulseY - impulseX * otherArmY;
         this.corrVelX -= impulseX * 0.5F;
         this.corrVelY -= impulseY * 0.5F;
         this.corrVelZ -= impulseZ * 0.5F;
         this.corrAngX -= armY * impulseZ - impulseY * armZ;
         this.corrAngY -= armZ * impulseX - impulseZ * armX;
         this.corrAngZ -= armX * impulseY - impulseX * armY;
      }
   }

   public final void placeAt(float x, float y, int heading) {
      // These resets apply to every kart, while simulate changes the camera only for the player.
      this.offTrack = false;
      Camera camera = GameCanvas.camera;
      this.gripped = false;
      camera.widescreen = false;
      // x and y arrive in grid units and are divided by 6.
      this.posX = x * 0.16666667F;
      this.posY = y * 0.16666667F;
      this.heading = heading;
      this.resetState();
      this.lapCount = 0;
      // finishTime −1 turns off the first-segment orientation check in simulate. segmentIndex −1
      // makes the next search a full scan.
      this.finishTime = -1;
      this.segmentIndex = -1;
      this.trackDistance = 0.0F;
   }

   /**
    * Drops the cached stage and triangle, so the next contact pass searches the track with no
    * stage hint.
    */
   public final void clearSegmentRefs() {
      this.currentStage = null;
      this.currentTriangle = null;
   }

   /**
    * Truncates the position to gridPos and copies orientation into bodyTransform at 4096 per 1.0,
    * so orientation.xx 0.5 becomes 2048. The render and position matrices then take gridPos as
    * translation.
    */
   private void syncTransforms() {
      this.gridPos.x = (int)(this.posX * 6.0F);
      this.gridPos.y = (int)(this.posY * 6.0F);
      this.gridPos.z = (int)(this.posZ * 6.0F);
      this.bodyTransform.m00 = (int)(this.orientation.xx * 4096.0F);
      this.bodyTransform.m01 = (int)(this.orientation.xy * 4096.0F);
      this.bodyTransform.m02 = (int)(this.orientation.xz * 4096.0F);
      this.bodyTransform.m10 = (int)(this.orientation.yx * 4096.0F);
      this.bodyTransform.m11 = (int)(this.orientation.yy * 4096.0F);
      this.bodyTransform.m12 = (int)(this.orientation.yz * 4096.0F);
      this.bodyTransform.m20 = (int)(this.orientation.zx * 4096.0F);
      this.bodyTransform.m21 = (int)(this.orientation.zy * 4096.0F);
      this.bodyTransform.m22 = (int)(this.orientation.zz * 4096.0F);
      this.renderMatrix.set(this.bodyTransform);
      this.renderMatrix.m03 = this.gridPos.x;
      this.renderMatrix.m13 = this.gridPos.y;
      this.renderMatrix.m23 = this.gridPos.z;
      this.positionMatrix.setIdentity();
      this.positionMatrix.m03 = this.gridPos.x;
      this.positionMatrix.m13 = this.gridPos.y;
      this.positionMatrix.m23 = this.gridPos.z;
   }

   /**
    * Must run before render, which draws kartFigure once per wheel matrix.
    */
   public static void loadKartModel() throws Exception {
      kartFigure = TextureLoader.loadFigure(65578);
   }

   public void render(Graphics3D g3d) {
      Camera camera = GameCanvas.camera;
      Effect3D effect = GameCanvas.effect;
      g3d.renderFigure(kartFigure, 88, 110, camera.buildLayout(this.wheelMatrices[0]), effect);
      g3d.renderFigure(kartFigure, 88, 110, camera.buildLayout(this.wheelMatrices[1]), effect);
      g3d.renderFigure(kartFigure, 88, 110, camera.buildLayout(this.wheelMatrices[2]), effect);
      g3d.renderFigure(kartFigure, 88, 110, camera.buildLayout(this.wheelMatrices[3]), effect);
      // One figure per variant is stored in GameCanvas.figures, so karts with the same variant
      // share it. Each kart's textures are therefore set just before its own draw.
      GameCanvas.figures[this.variant].setTexture(this.textures);
      g3d.renderFigure(GameCanvas.figures[this.variant], 88, 110, camera.buildLayout(this.renderMatrix), effect);
   }

   static {
      // Static initializers run in order before any constructor, so scratchVec and wheelOffsets
      // are ready when a Kart is built.
      collisionCount = 0;
      scratchVec = new float[3];
      wheelOffsets = new int[][][]{{{37, -75}, {-38, -75}, {37, 71}, {-38, 71}}, {{37, -72}, {-38, -72}, {37, 72}, {-38, 72}}, {{32, -70}, {-32, -70}, {33, 54}, {-33, 54}}};
   }
}
