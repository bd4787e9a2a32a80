/*
 * A wall between two points that reports a point's signed perpendicular distance from its line. It
 * returns Float.MAX_VALUE when the point lies beyond either end, or when construction found a
 * non-empty Stage triangle 192 units behind the midpoint.
 */
import java.util.Vector;

public final class Wall
{
private float nx;
private float ny;
private float d;
private float startProj;
private float endProj;
public float[] normal;
private boolean blocked;
   
public Wall(float x1, float y1, float x2, float y2, Vector vector)
  {
    blocked = false;
    normal = new float[]
    {
      y1 - y2, x2 - x1, 0.0f
    };
    TrigMath.normalize(normal);
    nx = y1 - y2;
    ny = x2 - x1;
    d = x1 * y2 - x2 * y1;
    float len = (float)Math.sqrt(ny * ny + nx * nx);
    nx /= len;
    ny /= len;
    d /= len;
    startProj = ny * x1 - nx * y1;
    endProj = ny * x2 - nx * y2;
    float midX = (x1 + x2) / 2.0f;
    float midY = (y1 + y2) / 2.0f;
    int size = vector.size();
    Stage stage;
    // the wall is blocked if a point behind its middle lies on a triangle of a non-empty stage
    do
    {
      if (size-- <= 0) return;
    }
    while ((stage = (Stage)vector.elementAt(size)).empty || stage.findTriangle((int)(midX - normal[0] * 32.0f * 6.0f), (int)(midY - normal[1] * 32.0f * 6.0f)) == null);
    blocked = true;
  }
   
public final float distance(float x, float y)
  {
    if (blocked) return Float.MAX_VALUE;
    float side;
    // For a wall from (0, 0) to (10, 0), the point (5, 3) gives 3, while (12, 3) fails the range
    // test.
    if (((side = nx * y - ny * x) + startProj) * (side + endProj) > 0.0f) return Float.MAX_VALUE;
    return nx * x + ny * y + d;
  }
}
