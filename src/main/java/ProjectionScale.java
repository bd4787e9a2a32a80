/**
 * Derives per-axis projection scales from a field of view in degrees and a factor fx.
 */
public final class ProjectionScale extends Transform3D {

    public float scaleX;
    public float scaleY;

    public final void set(float fov, float fx)
    {
        scaleY = 1.0F / (float)Math.tan(Math.toRadians(fov / 2.0F));
        scaleX = fx * scaleY;
        scaleY *= 110F;
        scaleX *= 88F;
    }
}
