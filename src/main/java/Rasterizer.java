/*
 * Projects a mesh's triangles onto a 176-pixel-wide RGB buffer that covers screen rows 90 to 219,
 * clips them at depth 1, and fills them row by row with perspective-corrected texels. render
 * transforms and clips each triangle and passes its screen-space corners to drawTriangle, which
 * writes straight into the buffer. The shared minLine holds the highest row written, so each frame
 * needs clear, then render for each mesh, then paint. The static scratch rows are shared by every
 * instance, so renders must not overlap.
 */
import javax.microedition.lcdui.Graphics;

public final class Rasterizer
{
public ProjectionScale projection;
/**
 * Four working vertices of five floats each: x, y, z, then texture u and v. After projection, slot
 * 2 holds 1/z instead of z.
 */
private static float[][] scratch = new float[4][5];
private int[] buffer;
/**
 * Topmost screen row written since the last clear; rows above it are still zero.
 */
private int minLine = 0;
   
public Rasterizer()
  {
    // 176 columns by 130 rows (22880 = 176 * 130), one ARGB int per pixel; buffer row r shows
    // screen row r + 90.
    buffer = new int[22880];
    // Starting at 90 makes the first clear wipe the whole buffer.
    minLine = 90;
  }

/**
 * Walks the face index list from its end in steps of three. Each index byte is already an offset
 * into the transformed array (x there, then y and z), and each texture index is an offset to a u,
 * v pair, so both stay within 255.
 */
public final void render(MeshData mesh, Transform3D transform)
  {
    float scaleX = projection.scaleX;
    float scaleY = projection.scaleY;
    Transform3D view = new Transform3D();
    view.set(projection);
    transform.premultiplyInto(view);
    float[] verts = new float[mesh.vertices.length];
    int length = mesh.vertices.length;
    while (length-- > 0)
      verts[length] = mesh.vertices[length];
    float[] tv = view.transformVector(verts);
    int idx = mesh.faceIndices.length - 1;
    byte[] vIdx = mesh.faceIndices;
    byte[] uvIdx = mesh.faceTexIndices;
    short[] uvs = mesh.texCoords;
    int triCount = mesh.faceIndices.length / 3;
    while (triCount-- > 0)
    {
      float[] va = scratch[0];
      int p0 = vIdx[idx] & 0xFF;
      va[0] = tv[p0++];
      va[1] = tv[p0++];
      va[2] = tv[p0];
      int idx1 = idx - 1;
      int q0 = uvIdx[idx] & 0xFF;
      va[3] = uvs[q0++];
      va[4] = uvs[q0];
      float[] vb = scratch[1];
      int p1 = vIdx[idx1] & 0xFF;
      vb[0] = tv[p1++];
      vb[1] = tv[p1++];
      vb[2] = tv[p1];
      int idx2 = idx1 - 1;
      int q1 = uvIdx[idx1] & 0xFF;
      vb[3] = uvs[q1++];
      vb[4] = uvs[q1];
      float[] vc = scratch[2];
      int p2 = vIdx[idx2] & 0xFF;
      vc[0] = tv[p2++];
      vc[1] = tv[p2++];
      vc[2] = tv[p2];
      idx = idx2 - 1;
      int q2 = uvIdx[idx2] & 0xFF;
      vc[3] = uvs[q2++];
      vc[4] = uvs[q2];
      // Sorts the corners by depth so va is nearest and vc farthest; the three clipping cases
      // below rely on this order.
      if (va[2] > vb[2]) { float[] t = va; va = vb; vb = t; }
      if (va[2] > vc[2]) { float[] t = va; va = vc; vc = t; }
      if (vb[2] > vc[2]) { float[] t = vb; vb = vc; vc = t; }
      // whole triangle in front of the near plane (z = 1): skip it
      if (vc[2] < 1.0f) continue;
      // All corners lie beyond z = 1, so each gets the plain divide: x * scaleX / z + 88.5 and y *
      // scaleY / z + 110.5. A point on the view axis lands on pixel centre (88.5, 110.5), and z
      // becomes 1/z for interpolation.
      if (va[2] > 1.0f)
      {
        float inva = va[2] = 1.0f / va[2];
        va[1] = va[1] * scaleY * inva + 110.5f;
        va[0] = va[0] * scaleX * inva + 88.5f;
        float invb = vb[2] = 1.0f / vb[2];
        vb[1] = vb[1] * scaleY * invb + 110.5f;
        vb[0] = vb[0] * scaleX * invb + 88.5f;
        float invc = vc[2] = 1.0f / vc[2];
        vc[1] = vc[1] * scaleY * invc + 110.5f;
        vc[0] = vc[0] * scaleX * invc + 88.5f;
        drawTriangle(vc, vb, va, mesh);
        continue;
      }
      // two vertices behind the near plane: clip both edges to z = 1
      if (vb[2] < 1.0f)
      {
        // t1 is the fraction of the way from vc to vb where z reaches 1. For example, vc.z = 5 and
        // vb.z = 0 give t1 = 0.8, and position and texture coordinates move by that same fraction.
        float t1 = (vc[2] - 1.0f) / (vc[2] - vb[2]);
        vb[2] = 1.0f;
        vb[0] = vc[0] + (vb[0] - vc[0]) * t1;
        vb[1] = vc[1] + (vb[1] - vc[1]) * t1;
        vb[3] = vc[3] + (vb[3] - vc[3]) * t1;
        vb[4] = vc[4] + (vb[4] - vc[4]) * t1;
        float t2 = (vc[2] - 1.0f) / (vc[2] - va[2]);
        va[2] = 1.0f;
        va[0] = vc[0] + (va[0] - vc[0]) * t2;
        va[1] = vc[1] + (va[1] - vc[1]) * t2;
        va[3] = vc[3] + (va[3] - vc[3]) * t2;
        va[4] = vc[4] + (va[4] - vc[4]) * t2;
        float inva = va[2] = 1.0f / va[2];
        va[1] = va[1] * scaleY * inva + 110.5f;
        va[0] = va[0] * scaleX * inva + 88.5f;
        float invb = vb[2] = 1.0f / vb[2];
        vb[1] = vb[1] * scaleY * invb + 110.5f;
        vb[0] = vb[0] * scaleX * invb + 88.5f;
        float invc = vc[2] = 1.0f / vc[2];
        vc[1] = vc[1] * scaleY * invc + 110.5f;
        vc[0] = vc[0] * scaleX * invc + 88.5f;
        drawTriangle(vc, vb, va, mesh);
        continue;
      }
      // one vertex behind the near plane: the clipped shape is split into two triangles
      float[] vd = scratch[3];
      float t1 = (vb[2] - 1.0f) / (vb[2] - va[2]);
      vd[2] = 1.0f;
      vd[0] = vb[0] + (va[0] - vb[0]) * t1;
      vd[1] = vb[1] + (va[1] - vb[1]) * t1;
      vd[3] = vb[3] + (va[3] - vb[3]) * t1;
      vd[4] = vb[4] + (va[4] - vb[4]) * t1;
      float t2 = (vc[2] - 1.0f) / (vc[2] - va[2]);
      va[2] = 1.0f;
      va[0] = vc[0] + (va[0] - vc[0]) * t2;
      va[1] = vc[1] + (va[1] - vc[1]) * t2;
      va[3] = vc[3] + (va[3] - vc[3]) * t2;
      va[4] = vc[4] + (va[4] - vc[4]) * t2;
      float inva = va[2] = 1.0f / va[2];
      va[1] = va[1] * scaleY * inva + 110.5f;
      va[0] = va[0] * scaleX * inva + 88.5f;
      float invb = vb[2] = 1.0f / vb[2];
      vb[1] = vb[1] * scaleY * invb + 110.5f;
      vb[0] = vb[0] * scaleX * invb + 88.5f;
      float invc = vc[2] = 1.0f / vc[2];
      vc[1] = vc[1] * scaleY * invc + 110.5f;
      vc[0] = vc[0] * scaleX * invc + 88.5f;
      float invd = vd[2] = 1.0f / vd[2];
      vd[1] = vd[1] * scaleY * invd + 110.5f;
      vd[0] = vd[0] * scaleX * invd + 88.5f;
      drawTriangle(vc, vb, vd, mesh);
      drawTriangle(vc, va, vd, mesh);
    }
  }
/**
 * Interpolates 1/z, u/z and v/z linearly over the screen and divides back per sample, which keeps
 * the texture perspective-correct. Edge x values and left-edge attributes step once per row; spans
 * are clipped to rows 90 to 219 and columns 0 to 175.
 */
private void drawTriangle(float[] a, float[] b, float[] c, MeshData mesh)
{
  if (a[1] > b[1]) { float[] t = a; a = b; b = t; }
  if (a[1] > c[1]) { float[] t = a; a = c; c = t; }
  if (b[1] > c[1]) { float[] t = b; b = c; c = t; }
  float az = a[2];
  float ay = a[1];
  float ax = a[0];
  // Texture coordinates are scaled by the stored 1/z so they can be interpolated linearly in
  // screen space.
  float au = a[3] * az;
  float av = a[4] * az;
  float bz = b[2];
  float by = b[1];
  float bx = b[0];
  float bu = b[3] * bz;
  float bv = b[4] * bz;
  float cz = c[2];
  float cy = c[1];
  float cx = c[0];
  float cu = c[3] * cz;
  float cv = c[4] * cz;
  int i1 = (int)ay;
  int i2 = (int)by;
  int i3 = (int)cy;
  // Corners that all share one pixel row, or all share one pixel column, draw nothing.
  if (i1 == i2 && i1 == i3 || (int)ax == (int)bx && (int)ax == (int)cx) return;
  float det;
  // det is twice the signed screen area. Zero means the corners are collinear, and the gradients
  // below would divide by it.
  if ((det = (cx - ax) * (by - ay) - (bx - ax) * (cy - ay)) == 0.0f) return;
  float invDet = 1.0f / det;
  // Per-pixel changes of 1/z, u/z and v/z along x (the dx terms) and along y (the dy terms),
  // solved from the plane through the three corners.
  float dzdx = ((cz - az) * (by - ay) - (bz - az) * (cy - ay)) * invDet;
  float dudx = ((cu - au) * (by - ay) - (bu - au) * (cy - ay)) * invDet;
  float dvdx = ((cv - av) * (by - ay) - (bv - av) * (cy - ay)) * invDet;
  float dzdy = ((bz - az) * (cx - ax) - (cz - az) * (bx - ax)) * invDet;
  float dudy = ((bu - au) * (cx - ax) - (cu - au) * (bx - ax)) * invDet;
  float dvdy = ((bv - av) * (cx - ax) - (cv - av) * (bx - ax)) * invDet;
  // Changes over 64 pixels, used by the block loop that corrects perspective once per block.
  float dz64 = dzdx * 64.0f;
  float du64 = dudx * 64.0f;
  float dv64 = dvdx * 64.0f;
  float slopeAB = 0.0f;
  float slopeAC = 0.0f;
  float slopeBC = 0.0f;
  // Edge slopes give x change per row. An edge with no height keeps slope 0, and the flat-edge
  // tests below choose the side instead.
  if (by > ay) slopeAB = (bx - ax) / (by - ay);
  if (cy > ay) slopeAC = (cx - ax) / (cy - ay);
  if (cy > by) slopeBC = (cx - bx) / (cy - by);
  float frac;
  // The long edge a-c is on the right when it leans further right than a-b. For a flat top or a
  // flat bottom, the x order of the flat edge decides.
  boolean longOnRight = slopeAC > slopeAB;
  if (ay == by) longOnRight = ax > bx;
  if (by == cy) longOnRight = cx > bx;
  float leftX = 0.0f;
  float rightX = 0.0f;
  float leftA = 0.0f;
  float leftB = 0.0f;
  float leftC = 0.0f;
  float dLeftX = 0.0f;
  float dRightX = 0.0f;
  float dLeftA = 0.0f;
  float dLeftB = 0.0f;
  float dLeftC = 0.0f;
  // Attributes are carried only along the left edge, stepping per row by slope * d/dx + d/dy; the
  // right edge needs only its x.
  if (!longOnRight)
  {
    dLeftX = slopeAC;
    dLeftA = slopeAC * dzdx + dzdy;
    dLeftB = slopeAC * dudx + dudy;
    dLeftC = slopeAC * dvdx + dvdy;
    // frac is the distance from ay down to the next whole row: ay = 100.3 gives 0.7, so the edges
    // are evaluated at y = 101.
    frac = 1.0f - (ay - i1);
    leftX = ax + frac * dLeftX;
    leftA = az + frac * dLeftA;
    leftB = au + frac * dLeftB;
    leftC = av + frac * dLeftC;
  }
  else
  {
    dRightX = slopeAC;
    frac = 1.0f - (ay - i1);
    rightX = ax + frac * dRightX;
  }
  int spanStart = 0;
  int spanEnd = 0;
  int[] buffer = this.buffer;
  int[] texels = mesh.texture.pixels;
  // first pass covers the upper half (a to b), second pass the lower half (b to c)
  int passes = 2;
  while (passes-- > 0)
  {
    boolean advanced = false;
    if (passes > 0)
    {
      if (i1 < i2)
      {
        if (!longOnRight)
        {
          rightX = ax + frac * slopeAB;
          dRightX = slopeAB;
        }
        else
        {
          dLeftX = slopeAB;
          dLeftA = slopeAB * dzdx + dzdy;
          dLeftB = slopeAB * dudx + dudy;
          dLeftC = slopeAB * dvdx + dvdy;
          leftX = ax + frac * dLeftX;
          leftA = az + frac * dLeftA;
          leftB = au + frac * dLeftB;
          leftC = av + frac * dLeftC;
        }
        spanStart = i1;
        spanEnd = i2;
        advanced = true;
      }
    }
    else if (i2 < i3)
    {
      // The lower half keeps the long edge a-c stepped on from the upper pass and swaps only the
      // short edge for b-c, measured from the next whole row below by.
      if (!longOnRight)
      {
        rightX = bx + (1.0f - (by - i2)) * slopeBC;
        dRightX = slopeBC;
      }
      else
      {
        dLeftX = slopeBC;
        dLeftA = slopeBC * dzdx + dzdy;
        dLeftB = slopeBC * dudx + dudy;
        dLeftC = slopeBC * dvdx + dvdy;
        frac = 1.0f - (by - i2);
        leftX = bx + frac * dLeftX;
        leftA = bz + frac * dLeftA;
        leftB = bu + frac * dLeftB;
        leftC = bv + frac * dLeftC;
      }
      spanStart = i2;
      spanEnd = i3;
      advanced = true;
    }
    // Skips a half that has no rows or that starts below the buffer's last row.
    if (!advanced || spanStart > 220) continue;
    // A half that ends above row 90 draws nothing, but its edges still advance by its row count so
    // the lower half starts in the right place.
    if (spanEnd < 90)
    {
      float len = spanEnd - spanStart;
      leftX += dLeftX * len;
      rightX += dRightX * len;
      leftA += dLeftA * len;
      leftB += dLeftB * len;
      leftC += dLeftC * len;
      continue;
    }
    if (spanEnd > 220)
    {
      spanEnd = 220;
    }
    // len is negative here, so subtracting moves the edges down. spanStart 80 gives len -10, which
    // applies ten rows of steps.
    if (spanStart < 90)
    {
      float len = spanStart - 90;
      leftX -= dLeftX * len;
      rightX -= dRightX * len;
      leftA -= dLeftA * len;
      leftB -= dLeftB * len;
      leftC -= dLeftC * len;
      spanStart = 90;
    }
    // Recorded so that clear and paint touch only rows from here down.
    if (spanStart < minLine) minLine = spanStart;
    // Starts one row above spanStart because each row adds 176 before it writes.
    int rowBase = (spanStart - 90 - 1) * 176;
    // These are 20.12 fixed point, so x 3.5 becomes 14336.
    int xFix = (int)(leftX * 4096.0f);
    int rightFix = (int)(rightX * 4096.0f);
    int dxFix = (int)(dLeftX * 4096.0f);
    int dRightFix = (int)(dRightX * 4096.0f);
    // The float edges jump to the end of this half now, because the row loop steps only the
    // fixed-point copies; the lower pass continues from these values.
    float len = spanEnd - spanStart;
    leftX += dLeftX * len;
    rightX += dRightX * len;
    while (len-- > 0.0f)
    {
      float w = leftA;
      float s = leftB;
      float t = leftC;
      int x;
      // A left edge left of column 0 starts at column 0, with the attributes stepped by skip
      // pixels. For example, xFix -10240 (x = -2.5) shifts to -3, which gives skip 4.
      if (xFix < 0)
      {
        int skip = 1 - (xFix >> 12);
        w += skip * dzdx;
        s += skip * dudx;
        t += skip * dvdx;
        x = 0;
      }
      else x = xFix >> 12;
      int startX = x;
      // 720896 is 176 in 20.12, so the right end is clamped to the buffer width. A right end left
      // of column 0 makes rem zero or negative, and nothing is drawn.
      int endX = rightFix > 720896 ? 176 : rightFix >> 12;
      int dst = (rowBase += 176) + startX;
      float invW;
      // close surfaces are sampled every pixel, far ones every second pixel
      boolean wide = (invW = 128.0f / w) > 46000.0f;
      // w interpolates 1/z, so s * 128 / w is the texture coordinate in texels with 7 fraction
      // bits.
      int sA = (int)(s * invW);
      int tA = (int)(t * invW);
      int rem = endX - startX;
      // perspective correction once per 64 pixels, linear steps in between
      while (rem >= 64)
      {
        w += dz64;
        s += du64;
        t += dv64;
        int sStart = sA;
        int sAcc = sA;
        int tStart = tA;
        int tAcc = tA;
        float invw = 128.0f / w;
        sA = (int)(s * invw);
        tA = (int)(t * invw);
        // The index (t & 0x3F80) | (s & 0x3F80) >> 7 takes the whole parts of t and s modulo 128
        // as row and column. Coordinates therefore wrap, and the index stays below 16384.
        if (wide)
        {
          // Linear step per pixel across the block; the arithmetic shift divides the difference by
          // 64, rounding down.
          int stepS = sA - sStart >> 6;
          int stepT = tA - tStart >> 6;
          int k = 64;
          while (k-- > 0) buffer[dst++] = texels[(tAcc += stepT) & 0x3F80 | ((sAcc += stepS) & 0x3F80) >> 7];
        }
        else
        {
          // Shifting by 5 gives the step per pixel pair, since 32 pairs cover the 64 pixels; each
          // pair gets the same texel.
          int stepS = sA - sStart >> 5;
          int stepT = tA - tStart >> 5;
          int k = 32;
          while (k-- > 0) buffer[dst++] = buffer[dst++] = texels[(tAcc += stepT) & 0x3F80 | ((sAcc += stepS) & 0x3F80) >> 7];
        }
        rem -= 64;
      }
      if (rem > 0)
      {
        // The last partial block is corrected at its end point and stepped linearly over rem
        // pixels.
        float wEnd = w + dzdx * rem;
        float sEnd = s + dudx * rem;
        float tEnd = t + dvdx * rem;
        int sStart = sA;
        int sAcc = sA;
        int tStart = tA;
        int tAcc = tA;
        float invEnd = 128.0f / wEnd;
        int sEndFix = (int)(sEnd * invEnd);
        int tEndFix = (int)(tEnd * invEnd);
        if (wide)
        {
          int stepS = (sEndFix - sStart) / rem;
          int stepT = (tEndFix - tStart) / rem;
          while (rem-- > 0) buffer[dst++] = texels[(tAcc += stepT) & 0x3F80 | ((sAcc += stepS) & 0x3F80) >> 7];
        }
        else if (rem > 1)
        {
          // pairs counts pixel pairs here. The check rem > 1 keeps the divisor above zero.
          int pairs = rem >> 1;
          int stepS = (sEndFix - sStart) / pairs;
          int stepT = (tEndFix - tStart) / pairs;
          while (pairs-- > 0) buffer[dst++] = buffer[dst++] = texels[(tAcc += stepT) & 0x3F80 | ((sAcc += stepS) & 0x3F80) >> 7];
        }
      }
      // Steps both edges and the left-edge attributes down one row.
      xFix += dxFix;
      rightFix += dRightFix;
      leftA += dLeftA;
      leftB += dLeftB;
      leftC += dLeftC;
    }
  }
}
   
public final void clear()
  {
    // Zeros only from row minLine down, since nothing above it has been drawn since the last
    // clear. It then sets minLine to 220 so the next frame's drawing lowers it again.
    int offset = (minLine - 90) * 176;
    int length = buffer.length;
    while (length-- > offset) buffer[length] = 0;
    minLine = 220;
  }
   
public final void paint(Graphics graphics)
  {
    int offset = (minLine - 90) * 176;
    // With alpha processing on, cleared zero pixels are fully transparent. When nothing was drawn,
    // minLine is 220 and the height is zero.
    graphics.drawRGB(buffer, offset, 176, 0, minLine, 176, 220 - minLine, true);
  }
}
