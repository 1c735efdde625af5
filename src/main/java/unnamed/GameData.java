/*
 * Loads game content from resource files bundled with the application and answers lookups against
 * that content and against the live screens. The item, monster, discovery and title files share
 * one layout: an entry count (an int for items, a short otherwise), then pairs of short id and int
 * offset, then an int length and a block of record bytes that each lookup parses from an offset.
 * Item lookups check the live inventory, skills and equipment before the cached item block. Sprite
 * lookups walk the overlays, the tip frames, the battle screen and then the stage screen in a
 * fixed order. Music playback keeps one player and the last requested track id in shared static
 * state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import game.GameScreen;

public final class GameData
{
	/**
	 * Opened during class initialization from the bundled ref.dat resource, before the static
	 * block below runs.
	 */
	public static ResourceIndex refData = ResourceIndex.open("/ref.dat");

	public static int cameraMode = 2;
	public static Sprite cameraTarget;
	public static Image digitsImage = null;
	public static int digitWidth = 0;
	public static Image bigDigitsImage = null;
	public static Image arrowImage = null;
	public static Image backKeyIcon = null;
	public static Image serviceKeyIcon = null;
	public static Image menuKeyIcon = null;
	public static Image okKeyIcon = null;
	public static Image upgradeKeyIcon = null;
	public static Image bigArrowImage = null;
	public static Image hpIcon = null;
	public static Image mpIcon = null;
	public static Image expIcon = null;
	public static Image energyIcon = null;
	public static Image levelIcon = null;
	public static Image panelCornerImage = null;
	public static Image panelTopImage = null;
	public static Image panelSideImage = null;
	public static Image panelFillImage = null;
	public static ResourcePack menuPack;
	public static AnimatedSprite dialogSprite;
	/**
	 * Sprites added through addOverlay. The resource and entity lookups scan these first, from
	 * newest to oldest.
	 */
	private static Vector overlays;
	/**
	 * Parallel arrays filled by loadItemIndex: the ids, each id's byte offset into itemData, and
	 * the raw record block. findItem binary-searches the ids, so the file must list them in
	 * ascending order.
	 */
	private static short[] itemEntryIds;
	private static int[] itemOffsets;
	private static byte[] itemData;
	/**
	 * The single player shared by playMusic, setVolume and stopMusic. stopMusic resets it to null
	 * after closing it.
	 */
	private static Player musicPlayer;
	/**
	 * Last non-negative track id passed to playMusic. setVolume replays this track when no player
	 * exists.
	 */
	public static int musicId;
	/**
	 * Same layout as the item arrays. loadEncounter clears these after each use, so loadMonster
	 * reloads the file whenever they are null.
	 */
	private static short[] monsterEntryIds;
	private static int[] monsterOffsets;
	private static byte[] monsterData;
	/**
	 * Percent levels passed straight to VolumeControl.setLevel. volumeIndex and the index
	 * arguments of playMusic and setVolume pick one of these five entries.
	 */
	public static final int[] volumeLevels = { 0, 25, 50, 75, 100 };
	public static int volumeIndex;

	/**
	 * Sets the shared state to its defaults. A musicId of -1 means no track has been requested
	 * yet.
	 */
	static
	{
		cameraTarget = null;
		menuPack = null;
		dialogSprite = null;
		overlays = new Vector();
		itemEntryIds = null;
		itemOffsets = null;
		itemData = null;
		musicPlayer = null;
		musicId = -1;
		monsterEntryIds = null;
		monsterOffsets = null;
		monsterData = null;
		volumeIndex = 0;
	}

	/**
	 * Null packs are ignored, so every overlay added here wraps a frame set.
	 */
	public static void addOverlay(final FrameSet spritePack) {
		if (spritePack == null) {
			return;
		}
		GameData.overlays.addElement(new AnimatedSprite(spritePack));
	}

	/**
	 * Reads c.dat, whose first signed byte is the hero count, and builds each hero from the
	 * records that follow. A missing resource or any read failure gives null, and both streams are
	 * closed in every case.
	 */
	public static Hero[] loadCharacters(final short[][] skillLevelTable) {
		Hero[] loadedCharacters = null;
		InputStream stream = null;
		DataInputStream dataStream = null;
		try {
			stream = "".getClass().getResourceAsStream("/c.dat");
			if (stream == null) {
				return null;
			}
			dataStream = new DataInputStream(stream);
			final byte characterCount = dataStream.readByte();
			loadedCharacters = readCharacters(dataStream, characterCount, skillLevelTable);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			GameUtils.closeInputStream(dataStream);
			GameUtils.closeInputStream(stream);
		}
		return loadedCharacters;
	}

	/**
	 * Records are read back to back, so each Hero.load call must consume exactly its own bytes, or
	 * every later hero is misaligned.
	 */
	private static Hero[] readCharacters(final DataInputStream dataStream, final int count, final short[][] skillLevelTable) throws IOException {
		final Hero[] characters = new Hero[count];
		for (int i = 0; i < count; ++i) {
			final Hero hero = new Hero();
			hero.load(dataStream, skillLevelTable);
			characters[i] = hero;
		}
		return characters;
	}

	/**
	 * Returns null both when nothing matches the id and when the match has a different kind, so
	 * callers can cast a non-null result without another check.
	 */
	private static Item findItemOfKind(final int itemId, final byte expectedKind) {
		final Item item = findItem(itemId);
		if (item == null) {
			return null;
		}
		if (item.kind != expectedKind) {
			return null;
		}
		return item;
	}

	/**
	 * Only items whose kind byte is 6 pass, and those are cast to EquipmentItem.
	 */
	public static EquipmentItem findEquipment(final int equipmentId) {
		final Item item = findItemOfKind(equipmentId, (byte) 6);
		if (item == null) {
			return null;
		}
		return (EquipmentItem) item;
	}

	/**
	 * Only items of kind 3 pass, and those are cast to ItemRecord.
	 */
	public static ItemRecord findSkill(final int skillId) {
		final Item item = findItemOfKind(skillId, (byte) 3);
		if (item == null) {
			return null;
		}
		return (ItemRecord) item;
	}

	/**
	 * Searches live state first, so the caller gets the same object the game is holding. The order
	 * is the stage inventory, then each hero's learned skills, then each hero's equipment. Only
	 * when none of these has the id does it parse a fresh copy from the item block, which needs
	 * loadItemIndex to have filled the cache.
	 */
	public static Item findItem(final int itemId) {
		Item result = null;
		if (StageScreen.instance != null) {
			if (StageScreen.instance.inventory != null) {
				for (int i = 0; i < StageScreen.instance.inventory.length; ++i) {
					final ItemSlot slot = StageScreen.instance.inventory[i];
					if (slot != null) {
						if (slot.item != null) {
							if (slot.item.itemId == itemId) {
								result = slot.item;
								return result;
							}
						}
					}
				}
			}
			if (StageScreen.instance.allHeroes != null) {
				for (int i = 0; i < StageScreen.instance.allHeroes.length; ++i) {
					final Hero hero = StageScreen.instance.allHeroes[i];
					if (hero != null) {
						final SkillSlot slot2 = hero.findSkill(itemId);
						if (slot2 != null) {
							result = slot2.skill;
							return result;
						}
					}
				}
			}
			if (StageScreen.instance.allHeroes != null) {
				for (int i = 0; i < StageScreen.instance.allHeroes.length; ++i) {
					final Hero hero = StageScreen.instance.allHeroes[i];
					if (hero != null) {
						if (hero.equipment != null) {
							for (int j = 0; j < hero.equipment.length; ++j) {
								final Item equippedItem = hero.equipment[j];
								if (equippedItem != null) {
									if (equippedItem.itemId == itemId) {
										result = equippedItem;
										return result;
									}
								}
							}
						}
					}
				}
			}
		}
		// Reached only when no live object matched. The binary search gives the index whose offset
		// marks where the record starts, and the stream runs from there to the end of the block.
		// For example, with ids {5, 9, 12} and offsets {0, 40, 75}, looking up 9 gives index 1 and
		// parsing begins at byte 40.
		if (result == null) {
			final int cacheIndex = GameUtils.binarySearch(itemEntryIds, itemId);
			// A negative index means the id is not in the file.
			if (cacheIndex < 0) {
				return null;
			}
			final int offset = itemOffsets[cacheIndex];
			final ByteArrayInputStream stream = new ByteArrayInputStream(itemData, offset, itemData.length - offset);
			final DataInputStream stream2 = new DataInputStream(stream);
			result = readItem(stream2);
			GameUtils.closeInputStream(stream);
			GameUtils.closeInputStream(stream2);
		}
		return result;
	}

	/**
	 * A parse failure is printed and becomes null instead of propagating to the caller.
	 */
	private static Item readItem(final DataInputStream dataStream) {
		if (dataStream == null) {
			return null;
		}
		Item item = null;
		try {
			item = Item.read(dataStream);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return item;
	}

	/**
	 * The player is stopped, its resources are released and it is closed before the reference is
	 * dropped, so the next playMusic call builds a new player.
	 */
	public static void stopMusic() {
		if (musicPlayer == null) {
			return;
		}
		try {
			musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer = null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A negative track id stops playback. A zero gain also stops it but still records the id, so
	 * setVolume can restart that track when the volume is raised. Requesting the track that is
	 * already loaded leaves the running player untouched.
	 */
	public static void playMusic(final int musicTrackId, final int loopCount, final int volumeIndex) {
		InputStream stream = null;
		try {
			final int gain = GameData.volumeLevels[volumeIndex];
			if (musicTrackId < 0) {
				stopMusic();
				return;
			}
			if (gain > 0) {
				if (musicTrackId != GameData.musicId || GameData.musicPlayer == null) {
					if (GameData.musicPlayer != null) {
						stopMusic();
					}
					// Tracks are bundled as "/<id>.mid", so track 3 loads "/3.mid". A missing file
					// returns before musicId is updated.
					stream = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(musicTrackId).append(".mid").toString());
					if (stream == null) {
						return;
					}
					GameData.musicPlayer = Manager.createPlayer(stream, "audio/midi");
					// Prefetching moves the player past the realized state, where its controls are
					// available, so the loop count and volume are set before start.
					GameData.musicPlayer.prefetch();
					GameData.musicPlayer.setLoopCount(loopCount);
					final VolumeControl volCont = (VolumeControl)((Controllable)GameData.musicPlayer).getControl("VolumeControl");
					volCont.setLevel(gain);
					GameData.musicPlayer.start();
				}
			}
			else {
				stopMusic();
			}
			// Recorded on every path that gets here, including a zero gain and a repeat request
			// for the current track.
			GameData.musicId = musicTrackId;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// The resource stream is closed on every path, including after the player has been
			// created from it.
			GameUtils.closeInputStream(stream);
		}
	}

	/**
	 * With a player present, a zero level stops it and any other level is applied in place. With
	 * no player, playMusic is asked to start the last recorded track with loop count -1, which
	 * MMAPI treats as looping indefinitely. If no track was ever requested, musicId is -1 and
	 * playMusic only stops playback.
	 */
	public static void setVolume(final int index) {
		final int percent = GameData.volumeLevels[index];
		if (GameData.musicPlayer != null) {
			if (percent <= 0) {
				stopMusic();
				return;
			}
			final VolumeControl volCont = (VolumeControl)((Controllable)GameData.musicPlayer).getControl("VolumeControl");
			volCont.setLevel(percent);
		}
		else if (GameData.musicPlayer == null) {
			playMusic(GameData.musicId, -1, index);
		}
	}

	/**
	 * Fills the item cache from i.dat: an int count, that many pairs of short id and int offset,
	 * then an int length followed by the record bytes. A count of zero or less returns early and
	 * leaves whatever the cache held before.
	 */
	public static void loadItemIndex() {
		final InputStream stream = "".getClass().getResourceAsStream("/i.dat");
		if (stream == null) {
			return;
		}
		final DataInputStream dataStream = new DataInputStream(stream);
		try {
			final int count = dataStream.readInt();
			if (count <= 0) {
				return;
			}
			GameData.itemEntryIds = new short[count];
			GameData.itemOffsets = new int[count];
			for (int i = 0; i < count; ++i) {
				GameData.itemEntryIds[i] = dataStream.readShort();
				GameData.itemOffsets[i] = dataStream.readInt();
			}
			final int dataSize = dataStream.readInt();
			GameData.itemData = new byte[dataSize];
			dataStream.readFully(GameData.itemData);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		finally {
			GameUtils.closeInputStream(stream);
			GameUtils.closeInputStream(dataStream);
		}
	}

	/**
	 * Reloads the monster index when any of the three arrays is missing, and gives null if they
	 * are still missing after that. The id search is linear, so monster ids need no particular
	 * order, and the first match wins.
	 */
	private static Enemy loadMonster(final int monsterId, final boolean forceReload) {
		if (GameData.monsterEntryIds == null || GameData.monsterOffsets == null || GameData.monsterData == null) {
			loadMonsterIndex();
		}
		if (GameData.monsterEntryIds == null || GameData.monsterOffsets == null || GameData.monsterData == null) {
			return null;
		}
		for (int i = 0; i < GameData.monsterEntryIds.length; ++i) {
			if (GameData.monsterEntryIds[i] == monsterId) {
				// The record is parsed from its offset to the end of the block. Any exception, not
				// only an I/O error, gives null.
				final ByteArrayInputStream stream = new ByteArrayInputStream(GameData.monsterData, GameData.monsterOffsets[i], GameData.monsterData.length - GameData.monsterOffsets[i]);
				final DataInputStream dataStream = new DataInputStream(stream);
				try {
					return Enemy.read(dataStream);
				}
				catch (Exception ex2) {
					ex2.printStackTrace();
					return null;
				}
				finally {
					GameUtils.closeInputStream(stream);
					GameUtils.closeInputStream(dataStream);
				}
			}
		}
		return null;
	}

	/**
	 * Same layout as the item file, except that the count is a short, so at most 32767 entries. A
	 * negative count throws when the arrays are created, is caught, and leaves the previous arrays
	 * in place.
	 */
	private static void loadMonsterIndex() {
		InputStream stream = null;
		DataInputStream dataStream = null;
		try {
			stream = "".getClass().getResourceAsStream("/monster.dat");
			if (stream == null) {
				return;
			}
			dataStream = new DataInputStream(stream);
			final short entryCount = dataStream.readShort();
			GameData.monsterEntryIds = new short[entryCount];
			GameData.monsterOffsets = new int[entryCount];
			for (int i = 0; i < entryCount; ++i) {
				GameData.monsterEntryIds[i] = dataStream.readShort();
				GameData.monsterOffsets[i] = dataStream.readInt();
			}
			final int dataSize = dataStream.readInt();
			GameData.monsterData = new byte[dataSize];
			dataStream.readFully(GameData.monsterData);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			GameUtils.closeInputStream(stream);
			GameUtils.closeInputStream(dataStream);
		}
	}

	/**
	 * The map record is saved before the snapshot is taken. The snapshot's bytes are then stored
	 * under the record name "WD", which loadGame reads back.
	 */
	public static void saveGame(final StageScreen stageScreen) {
		if (stageScreen == null) {
			return;
		}
		stageScreen.saveMapRecord();
		final CharacterData saveData = stageScreen.createSnapshot();
		GameUtils.saveRecord("WD", saveData.toBytes());
	}

	/**
	 * Returns null when no saved record exists. Otherwise the stored bytes are parsed by
	 * CharacterData.read.
	 */
	public static CharacterData loadGame() {
		final byte[] saveBytes = GameUtils.loadRecord("WD");
		if (saveBytes == null) {
			return null;
		}
		final ByteArrayInputStream stream = new ByteArrayInputStream(saveBytes);
		final DataInputStream dataStream = new DataInputStream(stream);
		final CharacterData saveData = CharacterData.read(dataStream);
		GameUtils.closeInputStream(stream);
		GameUtils.closeInputStream(dataStream);
		return saveData;
	}

	/**
	 * Finds an entry by name inside frame sets already in memory and returns the first hit. The
	 * order is overlays, the tip frames, battle heroes, enemies and effects, then stage map
	 * objects and the party. A null or blank name returns null at once.
	 */
	public static SpriteSheet findResource(final String resourceName) {
		if (resourceName == null || resourceName.trim().length() == 0) {
			return null;
		}
		SpriteSheet result = findResourceInVector(resourceName, GameData.overlays);
		if (result != null) {
			return result;
		}
		if (GameScreen.tipFrames != null && (result = GameScreen.tipFrames.findEntry(resourceName)) != null) {
			return result;
		}
		if (BattleScreen.instance != null) {
			result = findResourceIn(resourceName, BattleScreen.instance.heroes);
			if (result != null) {
				return result;
			}
			result = findResourceIn(resourceName, BattleScreen.instance.enemies);
			if (result != null) {
				return result;
			}
			result = findResourceInVector(resourceName, BattleScreen.instance.effects);
			if (result != null) {
				return result;
			}
		}
		if (StageScreen.instance != null) {
			if (StageScreen.instance.map != null) {
				result = findResourceIn(resourceName, StageScreen.instance.map.objects);
				if (result != null) {
					return result;
				}
			}
			result = findResourceIn(resourceName, StageScreen.instance.party);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Scans from the last element to the first, so when two sprites hold the name, the one later
	 * in the array wins.
	 */
	private static SpriteSheet findResourceIn(final String resourceName, final AnimatedSprite[] sprites) {
		if (sprites == null || resourceName == null || resourceName.trim().length() == 0) {
			return null;
		}
		SpriteSheet result = null;
		for (int i = sprites.length - 1; i >= 0; --i) {
			if (sprites[i] != null) {
				final FrameSet pack = sprites[i].spritePack;
				if (pack != null) {
					result = pack.findEntry(resourceName);
					if (result != null) {
						return result;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only sprites whose isCollidable() returns true are examined, and those are cast to
	 * AnimatedSprite, so every sprite in the vector that passes this test must be one.
	 */
	private static SpriteSheet findResourceInVector(final String resourceName, final Vector sprites) {
		if (sprites == null || resourceName == null || resourceName.trim().length() == 0) {
			return null;
		}
		SpriteSheet result = null;
		for (int i = sprites.size() - 1; i >= 0; --i) {
			final Sprite sprite = (Sprite)sprites.elementAt(i);
			if (sprite != null) {
				if (sprite.isCollidable()) {
					final AnimatedSprite animSprite = (AnimatedSprite)sprite;
					final FrameSet pack = animSprite.spritePack;
					if (pack != null) {
						result = pack.findEntry(resourceName);
						if (result != null) {
							return result;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Uses the same search order as findResource, but matches the frame set's own name rather than
	 * an entry inside it, and returns the frame set itself.
	 */
	public static FrameSet findEntity(final String resourceName) {
		if (resourceName == null || resourceName.trim().length() == 0) {
			return null;
		}
		FrameSet result = findEntityInVector(resourceName, GameData.overlays);
		if (result != null) {
			return result;
		}
		if (GameScreen.tipFrames != null && GameScreen.tipFrames.getName().equals(resourceName)) {
			return GameScreen.tipFrames;
		}
		if (BattleScreen.instance != null) {
			result = findEntityInArray(resourceName, BattleScreen.instance.heroes);
			if (result != null) {
				return result;
			}
			result = findEntityInArray(resourceName, BattleScreen.instance.enemies);
			if (result != null) {
				return result;
			}
			result = findEntityInVector(resourceName, BattleScreen.instance.effects);
			if (result != null) {
				return result;
			}
		}
		if (StageScreen.instance != null) {
			if (StageScreen.instance.map != null) {
				result = findEntityIn(resourceName, StageScreen.instance.map.objects);
				if (result != null) {
					return result;
				}
			}
			result = findEntityIn(resourceName, StageScreen.instance.party);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	private static FrameSet findEntityIn(final String resourceName, final AnimatedSprite[] sprites) {
		if (resourceName == null || resourceName.trim().length() == 0 || sprites == null) {
			return null;
		}
		FrameSet result = null;
		for (int i = sprites.length - 1; i >= 0; --i) {
			if (sprites[i] != null) {
				final FrameSet pack = sprites[i].spritePack;
				if (pack != null) {
					if (pack.getName().equals(resourceName)) {
						return pack;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The collidable filter and the reverse scan mirror findResourceInVector.
	 */
	private static FrameSet findEntityInVector(final String resourceName, final Vector sprites) {
		if (resourceName == null || resourceName.trim().length() == 0 || sprites == null) {
			return null;
		}
		FrameSet result = null;
		for (int i = sprites.size() - 1; i >= 0; --i) {
			final Sprite sprite = (Sprite)sprites.elementAt(i);
			if (sprite != null) {
				if (sprite.isCollidable()) {
					final AnimatedSprite animSprite = (AnimatedSprite)sprite;
					final FrameSet pack = animSprite.spritePack;
					if (pack != null) {
						if (pack.getName().equals(resourceName)) {
							return pack;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Scans the battle heroes and enemies from last to first and returns the first frame set whose
	 * name matches.
	 */
	private static FrameSet findEntityInArray(final String resourceName, final AnimatedSprite[] sprites) {
		if (resourceName == null || resourceName.trim().length() == 0 || sprites == null) {
			return null;
		}
		FrameSet result = null;
		for (int i = sprites.length - 1; i >= 0; --i) {
			final AnimatedSprite sprite = sprites[i];
			final FrameSet pack = sprite.spritePack;
			if (pack != null) {
				if (pack.getName().equals(resourceName)) {
					return pack;
				}
			}
		}
		return result;
	}

	/**
	 * mms.dat starts with an unsigned byte group count. Each group has an unsigned byte id and an
	 * unsigned byte size, followed by its record. Groups that do not match are skipped by their
	 * size, so each record must be exactly that many bytes long. On a match, the stream is
	 * positioned at the record for SpriteData.read.
	 */
	private static SpriteData loadEncounterGroup(final int groupId) {
		final InputStream stream = "".getClass().getResourceAsStream("/mms.dat");
		if (stream == null) {
			return null;
		}
		final DataInputStream dataStream = new DataInputStream(stream);
		try {
			final int groupCount = GameUtils.toUnsignedInt(dataStream.readByte());
			for (int i = 0; i < groupCount; ++i) {
				final int id = GameUtils.toUnsignedInt(dataStream.readByte());
				final int size = GameUtils.toUnsignedInt(dataStream.readByte());
				if (id == groupId) {
					return SpriteData.read(dataStream, id);
				}
				dataStream.skip(size);
			}
			return null;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		finally {
			GameUtils.closeInputStream(stream);
			GameUtils.closeInputStream(dataStream);
		}
	}

	public static Enemy[] loadEncounter(final int groupId) {
		final SpriteData group = loadEncounterGroup(groupId);
		if (group == null) {
			return null;
		}
		// The group's width and height fields are passed to randomRange as the bounds of the
		// monster count.
		final int count = GameUtils.randomRange(group.width, group.height);
		// the table holds (monster id, weight) pairs
		int totalWeight = 0;
		// Starts at index 1 so that only the weights are summed: data {10, 3, 20, 1} gives a total
		// of 4.
		for (int i = 1; i < group.data.length; i += 2) {
			totalWeight += group.data[i];
		}
		final short[] monsterIds = new short[count];
		int picked = 0;
		// cycles through the pairs until enough monsters are picked
		for (int i = 0; i < group.data.length; i = (i + 2) % group.data.length) {
			// A draw is divided by the number of pairs and compared with the current pair's
			// weight. With the example above, a draw of 3 gives 3 / 2 = 1, which picks monster 10
			// (weight 3) but not monster 20 (weight 1). After the last pair, the index wraps back
			// to 0.
			if (GameUtils.randomBelow(totalWeight) / (group.data.length / 2) < group.data[i + 1]) {
				monsterIds[picked] = (short) group.data[i];
				picked++;
				if (picked >= monsterIds.length) {
					break;
				}
			}
		}
		if (monsterIds != null && monsterIds.length > 0) {
			// Loads the monster index once for the whole group, so each loadMonster call finds it
			// already present.
			loadMonsterIndex();
			final Vector enemies = new Vector();
			for (int i = 0; i < monsterIds.length; ++i) {
				final Enemy enemy = loadMonster(monsterIds[i], false);
				if (enemy != null) {
					enemies.addElement(enemy);
				}
			}
			// Dropping the block here means the next encounter or loadMonster call reads
			// monster.dat again.
			GameData.monsterData = null;
			GameData.monsterEntryIds = null;
			GameData.monsterOffsets = null;
			// Monsters missing from the file are skipped, so the result can be shorter than the
			// count drawn, and it is null when none loaded.
			if (enemies.size() == 0) {
				return null;
			}
			final Enemy[] result = new Enemy[enemies.size()];
			for (int i = 0; i < result.length; ++i) {
				result[i] = (Enemy) enemies.elementAt(i);
			}
			return result;
		}
		return null;
	}

	/**
	 * Reads every record of the file in file order and ignores the offsets, so it relies on the
	 * records being stored back to back in index order. Each record is cast to ListItem. A failure
	 * after the array is created returns it with the remaining slots null.
	 */
	private static ListItem[] loadDisplayArray(final String path) {
		final InputStream stream = "".getClass().getResourceAsStream(path);
		if (stream == null) {
			return null;
		}
		final DataInputStream dataStream = new DataInputStream(stream);
		ListItem[] result = null;
		try {
			final short entryCount = dataStream.readShort();
			final short[] entryIds = new short[entryCount];
			final int[] entryOffsets = new int[entryCount];
			for (int i = 0; i < entryCount; ++i) {
				entryIds[i] = dataStream.readShort();
				entryOffsets[i] = dataStream.readInt();
			}
			// skip the data block length
			dataStream.readInt();
			result = new ListItem[entryCount];
			for (int i = 0; i < entryIds.length; ++i) {
				result[i] = (ListItem) Item.read(dataStream);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			GameUtils.closeInputStream(stream);
			GameUtils.closeInputStream(dataStream);
		}
		return result;
	}

	/**
	 * Reopens dis.dat and reads the whole block on each call, then searches the ids linearly. The
	 * matching record is returned only when its kind is 7 or 8; otherwise the result is null.
	 */
	public static ListItem findDiscovery(final int id) {
		final InputStream stream = "".getClass().getResourceAsStream("/dis.dat");
		if (stream == null) {
			return null;
		}
		final DataInputStream dataStream = new DataInputStream(stream);
		try {
			final short entryCount = dataStream.readShort();
			final short[] entryIds = new short[entryCount];
			final int[] entryOffsets = new int[entryCount];
			for (int i = 0; i < entryCount; ++i) {
				entryIds[i] = dataStream.readShort();
				entryOffsets[i] = dataStream.readInt();
			}
			final int dataSize = dataStream.readInt();
			final byte[] dataBuffer = new byte[dataSize];
			dataStream.readFully(dataBuffer);
			for (int i = 0; i < entryIds.length; ++i) {
				if (entryIds[i] == id) {
					final ByteArrayInputStream objStream = new ByteArrayInputStream(dataBuffer, entryOffsets[i], dataBuffer.length - entryOffsets[i]);
					final DataInputStream objData = new DataInputStream(objStream);
					final Item obj = Item.read(objData);
					if (obj.kind == 7 || obj.kind == 8) {
						return (ListItem) obj;
					}
					return null;
				}
			}
			return null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			GameUtils.closeInputStream(stream);
			GameUtils.closeInputStream(dataStream);
		}
		return null;
	}

	public static ListItem[] loadDiscoveries() {
		return loadDisplayArray("/dis.dat");
	}

	/**
	 * Titles are stored in the same layout as discoveries and are read through the same loader.
	 */
	public static ListItem[] loadTitles() {
		return loadDisplayArray("/ti.dat");
	}

	/**
	 * sk.dat starts with a signed byte row count. Each row has a signed byte slot count followed
	 * by that many (byte, short) pairs. The pairs are stored flattened, so a row with 3 slots
	 * becomes an array of 6, with the bytes at even indices and the shorts at odd indices. A
	 * missing file, a row count of zero or less, or an I/O error gives null.
	 */
	public static short[][] loadSkillTable() {
		final InputStream stream = "".getClass().getResourceAsStream("/sk.dat");
		if (stream == null) {
			return null;
		}
		final DataInputStream dataStream = new DataInputStream(stream);
		try {
			final int levelCount = dataStream.readByte();
			if (levelCount <= 0) {
				return null;
			}
			final short[][] skillTable = new short[levelCount][];
			for (int i = 0; i < skillTable.length; ++i) {
				final int skillSlots = dataStream.readByte();
				skillTable[i] = new short[skillSlots << 1];
				for (int j = 0; j < skillSlots; ++j) {
					skillTable[i][j * 2] = dataStream.readByte();
					skillTable[i][j * 2 + 1] = dataStream.readShort();
				}
			}
			return skillTable;
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		finally {
			GameUtils.closeInputStream(stream);
			GameUtils.closeInputStream(dataStream);
		}
		return null;
	}
}
