/*
 * Runs a three-kart race of one player and two CPU racers, held in a shared static array with the
 * player in slot 0. setupRace picks the CPU liveries, and placeUnitsOnGrid lines the karts up at
 * the first outer track segment. During the race, update runs physics and pairwise collisions,
 * animate refreshes wheels, HUD markers and the player's live place, and buildDrawList runs input
 * and AI and appends karts to rankedKarts as they finish. endRace estimates times for unfinished
 * CPUs and sorts rankedKarts by finish time, and release clears segment references.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Vector;

/**
 * Manages the player kart and the CPU racers: physics, ranking and start grid.
 */
public final class BattleManager implements Constants {

    public static PlayerKart player = new PlayerKart();
    public static final RacerAi[] aiRacers = new RacerAi[2];
    /**
     * Holds the player at index 0 and aiRacers[0] and [1] at indices 1 and 2; the collision,
     * ranking and release loops all walk this array.
     */
    private static Kart[] allKarts;
    /**
     * Finish order: buildDrawList appends each kart once its finishTime is non-negative, endRace
     * rebuilds and sorts it, and placeUnitsOnGrid empties it.
     */
    public static Vector rankedKarts;
    /**
     * One-based place of the player, recomputed by animate only while the player has not finished.
     */
    public static int playerPosition;

    static
    {
        allKarts = new Kart[3];
        rankedKarts = new Vector();
        allKarts[0] = player;
        for (int i = 2; i > 0; i--)
        {
            allKarts[i] = aiRacers[i - 1] = new RacerAi();
            // Racer i uses figure variant i, and its textures are built for that slot.
            aiRacers[i - 1].textureSlot = i;
        }
    }

    public static void init() throws Exception
    {
        player.clearSegmentRefs();
        for (int i = 2; i > 0; i--)
            aiRacers[i - 1].clearSegmentRefs();
        loadModels();
    }

    public static void loadModels() throws Exception
    {
        PlayerKart.loadShadowTexture();
        PlayerKart.loadKartTextures();
        PlayerKart.loadKartModel();
    }

    public static void update()
    {
        player.simulate();
        for (int i = 2; i > 0; i--)
            aiRacers[i - 1].simulate();
        // Resolve collisions between each pair of karts that are close enough on all axes
        for (int i = allKarts.length; i > 0; i--)
        {
            Kart kx = allKarts[i - 1];
            // The inner index stays below the outer one, so each unordered pair is tested once:
            // (2,1), (2,0) and (1,0).
            for (int j = i - 1; j > 0; j--)
            {
                Kart ky = allKarts[j - 1];
                // Box half-size of two wheel radii; each pair of conditions amounts to |dx|, |dy|
                // or |dz| being at most this value.
                float coh = Kart.WHEEL_RADIUS * 2.0F;
                if ((kx.posX <= ky.posX || kx.posX - ky.posX <= coh) && (kx.posX >= ky.posX || ky.posX - kx.posX <= coh) 
                    && (kx.posY <= ky.posY || kx.posY - ky.posY <= coh) && (kx.posY >= ky.posY || ky.posY - kx.posY <= coh) 
                    && (kx.posZ <= ky.posZ || kx.posZ - ky.posZ <= coh) && (kx.posZ >= ky.posZ || ky.posZ - kx.posZ <= coh))
                {
                    // collisionCount is static and shared, so it and both karts' correction
                    // accumulators are zeroed for every pair before the two collideWith calls.
                    Kart.collisionCount = 0;
                    ky.corrAngZ = ky.corrAngY = ky.corrAngX = 0.0F;
                    ky.corrVelZ = ky.corrVelY = ky.corrVelX = 0.0F;
                    kx.corrAngZ = kx.corrAngY = kx.corrAngX = 0.0F;
                    kx.corrVelZ = kx.corrVelY = kx.corrVelX = 0.0F;
                    kx.collideWith(ky);
                    ky.collideWith(kx);
                    // The summed corrections are averaged over the count and applied to both
                    // karts, e.g. a count of 2 with corrVelX 4 adds 2 to velX; a count of zero
                    // changes nothing.
                    if (Kart.collisionCount > 0)
                    {
                        kx.velX += kx.corrVelX / Kart.collisionCount;
                        kx.velY += kx.corrVelY / Kart.collisionCount;
                        kx.velZ += kx.corrVelZ / Kart.collisionCount;
                        kx.angVelX += kx.corrAngX / Kart.collisionCount;
                        kx.angVelY += kx.corrAngY / Kart.collisionCount;
                        kx.angVelZ += kx.corrAngZ / Kart.collisionCount;
                        ky.velX += ky.corrVelX / Kart.collisionCount;
                        ky.velY += ky.corrVelY / Kart.collisionCount;
                        ky.velZ += ky.corrVelZ / Kart.collisionCount;
                        ky.angVelX += ky.corrAngX / Kart.collisionCount;
                        ky.angVelY += ky.corrAngY / Kart.collisionCount;
                        ky.angVelZ += ky.corrAngZ / Kart.collisionCount;
                    }
                }
            }
        }
        SparkParticle.ageAll();
    }

