/*
 * 3D affine transformation stored as a 3 by 4 matrix (rotation/scale part plus translation).
 * Applying a transformation to a vector point is done as follows: 
 * v' = Mv 
 * v = (x, y, z) column vector, M = the transform in matrix form
 */

public class Transform3D {
	public float xx = 1.0f, xy = 0.0f, xz = 0.0f, tx = 0.0f;
	public float yx = 0.0f, yy = 1.0f, yz = 0.0f, ty = 0.0f;
	public float zx = 0.0f, zy = 0.0f, zz = 1.0f, tz = 0.0f;

	/*
	 * Adds x, y and z to the translation part of the matrix.
	 */
	public final void translate(float x, float y, float z) {

		// Adds in the outer frame; the offset is not rotated by the current rotation.
		tx += x;
		ty += y;
		tz += z;
	}

	/*
	 * Rotates the matrix about the X axis by the given angle in degrees.
	 */
	public final void rotateX(float degrees) {

		float cosOf = (float) Math.cos(Math.toRadians(degrees));
		float sinOf = (float) Math.sin(Math.toRadians(degrees));

		// Rotates the y and z rows, translation included, so the rotation applies after the
		// existing transform. Temporaries hold the old y row until z is computed from it.
		float tempYX = (cosOf * yx) - (sinOf * zx);
		zx = (sinOf * yx) + (cosOf * zx);
		yx = tempYX;
		float tempYY = (cosOf * yy) - (sinOf * zy);
		zy = (sinOf * yy) + (cosOf * zy);
		yy = tempYY;
		float tempYZ = (cosOf * yz) - (sinOf * zz);
		zz = (sinOf * yz) + (cosOf * zz);
		yz = tempYZ;
		float tempTY = (cosOf * ty) - (sinOf * tz);
		tz = (sinOf * ty) + (cosOf * tz);
		ty = tempTY;
	}

	/*
	 * Rotates the matrix about the Z axis by the given angle in degrees.
	 */
	public final void rotateZ(float degrees) {

		float cosOf = (float) Math.cos(Math.toRadians(degrees));
		float sinOf = (float) Math.sin(Math.toRadians(degrees));

		// Same scheme as rotateX, applied to the x and y rows.
		float tempXX = (cosOf * xx) - (sinOf * yx);
		yx = (sinOf * xx) + (cosOf * yx);
		xx = tempXX;
		float tempXY = (cosOf * xy) - (sinOf * yy);
		yy = (sinOf * xy) + (cosOf * yy);
		xy = tempXY;
		float tempXZ = (cosOf * xz) - (sinOf * yz);
		yz = (sinOf * xz) + (cosOf * yz);
		xz = tempXZ;
		float tempTX = (cosOf * tx) - (sinOf * ty);
		ty = (sinOf * tx) + (cosOf * ty);
		tx = tempTX;
	}

	/*
	 * Sets the matrix to the rotation matrix built from the angle degrees about
	 * the Z axis
	 */

	public final void setRotationZ(float degrees) {

		float cosOf = (float) Math.cos(Math.toRadians(degrees));
		float sinOf = (float) Math.sin(Math.toRadians(degrees));

		xx = cosOf;
		xy = -sinOf;
		xz = 0.0f;
		tx = 0.0f;
		yx = sinOf;
		yy = cosOf;
		yz = 0.0f;
		ty = 0.0f;
		zx = 0.0f;
		zy = 0.0f;
		zz = 1.0f;
		tz = 0.0f;
	}

	/*
	 * Copies a fixed-point matrix whose rotation elements are scaled by 4096;
	 * the translation elements m03, m13 and m23 are copied unscaled.
	 */
	public final void set(final Transform3D2 matrix) {

		// 4096 stands for 1.0, so m00 = 2048 becomes 0.5.
		xx = matrix.m00 / 4096.0f;
		xy = matrix.m01 / 4096.0f;
		xz = matrix.m02 / 4096.0f;
		tx = matrix.m03;
		yx = matrix.m10 / 4096.0f;
		yy = matrix.m11 / 4096.0f;
		yz = matrix.m12 / 4096.0f;
		ty = matrix.m13;
		zx = matrix.m20 / 4096.0f;
		zy = matrix.m21 / 4096.0f;
		zz = matrix.m22 / 4096.0f;
		tz = matrix.m23;
	}

	public final void set(final Transform3D matrix) {

		xx = matrix.xx;
		xy = matrix.xy;
		xz = matrix.xz;
		tx = matrix.tx;
		yx = matrix.yx;
		yy = matrix.yy;
		yz = matrix.yz;
		ty = matrix.ty;
		zx = matrix.zx;
		zy = matrix.zy;
		zz = matrix.zz;
		tz = matrix.tz;
	}

