/*
 * Draws a streak effect of twenty stars kept in world space around the camera target. init
 * scatters them near the target; each draw call projects every star through camMatrix onto a
 * screen centred at (88, 110) and draws a line toward its last drawn point. It also moves the star
 * to lower z and respawns it through resetStar once it falls below the player's first surface
 * height or, while throttle is not negative, comes within 60 depth units or below screen row 220.
 * lastScreen holds the previous projected point, with -1001 meaning none yet.
 */
import javax.microedition.lcdui.Graphics;

public final class StarField
{
  private static float[][] starPos = new float[20][3];
  private static int[][] lastScreen = new int[20][2];
  public static boolean enabled = false;

  public static void init()
  {
    Camera cam = GameCanvas.camera;
    int i = 20;
    while (i-- > 0)
    {
      starPos[i][0] = cam.targetX + TrigMath.nextRandom() % 60 - 30.0F;
      starPos[i][1] = cam.targetY + TrigMath.nextRandom() % 60 - 30.0F;
      starPos[i][2] = cam.targetZ + TrigMath.nextRandom() % WorldConfig.depthRange;
      lastScreen[i][0] = -1001;
    }
  }

  private static void resetStar(int i)
  {
    Camera cam = GameCanvas.camera;
    // Respawns within about ±250 of the target, shifted by 2.5 times the player's velocity.
    starPos[i][0] = cam.targetX + TrigMath.nextRandom() % 500 - 250.0F + BattleManager.player.velX * 500.0F / 200.0F;
    starPos[i][1] = cam.targetY + TrigMath.nextRandom() % 500 - 250.0F + BattleManager.player.velY * 500.0F / 200.0F;
    // Puts the star from 60 to about 310 units past the target in z.
    starPos[i][2] = cam.targetZ + 60.0F + TrigMath.nextRandom() % 500 / 2;
    lastScreen[i][0] = -1001;
  }

  public static void draw(Graphics g, float dt, Transform3D camMatrix)
  {
    float scaleX = GameCanvas.projectionScale.scaleX;
    float scaleY = GameCanvas.projectionScale.scaleY;
    g.setColor(10465199);
    // Trail length relative to a step of 30: dt 30 ends the line on the last point, dt 15 doubles
    // its length.
    float trailFactor = 30.0F / dt;
    int i = 20;
    while (i-- > 0)
    {
      float[] tp = camMatrix.transformVector(starPos[i]);
      float invDepth = 1.0F / tp[2];
      int ix = (int)(tp[0] * scaleX * invDepth + 88.0F);
      int iy = (int)(tp[1] * scaleY * invDepth + 110.0F);
      int ixL = (int)(ix + (lastScreen[i][0] - ix) * trailFactor);
      int iyL = (int)(iy + (lastScreen[i][1] - iy) * trailFactor);
      // A star below the surface gets one final small mark and streak, then respawns.
      if (starPos[i][2] < BattleManager.player.surfaceHeights[0])
      {
        if ((lastScreen[i][0] > -1000) && (tp[2] > 60.0F))
        {
          g.drawLine(ix - 1, iy, ix + 1, iy);
          g.drawLine(ix - 2, iy - 1, ix + 2, iy - 1);
          g.drawLine(ix, iy, ixL, iyL);
        }
        resetStar(i);
      }
      else
      {
        // Moves the star 0.5 units of z per unit of dt.
        starPos[i][2] -= 500.0F * dt / 1000.0F;
        if ((BattleManager.player.throttle >= 0.0F) && ((tp[2] < 60.0F) || (iy > 220)))
        {
          resetStar(i);
        }
        else
        {
          if ((lastScreen[i][0] > -1000) && (tp[2] > 60.0F)) {
            g.drawLine(ix, iy, ixL, iyL);
          }
          // Stores the point only when far enough ahead, so a trail never starts from a too-close
          // projection.
          if (tp[2] > 60.0F)
          {
            lastScreen[i][0] = ix;
            lastScreen[i][1] = iy;
          }
        }
      }
    }
  }
}
