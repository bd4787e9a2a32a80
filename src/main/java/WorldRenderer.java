/*
 * Simulates a four-wheeled rigid body bouncing over randomly generated ground with a fixed-step
 * impulse model, and draws it through M3G from a camera that wanders around it. All state is
 * static and shared. init must run first with the model group, render is then called once per
 * frame with the elapsed milliseconds, and dispose detaches the model and drops the scene
 * references. render feeds frame time into step in 33 ms slices, then copies the body transform,
 * wheel offsets and camera angles onto the scene graph before drawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.World;

/**
 * Every member is static, so only one simulated body and one scene exist at a time.
 */
public final class WorldRenderer {

    // ── Object references and cameras ───────────────────
    private static World world;

    /**
     * The model group passed to init; it receives bodyTransform each frame, and its meshes whose
     * user ID % 100 is 1 to 4 become the wheels.
     */
    public static Group  root;
    private static Camera camera;
    private static Group  pitchPivot;
    private static Group  yawPivot;
    private static Light[] lights = new Light[2];

    // ── Camera animation state ──────────────────────────
    private static float[] angle = new float[5];
    /**
     * The five camera channels share these parallel arrays: 0 yaw pivot, 1 pitch pivot, 2 camera
     * distance, 3 camera yaw offset, 4 camera pitch offset. Each channel accelerates toward
     * targetAngle and picks a new target after passing it.
     */
    private static float[] targetAngle = new float[5];
    private static float[] angularSpeed = new float[5];
    private static float[] angularAccel = new float[5];
    /**
     * Scales both how far the speed moves the angle and the speed cap of 1000 times this value, so
     * channel 0 moves at most 200 * 0.033 * 0.2 = 1.32 degrees per step.
     */
    private static float[] speedScale = new float[]{0.2f, 0.17f, 0.04f, 0.04f, 0.04f};
    private static float wheelRotation = 0.0f;

    // ── Temporary transforms ─────────────────────────────
    private static Transform rotation_matrix = new Transform();
    /**
     * step rebuilds this first and render hands it to root, so the drawn pose is the one from the
     * start of the last step.
     */
    private static Transform bodyTransform = new Transform();
    /**
     * World-space inverse inertia, recomputed each step as R * I^-1 * R^T; it turns angular
     * momentum into spin and contact levers into rotational response.
     */
    private static Transform inertia_tensor = new Transform();
    /**
     * Body-space inverse inertia, built once in the static block.
     */
    private static Transform inverse_inertia_tensor = new Transform();

    // ── Wheel mesh references ───────────────────────────
    private static Mesh[] wheelMesh = new Mesh[4];

    // ── Hull corner vertices ────────────────────────────
    private static VertexArray bodyVerts;
    /**
     * Transformed hull corners, four floats (x, y, z, w) each, so corner i starts at i << 2; its y
     * at offset 1 is compared with groundHeight[i].
     */
    private static float[] corners = new float[16];

    // Ground height under each wheel, and the delayed copy used by the rear wheels
    public static float[] groundHeight = new float[4];
    /**
     * groundHeight 0 and 1 are front wheels driven by a random walk; 2 and 3 copy their front
     * partner through delayedGround with a lag traced in step.
     */
    public static float[] delayedGround = new float[4];

    // ── Physics state ───────────────────────────────────
    private static float verticalForce;
    /**
     * Only drag feeds the torques and only gravity and drag feed verticalForce; step clears them
     * after applying them.
     */
    private static float torqueX;
    private static float torqueY;
    private static float torqueZ;
    private static float quatX;
    private static float quatY;
    private static float quatZ;
    private static float quatW;
    /**
     * Angular momentum; contact impulses are added to it directly, while drag reaches it through
     * the torque fields.
     */
    public static float momentumX;
    public static float momentumY;
    public static float momentumZ;
    /**
     * Angular velocity derived from momentum through inertia_tensor; it drives the quaternion
     * update and the contact point speeds.
     */
    private static float spinX;
    private static float spinY;
    private static float spinZ;
    public static float height;
    public static float verticalVelocity;

    // Reusable temp array for inertia tensor transform
    private static float[] vecTemp = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Persists between steps and is only overwritten when a wheel takes the contact branch.
     */
    private static float[] wheelForce = new float[4];
    /**
     * Scratch lever vector; its last element stays 0, so the transform ignores any translation.
     */
    private static float[] leverTemp = new float[4];

    // Cumulative forces (only for grounded wheels)
    public static float translationSum;
    public static float leftRightSum;
    public static float rotationSum;
    public static float pitchSum;

