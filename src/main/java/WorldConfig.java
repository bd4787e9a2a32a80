public final class WorldConfig
{
  /**
   * Height range, above the camera target, over which StarField places its first stars.
   */
  public static final int depthRange = 500;
}
