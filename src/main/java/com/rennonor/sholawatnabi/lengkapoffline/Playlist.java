/*
 * Holds the tracks of one playlist, its current index and its repeat and shuffle modes, and moves
 * the current index to a next or previous track in item order or in a shuffled play order.
 * PlaylistExpander builds a playlist from parallel resource arrays, fetching each remote .m3u or
 * .pls entry over HTTP and adding its tracks in place of that entry. Its state is volatile so
 * cancel() can stop the loop before the next entry, and build() gives null after a failure or a
 * cancel. PlaylistLoader writes a playlist's fields, current index and tracks to a private JSON
 * file with a save time, and reads it back. Call createPlaylist only after a load that finished,
 * since it reads the JSON that load parsed.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.rennonor.sholawatnabi.lengkapoffline.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a playlist screen, its current track and how the player moves through them.
 */
public class Playlist
{
	/**
	 * OFF stops at either end, ONE_TRACK replays the current track only when a track ends, and
	 * ALL_TRACKS wraps past either end.
	 */
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum SourceType
	{
		AUTOMATIC
	}

	// MANUAL: the user asked for the next track; TRACK_END: the player finished one
	public enum AdvanceMode
	{
		MANUAL, TRACK_END
	}

	public String id;
	public String name;
	public String description;
	public String category;
	public String author;
	public String language;
	public String className;
	public String folder = "";
	public SourceType sourceType = SourceType.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.State playerState = AudioService.State.Stopped;
	private final List<AudioItem> items;
	// the play order while shuffling (item indexes), made at the first shuffle
	private int[] order;
	/**
	 * -1 means no current track; setCurrentIndex ignores invalid indexes, so once set it never
	 * returns to -1.
	 */
	private int currentIndex = -1;

	/**
	 * The list is kept by reference, not copied; build() passes in its own copy.
	 */
	Playlist(String id, String name, List<AudioItem> items)
	{
		this.id = id;
		this.name = name;
		this.items = items;
	}

	// a playlist keeps no shared state: there is nothing to check
	static void verify()
	{
	}

