/*
 * Stand-in for the phone's Mascot Capsule v3 3D library (com.mascotcapsule.micro3d.v3).
 * A plain stand-in written from the game's calls: drawing calls draw nothing, only the
 * fixed-point math the game reads is real.
 */
package com.mascotcapsule.micro3d.v3;

public class Figure
{
  private Texture[] textures;

  /** Any bytes are accepted; nothing is read from them. */
  public Figure(byte[] data)
  {
  }

  public final void setTexture(Texture[] textures)
  {
    this.textures = textures;
  }

  public final void setPosture(ActionTable action, int index, int frame)
  {
  }
}
