/*
 * Animates a showcase of one figure on a moving body. Each render call first runs the fixed 33 ms
 * physics steps owed by elapsed time, then aims the camera from five drifting angles. stepPhysics
 * moves a rigid body on four corner contacts over a random-walk ground height, keeps its attitude
 * as a unit quaternion and a float matrix, and also steers the camera angles toward random
 * targets. render turns that attitude and the body height into the fixed-point viewMatrix, which
 * places the figure and, lowered by each wheel's suspension drop, every wheel.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

/**
 * Renders the selected figure plus one kartFigure per wheelOffsets row. It is driven by a fixed-step
 * rigid-body simulation and a camera whose five angles drift toward random targets. All state is
 * static, and init() must run before render() because it creates the camera.
 */
public final class SceneRenderer {
  /**
   * Ground height under each of the four corners: stepPhysics random-walks entries 0 and 1 within
   * ±2 and feeds them to 2 and 3 two steps later, and render turns the gap to each corner's height
   * into a wheel drop.
   */
  public static float[] wheelTravel;
  /**
   * Delay buffer for corners 2 and 3, holding the front corner's height from the previous step.
   */
  public static float[] prevWheelTravel;
  /**
   * rollRate, pitchRate and angularVelZ are rotational state integrated from accelerations and
   * contact impulses; stepPhysics maps them through the world inverse inertia to get spinX..spinZ,
   * so they act as angular momentum rather than angular velocity.
   */
  public static float rollRate;
  public static float pitchRate;
  public static float angularVelZ;
  /**
   * Height of the body above its rest position, in baseCorners units; render scales it by 6 into
   * the viewMatrix translation.
   */
  public static float offsetZ;
  public static float verticalVelocity;
  /**
   * forceSum, forceX, forceY and forceZ hold the sums of contact impulses, vertical and the two
   * torque parts, and are cleared before each contact pass; no contact adds to forceZ.
   */
  public static float forceSum;
  public static float forceX;
  public static float forceY;
  public static float forceZ;
  private static Effect3D effect;
  private static Camera camera;
  private static Transform3D2 transform;
  /**
   * Body corners in the body's own frame, a 16 by 24 rectangle 2 units below the origin; each step
   * rotates them into wheelPos.
   */
  private static float[][] baseCorners;
  /**
   * Camera angles in degrees: entries 0 and 3 turn about Z, 1 and 4 about X, and 2 is a distance
   * scaled by 6. Each chases the matching targetAngles entry using angularSpeeds and
   * angularAccels.
   */
  private static float[] angles = new float[5];
  private static float[] targetAngles = new float[5];
  private static float[] angularSpeeds = new float[5];
  private static float[] angularAccels = new float[5];
  /**
   * Per-angle factor on both the applied speed and its limit, e.g. angle 0's speed is capped at
   * ±200 and it turns at most 200 * 0.2 = 40 degrees per second.
   */
  private static float[] dampings = {0.2F, 0.17F, 0.04F, 0.04F, 0.04F};
  /**
   * Wheel roll in degrees, growing by 30 each physics step and applied to every wheel as an X
   * rotation.
   */
  private static float spin = 0.0F;
  private static Transform3D bodyRot = new Transform3D();
  /**
   * Inverse of the diagonal inertia set in the static block; fixed after that.
   */
  private static Transform3D inertia = new Transform3D();
  /**
   * Body orientation as a float rotation matrix, rebuilt from the quaternion each step.
   */
  private static Transform3D attitude = new Transform3D();
  /**
   * Fixed-point copy of attitude plus the height offset, with 4096 meaning 1.0; shared by the body
   * draw and every wheel.
   */
  private static Transform3D2 viewMatrix;
  /**
   * World-space corner positions for the current step, refreshed at the start of stepPhysics.
   */
  private static float[][] wheelPos;
  private static float verticalAccel;
  private static float angAccelX;
  private static float angAccelY;
  private static float angAccelZ;
  /**
   * quatX..quatW form the orientation quaternion, brought back to unit length each step; W is 1 at
   * rest.
   */
  private static float quatX;
  private static float quatY;
  private static float quatZ;
  private static float quatW;
  /**
   * spinX..spinZ are the world angular velocity, derived from the rotational state through the
   * world inverse inertia.
   */
  private static float spinX;
  private static float spinY;
  private static float spinZ;
  private static float[] contactForce;
  private static float[] tmpVec;
  /**
   * Milliseconds not yet simulated, carried into the next render; at most 33 once render has run.
   */
  private static int accumMs;


