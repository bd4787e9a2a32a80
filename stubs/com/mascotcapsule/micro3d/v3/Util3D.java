/*
 * Stand-in for the phone's Mascot Capsule v3 3D library (com.mascotcapsule.micro3d.v3).
 * A plain stand-in written from the game's calls: drawing calls draw nothing, only the
 * fixed-point math the game reads is real.
 */
package com.mascotcapsule.micro3d.v3;

/**
 * Angles use 4096 per turn; results use 4096 = 1.0.
 */
public class Util3D
{
  public static int sin(int a)
  {
    return (int)Math.floor(Math.sin((a & 4095) * Math.PI / 2048) * 4096 + 0.5);
  }

  public static int cos(int a)
  {
    return sin(a + 1024);
  }
}
