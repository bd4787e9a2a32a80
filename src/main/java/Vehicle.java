/*
 * Extends Car into a player-driven racer that adds jump boost, lap and split timing, wrong-way
 * detection, camera-facing light sprites and a ground indicator quad. Each frame, step turns
 * distance covered in the air into a pending amount that is paid out as boost after landing,
 * handleInput maps keys onto throttle, steering and engine state, and updateProgress walks track
 * segments and gates. render then positions the wheel meshes, lights and indicator. The static
 * appearances must be built before any Vehicle is constructed, Game.world must already exist, and
 * attach must supply a model group with wheel meshes before render runs.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Vehicle extends Car
{
    /**
     * Boost reserve, filled from pendingDistance and capped at 1000; while engaged it drains 6.6
     * per step.
     */
    private float boostLevel;
    /**
     * Jump distance banked on landing and not yet converted into boost.
     */
    private float pendingDistance;
    /**
     * Airborne state from the previous step, used to detect takeoff and landing edges.
     */
    private boolean wasAirborne;
    /**
     * Takeoff point (lastX, lastZ), captured on the first airborne step.
     */
    private float lastX;
    private float lastZ;
    /**
     * Time at which the last crossing of gate 0 happened; resetGates sets it to -1 and
     * updateProgress clamps it to 0.
     */
    public long gateStartTime;
    /**
     * Best split time per gate, or -1 when that gate has no time yet.
     */
    private int[] gateTimes;
    /**
     * Lowest gate index updateProgress still tests; gates below it are skipped until the segment
     * index wraps to 0.
     */
    private int lastGate;
    /**
     * Shared by all vehicles and set by initAppearances; meshes take whichever appearance is
     * present when they are created.
     */
    private static Appearance lightAppearance;
    private static Appearance glowAppearance;
    private Mesh rightUpperMesh;
    private Mesh leftUpperMesh;
    private Mesh rightLowerMesh;
    private Mesh leftLowerMesh;
    private static final float[][] upperOffsets;
    private static final float[][] lowerOffsets;
    private Mesh indicatorMesh;
    private VertexArray indicatorPositions;
    /**
     * Four vertices times xyz, holding corner offsets relative to the car position.
     */
    private short[] indicatorPosData;
    private VertexBuffer indicatorBuffer;
    private static Appearance indicatorAppearance;
    public Mesh frontMesh;
    public Mesh frontInnerMesh;
    public Mesh rearLeftMesh;
    public Mesh rearRightMesh;
    /**
     * Consecutive updateProgress calls judged to be heading the wrong way; isWrongWay needs more
     * than 20.
     */
    public int wrongWayCount;
    
    /**
     * Needs indicatorAppearance, the light appearances and Game.world set up first, because the
     * meshes built here capture them at construction.
     */
    public Vehicle() {
        this.lastGate = 0;
        this.wrongWayCount = 0;
        this.debugDraw = true;
        this.initIndicator();
        this.rightUpperMesh = createLightMesh();
        this.rightLowerMesh = createGlowMesh();
        this.leftUpperMesh = createLightMesh();
        this.leftLowerMesh = createGlowMesh();
        // The light sprites stay hidden until render switches them on from engine and throttle
        // state.
        this.rightUpperMesh.setRenderingEnable(false);
        this.leftUpperMesh.setRenderingEnable(false);
        this.rightLowerMesh.setRenderingEnable(false);
        this.leftLowerMesh.setRenderingEnable(false);
        this.steerRate = 50;
    }
    
    /**
     * Tracks distance covered while airborne (the run from lastX/lastZ). Runs of
     * more than 100 units add to pendingDistance, and the stored distance is then paid out as
     * boost once the car lands.
     */
    public final void step() {
        super.step();
        // The takeoff point is only recorded on the transition into the air, so later airborne
        // steps measure the full run from it.
        if (this.airborne) {
            if (!this.wasAirborne) {
                this.lastX = this.posX;
                this.lastZ = this.posZ;
            }
            else {
                final float dx = this.posX - this.lastX;
                final float dz = this.posZ - this.lastZ;
                final float dist = (float)Math.sqrt(dx * dx + dz * dz);
                // The live jump distance is shown only when no earlier jump is still waiting to be
                // converted.
                if (this.pendingDistance <= 0.0f) {
                    Hud.showDistance(dist);
                }
            }
        }
        else if (this.wasAirborne) {
            final float dx = this.posX - this.lastX;
            final float dz = this.posZ - this.lastZ;
            final float dist = (float)Math.sqrt(dx * dx + dz * dz);
            // Example: taking off at (0,0) and landing at (60,80) gives 100, which does not pass
            // the check, so nothing is banked.
            if (Math.abs(dist) > 100.0f) {
                this.pendingDistance += dist;
                Hud.showFlash(this.pendingDistance);
            }
            if (this.pendingDistance <= 0.0f) {
                Hud.showDistance(0.0f);
            }
        }
        else {
            // convert the collected distance into boost, a bit per frame
            if (this.pendingDistance > 0.0f && !Hud.boostBlocked) {
                // Pays out at most 6.6 per step: a pending 20 becomes 6.6, 6.6, 6.6 and then 0.2
                // over four ground steps.
                float boostAmount = 6.6f;
                if (boostAmount > this.pendingDistance) {
                    boostAmount = this.pendingDistance;
                }
                this.pendingDistance -= boostAmount;
                this.boostLevel += boostAmount;
                if (this.boostLevel > 1000.0f) {
                    this.boostLevel = 1000.0f;
                }
            }
            Hud.showDistance(this.pendingDistance);
        }
        // Must be stored after both branches so the next step can see takeoff and landing edges.
        this.wasAirborne = this.airborne;
        if (this.engaged && this.boostLevel > 0.0f) {
            this.boostLevel -= 6.6f;
        }
        // The drain above can leave boostLevel at or slightly below 0. This check disengages boost
        // in that case, and toggleEngaged allows turning it off even with no boost left.
        if (this.boostLevel <= 0.0f && this.engaged) {
            this.toggleEngaged();
        }
    }
    
    /**
     * Clears boost, banked distance, airborne history and the wrong-way count; gate timing is left
     * for resetGates.
     */
    public final void reset() {
        this.boostLevel = 0.0f;
        this.pendingDistance = 0.0f;
        this.wasAirborne = false;
        this.wrongWayCount = 0;
    }
    
    /**
     * Builds two appearances from one sprite: the original colours, and a white copy that keeps
     * the alpha for the glow sprites. Both use nearest filtering, clamped wrapping, alpha blending
     * and front-face culling. Must run before any Vehicle is constructed.
     */
    public static void initAppearances(final Image sprite) {
        Vehicle.lightAppearance = new Appearance();
        final PolygonMode pm = new PolygonMode();
        pm.setCulling(PolygonMode.CULL_FRONT);
        Vehicle.lightAppearance.setPolygonMode(pm);
        final Texture2D tex = new Texture2D(new Image2D(Image2D.RGBA, sprite));
        tex.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
        tex.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
        // REPLACE makes the texel colour override the vertex colour, which is set to 0 on the
        // sprite meshes.
        tex.setBlending(Texture2D.FUNC_REPLACE);
        Vehicle.lightAppearance.setTexture(0, tex);
        final CompositingMode cmode = new CompositingMode();
        cmode.setBlending(CompositingMode.ALPHA);
        Vehicle.lightAppearance.setCompositingMode(cmode);
        final int nWide = sprite.getWidth();
        final int nHigh = sprite.getHeight();
        final int[] data = new int[nWide * nHigh];
        sprite.getRGB(data, 0, nWide, 0, 0, nWide, nHigh);
        // keep the alpha, turn every pixel white
        int i = data.length;
        while (--i >= 0) {
            // For example 0x80123456 becomes 0x80FFFFFF: the colour turns white and alpha 0x80 is
            // kept.
            data[i] |= 0xFFFFFF;
        }
        final Image imgRGB = Image.createRGBImage(data, nWide, nHigh, true);
        Vehicle.glowAppearance = new Appearance();
        final PolygonMode pm2 = new PolygonMode();
        pm2.setCulling(PolygonMode.CULL_FRONT);
        Vehicle.glowAppearance.setPolygonMode(pm2);
        final Texture2D tex2 = new Texture2D(new Image2D(Image2D.RGBA, imgRGB));
        tex2.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
        tex2.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
        tex2.setBlending(Texture2D.FUNC_REPLACE);
        Vehicle.glowAppearance.setTexture(0, tex2);
        final CompositingMode cmode2 = new CompositingMode();
        cmode2.setBlending(CompositingMode.ALPHA);
        Vehicle.glowAppearance.setCompositingMode(cmode2);
    }
    
    /**
     * Must be called before constructing a Vehicle, since initIndicator passes this appearance to
     * the indicator mesh.
     */
    public static void initIndicatorAppearance(final Image sprite) {
        Vehicle.indicatorAppearance = TextureLoader.createTexture(sprite);
    }
    
    /**
     * Action key codes are matched as they stand. Throttle steps by one within -2..5 on key-down
     * only, while steering moves within -1..1 whenever the move key is reported, whatever the
     * keyDown flag says.
     */
    public final void handleInput() {
        switch (Game.actionKey) {
            case 42: {
                accelerate();
                break;
            }
            case 49:
            case 51: {
                if (Game.keyDown) {
                    this.toggleEngaged();
                    break;
                }
                break;
            }
            case 55:
            case 57: {
                if (Game.keyDown) {
                    this.engineOn = true;
                    break;
                }
                break;
            }
        }
        switch (Game.moveKey) {
            case 1: {
                // At 5 a further up press is ignored; from 4 it rises to 5.
                if (this.throttle < 5.0f && Game.keyDown) {
                    ++this.throttle;
                    break;
                }
                break;
            }
            case 6: {
                if (this.throttle > -2.0f && Game.keyDown) {
                    --this.throttle;
                    break;
                }
                break;
            }
            case 2: {
                if (this.steerDir < 1) {
                    ++this.steerDir;
                    break;
                }
                break;
            }
            case 5: {
                if (this.steerDir > -1) {
                    --this.steerDir;
                    break;
                }
                break;
            }
            case 8: {
                this.engineOn = true;
                break;
            }
        }
        // Checked after both switches, so a reset overrides any steering or engine change made in
        // the same call.
        if (Game.resetPressed) {
            this.steerDir = 0;
            this.engineOn = false;
        }
        // The throttle value is shown as the gear after truncation to int.
        Hud.setGear((int)this.throttle);
    }
    
    /**
     * Boost can only be engaged with some boost left, but it can always be switched off.
     */
    private void toggleEngaged() {
        if (this.boostLevel > 0.0f || this.engaged) {
            this.engaged = !this.engaged;
        }
    }
    
    /**
     * lapCount counts segments passed in total, and its remainder by the segment count is the
     * current segment index. Drift accumulates the lengths of passed segments.
     */
    public final void updateProgress() {
        final Segment[] segs = Race.track.segments;
        final int initialLap = this.lapCount % segs.length;
        int lap;
        float newProgress;
        float dist;
        Segment currentSeg;
        // Advances while the car is behind the current segment line, the previous progress was not
        // negative, and it is within 300 units (squared distance 90000). Each pass adds the
        // segment length to drift and then tests the next segment.
        for (lap = this.lapCount % segs.length, currentSeg = segs[lap], newProgress = currentSeg.sideOf(this.posX, this.posZ), dist = currentSeg.distSq(this.posX, this.posZ); newProgress < 0.0f && this.progress >= 0.0f && dist < 90000.0f; dist = currentSeg.distSq(this.posX, this.posZ)) {
            this.drift += currentSeg.length;
            currentSeg = segs[++this.lapCount % segs.length];
            lap = this.lapCount % segs.length;
            newProgress = currentSeg.sideOf(this.posX, this.posZ);
        }
        this.progress = newProgress;
        if (dist > 250000.0f) {
            // far off the expected segment: jump ahead or count driving the wrong way
            final int improvedLap = this.nearestSegment();
            // Jumps ahead only if the nearest segment is later, the current index is above 0 and
            // the jump is under half a lap. This keeps wraparound near the start from being taken
            // as a big skip.
            if (improvedLap > lap && (lap > 0 & improvedLap - lap < segs.length / 2)) {
                this.lapCount += improvedLap - lap;
                // From 5 to 8 this adds the lengths of segments 7, 6 and 5, then lapCount grows by
                // 3.
                for (int l = improvedLap; l-- > lap; ) {
                    this.drift += segs[l].length;
                }
                lap = improvedLap;
            }
            else {
                final Segment s = Race.track.segments[improvedLap];
                // Dot product of the segment normal (x, z) with the rotation terms at indices 2
                // and 10. When its sign matches the throttle sign, the step counts toward wrong
                // way.
                final float dot = s.normalZ * this.rotationMatrix[10] + s.normalX * this.rotationMatrix[2];
                if (dot * this.throttle > 0.0f) {
                    ++this.wrongWayCount;
                }
                else {
                    this.wrongWayCount = 0;
                }
            }
        }
        else {
            this.wrongWayCount = 0;
        }
        // With 20 segments, lapCount 0 or 20 shows lap 1 and 21 shows lap 2, because Java integer
        // division truncates (-1)/20 to 0.
        final int shownLap = (this.lapCount - 1) / segs.length + 1;
        Hud.showLap(shownLap);
        // The finish time is stamped only once, the first time the shown lap passes the race
        // length.
        if (shownLap > Game.totalLaps() && this.targetIndex < 0) {
            this.targetIndex = Game.elapsedTime();
        }
        if (this.gateStartTime < 0L) {
            this.gateStartTime = 0L;
        }
        // The segment index wrapped to 0 in this call, so all gates become eligible again,
        // including gate 0.
        if (lap == 0 && initialLap > 0) {
            this.lastGate = 0;
        }
        if (!this.isWrongWay()) {
            int i = Race.track.gates.length;
            final Segment[] gates = Race.track.gates;
            // Scans from the last gate downward. Once a gate is crossed, lastGate becomes i + 1,
            // so the loop condition fails at once and only the highest crossed gate counts per
            // call.
            while (i-- > this.lastGate) {
                if (i < 0) {
                    continue;
                }
                final float gdist = gates[i].distSq(this.posX, this.posZ);
                final float gside = gates[i].sideOf(this.posX, this.posZ);
                // Crossing means within 300 units of the gate and on its negative side.
                if (gdist < 90000.0f && gside < 0.0f) {
                    // The first pass records the split. Later passes show the split and its
                    // difference to the best, and keep the smaller as the new best.
                    if (this.gateTimes[i] < 0) {
                        if (this.gateStartTime >= 0L) {
                            this.gateTimes[i] = (int)(Game.elapsedTime() - this.gateStartTime);
                            Hud.showSplit(this.gateTimes[i]);
                        }
                    }
                    else {
                        final int diff = (int)(Game.elapsedTime() - this.gateStartTime);
                        Hud.showSplit(diff);
                        Hud.showBest(diff - this.gateTimes[i]);
                        if (this.gateTimes[i] > diff) {
                            this.gateTimes[i] = diff;
                        }
                    }
                    // Crossing gate 0 restarts the split timer for the next lap.
                    if (i == 0) {
                        this.gateStartTime = Game.elapsedTime();
                    }
                    this.lastGate = i + 1;
                }
            }
        }
        // After finishing, throttle is held at 0 on every call.
        if (this.targetIndex >= 0) {
            this.throttle = 0.0f;
        }
    }
    
    /**
     * Allocates gateTimes for the current track, so it must run before updateProgress tests gates.
     * Starting lastGate at 1 keeps gate 0 out of the scan until the segment index wraps.
     */
    public final void resetGates() {
        this.lastGate = 1;
        this.gateStartTime = -1L;
        this.gateTimes = new int[Race.track.gates.length];
        int i = this.gateTimes.length;
        while (--i >= 0) {
            this.gateTimes[i] = -1;
        }
    }
    
    public final void render(final float dt) {
        int l = 4;
        while (--l >= 0) {
            // Vertical offset of each wheel above the ground sample for that corner (stride 4),
            // clamped to -0.5..1.5. A height of 3 over ground 1 gives 2, which becomes 1.5.
            this.pointErrors[l] = this.pointHeights[l] - this.groundHeights[1 + (l << 2)];
            if (this.pointErrors[l] > 1.5f) {
                this.pointErrors[l] = 1.5f;
            }
            if (this.pointErrors[l] < -0.5f) {
                this.pointErrors[l] = -0.5f;
            }
        }
        // One Transform is reused and reset to identity between wheels. Only the two front meshes
        // also turn by steerAngle about Y.
        final Transform matrix = new Transform();
        matrix.postTranslate(0.0f, this.pointErrors[0], 0.0f);
        matrix.postRotate(this.steerAngle, 0.0f, 1.0f, 0.0f);
        matrix.postRotate(this.rollAngles[0], 1.0f, 0.0f, 0.0f);
        this.frontMesh.setTransform(matrix);
        matrix.setIdentity();
        matrix.postTranslate(0.0f, this.pointErrors[1], 0.0f);
        matrix.postRotate(this.steerAngle, 0.0f, 1.0f, 0.0f);
        matrix.postRotate(this.rollAngles[1], 1.0f, 0.0f, 0.0f);
        this.frontInnerMesh.setTransform(matrix);
        matrix.setIdentity();
        // The rear left mesh takes corner index 3 and the rear right mesh takes index 2.
        matrix.postTranslate(0.0f, this.pointErrors[3], 0.0f);
        matrix.postRotate(this.rollAngles[3], 1.0f, 0.0f, 0.0f);
        this.rearLeftMesh.setTransform(matrix);
        matrix.setIdentity();
        matrix.postTranslate(0.0f, this.pointErrors[2], 0.0f);
        matrix.postRotate(this.rollAngles[2], 1.0f, 0.0f, 0.0f);
        this.rearRightMesh.setTransform(matrix);
        super.render(dt);
        this.updateIndicator();
        // The sprites are realigned to the active camera each frame, so their Z axis keeps
        // pointing at it.
        this.rightUpperMesh.align(Game.world.getActiveCamera());
        this.leftUpperMesh.align(Game.world.getActiveCamera());
        this.rightLowerMesh.align(Game.world.getActiveCamera());
        this.leftLowerMesh.align(Game.world.getActiveCamera());
        // The upper lights show while the engine is on, and the lower glow sprites only while the
        // throttle is negative.
        this.rightUpperMesh.setRenderingEnable(this.engineOn);
        this.leftUpperMesh.setRenderingEnable(this.engineOn);
        this.rightLowerMesh.setRenderingEnable(this.throttle < 0.0f);
        this.leftLowerMesh.setRenderingEnable(this.throttle < 0.0f);
        Hud.showBoost(this.boostLevel);
        // Speed shown is the horizontal velocity magnitude; vertical velocity is left out.
        Hud.setSpeed((float)Math.sqrt(velX * velX + velZ * velZ));
    }
    
    private void updateIndicator() {
        // Hidden when the car is on the ground and close to upright (Y axis up component over
        // 0.9).
        if (!this.airborne && this.rotationMatrix[5] > 0.9f) {
            this.indicatorMesh.setRenderingEnable(false);
            return;
        }
        this.indicatorMesh.setRenderingEnable(true);
        for (int l = 4; --l >= 0; ) {
            // Offsets from the car position are truncated to short. The car position is added back
            // below through the position bias, giving world coordinates.
            this.indicatorPosData[l * 3 + 0] = (short)(this.cornerPos[0 + (l << 2)] - this.posX);
            this.indicatorPosData[l * 3 + 1] = (short)(this.pointHeights[l] - this.posY);
            this.indicatorPosData[l * 3 + 2] = (short)(this.cornerPos[2 + (l << 2)] - this.posZ);
        }
        this.indicatorPositions.set(0, 4, this.indicatorPosData);
        // Used as the bias of setPositions, which lifts the quad 0.1 above the corner heights.
        final float[] posScale = { this.posX, this.posY + 0.1f, this.posZ };
        this.indicatorBuffer.setPositions(this.indicatorPositions, 1.0f, posScale);
    }
    
    /**
     * Two-unit quad in the XZ plane, textured with the white glow appearance and aligned so its Z
     * axis targets the active camera. The strip order 0, 1, 3, 2 gives triangles (0,1,3) and
     * (1,3,2), covering the square.
     */
    private static Mesh createGlowMesh() {
        final VertexArray verts = new VertexArray(4, 3, 2);
        verts.set(0, 4, new short[] { -1, 0, -1, 1, 0, -1, 1, 0, 1, -1, 0, 1 });
        final VertexArray texc = new VertexArray(4, 2, 1);
        final byte[] tex = { 0, 0, 1, 0, 1, 1, 0, 1 };
        texc.set(0, 4, tex);
        final VertexArray norms = new VertexArray(4, 3, 2);
        final short[] nrml = new short[16];
        int i = nrml.length / 3;
        while (--i >= 0) {
            nrml[i * 3 + 0] = 0;
            nrml[i * 3 + 1] = 0;
            nrml[i * 3 + 2] = -1;
        }
        norms.set(0, 4, nrml);
        final VertexBuffer vbuf = new VertexBuffer();
        final float[] posScale = { 0.0f, 0.0f, 0.0f };
        vbuf.setPositions(verts, 1.0f, posScale);
        vbuf.setNormals(norms);
        vbuf.setDefaultColor(0);
        vbuf.setTexCoords(0, texc, 1.0f, posScale);
        final int[] stripLengths = { 4 };
        final int[] stripIndices = { 0, 1, 3, 2 };
        final TriangleStripArray strip = new TriangleStripArray(stripIndices, stripLengths);
        final Mesh newMesh = new Mesh(vbuf, strip, Vehicle.glowAppearance);
        newMesh.setAlignment(Game.world.getActiveCamera(), Node.NONE, Game.world.getActiveCamera(), Node.Z_AXIS);
        return newMesh;
    }
    
    /**
     * Same quad and camera alignment as createGlowMesh, but it uses lightAppearance, the sprite in
     * its original colours.
     */
    private static Mesh createLightMesh() {
        final VertexArray verts = new VertexArray(4, 3, 2);
        verts.set(0, 4, new short[] { -1, 0, -1, 1, 0, -1, 1, 0, 1, -1, 0, 1 });
        final VertexArray texc = new VertexArray(4, 2, 1);
        final byte[] tex = { 0, 0, 1, 0, 1, 1, 0, 1 };
        texc.set(0, 4, tex);
        final VertexArray norms = new VertexArray(4, 3, 2);
        final short[] nrml = new short[16];
        int i = nrml.length / 3;
        while (--i >= 0) {
            nrml[i * 3 + 0] = 0;
            nrml[i * 3 + 1] = 0;
            nrml[i * 3 + 2] = -1;
        }
        norms.set(0, 4, nrml);
        final VertexBuffer vbuf = new VertexBuffer();
        final float[] posScale = { 0.0f, 0.0f, 0.0f };
        vbuf.setPositions(verts, 1.0f, posScale);
        vbuf.setNormals(norms);
        vbuf.setDefaultColor(0);
        vbuf.setTexCoords(0, texc, 1.0f, posScale);
        final int[] stripLengths = { 4 };
        final int[] stripIndices = { 0, 1, 3, 2 };
        final TriangleStripArray strip = new TriangleStripArray(stripIndices, stripLengths);
        final Mesh newMesh = new Mesh(vbuf, strip, Vehicle.lightAppearance);
        newMesh.setAlignment(Game.world.getActiveCamera(), Node.NONE, Game.world.getActiveCamera(), Node.Z_AXIS);
        return newMesh;
    }
    
    /**
     * The indicator is added straight to the world rather than to the car group, because
     * updateIndicator writes world-space positions through the bias. Its normals point up and its
     * positions start at zero until the first update.
     */
    private void initIndicator() {
        this.indicatorPositions = new VertexArray(4, 3, 2);
        this.indicatorPosData = new short[12];
        this.indicatorPositions.set(0, 4, this.indicatorPosData);
        final VertexArray texc = new VertexArray(4, 2, 2);
        final short[] tex = { 0, 0, 1, 0, 1, 1, 0, 1 };
        texc.set(0, 4, tex);
        final VertexArray norms = new VertexArray(4, 3, 2);
        final short[] nrml = new short[16];
        int i = nrml.length / 3;
        while (--i >= 0) {
            nrml[i * 3 + 0] = 0;
            nrml[i * 3 + 1] = 1;
            nrml[i * 3 + 2] = 0;
        }
        norms.set(0, 4, nrml);
        this.indicatorBuffer = new VertexBuffer();
        final float[] posScale = { 0.0f, 0.0f, 0.0f };
        this.indicatorBuffer.setPositions(this.indicatorPositions, 1.0f, posScale);
        this.indicatorBuffer.setNormals(norms);
        this.indicatorBuffer.setDefaultColor(0);
        this.indicatorBuffer.setTexCoords(0, texc, 1.0f, posScale);
        final int[] stripLengths = { 4 };
        final int[] stripIndices = { 0, 1, 3, 2 };
        final TriangleStripArray strip = new TriangleStripArray(stripIndices, stripLengths);
        this.indicatorMesh = new Mesh(this.indicatorBuffer, strip, Vehicle.indicatorAppearance);
        Game.world.addChild(this.indicatorMesh);
    }
    
    /**
     * Does nothing without a group. The light sprites are removed from the old group so that
     * attach can add them to a new one, since an M3G node can only have one parent.
     */
    public final void detach() {
        if (this.group != null) {
            Game.world.removeChild(this.group);
            this.group.removeChild(this.rightUpperMesh);
            this.group.removeChild(this.leftUpperMesh);
            this.group.removeChild(this.rightLowerMesh);
            this.group.removeChild(this.leftLowerMesh);
            this.frontMesh = this.frontInnerMesh = this.rearLeftMesh = this.rearRightMesh = null;
            this.group = null;
        }
    }
    
    /**
     * startPosition picks a row of the offset tables, 0 to 2. Left sprites mirror the X offset of
     * the right ones, and the lower sprites reuse the upper Z.
     */
    public final void attach(final Group carGroup, final int startPosition) {
        this.detach();
        this.group = carGroup;
        this.group.addChild(this.rightUpperMesh);
        this.rightUpperMesh.setTranslation(Vehicle.upperOffsets[startPosition][0], Vehicle.upperOffsets[startPosition][1], Vehicle.upperOffsets[startPosition][2]);
        this.group.addChild(this.rightLowerMesh);
        this.rightLowerMesh.setTranslation(Vehicle.lowerOffsets[startPosition][0], Vehicle.lowerOffsets[startPosition][1], Vehicle.upperOffsets[startPosition][2]);
        this.group.addChild(this.leftUpperMesh);
        this.leftUpperMesh.setTranslation(-Vehicle.upperOffsets[startPosition][0], Vehicle.upperOffsets[startPosition][1], Vehicle.upperOffsets[startPosition][2]);
        this.group.addChild(this.leftLowerMesh);
        this.leftLowerMesh.setTranslation(-Vehicle.lowerOffsets[startPosition][0], Vehicle.lowerOffsets[startPosition][1], Vehicle.upperOffsets[startPosition][2]);
        // Places the model at height 5 with no rotation before it joins the world.
        this.group.setTranslation(0.0f, 5.0f, 0.0f);
        this.group.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
        // wheel meshes are tagged by user ID
        int j = this.group.getChildCount();
        while (--j >= 0) {
            final Node child = this.group.getChild(j);
            if (child instanceof Mesh) {
                final Mesh mesh = (Mesh)child;
                // Only the last two digits of the user ID decide the role, so ID 203 maps to
                // rearLeftMesh. The sprite meshes added above keep user ID 0 and match none.
                final int meshId = mesh.getUserID() % 100;
                if (meshId == 1) {
                    this.frontMesh = mesh;
                }
                if (meshId == 2) {
                    this.frontInnerMesh = mesh;
                }
                if (meshId == 3) {
                    this.rearLeftMesh = mesh;
                }
                if (meshId == 4) {
                    this.rearRightMesh = mesh;
                }
            }
        }
        Game.world.addChild(this.group);
    }
    
    public final boolean isWrongWay() {
        // Needs more than 20 wrong-way updates in a row; any update judged right resets the count.
        return this.wrongWayCount > 20;
    }
    
    static {
        // One row per startPosition, holding the right-side x, y and z offsets of the sprites.
        upperOffsets = new float[][] { { 4.4f, 1.2f, -13.0f }, { 4.4f, 0.5f, -13.0f }, { 4.3f, 1.0f, -11.7f } };
        lowerOffsets = new float[][] { { 4.4f, 0.0f, -13.0f }, { 4.4f, -0.5f, -13.0f }, { 4.3f, 0.0f, -11.7f } };
    }
}
