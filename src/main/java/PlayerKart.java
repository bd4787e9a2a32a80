/*
 * Extends Kart with player control, jump-fed boost, lap and split timing, and extra drawing.
 * simulate banks the horizontal distance of each jump longer than 100 units in boostReserve, then
 * moves it into boostCharge while grounded; while gripped is set, the charge drains until
 * toggleEngine clears it. handleInput turns key state into steering, throttle, boosting, gripped
 * and visibility. updateRacing counts passed outer segments in lapCount and times crossings of the
 * inner segments. loadKartTextures, loadShadowTexture, initCheckpoints and updateWheels must each
 * run before the code that reads the buffers they fill.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

// Special kart with boost/handbrake
public final class PlayerKart extends Kart implements Constants {

    // Boost
    public float boostCharge; // 0-1000
    /**
     * Jump distance banked on landing; it is moved into boostCharge only while the kart is on the
     * ground.
     */
    private float boostReserve;
    /**
     * The previous call's airborne value, so simulate can tell a takeoff or a landing from a
     * continued state.
     */
    private boolean wasAirborne;
    /**
     * Position at takeoff; the jump distance is measured from here in x and y only.
     */
    private float takeoffX, takeoffY;

    // Lap timing
    public long lapStartTime;
    /**
     * Best time from lap start for each inner segment, or -1 if none yet; null until
     * initCheckpoints runs.
     */
    private int[] checkpointTimes;
    /**
     * Lowest inner-segment index that updateRacing still scans this lap.
     */
    private int splitIndex = 0;

    // Textures
    public static Texture boostTexture;
    public static Texture reverseTexture;
    /**
     * Six-int buffers reused each frame; null until loadKartTextures runs.
     */
    private static int[] boostPoints;
    private static int[] reversePoints;

    public static int[] uvSize = {16, 16, 0, 0, 0, 8, 8, 0};
    public static int[] textureScale = {4096, 4096};
    public static int[] textureOffset = {0, 0};

    // Boost effect points, left and right
    private static Vector3D[][] boostPointTable = {
        {new Vector3D(-36, 104, 43), new Vector3D(36, 104, 43)},
        {new Vector3D(-35, 104, 37), new Vector3D(35, 104, 37)},
        {new Vector3D(-33, 89, 37), new Vector3D(33, 89, 37)}
    };

    // Reverse effect points, left and right
    private static Vector3D[][] reversePointTable = {
        {new Vector3D(-36, 104, 33), new Vector3D(36, 104, 33)},
        {new Vector3D(-35, 104, 27), new Vector3D(35, 104, 27)},
        {new Vector3D(-33, 92, 27), new Vector3D(33, 92, 27)}
    };

    // World-space points
    private static Vector3D[] boostWorld = new Vector3D[boostPointTable.length];
    /**
     * Only indices 0 and 1 are written, by updateWheels; until then the entries are null.
     */
    private static Vector3D[] reverseWorld = new Vector3D[boostPointTable.length];

    // Shadow
    public static Texture shadowTexture;
    /**
     * Used as the shadow's layout, so its packed points are not moved by the kart's position
     * matrix.
     */
    public static Transform3D2 identityMatrix = new Transform3D2();

    // Rendering
    private static int[] packedPoints;
    public static int[] lightVector = {0, 4096, 0};
    public static int[] uvTable = {0, 64, 64, 64, 64, 0, 0, 0};
    public static int[] colorParams = {0, 0, 0, 0};

    /**
     * Consecutive far-off updateRacing calls whose sign test is negative; any other call resets
     * it.
     */
    private int stuckCount = 0;
    /**
     * Flipped by the '*' key; render and renderEffects draw nothing while it is false.
     */
    private boolean visible;
    /**
     * Set by the 7 or 9 key or fire and cleared on key release; render draws the boost effect
     * while it is set.
     */
    private boolean boosting;

    static {
        identityMatrix.setIdentity();
    }

    // Turn distance covered in the air into boost reserve, then feed it into the charge
    public final void simulate() {
        // Runs first so posX, posY and airborne already reflect this tick.
        super.simulate();
        if (airborne) {
            if (!wasAirborne) {
                takeoffX = posX;
                takeoffY = posY;
            } else {
                // While still in the air the gauge previews the distance so far, unless reserve is
                // already banked.
                float dx = posX - takeoffX;
                float dy = posY - takeoffY;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                if (boostReserve <= 0.0f) {
                    RaceHud.setReserveGauge(dist);
                }
            }
        } else if (wasAirborne) {
            float dx = posX - takeoffX;
            float dy = posY - takeoffY;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            // Jumps of 100 units or less add nothing. Example: a 150-unit jump with an empty
            // reserve makes boostReserve 150 and flashes 150.
            if (dist > 100.0f) {
                boostReserve += dist;
                RaceHud.setFlashValue(boostReserve);
            }
            if (boostReserve <= 0.0f) {
                RaceHud.setReserveGauge(0.0f);
            }
        } else {
            if (boostReserve > 0.0f && !RaceHud.flashing) {
                // Moves at most 6.6 per tick and waits while the HUD flashes. Example: reserve 10
                // gives 6.6 now and 3.4 on the next tick; the charge is capped at 1000.
                float amount = 6.6f > boostReserve ? boostReserve : 6.6f;
                boostReserve -= amount;
                boostCharge += amount;
                if (boostCharge > 1000.0f) {
                    boostCharge = 1000.0f;
                }
            }
            RaceHud.setReserveGauge(boostReserve);
        }
        wasAirborne = airborne;
        // While gripped, 6.6 is drained each call, so a full 1000 charge reaches zero after 152
        // calls.
        if (gripped && boostCharge > 0.0f) {
            boostCharge -= 6.6f;
        }
        // With gripped set, toggleEngine always flips it, so this turns it off once the charge
        // runs out.
        if (boostCharge <= 0.0f && gripped) {
            toggleEngine();
        }
    }

    public PlayerKart() {
        visible = true;
        emitSparks = true;
        steerRate = 0.5555556f;
    }

    public static void loadKartTextures() throws Exception {
        boostTexture = new Texture(ResourceStore.getBytes(40, 0), true);
        reverseTexture = new Texture(ResourceStore.getBytes(41, 0), true);
        boostPoints = new int[]{0, 0, 0, 0, 0, 0};
        reversePoints = new int[]{0, 0, 0, 0, 0, 0};
    }

    public static void loadShadowTexture() throws Exception {
        shadowTexture = new Texture(ResourceStore.getBytes(39, 0), true);
        packedPoints = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Clears boost state and stuckCount only; gripped, throttle and lap timing are kept.
     */
    public final void reset() {
        boostCharge = 0.0f;
        boostReserve = 0.0f;
        wasAirborne = false;
        stuckCount = 0;
    }

    // Handle player input
    public final void handleInput() {
        // The key-code switch and the key-action switch below are separate, so one call can apply
        // both.
        switch (GameCanvas.keyCode) {
            case '*':
                toggleVisible();
                break;
            case '1':
            case '3':
                // Only the press toggles, not repeats or the release.
                if (GameCanvas.keyDown) {
                    toggleEngine();
                }
                break;
            case '7':
            case '9':
                if (GameCanvas.keyDown) {
                    boosting = true;
                }
                break;
            default:
                break;
        }

        switch (GameCanvas.keyAction) {
            case 2: // left
                // Steering moves one step per call and stays in -1..1.
                if (steerInput < 1) {
                    steerInput++;
                }
                break;
            case 5: // right
                if (steerInput > -1) {
                    steerInput--;
                }
                break;
            case 1: // up
                // Throttle moves in whole steps from -2 to 5; below zero, render draws the reverse
                // effect.
                if (throttle < 5.0f && GameCanvas.keyDown) {
                    throttle += 1.0f;
                }
                break;
            case 6: // down
                if (throttle > -2.0f && GameCanvas.keyDown) {
                    throttle -= 1.0f;
                }
                break;
            case 8: // fire
                boosting = true;
                break;
            default:
                break;
        }

        // Releasing a key centres the steering and stops boosting but leaves the throttle.
        if (GameCanvas.keyUp) {
            steerInput = 0;
            boosting = false;
        }
        RaceHud.setLevel((int) throttle);
    }

    private void toggleEngine() {
        // Engaging needs charge above zero; releasing is always allowed. The camera's widescreen
        // flag follows the result.
        if ((boostCharge > 0.0f) || gripped) {
            gripped = !gripped;
        }

        GameCanvas.camera.widescreen = gripped;
    }

    private void toggleVisible() {
        visible = !visible;
    }

    /**
     * Packs four corners as x, y from projectedPoints and z from surfaceHeights into one reused
     * buffer, which is null until loadShadowTexture runs.
     */
    private int[] getPackedPoints() {
        packedPoints[0] = (int) projectedPoints[0][0];
        packedPoints[1] = (int) projectedPoints[0][1];
        packedPoints[2] = (int) surfaceHeights[0];
        packedPoints[3] = (int) projectedPoints[1][0];
        packedPoints[4] = (int) projectedPoints[1][1];
        packedPoints[5] = (int) surfaceHeights[1];
        packedPoints[6] = (int) projectedPoints[2][0];
        packedPoints[7] = (int) projectedPoints[2][1];
        packedPoints[8] = (int) surfaceHeights[2];
        packedPoints[9] = (int) projectedPoints[3][0];
        packedPoints[10] = (int) projectedPoints[3][1];
        packedPoints[11] = (int) surfaceHeights[3];

        return packedPoints;
    }

    /**
     * Packs the two endpoints as x, y, z. boostPoints and reversePoints are null until
     * loadKartTextures runs.
     */
    private static int[] getBoostPoints() {
        boostPoints[0] = boostWorld[0].x;
        boostPoints[1] = boostWorld[0].y;
        boostPoints[2] = boostWorld[0].z;
        boostPoints[3] = boostWorld[1].x;
        boostPoints[4] = boostWorld[1].y;
        boostPoints[5] = boostWorld[1].z;
        return boostPoints;
    }

    /**
     * Same x, y, z layout as getBoostPoints, for the reverse endpoints.
     */
    private static int[] getReversePoints() {
        reversePoints[0] = reverseWorld[0].x;
        reversePoints[1] = reverseWorld[0].y;
        reversePoints[2] = reverseWorld[0].z;
        reversePoints[3] = reverseWorld[1].x;
        reversePoints[4] = reverseWorld[1].y;
        reversePoints[5] = reverseWorld[1].z;
        return reversePoints;
    }

    // Update lap count, position, timing
    public final void updateRacing() {
        // lapCount counts every outer segment passed, not laps; its remainder gives the segment to
        // cross next.
        Segment[] segments = Track.current.outerSegments;
        int prevIndex = lapCount % segments.length;
        int currentIndex = prevIndex;

        // Advance past segments already crossed
        float side;
        float distSq;
        while (true) {
            Segment seg = segments[currentIndex];
            side = seg.side(gridPos.x, gridPos.y);
            distSq = seg.distanceSquared(gridPos.x, gridPos.y);
            // Advances only when the kart has crossed to the negative side of the segment within
            // 2400 units (2400² = 5760000) and the previous call's side value, kept in segmentSide,
            // was not negative. Several segments can be passed in one call.
            if (!((side < 0.0f) && (segmentSide >= 0.0f) && (distSq < 5760000.0f))) {
                break;
            }
            trackDistance += seg.length;
            lapCount++;
            currentIndex = lapCount % segments.length;
        }
        // Kept for the next call's crossing test, which needs the side value from before the move.
        segmentSide = side;

        // Far from the current segment: skip ahead, or count driving the wrong way
        int detectedLap;
        // More than 3000 units away (3000² = 9000000). A forward jump of under half the track is
        // counted as segments passed. Example: with 20 segments, index 4 and found index 7,
        // lapCount gains 3 and segments 6, 5 and 4 add their lengths.
        if (distSq > 9000000.0f) {
            detectedLap = findSegmentIndex();

            if ((detectedLap > currentIndex) && (currentIndex > 0)
                    && ((detectedLap - currentIndex) < (segments.length / 2))) {
                lapCount = lapCount + detectedLap - currentIndex;

                // Adds the lengths of segments detectedLap-1 down to currentIndex, so trackDistance
                // matches the segments skipped.
                for (int i = detectedLap; i-- > currentIndex;) {
                    trackDistance += segments[i].length;
                }
                currentIndex = detectedLap;
            } else {
                Segment seg = Track.current.outerSegments[detectedLap];
                // When the sign test on segment direction, orientation and throttle is negative,
                // stuckCount grows.
                if ((-seg.dirX * orientation.yx + seg.dirY * orientation.yy) * throttle < 0.0f) {
                    stuckCount++;
                } else {
                    stuckCount = 0;
                }
            }
        } else {
            stuckCount = 0;
        }

        // Turns segments passed into a 1-based lap. Example: with 10 segments, lapCount 0 and 10
        // both give lap 1, and 11 gives lap 2.
        detectedLap = (lapCount - 1) / segments.length + 1;
        RaceHud.setLap(detectedLap);

        // finishTime is set only once, on the first call past the last lap.
        if (detectedLap > GameCanvas.getTotalLaps() && finishTime < 0) {
            finishTime = GameCanvas.getElapsedStageTime();
        }
        // The -1 set by initCheckpoints becomes 0 here, so the first lap is timed from stage time
        // 0.
        if (lapStartTime < 0L) {
            lapStartTime = 0L;
        }
        // Wrapping to segment 0 reopens every checkpoint for the new lap.
        if (currentIndex == 0 && prevIndex > 0) {
            splitIndex = 0;
        }
        if (!isStuck()) {
            Segment[] checkSegments = Track.current.innerSegments;

            // Scans down from the last checkpoint. Setting splitIndex to i + 1 ends the loop at
            // once, so each call handles at most the highest crossed checkpoint.
            for (int i = checkSegments.length; i-- > splitIndex;) {
                if (i < 0) {
                    continue;
                }
                float dist = checkSegments[i].distanceSquared(gridPos.x, gridPos.y);
                float sideVal = checkSegments[i].side(gridPos.x, gridPos.y);

                if ((dist < 5760000.0f) && (sideVal < 0.0f)) {
                    if (checkpointTimes[i] < 0) {
                        if (lapStartTime >= 0L) {
                            checkpointTimes[i] = (int) (GameCanvas.getElapsedStageTime() - lapStartTime);
                            RaceHud.setSplitTime(checkpointTimes[i]);
                        }
                    } else {
                        // Shows the gap to the best time and keeps the faster one. Example: best
                        // 30000 and now 28000 shows -2000 and stores 28000.
                        int currentTime = (int) (GameCanvas.getElapsedStageTime() - lapStartTime);

                        RaceHud.setSplitTime(currentTime);
                        RaceHud.setDeltaTime(currentTime - checkpointTimes[i]);
                        if (checkpointTimes[i] > currentTime) {
                            checkpointTimes[i] = currentTime;
                        }
                    }
                    // Checkpoint 0 restarts the lap clock.
                    if (i == 0) {
                        lapStartTime = GameCanvas.getElapsedStageTime();
                    }
                    splitIndex = i + 1;
                }
            }
        }
        // After the finish, throttle is zeroed on every call.
        if (finishTime >= 0) {
            throttle = 0.0f;
        }
    }

    /**
     * Starting at 1 keeps checkpoint 0 out of the scan until the outer index first wraps to 0.
     */
    public final void initCheckpoints() {
        splitIndex = 1;
        lapStartTime = -1L;
        checkpointTimes = new int[Track.current.innerSegments.length];

        for (int i = checkpointTimes.length; i-- > 0;) {
            checkpointTimes[i] = -1;
        }
    }

    public final void renderEffects(Graphics3D g) {
        if (!visible) {
            return;
        }
        Camera view = GameCanvas.camera;
        Effect3D effect = GameCanvas.effect;
        // Flushed straight away, so the shadow is drawn before later primitives.
        g.renderPrimitives(shadowTexture, 88, 110, view.buildLayout(identityMatrix), effect, 67121712, 1, getPackedPoints(), lightVector, uvTable, colorParams);
        g.flush();
    }

    public final void render(Graphics3D g) {
        if (!visible) {
            return;
        }
        Camera view = GameCanvas.camera;
        Effect3D effect = GameCanvas.effect;

        // The body comes first, then sparks, then boost and reverse effects on top.
        super.render(g);

        SparkParticle.render(g, view, effect);

        if (boosting) {
            // Uses the endpoints from the latest updateWheels call, so updateWheels must run
            // before the first render.
            g.renderPrimitives(boostTexture, 88, 110, view.buildLayout(positionMatrix), effect, 83890256, 2, getBoostPoints(), textureScale, uvSize, textureOffset);
        }

        if (throttle < 0.0f) {
            g.renderPrimitives(reverseTexture, 88, 110, view.buildLayout(positionMatrix), effect, 83890256, 2, getReversePoints(), textureScale, uvSize, textureOffset);
        }
    }

    public final void updateWheels(int elapsed) {
        super.updateWheels(elapsed);
        // variant picks a row of the three-row point tables, so it must be 0 to 2. boostWorld
        // and reverseWorld are static, so the last kart to call updateWheels sets what render draws.
        boostWorld[0] = bodyTransform.transform(boostPointTable[variant][0]);
        boostWorld[1] = bodyTransform.transform(boostPointTable[variant][1]);
        reverseWorld[0] = bodyTransform.transform(reversePointTable[variant][0]);
        reverseWorld[1] = bodyTransform.transform(reversePointTable[variant][1]);

        // Speed shown is the length of the 3D velocity.
        RaceHud.setBaseValue(boostCharge);
        RaceHud.setSpeed((float) Math.sqrt((velX * velX) + (velY * velY) + (velZ * velZ)));
    }

    /**
     * True after more than 20 such calls in a row; while true, updateRacing skips checkpoint
     * timing.
     */
    public final boolean isStuck() {
        return (stuckCount > 20);
    }
}
