/*
 * Holds one track stage. The constructor builds a fixed-point transform from a float array and
 * builds every triangle through it. It then files the triangles into a grid of cells sized by the
 * largest triangle, which findTriangle uses to test only nearby triangles. buildWalls must run
 * afterwards, and only once: it turns the stored wall points into a closed loop of Wall objects
 * and then drops the points. updateVisibility tests the bounding rectangle against a view position
 * and direction, and nearestWallNormal searches the walls using the shared static bestDistance.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Vector;

/*
 * STAGES / TRIANGLES
 */

public final class Stage
{
	/**
	 * Minimums start at MAX_VALUE and maximums at -2147483647, so the first triangle sets all four
	 * bounds.
	 */
	public int          minX      = Integer.MAX_VALUE,
						minY      = Integer.MAX_VALUE,
						maxX      = -2147483647,
						maxY      = -2147483647;

	/**
	 * Compared with strict inequalities in isInside, so a point on an edge counts as outside.
	 */
	public float        left, top, right, bottom;			// bounding rectangle of stage

	public int          id;

	public Vector       neighbors = new Vector();

	public boolean      empty;								// no triangle data

	private Triangle[]  triangles;

	/**
	 * Indexed [cellX][cellY]. A triangle is listed in every cell it overlaps.
	 */
	private Triangle[][][] buckets;

	private int         spanX, spanY, originX, originY,
						cellsX    = 0, cellsY = 0;

	private Wall[]      walls;

	private static Vector3D scratch = new Vector3D();

	private float[][]   points;

	/**
	 * Shared by all stages. nearestWallNormal only ever lowers it and then scales it, so callers
	 * set it before each search.
	 */
	public static float bestDistance;

	public Figure       figure;

	public MeshData     shadow;

	public Transform3D  meshTransform;

	public boolean      visible   = true;

	public Transform3D2 transform      = new Transform3D2();

	public ActionTable  action;

	//--------------------------------------------------------------------------------