	/*
	 * Sets the rotation part from a 3x3 matrix given in row major order and
	 * clears the translation.
	 */
	public final void set(final float[] matrix) {

		// Needs at least 9 elements; only the first 9 are read.
		xx = matrix[0];
		xy = matrix[1];
		xz = matrix[2];
		tx = 0.0f;

		yx = matrix[3];
		yy = matrix[4];
		yz = matrix[5];
		ty = 0.0f;

		zx = matrix[6];
		zy = matrix[7];
		zz = matrix[8];
		tz = 0.0f;
	}

	public final float[] transformVector(float[] vertices) {

		// Input is read as x, y, z triples into a new array. Elements after the last full triple
		// stay 0.
		float[] transformed = new float[vertices.length];

		for (int inc = 0, j = vertices.length / 3; j-- > 0;) {
			float x = vertices[inc++];
			float y = vertices[inc++];
			float z = vertices[inc];

			// Steps back to the triple's start; after three reads and three writes, inc has
			// advanced by exactly 3.
			inc -= 2;
			transformed[inc++] = x * xx + y * xy + z * xz + tx;
			transformed[inc++] = x * yx + y * yy + z * yz + ty;
			transformed[inc++] = x * zx + y * zy + z * zz + tz;
		}

		return transformed;
	}

	/*
	 * Sets the rotation from the quaternion (qx, qy, qz, qw) and clears the
	 * translation.
	 */
	public final void setQuaternion(float qx, float qy, float qz, float qw) {

		// These locals shadow the fields, hence the this. prefixes below.
		final float xx = qx * qx;
		final float xy = qx * qy;
		final float xz = qx * qz;
		final float xw = qx * qw;
		final float yy = qy * qy;
		final float yz = qy * qz;
		final float yw = qy * qw;
		final float zz = qz * qz;
		final float zw = qz * qw;

		// Gives a pure rotation only for a unit quaternion; no normalising is done here.
		this.xx = 1.0f - 2.0f * (yy + zz);
		this.xy = 2.0f * (xy - zw);
		this.xz = 2.0f * (xz + yw);
		this.yx = 2.0f * (xy + zw);
		this.yy = 1.0f - 2.0f * (xx + zz);
		this.yz = 2.0f * (yz - xw);
		this.zx = 2.0f * (xz - yw);
		this.zy = 2.0f * (yz + xw);
		this.zz = 1.0f - 2.0f * (xx + yy);

		// reset the translation to 0
		tx = 0.0f;
		ty = 0.0f;
		tz = 0.0f;
	}

	/*
	 * Invert the rotation part of this matrix and negate the translation.
	 */
	public final void invert() {

		float inverseDeterminant = determinant();

		final float c00 = -yz * zy + yy * zz;
		final float c01 = xz * zy - xy * zz;
		final float c02 = -xz * yy + xy * yz;
		final float c10 = yz * zx - yx * zz;
		final float c11 = -xz * zx + xx * zz;
		final float c12 = xz * yx - xx * yz;
		final float c20 = -yy * zx + yx * zy;
		final float c21 = xy * zx - xx * zy;
		final float c22 = -xy * yx + xx * yy;

		// A singular rotation part (determinant 0) makes the float division yield infinities or
		// NaN instead of throwing.
		inverseDeterminant = 1 / inverseDeterminant;

		this.xx = c00 * inverseDeterminant;
		this.xy = c01 * inverseDeterminant;
		this.xz = c02 * inverseDeterminant;
		this.yx = c10 * inverseDeterminant;
		this.yy = c11 * inverseDeterminant;
		this.yz = c12 * inverseDeterminant;
		this.zx = c20 * inverseDeterminant;
		this.zy = c21 * inverseDeterminant;
		this.zz = c22 * inverseDeterminant;
		this.tx = -this.tx;
		this.ty = -this.ty;
		this.tz = -this.tz;
	}

	public final float determinant() {

		// Determinant of the 3x3 part only; translation is ignored.
		return -xz * yy * zx + xy * yz * zx + xz * yx * zy - xx * yz * zy - xy
				* yx * zz + xx * yy * zz;
	}