	// whether the resource playlist holds a remote playlist to expand
	static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// The loop stops at the shorter of the two arrays, so extra types or files are not
		// checked.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (TrackType.fromName(types[i]) == TrackType.PLAYLIST)
				return true;
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
			currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		// The -1 check keeps "no current track" from matching an index of -1.
		return index != -1 && index == currentIndex;
	}

	public boolean isSameAs(Playlist other)
	{
		// A null id never matches, even when both playlists have a null id.
		return other != null && id != null && id.equals(other.id);
	}

	// the same playlist holding the same tracks
	public boolean isEqualTo(Playlist other)
	{
		if (!isSameAs(other) || other.size() != size())
			return false;
		for (int i = 0; i < size(); i++)
			if (!AudioItem.sameTrack(items.get(i), other.items.get(i)))
				return false;
		return true;
	}

	public boolean hasSameOrder(Playlist other)
	{
		// Two playlists that have never shuffled both have a null order, and Arrays.equals counts
		// them as the same.
		return other != null && Arrays.equals(order, other.order);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
			if (AudioItem.sameTrack(items.get(i), item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	// the audio cache knows a track by its uri
	public String getKey(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	// a new play order of every item, starting with the current one
	public void shuffle()
	{
		// For example, with 4 items, current 2 and a shuffle of [3,2,0,1], the swap gives
		// [2,3,0,1], so the current track sits at position 0. With no current track, no swap is
		// done.
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			indexes.add(i);
		Collections.shuffle(indexes);
		if (currentIndex != -1)
			Collections.swap(indexes, 0, indexes.indexOf(currentIndex));
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = indexes.get(i);
	}

	private boolean shuffling()
	{
		// The order is made lazily, at the first use in SHUFFLE mode.
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return false;
		if (order == null)
			shuffle();
		return true;
	}

	// the current track's place in the play order
	private int position()
	{
		if (!shuffling())
			return currentIndex;
		// For example, with order [2,3,0,1] and current 0, this gives position 2, so the next
		// track is index 1. It gives -1 when there is no current track.
		for (int p = 0; p < order.length; p++)
			if (order[p] == currentIndex)
				return p;
		return -1;
	}

	private boolean moveTo(int position)
	{
		// Out of range, ALL_TRACKS wraps: with 4 items, position 4 becomes 0 and -1 becomes 3.
		// Otherwise the move fails and currentIndex is unchanged. From no current track,
		// movePrevious asks for -2, which wraps to the last item.
		if (position < 0 || position >= items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
				return false;
			position = position < 0 ? items.size() - 1 : 0;
		}
		currentIndex = shuffling() ? order[position] : position;
		return true;
	}

	// false when there is no next track to play
	public boolean moveNext(AdvanceMode mode)
	{
		// A track that ends under ONE_TRACK keeps the same index, so it plays again; a MANUAL
		// advance still moves on.
		if (mode == AdvanceMode.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		return moveTo(position() + 1);
	}

	public boolean movePrevious()
	{
		return moveTo(position() - 1);
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it, even when reading fails.
	 */
	static String readText(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Builds a playlist from the resource arrays, fetching each remote playlist entry.
	 */
	public static class PlaylistExpander
	{
		/**
		 * Case-insensitive: group 1 is the key, group 2 the entry number and group 3 the value.
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

		public String id;
		public String name;
		public String description;
		public String category;
		public String author;
		public String language;
		public String className;
		public SourceType sourceType = SourceType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.TaskState state = PlaylistLoader.TaskState.PENDING;

		// the playlist takes the screen's title as its name
		public PlaylistExpander(Context context)
		{
			// Any context other than an Activity leaves the name null.
			this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = PlaylistLoader.TaskState.RUNNING;
			// titles, descriptions and types must be at least as long as files. The state check
			// ends the loop early on a cancel from another thread or after an entry fails to
			// expand.
			for (int i = 0; i < files.length && state == PlaylistLoader.TaskState.RUNNING; i++)
			{
				TrackType type = TrackType.fromName(types[i]);
				if (type != TrackType.PLAYLIST)
					items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
				else
				{
					try
					{
						expand(files[i], titles[i], descriptions[i]);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						state = PlaylistLoader.TaskState.FAILED;
					}
				}
			}
			// Only a run that is still RUNNING becomes FINISHED, so CANCELLED or FAILED stays.
			if (state == PlaylistLoader.TaskState.RUNNING)
				state = PlaylistLoader.TaskState.FINISHED;
			return this;
		}

		// a remote .m3u or .pls: each entry becomes a track, a negative length marks a live stream
		private void expand(String location, String title, String description) throws IOException
		{
			URL base = new URL(location);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String text;
			try
			{
				text = readText(connection.getInputStream());
			}
			finally
			{
				connection.disconnect();
			}
			// Text that starts with [playlist], ignoring case and leading spaces, is read as .pls;
			// anything else is read as .m3u.
			boolean pls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
			// Keyed by entry number, so .pls File1..FileN come out in numeric order whatever the
			// line order. .m3u keys are 0, 1, 2 in reading order.
			TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
			String[] entry = new String[3]; // uri, title, length
			for (String line : text.split("\r?\n"))
			{
				line = line.trim();
				if (pls)
				{
					Matcher m = PLS_LINE.matcher(line);
					if (m.matches())
					{
						Integer n = Integer.valueOf(m.group(2));
						if (!entries.containsKey(n))
							entries.put(n, new String[3]);
						// "FTL".indexOf maps File, Title and Length to slots 0, 1 and 2; a
						// repeated key overwrites its slot.
						entries.get(n)["FTL".indexOf(Character.toUpperCase(m.group(1).charAt(0)))] = m.group(3).trim();
					}
				}
				else if (line.startsWith("#EXTINF:"))
				{
					int comma = line.indexOf(',');
					// Skips the 8-character prefix. For example, "#EXTINF:-1,Radio" gives length
					// "-1" and title "Radio"; with no comma, the rest is the length and the title
					// is null.
					entry[2] = line.substring(8, comma < 0 ? line.length() : comma);
					entry[1] = comma < 0 ? null : line.substring(comma + 1).trim();
				}
				else if (line.length() > 0 && !line.startsWith("#"))
				{
					entry[0] = line;
					// The uri closes the entry that the last #EXTINF started, and a fresh array
					// keeps the next uri from taking its title.
					entries.put(entries.size(), entry);
					entry = new String[3];
				}
			}
			// Entries without a uri are skipped, and an empty title falls back to the resource
			// entry's title. A relative uri resolves against the playlist's own URL.
			for (String[] e : entries.values())
				if (e[0] != null)
					items.add(new AudioItem(e[1] != null && e[1].length() > 0 ? e[1] : title, description,
							new URL(base, e[0]).toString(),
							e[2] != null && e[2].trim().startsWith("-") ? TrackType.STREAM : TrackType.URL));
		}

		// null when the expansion failed or was cancelled
		public Playlist build()
		{
			// A PENDING or RUNNING expander still builds from the items it has so far; the copy
			// keeps later additions out of the built playlist.
			if (state == PlaylistLoader.TaskState.FAILED || state == PlaylistLoader.TaskState.CANCELLED)
				return null;
			Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.language = language;
			playlist.className = className;
			playlist.sourceType = sourceType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistLoader.TaskState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.TaskState.CANCELLED;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.TaskState.RUNNING;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.TaskState.PENDING;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
	 */
	public static class PlaylistLoader
	{
		public enum TaskState
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * Public, so a caller can set CANCELLED while load reads the file.
		 */
		public volatile TaskState state = TaskState.PENDING;
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		// FileNotFoundException when nothing was saved under that name
		public void load(Context context, String filename) throws IOException
		{
			state = TaskState.RUNNING;
			try
			{
				String text = readText(context.openFileInput(filename));
				// A cancel during the read leaves json unparsed and the state CANCELLED.
				if (state == TaskState.CANCELLED)
					return;
				json = new JSONObject(text);
				// A missing timestamp throws JSONException, which surfaces as an IOException with
				// the state FAILED.
				timestamp = json.getLong("timestamp");
				state = TaskState.FINISHED;
			}
			catch (IOException e)
			{
				state = TaskState.FAILED;
				throw e;
			}
			catch (JSONException e)
			{
				state = TaskState.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * json is null before a load finishes, so calling this earlier throws
		 * NullPointerException.
		 */
		public Playlist createPlaylist(Context context)
		{
			List<AudioItem> items = new ArrayList<AudioItem>();
			JSONArray array = json.optJSONArray("items");
			for (int i = 0; array != null && i < array.length(); i++)
			{
				JSONObject o = array.optJSONObject(i);
				// optString gives "" for a missing key, so track fields saved as null come back as
				// "".
				AudioItem item = new AudioItem(o.optString("title"), o.optString("description"), o.optString("uri"),
						TrackType.fromName(o.optString("type")));
				item.artist = o.optString("artist");
				item.album = o.optString("album");
				item.year = o.optString("year");
				items.add(item);
			}
			// The fallback of null keeps absent playlist fields null, as they were before saving;
			// folder falls back to "".
			Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
			p.description = json.optString("description", null);
			p.category = json.optString("category", null);
			p.author = json.optString("author", null);
			p.language = json.optString("language", null);
			p.className = json.optString("className", null);
			p.folder = json.optString("folder");
			// valueOf throws IllegalArgumentException for a saved name that no longer exists.
			p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			// A saved index outside the loaded items is ignored, leaving no current track.
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			return p;
		}

		public void save(Context context, String filename) throws IOException
		{
			state = TaskState.RUNNING;
			try
			{
				timestamp = System.currentTimeMillis();
				// org.json's put drops a key whose value is null, which is why createPlaylist
				// reads most fields with a null fallback.
				JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("name", playlist.name).put("description", playlist.description)
						.put("category", playlist.category).put("author", playlist.author)
						.put("language", playlist.language).put("className", playlist.className)
						.put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
					array.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("type", item.trackType.name()));
				o.put("items", array);
				// MODE_PRIVATE replaces any file saved before under that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(o.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				state = TaskState.FINISHED;
			}
			catch (IOException e)
			{
				state = TaskState.FAILED;
				throw e;
			}
			catch (JSONException e)
			{
				state = TaskState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isCancelled()
		{
			return state == TaskState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == TaskState.FAILED;
		}

		public boolean isRunning()
		{
			return state == TaskState.RUNNING;
		}

		public boolean isPending()
		{
			return state == TaskState.PENDING;
		}
	}
}