    public static void endRace()
    {
        // A CPU without a finish time gets one scaled from the player's by distance, e.g. player
        // time 6000 and distance 10 against CPU distance 7 plus segmentSide 1 gives 6000 * 10 / 8
        // = 7500, truncated to int.
        for (int i = aiRacers.length; i > 0; i--)
            if (aiRacers[i - 1].finishTime < 0)
                aiRacers[i - 1].finishTime = (int)(player.finishTime * player.trackDistance / (aiRacers[i - 1].trackDistance + aiRacers[i - 1].segmentSide));

        // The list is refilled in reverse array order, so entries appended during the race are
        // discarded.
        rankedKarts.removeAllElements();
        for (int i = allKarts.length; i > 0; i--)
            rankedKarts.addElement(allKarts[i - 1]);
    
        // Each pass moves the smaller finishTime to the earlier slot, so the list ends ascending
        // with the highest time last.
        for (int i = allKarts.length; i > 0; i--)
            for (int j = i; j > 0; j--)
                if (i != j)
                {
                    Kart ri = (Kart)rankedKarts.elementAt(i - 1);
                    Kart rj = (Kart)rankedKarts.elementAt(j - 1);
                    if (ri.finishTime < rj.finishTime)
                    {
                        rankedKarts.setElementAt(ri, j - 1);
                        rankedKarts.setElementAt(rj, i - 1);
                    }
                }
    }

    public static void animate(int n)
    {
        player.updateWheels(n);
        for (int i = 2; i > 0; i--)
        {
            aiRacers[i - 1].updateWheels(n);
            // Each CPU is checked against the camera target point and the sine and cosine of the
            // camera yaw.
            aiRacers[i - 1].checkProximity(GameCanvas.camera.targetX, GameCanvas.camera.targetY, GameCanvas.camera.sinYaw, GameCanvas.camera.cosYaw);
        }
        if (player.finishTime < 0)
        {
            // The place starts at 1 and rises for each kart on more laps, or on the same lap with
            // a lower segmentSide; comparing the player with itself never counts. Example: player
            // on lap 2 with segmentSide 5, one CPU on lap 3, another on lap 2 with segmentSide 3,
            // gives place 3.
            playerPosition = 1;
            for (int i = allKarts.length; i > 0; i--)
            {
                RaceHud.setMarkerPosition(i - 1, allKarts[i - 1].gridPos.x, -allKarts[i - 1].gridPos.y);
                if (player.lapCount < allKarts[i - 1].lapCount || (player.lapCount == allKarts[i - 1].lapCount && player.segmentSide > allKarts[i - 1].segmentSide))
                    playerPosition++;
            }
        }
        SparkParticle.computeAll();
    }

    public static void buildDrawList()
    {
        player.updateRacing();
        player.handleInput();
        // The indexOf check keeps a finished kart from being appended twice, so the list grows in
        // finishing order.
        if (player.finishTime >= 0 && rankedKarts.indexOf(player) < 0)
            rankedKarts.addElement(player);
        for (int i = 2; i > 0; i--)
        {
            aiRacers[i - 1].update(allKarts);
            if (aiRacers[i - 1].finishTime >= 0 && rankedKarts.indexOf(aiRacers[i - 1]) < 0)
                rankedKarts.addElement(aiRacers[i - 1]);
        }
    }

    public static void placeUnitsOnGrid()
    {
        Track cTrack = Track.current;
        float dirX = cTrack.outerSegments[0].x - cTrack.outerSegments[1].x;
        float dirY = cTrack.outerSegments[0].y - cTrack.outerSegments[1].y;
        // Squaring removes the sign, so len is the plain length of the segment vector; after
        // normalising, only the x component is negated.
        float len = (float)Math.sqrt(-dirX * -dirX + dirY * dirY);
        dirX = -dirX / len;
        dirY /= len;
        int startAngle = TrigMath.angleUnits(dirX, dirY);
        // Grid offset unit: (dirY, dirX) scaled by two wheel radii.
        float perpX = dirY * (Kart.WHEEL_RADIUS * 2.0F);
        float perpY = dirX * (Kart.WHEEL_RADIUS * 2.0F);
        RaceHud.setLevel(0);
        player.reset();
        player.placeAt(cTrack.outerSegments[0].x, cTrack.outerSegments[0].y, startAngle);
        for (int i = aiRacers.length; i > 0; i--)
        {
            // For i = 2 the offset is -1 and for i = 1 it is +1, so aiRacers[1] and aiRacers[0]
            // sit one unit on either side of the player's spot.
            int offset = (i - 1) / 2 + 1;
            if ((i - 1) % 2 != 0)
                offset = -offset;
            aiRacers[i - 1].placeAt(cTrack.outerSegments[0].x + perpX * offset, cTrack.outerSegments[0].y + perpY * offset, startAngle);
            aiRacers[i - 1].name = new StringBuffer().append("CPU ").append(i).toString();
            aiRacers[i - 1].labelScale = 2.0F;
        }
        player.initCheckpoints();
        // The camera is set from the player only after placeAt has set its grid position and
        // heading.
        GameCanvas.camera.targetX = player.gridPos.x;
        GameCanvas.camera.targetY = player.gridPos.y;
        GameCanvas.camera.yaw = player.heading;
        rankedKarts.removeAllElements();
    }

    public static void setupRace(int ei) throws Exception
    {
        int livery1, livery2, exclude = ei;
        while ((livery1 = TrigMath.nextRandom() % TextureLoader.colorCount) == exclude) ;
        while ((livery2 = TrigMath.nextRandom() % TextureLoader.colorCount) == exclude || livery1 == livery2) ;

        // Resources are unloaded before the new CPU textures are fetched.
        ResourceStore.unloadAll();

        Texture[] mySkin = TextureLoader.getTextures(aiRacers[0].textureSlot, livery1);
        aiRacers[0].setTextures(1, mySkin);

        Texture[] skinB = TextureLoader.getTextures(aiRacers[1].textureSlot, livery2);
        aiRacers[1].setTextures(2, skinB);
    }

    public static void release()
    {
        for (int i = allKarts.length; i > 0; i--)
            allKarts[i - 1].clearSegmentRefs();
    }
}