    private static Vector missilesToRemove = new Vector();

    /**
     * Milliseconds left from the last render call that were too few for another step.
     */
    private static int elapsed;

    static {
        // ── Hull corners and inertia tensor ─────────────
        bodyVerts = new VertexArray(4, 3, 1);
        // Four hull corners at x = ±8, y = -2, z = ±12, three byte components each to match the
        // VertexArray above.
        byte[] vertices = new byte[]{
            8, -2, 12,
            -8, -2, 12,
            8, -2, -12,
            -8, -2, -12
        };
        bodyVerts.set(0, 4, vertices);

        // Diagonal inertia with 1 in the homogeneous slot, so the 4x4 Transform can be inverted
        // and the inverse stays diagonal.
        float[] inertia = new float[]{
            106.666664f, 0.0f, 0.0f, 0.0f,
            0.0f, 138.66667f, 0.0f, 0.0f,
            0.0f, 0.0f, 53.333332f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
        };

        inverse_inertia_tensor.set(inertia);
        inverse_inertia_tensor.invert();
    }

    // ═════════════════════════════════════════════════════
    // dispose()
    // ═════════════════════════════════════════════════════
    public static void dispose() {
    	// Requires a prior init, since world is dereferenced; render cannot be called again until
    	// init rebuilds the scene.
    	world.removeChild(root);
    	world = null;

        for (int i = wheelMesh.length; --i >= 0;) {
            wheelMesh[i] = null;
        }
        root = null;
        camera = null;
        pitchPivot = null;
        yawPivot = null;
        lights[0] = lights[1] = null;
        missilesToRemove.removeAllElements();
    }

    // ═════════════════════════════════════════════════════
    // render() — fixed timestep physics + 3D render
    // ═════════════════════════════════════════════════════
    public static void render(Graphics g, int frameTime) {
        // Adds the carried remainder, e.g. 20 ms left plus a 50 ms frame gives 70 ms: two steps,
        // with 4 ms carried on.
        frameTime += elapsed;

        // Caps catch-up after a stall: 200 ms runs six steps (200, 167, 134, 101, 68, 35) and
        // keeps 2 ms.
        if (frameTime > 200) {
            frameTime = 200;
        }

        while (true) {
            // The test is strict, so a balance of exactly 33 ms waits for the next call.
            if (frameTime - 33.0f > 0) {
                step();
                frameTime -= 33.0f;
            } else {
            	elapsed = frameTime;
                break;
            }
        }

        // Set camera transform from the animated camera angles.
        yawPivot.setOrientation(angle[0] + 180.0f, 0, 1.0f, 0);
        pitchPivot.setOrientation(angle[1], 1.0f, 0, 0);
        // The camera sits angle[2] along the pitch pivot's Z axis, so the two pivots make it orbit
        // the origin at that distance.
        camera.setTranslation(0, 0, angle[2]);
        camera.setOrientation(angle[3], 0, 1.0f, 0);
        camera.postRotate(angle[4], 1.0f, 0, 0);

        // Position wheels on the ground and spin them.
        for (int i = wheelMesh.length; --i > -1;) {
            final int index = i << 2;
            Transform t = new Transform();
            // Gap between ground and hull corner, clamped to -0.5..1.5 so a large gap cannot push
            // the wheel far from the hull.
            float travel = groundHeight[i] - corners[index + 1];
            if (travel > 1.5f) {
                travel = 1.5f;
            }
            if (travel < -0.5f) {
                travel = -0.5f;
            }

            // In t = T * R, each wheel spins about its own axis first and is then shifted
            // vertically.
            t.postTranslate(0.0f, travel, 0.0f);
            t.postRotate(wheelRotation, 1.0f, 0, 0);
            wheelMesh[i].setTransform(t);
        }

        // Render M3G 3D world.
        root.setTransform(bodyTransform);
        // The background set in init does not clear colour, so this fill clears the 352 x 416
        // frame.
        g.setColor(0x5A738C);
        g.fillRect(0, 0, 352, 416);
        GameCanvas.renderer.bindTarget(g);
        GameCanvas.renderer.render(world);
        GameCanvas.renderer.releaseTarget();
    }

