/*
 * Holds triangle mesh data as flat arrays: three shorts per vertex, two shorts per texture
 * coordinate, and three face entries per triangle. fromBytes fills them by reading big-endian
 * shorts in the order vertices, texture coordinates, vertex indices, texture indices. quad builds
 * a flat square in code instead. Face entries are stored as array offsets, not indices, so they
 * point straight at the first component.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class MeshData extends Transform3D
{
	public short[] vertices, texCoords;

	public byte[] faceIndices, faceTexIndices;

	public PixelTexture texture;

	// Instances are created through fromBytes or quad
	private MeshData()
	{
	}

	private MeshData( byte[] rawData ) throws IOException
	{
		DataInputStream dis = new DataInputStream( new ByteArrayInputStream( rawData ) );

		int nVertices = dis.readShort();

		vertices = new short[nVertices * 3];
		for( int i = 0, l = vertices.length; i < l; i++ )
			vertices[i] = dis.readShort();

		int nTextures = dis.readShort();

		texCoords = new short[nTextures * 2];
		for( int i = 0, l = texCoords.length; i < l; i++ )
			texCoords[i] = (short)( -dis.readShort() / 2 );

		int nFaces = dis.readShort();

		faceIndices = new byte[nFaces * 3];
		for( int i = 0, l = faceIndices.length; i < l; i++ )
			faceIndices[i] = (byte)( dis.readShort() * 3 );

		int nTriangles = dis.readShort();

		faceTexIndices = new byte[nTriangles * 3];
		for( int i = 0, l = faceTexIndices.length; i < l; i++ )
			faceTexIndices[i] = (byte)( dis.readShort() << 1 );

		dis.close();
	}

	public static MeshData fromBytes( byte[] rawData ) throws IOException
	{
		return new MeshData( rawData );
	}

	public static MeshData quad( short size )
	{
		MeshData q = new MeshData();

		short negSize = (short)-size;

		// The corners run (-s,-s), (s,-s), (s,s), (-s,s) at z 0. Face offsets 0,3,6 and 0,6,9
		// split the square into triangles 0-1-2 and 0-2-3.
		q.vertices = new short[] { negSize, negSize, 0, size, negSize, 0, size, size, 0, negSize, size, 0 };
		q.faceIndices = new byte[] { 0, 3, 6, 0, 6, 9 };

		q.texCoords = new short[] { 0, 0, 127, 0, 127, 127, 0, 127 };
		q.faceTexIndices = new byte[] { 0, 2, 4, 0, 4, 6 };

		return q;
	}
}
