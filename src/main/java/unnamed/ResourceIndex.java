package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceIndex
{
	/**
	 * Pack names, parallel to aliases: entry i of aliases lists the resource names stored in the
	 * pack keys[i].
	 */
	private String[] keys;
	private String[][] aliases;

	private ResourceIndex() {
		keys = null;
		aliases = null;
	}

	/**
	 * Reads a short entry count, then for each entry a UTF key, a short alias count and that many
	 * UTF aliases; returns null for a null path, a missing resource, a non-positive count or any
	 * read error.
	 */
	public static ResourceIndex open(final String path) {
		if (path == null) {
			return null;
		}

		InputStream in = null;
		DataInputStream din = null;
		try {
			in = "".getClass().getResourceAsStream(path);
			if (in == null) {
				return null;
			}

			final ResourceIndex index = new ResourceIndex();
			din = new DataInputStream(in);
			final short count = din.readShort();
			if (count <= 0) {
				return null;
			}

			index.keys = new String[count];
			index.aliases = new String[count][];
			for (int i = 0; i < count; i++) {
				index.keys[i] = din.readUTF();
				final short aliasCount = din.readShort();
				// A non-positive alias count leaves aliases[i] null, which lookup skips.
				if (aliasCount <= 0) {
					continue;
				}

				index.aliases[i] = new String[aliasCount];
				for (int j = 0; j < aliasCount; j++) {
					index.aliases[i][j] = din.readUTF();
				}
			}

			return index;
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			GameUtils.closeInputStream(in);
			GameUtils.closeInputStream(din);
		}

		return null;
	}

	/**
	 * For example, if "a.png" is an alias under key "img", this opens "/img" and returns its
	 * "a.png" bytes.
	 */
	public final byte[] lookup(final String name) {
		String packName = null;
		if (name != null) {
			for (int i = 0; i < keys.length; i++) {
				if (aliases[i] != null) {
					for (int j = 0; j < aliases[i].length; j++) {
						if (aliases[i][j].equals(name)) {
							packName = keys[i];
							// Pushes i past the end so the outer loop stops at the first matching
							// key.
							i = keys.length;
							break;
						}
					} 
				}
			}
		}

		if (packName == null) {
			return null;
		}

		final ResourcePack pack = ResourcePack.open(new StringBuffer().append("/").append(packName).toString());
		if (pack == null) {
			return null;
		}

		return pack.getBytes(name);
	}
}