    // ═════════════════════════════════════════════════════
    // step() - physics integration
    // ═════════════════════════════════════════════════════
    private static void step() {
        bodyTransform.set(rotation_matrix);

        // The height offset is applied in body space, before the rotation, so a tilted body rises
        // along its own up axis.
        bodyTransform.postTranslate(0.0f, height, 0.0f);
        // true makes each vertex use w = 1, writing four floats per corner.
        bodyTransform.transform(bodyVerts, corners, true);

        // Gravity
        verticalForce -= 100.0f;

        // Aerodynamic drag
        torqueX -= (momentumX < 0.0f ? -momentumX : momentumX) * momentumX * 0.002f;
        // |m| * m * 0.002 keeps the sign of m, so drag opposes each component: momentum 50 gives a
        // torque of -5, which becomes -0.165 after the 0.033 scaling.
        torqueY -= (momentumY < 0.0f ? -momentumY : momentumY) * momentumY * 0.002f;
        torqueZ -= (momentumZ < 0.0f ? -momentumZ : momentumZ) * momentumZ * 0.002f;

        verticalForce -= (verticalVelocity < 0.0f ? -verticalVelocity : verticalVelocity) * verticalVelocity * 0.002f;

        // Height advances with the old velocity before the velocity changes, so a force reaches
        // position one step later.
        height += 0.033f * verticalVelocity;
        // 0.0165 is half of 0.033, the same 0.5 that scales impulses into translationSum; gravity
        // alone lowers velocity by 100 * 0.0165 = 1.65 per step.
        verticalVelocity += 0.0165f * verticalForce;

        // Integrate the orientation quaternion with the angular velocity
        float crossX = spinY * quatZ - quatY * spinZ;
        float crossY = spinZ * quatX - quatZ * spinX;
        float crossZ = spinX * quatY - quatX * spinY;
        quatX += (crossX + spinX * quatW) * 0.01f;
        quatY += (crossY + spinY * quatW) * 0.01f;
        quatZ += (crossZ + spinZ * quatW) * 0.01f;
        quatW -= (spinX * quatX + spinY * quatY + spinZ * quatZ) * 0.01f;

        rotation_matrix.setIdentity();
        rotation_matrix.postRotateQuat(quatX, quatY, quatZ, quatW);

        momentumX += 0.033f * torqueX;
        momentumY += 0.033f * torqueY;
        momentumZ += 0.033f * torqueZ;

        // Forms R * I^-1 * R^T; the second transpose restores rotation_matrix for the next step.
        inertia_tensor.set(rotation_matrix);
        inertia_tensor.postMultiply(inverse_inertia_tensor);

        rotation_matrix.transpose();
        inertia_tensor.postMultiply(rotation_matrix);
        rotation_matrix.transpose();

        vecTemp[0] = momentumX;
        vecTemp[1] = momentumY;
        vecTemp[2] = momentumZ;
        inertia_tensor.transform(vecTemp);

        spinX = vecTemp[0];
        spinY = vecTemp[1];
        spinZ = vecTemp[2];

        // Cleared after use, so the contact pass and the next step start from zero.
        torqueZ = 0.0f;
        torqueY = 0.0f;
        torqueX = 0.0f;

        verticalForce = 0.0f;

        pitchSum = 0.0f;
        rotationSum = 0.0f;
        leftRightSum = 0.0f;
        translationSum = 0.0f;

        int wheelCount = 0;

        // Runs from wheel 3 down to 0, so rear wheels read front heights before the front ones
        // move this step.
        for (int i = 4; --i > -1;) {
            final int index = i << 2;

            if(i < 2) {
                groundHeight[i] += (FastMath.nextRandom() % 16 - 8) * 0.02f; // random terrain bumps

                if (groundHeight[i] > 2.0f) {
                    groundHeight[i] = 2.0f;
                }
                if (groundHeight[i] < -2.0f) {
                    groundHeight[i] = -2.0f;
                }
            } else {
                // rear wheels follow the front wheels' ground with a delay
                groundHeight[i] = delayedGround[i];
                // With this order, wheel 3 at step n gets wheel 1's height after step n-2, because
                // delayedGround[3] was filled at step n-1 before wheel 1 changed.
                delayedGround[i] = groundHeight[i - 2];
            }

            // Positive when the hull corner is below the ground; this is the penetration depth.
            float elevation = groundHeight[i] - corners[index + 1];

            if (elevation > 0.0f) {
                float fx = corners[index + 0];
                float fz = corners[index + 2];

                // vertical velocity of the contact point
                float contactSpeed = spinZ * fx - fz * spinX + verticalVelocity;

                // Contacts rising at speed 1 or more are left alone.
                if (contactSpeed < 1.0f) {
                    // Lever r × up with up = (0, 1, 0), which reduces to (-z, 0, x).
                    leverTemp[0] = -fz;
                    leverTemp[1] = 0.0f;
                    leverTemp[2] = fx;
                    inertia_tensor.transform(leverTemp);

                    // rotational response of the contact point
                    float rotationalResponse = leverTemp[2] * fx - fz * leverTemp[0];

                    // Spring on depth and damper on contact speed, divided by 0.5 plus the
                    // rotational response; depth 0.2, speed 0 and response 0.5 give 9 / 1 = 9.
                    wheelForce[i] = (elevation * 45.0f - 1.3f * contactSpeed) / (0.5f + rotationalResponse); // spring damper

                    // The ground can push but never pull.
                    if (wheelForce[i] < 0.0f) {
                        wheelForce[i] = 0.0f;
                    }

                    // Accumulate cumulative forces
                    translationSum = translationSum + wheelForce[i] * 0.5f;
                    // An upward impulse j at r adds r × (0, j, 0) = (-z j, 0, x j) to angular
                    // momentum.
                    leftRightSum = leftRightSum - wheelForce[i] * fz;
                    pitchSum = pitchSum + fx * wheelForce[i];
                }

                // The stored impulse tested here can come from an earlier step if the branch above
                // was skipped.
                if (wheelForce[i] > 0.0f) {
                    wheelCount++;
                }
            }
        }

        // Average cumulative forces across grounded wheels
        if (wheelCount > 0) {
            // Sums are divided by the counted wheels; with none counted, nothing is applied.
            verticalVelocity += translationSum / wheelCount;
            momentumX += leftRightSum / wheelCount;
            momentumY += rotationSum / wheelCount;
            momentumZ += pitchSum / wheelCount;
        }

        // Wheel roll animation
        wheelRotation += 30.0f;

        // Animate the camera angles toward their targets
        for (int i = angle.length; --i > -1;) {
            angle[i] += angularSpeed[i] * 0.033f * speedScale[i];
            angularSpeed[i] += angularAccel[i] * 0.033f;

            if (angularSpeed[i] > 1000.0f * speedScale[i]){
                angularSpeed[i] = 1000.0f * speedScale[i];
            }

            if (angularSpeed[i] < -1000.0f * speedScale[i]){
                angularSpeed[i] = -1000.0f * speedScale[i];
            }
            // Only once the target has been passed: pick a new target and acceleration.
            if (!(targetAngle[i] < angle[i] && angularAccel[i] > 0.0f)
                    && !(targetAngle[i] >= angle[i] && angularAccel[i] < 0.0f)) {
                continue;
            }

            // Speed is not reset, so after a new target is chosen the channel keeps moving past
            // the old one while the reversed acceleration slows it, which gives the swinging
            // motion.
            switch (i) {
                case 0:
                    if (angle[i] > 360.0f){
                        angle[i] -= 360.0f;
                    }
                    if (angle[i] < -360.0f){
                        angle[i] += 360.0f;
                    }
                    // Yaw: swing 90..179° the other way
                    if (angularAccel[i] < 0.0f) {
                        targetAngle[i] = angle[i] + FastMath.nextRandom() % 90 + 90.0f;
                    } else {
                        targetAngle[i] = angle[i] - FastMath.nextRandom() % 90 - 90.0f;
                    }
                    break;
                case 1:
                    // Pitch pivot
                    targetAngle[i] = FastMath.nextRandom() % 30 - 15;
                    break;
                case 2:
                    // Camera distance
                    targetAngle[i] = FastMath.nextRandom() % 10 + 20;
                    break;
                case 3:
                    // Camera yaw offset
                    targetAngle[i] = FastMath.nextRandom() % 30 - 15;
                    break;
                case 4:
                    // Camera pitch offset
                    targetAngle[i] = FastMath.nextRandom() % 30 - 15;
                    break;
            }

            // Acceleration points toward the new target, with magnitude FastMath.nextRandom() %
            // 200 + 100.
            if (angle[i] < targetAngle[i]) {
                angularAccel[i] = FastMath.nextRandom() % 200 + 100;
            } else {
                angularAccel[i] = -(FastMath.nextRandom() % 200 + 100);
            }
        }
    }

