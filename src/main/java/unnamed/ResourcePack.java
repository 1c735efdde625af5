/*
 * Reads a packed archive of named byte blobs from a classpath resource and serves entries by exact
 * name, either as raw bytes or as decoded images.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourcePack
{
	private String[] names = null;
	private int[] sizes = null;
	private byte[][] blobs = null;
	private static Hashtable cache;
	
	static {
		cache = new Hashtable();
	}

	/**
	 * Returns an entry from the static cache when one is present; otherwise it loads the pack and
	 * returns null unless the name, size and blob arrays were all created.
	 */
	public static ResourcePack open(final String path) {
		if (path == null) {
			return null;
		}
		
		ResourcePack pack = (ResourcePack)cache.get(path);
		if (pack != null) {
			return pack;
		}
		
		pack = new ResourcePack(path);
		if (pack.names == null || pack.sizes == null || pack.blobs == null) {
			return null;
		}
		
		return pack;
	}

	private ResourcePack(final String path) {
		load(path);
	}

	/**
	 * Layout: short count, then count pairs of (UTF name, int size), then the blobs in the same
	 * order. A missing resource, a count of 0 or less, or a read error can leave arrays null.
	 */
	private void load(final String path) {
		if (path == null) {
			return;
		}

		InputStream in = null;
		DataInputStream din = null;
		try {
			in = getClass().getResourceAsStream(path);
			if (in == null) {
				return;
			}

			din = new DataInputStream(in);
			short count = din.readShort();
			if (count <= 0) {
				return;
			}
			
			names = new String[count];
			sizes = new int[count];
		
			for (int i = 0; i < count; i++) {
				names[i] = din.readUTF();
				sizes[i] = din.readInt();
			}
			
			blobs = new byte[count][];
			for (int i = 0; i < count; i++) {
				blobs[i] = new byte[sizes[i]];
				din.readFully(blobs[i]);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			GameUtils.closeInputStream(in);
			GameUtils.closeInputStream(din);
		}
	}
	
	public final byte[] getBytes(final String name) {
		if (names == null || blobs == null || name == null
		|| sizes == null) {
			return null;
		}
		
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return blobs[i];
			}
		}
		
		return null;
	}
	
	public final Image getImage(String name) {
		if (name == null) {
			return null;
		}
		// Stored names are matched without a leading slash, so "/a.png" and "a.png" find the same
		// entry.
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		
		final byte[] data = getBytes(name);
		if (data == null) {
			return null;
		}
		
		return Image.createImage(data, 0, data.length);
	}
}