	public Stage( float[][] triangleData, float[][] wallPoints, Figure figure, MeshData mesh, ActionTable actionTable, float[] matrix, int stageId )
	{
		id = stageId;

		this.figure       = figure;
		this.action       = actionTable;

		// create transform matrix
		transform.setIdentity();

		// The rotation is applied only when the axis is non-zero. Axis components become
		// 4096-based fixed point with y and z swapped. The angle in radians becomes units of 4096
		// per full turn, negated, so pi/2 gives -1024.
		if( matrix[4] != 0 || matrix[5] != 0 || matrix[6] != 0 )
			transform.setRotation( new Vector3D( (int)( matrix[4] * 0x1000 ), -(int)( matrix[6] * 0x1000 ), (int)( matrix[5] * 0x1000 ) ), -(int)( matrix[7] * 2048.0 / Math.PI ) );

		// The translation also swaps y and z and negates the new y.
		transform.m03 = (int)matrix[1];
		transform.m13 = -(int)matrix[3];
		transform.m23 = (int)matrix[2];
		
		// mesh with matrix
		if( mesh != null ){
			this.shadow = mesh;
			// The mesh transform is copied before scaling, so the shadow is placed without the
			// stage scale.
			meshTransform = new Transform3D();
			meshTransform.set( transform );
		}

		// scale
		Transform3D2 scale = new Transform3D2();
		// Uniform scale in 4096-based fixed point, so 1.5 becomes 6144.
		scale.m00 = scale.m11 = scale.m22 = (int)( matrix[8] * 0x1000 );
		transform.mul( scale );

		// bounding box
		left = matrix[9];		// minX
		// Negating z means top comes from maxZ and bottom from minZ, which gives top <= bottom.
		top = -matrix[14];		// -maxZ
		right = matrix[12];		// maxX
		bottom = -matrix[11];	// -minZ

		empty = triangleData == null;

		if( triangleData == null )
			return;

		int maxTriWidth = -2147483647,
		maxTriHeight = -2147483647;

		triangles = new Triangle[triangleData.length];

		for( int i = 0; i < triangles.length; i++ )
		{
			triangles[i] = new Triangle( triangleData[i], transform, this );
			if( triangles[i].minX  < minX )
				minX  = triangles[i].minX;
			if( triangles[i].minY  < minY )
				minY  = triangles[i].minY;
			if( triangles[i].maxX > maxX )
				maxX = triangles[i].maxX;
			if( triangles[i].maxY > maxY )
				maxY = triangles[i].maxY;

			if( triangles[i].maxX - triangles[i].minX > maxTriWidth )
				maxTriWidth = triangles[i].maxX - triangles[i].minX;
			if( triangles[i].maxY - triangles[i].minY > maxTriHeight )
				maxTriHeight = triangles[i].maxY - triangles[i].minY;
		}

		originX = minX; originY = minY;
		spanX = maxX - minX + 1; spanY = maxY - minY + 1;

		// The cell count is the span divided by the widest triangle, so each cell is at least as
		// wide as any triangle. For example, a span of 1000 with a widest triangle of 300 gives 3
		// cells.
		cellsX = spanX / maxTriWidth; cellsY = spanY / maxTriHeight;
		if( cellsX == 0 )
			cellsX = 1;
		if( cellsY == 0 )
			cellsY = 1;

		buckets = new Triangle[cellsX][cellsY][];

		Vector tmpVector = new Vector();

		int y0, y1, x0, x1;

		for( int j = 0; j < cellsY; j++ )
		{
			// Boundaries come from integer division, and the last cell ends exactly at the
			// maximum, so rounding leaves no gap. Neighbouring cells share a boundary line.
			y0 = minY + spanY * j / cellsY;
			y1 = j + 1 == cellsY ? maxY : minY + spanY * ( j + 1 ) / cellsY;

			for( int i = 0; i < cellsX; i++ )
			{
				tmpVector.removeAllElements();

				x0 = minX + spanX * i / cellsX;
				x1 = i + 1 == cellsX ? maxX : minX + spanX * ( i + 1 ) / cellsX;

				for( int k = triangles.length; k-- > 0; )
					if( triangles[k].overlaps( x0, y0, x1, y1 ) )
						tmpVector.addElement( triangles[k] );

				buckets[i][j] = new Triangle[tmpVector.size()];
				for( int k = tmpVector.size(); k-- > 0; )
					buckets[i][j][k] = (Triangle)tmpVector.elementAt( k );
			}
		}

		points = wallPoints;
	}

	//--------------------------------------------------------------------------------

	public final void buildWalls()
	{
		// Builds one wall per point. The loop starts from point 0 and walks the points backwards,
		// so wall n-1 joins p0 to p(n-1), and wall 0 joins p1 to p0, closing the loop.
		walls = new Wall[points.length];

		Transform3D2 t = new Transform3D2();
		t.setIdentity();

		scratch.x = (int)points[0][0];
		scratch.y = -(int)points[0][1];
		scratch.z = 0;
		if( transform != null ) { scratch = transform.transform( scratch ); }
		transform.transform( scratch );
		float   x0 = scratch.x,
				y0 = scratch.y,
				x1 = 0,
				y1 = 0;

		int i = points.length; do {
			scratch.x = (int)points[i - 1][0];
			scratch.y = -(int)points[i - 1][1];
			scratch.z = 0;
			if( transform != null ) { scratch = transform.transform( scratch ); }
			transform.transform( scratch );

			x1 = scratch.x;
			y1 = scratch.y;

			walls[ i - 1] = new Wall( x0, y0, x1, y1, neighbors );

			x0 = x1; y0 = y1;
		} while( --i > 0 );

		// Points are released here, so a second buildWalls call fails on the null array.
		points = null;
	}

	//--------------------------------------------------------------------------------

	public final boolean isInside( float x, float z )
	{
		if( x > left && x < right && z > top && z < bottom )
			return true;

		return false;
	}

	//--------------------------------------------------------------------------------

