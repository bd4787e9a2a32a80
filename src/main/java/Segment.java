/**
 * Stores a start point plus the unit direction and length of a given offset. Answers the squared
 * distance to the start, the signed distance measured along the direction, and the point a given
 * distance along it.
 */
public final class Segment
{
public float x;
public float y;
private float lineA;
private float lineB;
private float lineC;
public float dirX;
public float dirY;
public float length;
public float maxSpeedSq;
   
/**
 * The line through the start, perpendicular to (dx, dy), is normalised so side returns the signed
 * distance along the direction. For example, start (0, 0) with (3, 4) gives side(3, 4) = 5.
 */
public Segment(float x, float y, float dx, float dy, float maxSpeedSq)
  {
    this.maxSpeedSq = maxSpeedSq;
    this.x = x;
    this.y = y;
    float ax = x - dy;
    float ay = y + dx;
    float bx = x + dy;
    float by = y - dx;
    lineA = ay - by;
    lineB = bx - ax;
    lineC = ax * by - bx * ay;
    float len = (float)Math.sqrt(lineB * lineB + lineA * lineA);
    lineA /= len;
    lineB /= len;
    lineC /= len;
    // length is the length of (dx, dy); a zero direction divides by zero.
    length = (float)Math.sqrt(dx * dx + dy * dy);
    dirX = dx / length;
    dirY = dy / length;
  }
   
public final float distanceSquared(float x, float y)
  {
    float dx = this.x - x;
    float dy = this.y - y;
    return dx * dx + dy * dy;
  }
   
public final float side(float x, float y)
  {
    return lineA * x + lineB * y + lineC;
  }
   
public final void pointAt(float t, float[] out)
  {
    out[0] = x + dirX * t;
    out[1] = y + dirY * t;
    out[2] = 0.0f;
  }
}
