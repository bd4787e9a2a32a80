/*
 * Stand-in for the phone's Mascot Capsule v3 3D library (com.mascotcapsule.micro3d.v3).
 * A plain stand-in written from the game's calls: drawing calls draw nothing, only the
 * fixed-point math the game reads is real.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
  public Graphics3D()
  {
  }

  public final void bind(Graphics g)
  {
  }

  public final void release(Graphics g)
  {
  }

  public final void flush()
  {
  }

  public final void dispose()
  {
  }

  public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect)
  {
  }

  public final void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
                                     int command, int count, int[] vertices, int[] normals,
                                     int[] texCoords, int[] colors)
  {
  }
}