  static {
    SceneRenderer.transform = new Transform3D2();
    SceneRenderer.wheelPos = new float[4][3];
    SceneRenderer.wheelTravel = new float[4];
    SceneRenderer.prevWheelTravel = new float[4];
    SceneRenderer.contactForce = new float[4];
    SceneRenderer.tmpVec = new float[4];
    final float[][] baseCorners = new float[4][];
    baseCorners[0] = new float[] { 8.0f, -12.0f, -2.0f };
    baseCorners[1] = new float[] { -8.0f, -12.0f, -2.0f };
    baseCorners[2] = new float[] { -8.0f, 12.0f, -2.0f };
    baseCorners[3] = new float[] { 8.0f, 12.0f, -2.0f };
    SceneRenderer.baseCorners = baseCorners;
    SceneRenderer.viewMatrix = new Transform3D2();
    final float[] values = new float[9];
    values[0] = 106.666664f;
    values[4] = 53.333332f;
    values[8] = 138.66667f;
    // The three diagonal entries form the body's inertia; inverting once here lets each step apply
    // it by multiplying only.
    SceneRenderer.inertia.set(values);
    SceneRenderer.inertia.invert();
    // One shared effect lit from a fixed direction, used for the body and every wheel.
    SceneRenderer.effect = new Effect3D(null, 0, true, null);
    final Vector3D direction = new Vector3D(-3511, 731, 878);
    final Light light = new Light(direction, 2048, 4096);
    SceneRenderer.effect.setLight(light);
  }

