/*
 * Holds one triangle in integer x/y coordinates together with a plane equation for height lookups.
 * The constructor takes the first three xyz triples of verts, swaps y and z, optionally applies an
 * AffineTrans, and precomputes edge deltas, a normalized plane normal, the height plane and a
 * bounding box. overlaps tests that box, containsPoint tests the exact triangle, and heightAt
 * returns the plane height at a point.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Triangle {

    // vertex coordinates
    public int x0;
    public int x1;
    public int x2;
    public int y0;
    public int y1;
    public int y2;

    // edge deltas
    public int dx20;
    public int dy20;
    public int dx01;
    public int dy01;
    public int dx12;
    public int dy12;

    // surface normal
    public Vector3D normal = new Vector3D();

    // planar equation
    public float planeConst;
    public float gradX;
    public float gradY;

    public Stage stage;

    public int minX = Integer.MAX_VALUE;
    public int minY = Integer.MAX_VALUE;
    public int maxX = -Integer.MAX_VALUE;
    public int maxY = -Integer.MAX_VALUE;

    public Triangle(float[] verts, AffineTrans at, Stage stage) {
        // build vertices with y and z swapped and apply the optional transform
        Vector3D[] vert = new Vector3D[verts.length / 3];
        for(int i = vert.length; --i >= 0;) {
            // Source z becomes negated y and source y becomes z, with the float coordinates
            // truncated to int.
            vert[i] = new Vector3D((int)verts[i * 3], -(int)verts[i * 3 + 2],
                                    (int)verts[i * 3 + 1]);
            if(at != null) {
                vert[i] = at.transform(vert[i]);
            }
        }

        // setup deltas
        dx20 = vert[2].x - vert[0].x;
        dy20 = vert[2].y - vert[0].y;
        dx01 = vert[0].x - vert[1].x;
        dy01 = vert[0].y - vert[1].y;
        dx12 = vert[1].x - vert[2].x;
        dy12 = vert[1].y - vert[2].y;

        // find plane normal using cross product of basic vectors ab and ac
        float[] nml = new float[3];
        nml[0] = -(dy12 * (vert[1].z - vert[0].z) - (vert[2].z - vert[1].z) * dy01);
        nml[1] = -((vert[1].z - vert[0].z) * -dx12 + (vert[2].z - vert[1].z) * dx01);
        nml[2] = -(dx01 * dy12 - dx12 * dy01);
        TrigMath.normalize(nml);

        // Solving the plane equation n·p = n·v0 for z gives z = planeConst - gradX*x - gradY*y,
        // which heightAt evaluates; when nml[2] is 0 these divisions give infinite or NaN values.
        planeConst = (nml[0] * vert[0].x + nml[1] * vert[0].y + nml[2] * vert[0].z) / nml[2];
        gradX = nml[0] / nml[2];
        gradY = nml[1] / nml[2];
        // Stores the unit normal in fixed point, with 4096 standing for 1.
        normal.x = (int)(nml[0] * 4096f);
        normal.y = (int)(nml[1] * 4096f);
        normal.z = (int)(nml[2] * 4096f);

        // setup vertex coordinates
        x0 = vert[0].x;
        x1 = vert[1].x;
        x2 = vert[2].x;
        y0 = vert[0].y;
        y1 = vert[1].y;
        y2 = vert[2].y;

        if(minX > x0) {
            minX = x0;
        }
        if(minX > x1) {
            minX = x1;
        }
        if(minX > x2) {
            minX = x2;
        }

        if(maxX < x0) {
            maxX = x0;
        }
        if(maxX < x1) {
            maxX = x1;
        }
        if(maxX < x2) {
            maxX = x2;
        }

        if(minY > y0) {
            minY = y0;
        }
        if(minY > y1) {
            minY = y1;
        }
        if(minY > y2) {
            minY = y2;
        }

        if(maxY < y0) {
            maxY = y0;
        }
        if(maxY < y1) {
            maxY = y1;
        }
        if(maxY < y2) {
            maxY = y2;
        }

        this.stage = stage;
    }

    public final boolean containsPoint(int x, int y) {
        // Each test rejects points strictly on one side of an edge, so points on an edge count as
        // inside and only one vertex winding passes. With (x0,y0)=(0,0), (x1,y1)=(0,10) and
        // (x2,y2)=(10,0), the point (1,1) passes all three tests, but with the order
        // (0,0),(10,0),(0,10) it fails the first.
        if(dx20 * (y - y0) < dy20 * (x - x0)) {
            return false;
        }
        if(dx01 * (y - y1) < dy01 * (x - x1)) {
            return false;
        }
        if(dx12 * (y - y2) < dy12 * (x - x2)) {
            return false;
        }
        return true;
    }

    public final float heightAt(float x, float y) {
        return planeConst - gradX * x - gradY * y;
    }

    public final boolean overlaps(int x0, int y0, int x1, int y1) {
        // Inclusive box test against the rectangle from (x0,y0) to (x1,y1), which expects x0<=x1
        // and y0<=y1; boxes that only touch still count as overlapping.
        return !(maxX < x0 || minX > x1 || maxY < y0 || minY > y1);
    }

}