	public final Triangle findTriangle( int x, int z )
	{
		if( empty )
			return null;

		// This range check keeps the bucket index within bounds. At x = maxX, (spanX - 1) * cellsX
		// / spanX is still below cellsX.
		if( x < minX  || x > maxX || z < minY || z > maxY )
			return null;

		final Triangle[] possible = buckets[(x - originX) * cellsX / spanX][(z - originY) * cellsY / spanY];

		Triangle t;

		for( int j = possible.length; j-- > 0; )
		{
			t = possible[j];
			// The cheap bounding-box test filters triangles before the exact containsPoint test.
			if( t.minX > x || t.maxX < x || t.minY > z || t.maxY < z )
				continue;

			if( possible[j].containsPoint( x, z ) )
				return possible[j];
		}

		return null;
	}

	//--------------------------------------------------------------------------------

	public final void updateVisibility( float x, float y, float nx, float ny )
	{
		// The y argument is treated as the z coordinate here.
		if( isInside( x, y ) )													// inside stage
		{ visible = true; return; }												// always visible

		visible = false;														// guilty until proven otherwise


		float   dx = nx, dy = ny,											// direction of view
				vx, vy, prod;

		// sides: bit 1 / bit 2 mark corners ahead on either side of the view direction
		int             sides = 0,
						j = 0;

		// directional check
		vx = left - x; vy = top - y;													// top left
		// prod is the corner's component along the view direction, and dot is its component across
		// it. A corner with |dot| < prod lies within 45 degrees of the view direction, and counts
		// as visible if prod is also below 7200.
		prod = dx * vx + dy * vy;
		if( prod > 0 )
		{
			float dot = dy * vx - dx * vy;
			if( dot < prod && dot > -prod )
				if( prod < 7200.0f )
				{ visible = true; return; }
			// A corner ahead of the viewer but outside the cone records its side: bit 1 for a
			// positive cross value, bit 2 otherwise.
			j = 1; sides = dot > 0 ? 1 : 2;
		}
		// Each corner reuses one coordinate from the previous corner, so the order top-left,
		// top-right, bottom-right, bottom-left matters.
		vx = right - x; 																// top right
		prod = dx * vx + dy * vy;
		if( prod > 0 )
		{
			float dot = dy * vx - dx * vy;
			if( dot < prod && dot > -prod )
				if( prod < 7200.0f )
				{ visible = true; return; }
			j = 1; sides |= dot > 0 ? 1 : 2;
		}
		vy = bottom - y; 																// bottom right
		prod = dx * vx + dy * vy;
		if( prod > 0 )
		{
			float dot = dy * vx - dx * vy;
			if( dot < prod && dot > -prod )
				if( prod < 7200.0f )
				{ visible = true; return; }
			j = 1; sides |= dot > 0 ? 1 : 2;
		}
		vx = left - x; 																	// bottom left
		prod = dx * vx + dy * vy;
		if( prod > 0 )
		{
			float dot = dy * vx - dx * vy;
			if( dot < prod && dot > -prod )
				if( prod < 7200.0f )
				{ visible = true; return; }
			j = 1; sides |= dot > 0 ? 1 : 2;
		}

		// Corners ahead on both sides mean the rectangle straddles the line of view, so it is
		// marked visible.
		if( j != 0 )
			if( sides == 3 )
				visible = true;
	}

	//--------------------------------------------------------------------------------

	public final float[] nearestWallNormal( float x, float y )
	{
		Wall wall = null;
		float dist;
		for( int i = walls.length; i-- > 0; )
		{
			// Works on the negated wall distance. Walls below -6, or beyond half the wheel radius,
			// are skipped.
			dist = -walls[i].distance( x, y );
			if( dist < -6.0f )
				continue;

			if( dist > Kart.WHEEL_RADIUS / 2.0f )
				continue;

			if( dist < bestDistance )
			{
				wall = walls[i];
				bestDistance = dist;
			}
		}
		// Scaled by one sixth even when no wall was found.
		bestDistance *= 0.16666667f;
		if( wall == null )
			return null;

		// Returns the wall's own normal array, so writing into the result changes the wall.
		return wall.normal;
	}

	//--------------------------------------------------------------------------------
}