  public static void render(final Graphics graphics, final Graphics3D graphics3D, final int elapsedMs) {
    int pendingMs = elapsedMs + SceneRenderer.accumMs;
    // cap the backlog, then advance the physics in fixed 33 ms steps
    if (pendingMs > 200) {
      pendingMs = 200;
    }
    // Example: 100 ms pending runs steps at 100, 67 and 34, carrying 1 ms over; the 200 ms cap
    // limits a long stall to six steps, so the simulation falls behind rather than working off a
    // backlog.
    while (pendingMs > 33.0f) {
      stepPhysics();
      pendingMs = (int) (pendingMs - 33.0f);
    }
    SceneRenderer.accumMs = pendingMs;
    // Each degree value becomes 1024 units per 90 degrees, e.g. 45 becomes 512, and rotateX adds
    // 1024 to tip the view a quarter turn; every call applies after the earlier ones, so their
    // order shapes the orbit.
    SceneRenderer.transform.setIdentity();
    SceneRenderer.transform.translate(0, 0, -42);
    SceneRenderer.transform.rotateZ((int) (SceneRenderer.angles[0] * 1024.0f / 90.0f));
    SceneRenderer.transform.rotateX((int) (-SceneRenderer.angles[1] * 1024.0f / 90.0f) + 1024);
    SceneRenderer.transform.translate(0, 0, (int) (SceneRenderer.angles[2] * 6.0f));
    SceneRenderer.transform.rotateZ((int) (SceneRenderer.angles[3] * 1024.0f / 90.0f));
    SceneRenderer.transform.rotateX((int) (SceneRenderer.angles[4] * 1024.0f / 90.0f));
    SceneRenderer.camera.setTransform(SceneRenderer.transform);
    // Scale the float attitude into micro3d fixed point, where 1.0 becomes 4096.
    SceneRenderer.viewMatrix.m00 = (int) (SceneRenderer.attitude.xx * 4096.0f);
    SceneRenderer.viewMatrix.m01 = (int) (SceneRenderer.attitude.xy * 4096.0f);
    SceneRenderer.viewMatrix.m02 = (int) (SceneRenderer.attitude.xz * 4096.0f);
    SceneRenderer.viewMatrix.m10 = (int) (SceneRenderer.attitude.yx * 4096.0f);
    SceneRenderer.viewMatrix.m11 = (int) (SceneRenderer.attitude.yy * 4096.0f);
    SceneRenderer.viewMatrix.m12 = (int) (SceneRenderer.attitude.yz * 4096.0f);
    SceneRenderer.viewMatrix.m20 = (int) (SceneRenderer.attitude.zx * 4096.0f);
    SceneRenderer.viewMatrix.m21 = (int) (SceneRenderer.attitude.zy * 4096.0f);
    SceneRenderer.viewMatrix.m22 = (int) (SceneRenderer.attitude.zz * 4096.0f);
    SceneRenderer.viewMatrix.m03 = 0;
    SceneRenderer.viewMatrix.m13 = 0;
    // Only the height offset moves the body; X and Y translation stay zero.
    SceneRenderer.viewMatrix.m23 = (int) (SceneRenderer.offsetZ * 6.0f);
    graphics.setColor(5927820);
    // Clear the whole 176 by 220 area; the 88, 110 used for every draw is its centre.
    graphics.fillRect(0, 0, 176, 220);
    try {
      // If binding fails, the frame shows only the cleared background.
      graphics3D.bind(graphics);
    } catch (Exception ex) {
      return;
    }
    graphics3D.renderFigure(GameCanvas.figures[GameCanvas.selectedFigure], 88, 110, SceneRenderer.camera.buildLayout(SceneRenderer.viewMatrix), SceneRenderer.effect);
    final Figure kartFigure = PlayerKart.kartFigure;
    final Transform3D2 rotationX = new Transform3D2();
    final int[][] partPoints = PlayerKart.wheelOffsets[GameCanvas.selectedFigure];
    final Vector3D offset = new Vector3D();
    final Transform3D2 rotationZ = new Transform3D2();
    final Transform3D2 wheelMatrix = new Transform3D2();
    // One wheel per row of the selected figure's offset table, walked from last to first.
    int i = partPoints.length;
    while (--i >= 0) {
      // Drop is the gap between ground height and corner, scaled by 6 and clamped to -3..9; e.g.
      // ground 1 with the corner at -2 gives 18, clamped to 9.
      int drop = (int) ((SceneRenderer.wheelTravel[i] - SceneRenderer.wheelPos[i][2]) * 6.0f);
      if (drop > 9) {
        drop = 9;
      }
      if (drop < -3.0f) {
        drop = -3;
      }
      offset.set(partPoints[i][0], partPoints[i][1], drop);
      // The wheel centre goes through the body matrix, so wheels move and tilt with the body.
      final Vector3D position = SceneRenderer.viewMatrix.transform(offset);
      rotationZ.setIdentity();
      // Wheels 1 and 3 are turned half a turn, 2048 of 4096, about Z so they face the other side.
      if (i == 1 || i == 3) {
        rotationZ.rotationZ(2048);
      }
      wheelMatrix.setIdentity();
      // Body orientation, then the side flip, then the roll; the translation is then overwritten
      // with the transformed centre.
      wheelMatrix.set(SceneRenderer.viewMatrix);
      wheelMatrix.mul(rotationZ);
      rotationX.rotationX((int) (SceneRenderer.spin * 1024.0f / 90.0f));
      wheelMatrix.mul(rotationX);
      wheelMatrix.m03 = position.x;
      wheelMatrix.m13 = position.y;
      wheelMatrix.m23 = position.z;
      graphics3D.renderFigure(kartFigure, 88, 110, SceneRenderer.camera.buildLayout(wheelMatrix), SceneRenderer.effect);
    }
    graphics3D.flush();
    graphics3D.release(graphics);
  }

