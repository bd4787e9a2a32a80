/*
 * Adds translate, rotate and scale steps to micro3d's fixed-point AffineTrans; each builds its
 * step in one shared scratch matrix and premultiplies it, so every call applies after the
 * transform already held.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;

public final class Transform3D2 extends AffineTrans
{
  private static AffineTrans temp;
  
  static
  {
    temp = new AffineTrans();
  }
  
  public final void translate(int m03, int m13, int m23)
  {
    temp.setIdentity();
    temp.m03 = m03;
    temp.m13 = m13;
    temp.m23 = m23;
    mul(temp, this);
  }
  
  public final void rotateX(int angle)
  {
    temp.rotationX(angle);
    // Zero the translation so only the rotation is applied.
    temp.m23 = temp.m13 = temp.m03 = 0;
    mul(temp, this);
  }
  
  public final void rotateZ(int angle)
  {
    temp.rotationZ(angle);
    temp.m23 = temp.m13 = temp.m03 = 0;
    mul(temp, this);
  }
  
  public final void scale(float factor)
  {
    temp.setIdentity();
    // Identity diagonals are 4096, so a factor of 2 gives 8192.
    temp.m00 = (int)(temp.m00 * factor);
    temp.m11 = (int)(temp.m11 * factor);
    temp.m22 = (int)(temp.m22 * factor);
    mul(temp, this);
  }
}
