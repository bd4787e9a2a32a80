/*
 * Stand-in for the phone's Mascot Capsule v3 3D library (com.mascotcapsule.micro3d.v3).
 * A plain stand-in written from the game's calls: drawing calls draw nothing, only the
 * fixed-point math the game reads is real.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D
{
  private Light light;

  public Effect3D(Light light, int shading, boolean semiTransparent, Texture sphereTexture)
  {
    this.light = light;
  }

  public final void setLight(Light light)
  {
    this.light = light;
  }
}