  /**
   * Advances one 33 ms step: body height, corner positions, gravity and drag, orientation, ground
   * contacts, and finally the camera angles.
   */
  private static void stepPhysics() {
    // Height uses the vertical velocity from before this step's forces.
    SceneRenderer.offsetZ += SceneRenderer.verticalVelocity * 0.033f;
    for (int i = 0; i < 4; ++i) {
      SceneRenderer.wheelPos[i][0] = SceneRenderer.baseCorners[i][0];
      SceneRenderer.wheelPos[i][1] = SceneRenderer.baseCorners[i][1];
      SceneRenderer.wheelPos[i][2] = SceneRenderer.baseCorners[i][2];
      // Rotate the rest corner into world space, then lift it by the body height.
      SceneRenderer.wheelPos[i] = SceneRenderer.attitude.transformVector(SceneRenderer.wheelPos[i]);
      SceneRenderer.wheelPos[i][2] += SceneRenderer.offsetZ;
    }
    // Gravity of 100 downward, then quadratic drag on each rate of |v| * v * 0.002, e.g. a rate of
    // 10 gains -0.2.
    SceneRenderer.verticalAccel -= 100.0f;
    SceneRenderer.angAccelX -= (SceneRenderer.rollRate < 0.0f ? (-SceneRenderer.rollRate) : SceneRenderer.rollRate) * SceneRenderer.rollRate * 0.002f;
    SceneRenderer.angAccelY -= (SceneRenderer.pitchRate < 0.0f ? (-SceneRenderer.pitchRate) : SceneRenderer.pitchRate) * SceneRenderer.pitchRate * 0.002f;
    SceneRenderer.angAccelZ -= (SceneRenderer.angularVelZ < 0.0f ? (-SceneRenderer.angularVelZ) : SceneRenderer.angularVelZ) * SceneRenderer.angularVelZ * 0.002f;
    SceneRenderer.verticalAccel -= (SceneRenderer.verticalVelocity < 0.0f ? (-SceneRenderer.verticalVelocity) : SceneRenderer.verticalVelocity) * SceneRenderer.verticalVelocity * 0.002f;
    // Vertical velocity takes only half of this step's acceleration.
    SceneRenderer.verticalVelocity += SceneRenderer.verticalAccel * 0.033f / 2.0f;
    // integrate the orientation quaternion with the current spin
    final float crossX = SceneRenderer.spinY * SceneRenderer.quatZ - SceneRenderer.quatY * SceneRenderer.spinZ;
    final float crossY = SceneRenderer.spinZ * SceneRenderer.quatX - SceneRenderer.quatZ * SceneRenderer.spinX;
    final float crossZ = SceneRenderer.spinX * SceneRenderer.quatY - SceneRenderer.quatX * SceneRenderer.spinY;
    SceneRenderer.quatX += (crossX + SceneRenderer.spinX * SceneRenderer.quatW) * 0.01f;
    SceneRenderer.quatY += (crossY + SceneRenderer.spinY * SceneRenderer.quatW) * 0.01f;
    SceneRenderer.quatZ += (crossZ + SceneRenderer.spinZ * SceneRenderer.quatW) * 0.01f;
    SceneRenderer.quatW -= (SceneRenderer.spinX * SceneRenderer.quatX + SceneRenderer.spinY * SceneRenderer.quatY + SceneRenderer.spinZ * SceneRenderer.quatZ) * 0.01f;
    // Renormalising keeps rounding in the additive update from scaling the attitude matrix.
    final float length = (float) Math.sqrt(SceneRenderer.quatX * SceneRenderer.quatX + SceneRenderer.quatY * SceneRenderer.quatY + SceneRenderer.quatZ * SceneRenderer.quatZ + SceneRenderer.quatW * SceneRenderer.quatW);
    SceneRenderer.quatX /= length;
    SceneRenderer.quatY /= length;
    SceneRenderer.quatZ /= length;
    SceneRenderer.quatW /= length;
    SceneRenderer.attitude.setQuaternion(SceneRenderer.quatX, SceneRenderer.quatY, SceneRenderer.quatZ, SceneRenderer.quatW);
    SceneRenderer.rollRate += SceneRenderer.angAccelX * 0.033f;
    SceneRenderer.pitchRate += SceneRenderer.angAccelY * 0.033f;
    SceneRenderer.angularVelZ += SceneRenderer.angAccelZ * 0.033f;
    // bodyRot becomes attitude times inverse inertia times attitude transposed, the inverse
    // inertia in world axes; transposing attitude twice restores it in place.
    SceneRenderer.bodyRot.set(SceneRenderer.attitude);
    SceneRenderer.bodyRot.multiply(SceneRenderer.inertia);
    SceneRenderer.attitude.transpose();
    SceneRenderer.bodyRot.multiply(SceneRenderer.attitude);
    SceneRenderer.attitude.transpose();
    SceneRenderer.tmpVec[0] = SceneRenderer.rollRate;
    SceneRenderer.tmpVec[1] = SceneRenderer.pitchRate;
    SceneRenderer.tmpVec[2] = SceneRenderer.angularVelZ;
    // Spin is the rotational state mapped through that world inverse inertia.
    SceneRenderer.tmpVec = SceneRenderer.bodyRot.transformVector(SceneRenderer.tmpVec);
    SceneRenderer.spinX = SceneRenderer.tmpVec[0];
    SceneRenderer.spinY = SceneRenderer.tmpVec[1];
    SceneRenderer.spinZ = SceneRenderer.tmpVec[2];
    // Accelerations are one-step accumulators, so each step starts them from zero before adding
    // gravity and drag.
    SceneRenderer.angAccelX = SceneRenderer.angAccelY = SceneRenderer.angAccelZ = SceneRenderer.verticalAccel = 0.0f;
    SceneRenderer.forceZ = SceneRenderer.forceY = SceneRenderer.forceX = SceneRenderer.forceSum = 0.0f;
    int contacts = 0;
    // A negative zz means the body's up axis points down; a flipped body snaps back level at rest
    // height, though its rates are kept.
    if (SceneRenderer.attitude.zz < 0.0f) {
      SceneRenderer.attitude.setIdentity();
      SceneRenderer.quatX = SceneRenderer.quatY = SceneRenderer.quatZ = 0.0f;
      SceneRenderer.quatW = 1.0f;
      SceneRenderer.offsetZ = 0.0f;
    }
    // Corners run 3 down to 0 so that 2 and 3 read the front heights before this step changes
    // them.
    for (int j = 4; --j >= 0; ) {
      if (j < 2) {
        // Front heights move by (nextRandom() % 16 - 8) * 0.02 per step and are clamped to ±2.
        SceneRenderer.wheelTravel[j] += (TrigMath.nextRandom() % 16 - 8) * 0.02f;
        if (SceneRenderer.wheelTravel[j] > 2.0f) {
          SceneRenderer.wheelTravel[j] = 2.0f;
        }
        if (SceneRenderer.wheelTravel[j] < -2.0f) {
          SceneRenderer.wheelTravel[j] = -2.0f;
        }
      } else {
        // Rear corners replay the front ones two steps late: entry j takes the value buffered last
        // step, and the buffer takes the front value left by the previous step.
        SceneRenderer.wheelTravel[j] = SceneRenderer.prevWheelTravel[j];
        SceneRenderer.prevWheelTravel[j] = SceneRenderer.wheelTravel[j - 2];
      }
      // Positive when the corner sits below the ground.
      final float penetration = SceneRenderer.wheelTravel[j] - SceneRenderer.wheelPos[j][2];
      if (penetration > 0.0f) {
        final float cornerX = SceneRenderer.wheelPos[j][0];
        final float cornerY = SceneRenderer.wheelPos[j][1];
        // Vertical speed of the corner: body vertical velocity plus the Z part of spin crossed
        // with the corner offset.
        final float closingSpeed = SceneRenderer.spinX * cornerY - SceneRenderer.spinY * cornerX + SceneRenderer.verticalVelocity;
        // Corners already rising at 1 or faster get no new impulse.
        if (closingSpeed < 1.0f) {
          SceneRenderer.tmpVec[0] = cornerY;
          SceneRenderer.tmpVec[1] = -cornerX;
          SceneRenderer.tmpVec[2] = 0.0f;
          SceneRenderer.tmpVec = SceneRenderer.bodyRot.transformVector(SceneRenderer.tmpVec);
          // Leverage measures how much an impulse here would also turn the body; with 0.5 as the
          // inverse mass it forms the divisor.
          final float leverage = SceneRenderer.tmpVec[0] * cornerY - SceneRenderer.tmpVec[1] * cornerX;
          // Spring-damper impulse, e.g. penetration 0.2, closing speed 0 and leverage 0.5 give 9 /
          // 1.0 = 9; negative results clamp to zero so the ground only pushes.
          SceneRenderer.contactForce[j] = (penetration * 45.0f - 1.3f * closingSpeed) / (0.5f + leverage);
          if (SceneRenderer.contactForce[j] < 0.0f) {
            SceneRenderer.contactForce[j] = 0.0f;
          }
          // The vertical part is scaled by the inverse mass 0.5; the torque parts are the corner
          // offset crossed with an upward force.
          SceneRenderer.forceSum += SceneRenderer.contactForce[j] * 0.5f;
          SceneRenderer.forceX += cornerY * SceneRenderer.contactForce[j];
          SceneRenderer.forceY -= SceneRenderer.contactForce[j] * cornerX;
        }
        if (SceneRenderer.contactForce[j] > 0.0f) {
          ++contacts;
        }
      }
    }
    // Impulses are averaged over corners in contact, e.g. two corners of 9 each raise vertical
    // velocity by 9 / 2 = 4.5.
    if (contacts > 0) {
      SceneRenderer.verticalVelocity += SceneRenderer.forceSum / contacts;
      SceneRenderer.rollRate += SceneRenderer.forceX / contacts;
      SceneRenderer.pitchRate += SceneRenderer.forceY / contacts;
      SceneRenderer.angularVelZ += SceneRenderer.forceZ / contacts;
    }
    SceneRenderer.spin += 30.0f;
    int k = SceneRenderer.angles.length;
    while (--k >= 0) {
      // The angle moves by speed times damping, the speed by acceleration; the speed is then
      // clamped to ±1000 times damping.
      SceneRenderer.angles[k] += SceneRenderer.angularSpeeds[k] * 0.033f * SceneRenderer.dampings[k];
      SceneRenderer.angularSpeeds[k] += SceneRenderer.angularAccels[k] * 0.033f;
      if (SceneRenderer.angularSpeeds[k] > 1000.0f * SceneRenderer.dampings[k]) {
        SceneRenderer.angularSpeeds[k] = 1000.0f * SceneRenderer.dampings[k];
      }
      if (SceneRenderer.angularSpeeds[k] < -1000.0f * SceneRenderer.dampings[k]) {
        SceneRenderer.angularSpeeds[k] = -1000.0f * SceneRenderer.dampings[k];
      }
      // once the target has been passed, pick a new random target and accelerate towards it
      if ((SceneRenderer.targetAngles[k] < SceneRenderer.angles[k] && SceneRenderer.angularAccels[k] > 0.0f) || (SceneRenderer.targetAngles[k] >= SceneRenderer.angles[k] && SceneRenderer.angularAccels[k] < 0.0f)) {
        switch (k) {
          case 0: {
            // Angle 0 is wrapped back inside ±360 only when a new target is picked; its target is
            // then set 90 + nextRandom() % 90 degrees away, opposite to the last acceleration, so
            // the camera swings back.
            if (SceneRenderer.angles[k] > 360.0f) {
              SceneRenderer.angles[k] -= 360.0f;
            }
            if (SceneRenderer.angles[k] < -360.0f) {
              SceneRenderer.angles[k] += 360.0f;
            }
            if (SceneRenderer.angularAccels[k] < 0.0f) {
              SceneRenderer.targetAngles[k] = SceneRenderer.angles[k] + TrigMath.nextRandom() % 90 + 90.0f;
              break;
            }
            SceneRenderer.targetAngles[k] = SceneRenderer.angles[k] - TrigMath.nextRandom() % 90 - 90.0f;
            break;
          }
          case 1: {
            // Angles 1, 3 and 4 get targets of nextRandom() % 30 - 15; the distance angle 2 gets
            // nextRandom() % 10 + 25.
            SceneRenderer.targetAngles[k] = TrigMath.nextRandom() % 30 - 15;
            break;
          }
          case 2: {
            SceneRenderer.targetAngles[k] = TrigMath.nextRandom() % 10 + 25;
            break;
          }
          case 3: {
            SceneRenderer.targetAngles[k] = TrigMath.nextRandom() % 30 - 15;
            break;
          }
          case 4: {
            SceneRenderer.targetAngles[k] = TrigMath.nextRandom() % 30 - 15;
            break;
          }
        }
        // Acceleration is re-aimed at the new target with size nextRandom() % 200 + 100.
        if (SceneRenderer.angles[k] < SceneRenderer.targetAngles[k]) {
          SceneRenderer.angularAccels[k] = TrigMath.nextRandom() % 200 + 100;
        }
        else {
          SceneRenderer.angularAccels[k] = -(TrigMath.nextRandom() % 200 + 100);
        }
      }
    }
  }