    // ═════════════════════════════════════════════════════
    // init() — M3G world initialization
    // ═════════════════════════════════════════════════════
    public static void init(final Group model) {
        world = new World();

        // ── Camera ────────────────────────────────────────
        camera = new Camera();
        // Aspect 11/13 equals 352/416, the area render fills.
        camera.setPerspective(90.0f, 11.0f / 13.0f, 0.1f, 2000.0f);

        pitchPivot = new Group();
        yawPivot = new Group();

        // world → yawPivot → pitchPivot → camera, so yaw is applied outside pitch and the distance
        // inside both.
        pitchPivot.addChild(camera);
        yawPivot.addChild(pitchPivot);

        yawPivot.setOrientation(angle[0] + 180.0f, 0, 1.0f, 0);
        yawPivot.setTranslation(0.0f, 0.0f, 0.0f);

        camera.setTranslation(0, 0, angle[2]);
        pitchPivot.setOrientation(angle[1], 1.0f, 0, 0);

        world.addChild(yawPivot);

        // ── Lights ────────────────────────────────────────
        lights[0] = new Light();
        lights[0].setColor(0xFFFFFFFF);
        lights[0].setIntensity(1.0f);
        lights[0].setMode(Light.DIRECTIONAL);
        lights[0].setOrientation(45.0f, 0, 1.0f, 1.0f);

        world.addChild(lights[0]);

        lights[1] = new Light();
        lights[1].setColor(0xFFFFFFFF);
        lights[1].setIntensity(1.5f);
        lights[1].setMode(Light.AMBIENT);
        lights[1].setOrientation(45.0f, 0, 1.0f, 1.0f);

        world.addChild(lights[1]);

        world.setActiveCamera(camera);

        final Background bgnd = new Background();
        bgnd.setColorClearEnable(false);
        world.setBackground(bgnd);

        root = model;

        // Find the wheel meshes by user ID.
        for (int i = root.getChildCount(); --i >= 0;) {
            // Only direct children of the model are searched.
            final Node node = root.getChild(i);
            if (node instanceof Mesh) {
                Mesh mesh = (Mesh) node;
                // The scan runs from the last child down, so when two meshes share an ID the
                // lowest child index wins.
                int id = mesh.getUserID() % 100;
                if (id == 1){
                    wheelMesh[0] = mesh;
                }
                if (id == 2){
                    wheelMesh[1] = mesh;
                }
                if (id == 3){
                    wheelMesh[2] = mesh;
                }
                if (id == 4){
                    wheelMesh[3] = mesh;
                }
            }

        }

        // dispose removes only this child from world.
        world.addChild(root);

        //
        // Set initial state
        //
        quatW = 1.0f;
        // Resets every physics value, so a repeated init starts from rest.
        height = 0.0f;
        momentumZ = 0.0f;
        momentumY = 0.0f;
        momentumX = 0.0f;
        verticalVelocity = 0.0f;
        spinZ = 0.0f;
        spinY = 0.0f;
        spinX = 0.0f;
        verticalForce = 0.0f;
        torqueZ = 0.0f;
        torqueY = 0.0f;
        torqueX = 0.0f;
        quatY = 0.0f;
        quatZ = 0.0f;
        quatX = 0.0f;
        quatW = 1.0f;

        // The same derivation as step, so inertia_tensor is valid before the first step; zero
        // momentum gives zero spin.
        rotation_matrix.setIdentity();
        rotation_matrix.postRotateQuat(quatX, quatY, quatZ, quatW);

        inertia_tensor.set(rotation_matrix);
        inertia_tensor.postMultiply(inverse_inertia_tensor);

        rotation_matrix.transpose();
        inertia_tensor.postMultiply(rotation_matrix);
        rotation_matrix.transpose();

        vecTemp[0] = momentumX;
        vecTemp[1] = momentumY;
        vecTemp[2] = momentumZ;
        inertia_tensor.transform(vecTemp);

        spinX = vecTemp[0];
        spinY = vecTemp[1];
        spinZ = vecTemp[2];

        for (int i = 4; --i > -1;) {
            corners[(i << 2) + 3] = 1.0f;
        }

        // first iteration of each camera state
        angle[0] = 120.0f;
        // Channel 0 starts with its target already passed and positive acceleration, so the first
        // step picks a new yaw target.
        targetAngle[0] = 0.0f;
        angularAccel[0] = 100.0f;

        angle[1] = -6;
        // Channel 1 first moves down to -7 before drawing a random target.
        targetAngle[1] = -7.0f;
        angularAccel[1] = -100.0f;

        angle[2] = 30;
        // Channel 2, like channel 0, draws a new distance on the first step.
        targetAngle[2] = 21;
        angularAccel[2] = 100.0f;

        angle[3] = 0.0f;
        targetAngle[3] = +1.0f;
        angularAccel[3] = 100.0f;

        angle[4] = 0.0f;
        targetAngle[4] = -1.0f;
        angularAccel[4] = -100.0f;
    }
}
