/*
 * Loads track models lazily and caches them in a static array indexed like Screen.ids. get maps an
 * id to its index and, if that slot is empty, calls preloadFor, which picks a resource group from
 * the id's hundreds digit and loads all models of that group at once. Each model uses two
 * consecutive resources: binary checkpoint and minimap data, then an M3G scene whose World's last
 * Group child becomes the model.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class TrackModel implements Screen, ConstantIds {

	/**
	 * One slot per entry of Screen.ids; slots stay null until their group is preloaded.
	 */
	private static TrackModel[] models = new TrackModel[Screen.ids.length];

	// 3D model
	public Group group;
	// checkpoint transformations
	public float[][] transforms;
	// minimap's path
	public float[][] path;

	private TrackModel() {
	}

	private static TrackModel load(int resId, int resType) throws Exception {
		TrackModel model = new TrackModel();
		byte[] data = (byte[]) ResourceLoader.readResource(resId, 0);
		// With empty data, transforms and path stay null and only the scene is loaded.
		if (data.length > 0) {
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(data));
			int count = stream.readInt();
			int c;
			// transforms, 3 vertices for each checkpoint
			float[][] vertices = new float[count][12];
			// Each checkpoint row holds three xyz points padded to four floats with w = 1, so
			// point 1 occupies indices 4 to 7.
			for (int i = 0; i < count; i++) {
				for (int m = 0; m < 3; m++) {
					vertices[i][(m << 2) + 0] = stream.readFloat();
					vertices[i][(m << 2) + 1] = stream.readFloat();
					vertices[i][(m << 2) + 2] = stream.readFloat();
					vertices[i][(m << 2) + 3] = 1.0F;
				}
			}
			model.transforms = vertices;
			// minimap's path
			c = stream.readInt();
			// Minimap path points are stored as x and y pairs, read after all checkpoints.
			vertices = new float[c][2];
			for (int i = 0; i < c; i++) {
				vertices[i][0] = stream.readFloat();
				vertices[i][1] = stream.readFloat();
			}
			model.path = vertices;
		}
		model.group = findGroup(Loader.load((byte[]) ResourceLoader.readResource(
				resId + 1, 0), 0));
		return model;
	}

	private static void preloadFor(int track) throws Exception {
		// Only the hundreds digit of the id selects the group, so ids 310 and 399 both take case
		// 3.
		switch (ids[track] / 100) {
		case 0:
			break;
		case 1:
			preload(1114347);
			break;
		case 2:
			preload(1376509);
			break;
		case 3:
			preload(1114347);
			break;
		case 4:
			preload(1376509);
			break;
		}
	}

	public static void preload(int material) throws Exception {
		// models of each resource group follow those of the previous groups
		int offset = 0;
		if (material == 1114347) {
			// Each model takes two resources, so a group with 6 resources holds 3 models and the
			// next group starts at index 3.
			offset = ResourceLoader.count(2556099) / 2;
		}
		if (material == 1376509) {
			offset = (ResourceLoader.count(2556099) + ResourceLoader
					.count(1114347)) / 2;
		}
		int c = ResourceLoader.count(material) / 2;
		for (int i = 0; i < c; i++) {
			models[offset++] = load(material + i * 2, Screen.ids[i]);
		}
		// finish is called only after every model of the group has been loaded.
		ResourceLoader.finish();
	}

	private static Group findGroup(Object3D[] objects) {
		// posCount is incremented once per scene loaded.
		GameCanvas.posCount++;
		// Scanning from the end returns the last World in the array.
		for (int i = objects.length; --i >= 0;) {
			if (objects[i] instanceof World) {
				return findGroup((World) objects[i]);
			}
		}
		return null;
	}

	private static Group findGroup(Group source) {
		// Returns the last direct child that is a Group, or null if none is.
		for (int i = source.getChildCount(); --i >= 0;) {
			Node node = source.getChild(i);
			if (node instanceof Group) {
				return (Group) node;
			}
		}
		return null;
	}

	public static TrackModel get(int id) throws Exception {
		int i = -1;
		for (int j = Screen.ids.length; --j >= 0;) {
			if (Screen.ids[j] == id) {
				i = j;
				break;
			}
		}
		// Unknown ids fail here instead of returning null.
		if (i < 0) {
			throw new IOException("Can't find segment: " + id);
		}
		if (models[i] == null) {
			preloadFor(i);
		}
		return models[i];
	}

}