  /**
   * Resets the body to level at rest with no motion, recomputes bodyRot and spin from that, and
   * seeds the camera; angles 0 and 2 start already past their targets, so the first step picks
   * fresh ones, while 1, 3 and 4 first move one degree toward theirs.
   */
  public static void init() {
    SceneRenderer.camera = new Camera();
    SceneRenderer.offsetZ = 0.0f;
    SceneRenderer.angularVelZ = 0.0f;
    SceneRenderer.verticalVelocity = 0.0f;
    SceneRenderer.pitchRate = 0.0f;
    SceneRenderer.rollRate = 0.0f;
    SceneRenderer.verticalAccel = 0.0f;
    SceneRenderer.angAccelX = 0.0f;
    SceneRenderer.angAccelY = 0.0f;
    SceneRenderer.angAccelZ = 0.0f;
    SceneRenderer.quatX = 0.0f;
    SceneRenderer.quatY = 0.0f;
    SceneRenderer.quatZ = 0.0f;
    SceneRenderer.quatW = 1.0f;
    SceneRenderer.attitude.setIdentity();
    // Same world inverse inertia as in stepPhysics; with all rates zero the spin comes out zero.
    SceneRenderer.bodyRot.set(SceneRenderer.attitude);
    SceneRenderer.bodyRot.multiply(SceneRenderer.inertia);
    SceneRenderer.attitude.transpose();
    SceneRenderer.bodyRot.multiply(SceneRenderer.attitude);
    SceneRenderer.attitude.transpose();
    SceneRenderer.tmpVec[0] = SceneRenderer.rollRate;
    SceneRenderer.tmpVec[1] = SceneRenderer.pitchRate;
    SceneRenderer.tmpVec[2] = SceneRenderer.angularVelZ;
    SceneRenderer.tmpVec = SceneRenderer.bodyRot.transformVector(SceneRenderer.tmpVec);
    SceneRenderer.spinX = SceneRenderer.tmpVec[0];
    SceneRenderer.spinY = SceneRenderer.tmpVec[1];
    SceneRenderer.spinZ = SceneRenderer.tmpVec[2];
    SceneRenderer.angles[0] = 120.0f;
    SceneRenderer.targetAngles[0] = 0.0f;
    SceneRenderer.angularAccels[0] = 100.0f;
    SceneRenderer.angles[1] = -6.0f;
    SceneRenderer.targetAngles[1] = -7.0f;
    SceneRenderer.angularAccels[1] = -100.0f;
    SceneRenderer.angles[2] = 30.0f;
    SceneRenderer.targetAngles[2] = 21.0f;
    SceneRenderer.angularAccels[2] = 100.0f;
    SceneRenderer.angles[3] = 0.0f;
    SceneRenderer.targetAngles[3] = 1.0f;
    SceneRenderer.angularAccels[3] = 100.0f;
    SceneRenderer.angles[4] = 0.0f;
    SceneRenderer.targetAngles[4] = -1.0f;
    SceneRenderer.angularAccels[4] = -100.0f;
  }
}