	/*
	 * Multiply this matrix by the argument matrix. [this] = [this] *
	 * [componentMatrix] from there the result can be manipulated
	 */
	public final void multiply(final Transform3D componentMatrix) {
		{
			// now transform this matrix by the matrix parameter
			float tempXX = xx * componentMatrix.xx + xy * componentMatrix.yx + xz
					* componentMatrix.zx;
			float tempXY = xx * componentMatrix.xy + xy * componentMatrix.yy + xz
					* componentMatrix.zy;
			float tempXZ = xx * componentMatrix.xz + xy * componentMatrix.yz + xz
					* componentMatrix.zz;
			// Uses the old xx, xy, xz, so it must come before they are overwritten.
			// componentMatrix must not be this object, or later rows read values already changed.
			tx += xx * componentMatrix.tx + xy * componentMatrix.ty
					+ xz * componentMatrix.tz;

			xx = tempXX;
			xy = tempXY;
			xz = tempXZ;
		}

		{
			float tempYX = yx * componentMatrix.xx + yy * componentMatrix.yx + yz
					* componentMatrix.zx;
			float tempYY = yx * componentMatrix.xy + yy * componentMatrix.yy + yz
					* componentMatrix.zy;
			float tempYZ = yx * componentMatrix.xz + yy * componentMatrix.yz + yz
					* componentMatrix.zz;
			ty += yx * componentMatrix.tx + yy * componentMatrix.ty
					+ yz * componentMatrix.tz;

			yx = tempYX;
			yy = tempYY;
			yz = tempYZ;
		}

		{
			float tempZX = zx * componentMatrix.xx + zy * componentMatrix.yx + zz
					* componentMatrix.zx;
			float tempZY = zx * componentMatrix.xy + zy * componentMatrix.yy + zz
					* componentMatrix.zy;
			float tempZZ = zx * componentMatrix.xz + zy * componentMatrix.yz + zz
					* componentMatrix.zz;
			tz += zx * componentMatrix.tx + zy * componentMatrix.ty
					+ zz * componentMatrix.tz;

			zx = tempZX;
			zy = tempZY;
			zz = tempZZ;
		}
	}

	/*
	 * Op performed: [componentMatrix] = [componentMatrix] * [this]
	 * componentMatrix is modified and holds the result
	 */
	public final void premultiplyInto(Transform3D componentMatrix) {
		{
			// As in multiply, each translation uses the old row before it is replaced, and
			// componentMatrix must not be this object.
			float tempXX = componentMatrix.xx * xx + componentMatrix.xy * yx
					+ componentMatrix.xz * zx;
			float tempXY = componentMatrix.xx * xy + componentMatrix.xy * yy
					+ componentMatrix.xz * zy;
			float tempXZ = componentMatrix.xx * xz + componentMatrix.xy * yz
					+ componentMatrix.xz * zz;
			componentMatrix.tx += componentMatrix.xx * tx + componentMatrix.xy
					* ty + componentMatrix.xz * tz;

			componentMatrix.xx = tempXX;
			componentMatrix.xy = tempXY;
			componentMatrix.xz = tempXZ;
		}

		{
			float tempYX = componentMatrix.yx * xx + componentMatrix.yy * yx
					+ componentMatrix.yz * zx;
			float tempYY = componentMatrix.yx * xy + componentMatrix.yy * yy
					+ componentMatrix.yz * zy;
			float tempYZ = componentMatrix.yx * xz + componentMatrix.yy * yz
					+ componentMatrix.yz * zz;
			componentMatrix.ty += componentMatrix.yx * tx + componentMatrix.yy
					* ty + componentMatrix.yz * tz;

			componentMatrix.yx = tempYX;
			componentMatrix.yy = tempYY;
			componentMatrix.yz = tempYZ;
		}

		{
			float tempZX = componentMatrix.zx * xx + componentMatrix.zy * yx
					+ componentMatrix.zz * zx;
			float tempZY = componentMatrix.zx * xy + componentMatrix.zy * yy
					+ componentMatrix.zz * zy;
			float tempZZ = componentMatrix.zx * xz + componentMatrix.zy * yz
					+ componentMatrix.zz * zz;
			componentMatrix.tz += componentMatrix.zx * tx + componentMatrix.zy
					* ty + componentMatrix.zz * tz;

			componentMatrix.zx = tempZX;
			componentMatrix.zy = tempZY;
			componentMatrix.zz = tempZZ;
		}
	}

	/*
	 * Multiply all values of this matrix by the scalar v
	 */
	public final void scale(float v) {

		// Translation is scaled too.
		xx *= v;
		xy *= v;
		xz *= v;
		tx *= v;
		yx *= v;
		yy *= v;
		yz *= v;
		ty *= v;
		zx *= v;
		zy *= v;
		zz *= v;
		tz *= v;
	}

	/*
	 * Reset the matrix to identity matrix
	 */
	public final void setIdentity() {

		xy = xz = 0.0f;
		xx = 1.0f;
		tx = 0.0f;

		ty = yx = yz = 0.0f;
		yy = 1.0f;

		tz = zx = zy = 0.0f;
		zz = 1.0f;
	}

	/*
	 * Transpose this matrix across the diagonal elements.
	 */
	public final void transpose() {

		// Only the 3x3 part is transposed; translation is left unchanged.
		float swap;
		swap = xy;
		xy = yx;
		yx = swap;

		swap = xz;
		xz = zx;
		zx = swap;

		swap = yz;
		yz = zy;
		zy = swap;
	}
}
