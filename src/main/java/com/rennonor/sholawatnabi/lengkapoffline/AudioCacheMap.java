/*
 * Keeps one CacheItem per source URI in insertion order, with reads and writes of the items done
 * under the map's lock. Setters create items lazily. Once the count exceeds capacity, the
 * first-inserted entry is dropped; if it was downloaded, its file in the external cache folder is
 * deleted and the result goes to deleteCallback. statusListener hears only real status changes.
 * load and save move the whole map to and from an app-private AtomicFile, and mergeFrom folds
 * another map's items into this one.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by URI, at most capacity of them: past it the eldest is evicted and its downloaded file deleted.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, any item put into EMPTY is evicted by that same put, so the map stays
	 * empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public DeleteCallback deleteCallback;
	private final int capacity;
	private final String directory = new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.rennonor.sholawatnabi.lengkapoffline/cache/audio").getPath();
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			// This runs after each insert. With capacity 2, a third new key makes the size 3 and
			// evicts the first-inserted key.
			if (size() <= capacity)
			{
				return false;
			}
			CacheItem item = eldest.getValue();
			// Only downloaded items with a file name own a file. A missing file counts as deleted,
			// so success is false only when delete fails.
			if (item.cached && (item.fileName.length() > 0))
			{
				File file = new File(directory, item.fileName);
				boolean success = !file.exists() || file.delete();
				if (deleteCallback != null)
				{
					deleteCallback.onDeleted(eldest.getKey(), file.getPath(), success);
				}
			}
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
	{
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	public String getDirectory()
	{
		return directory;
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// Unknown keys read as the shared empty item (status NONE, not cached, empty name) instead
		// of null.
		return (item != null) ? item : CacheItem.empty();
	}

	// the item of key, added if it is not there yet
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized CacheItem.CacheStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	public synchronized void setStatus(String key, CacheItem.CacheStatus status)
	{
		CacheItem item = obtain(key);
		// Setting the same status again notifies no one.
		if (item.status != status)
		{
			item.status = status;
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized void setStatusAt(String key, int index, CacheItem.CacheStatus status)
	{
		// The index is stored before setStatus so that a listener already sees the new index.
		obtain(key).index = index;
		setStatus(key, status);
	}

	public synchronized void setIndex(String key, int index)
	{
		obtain(key).index = index;
	}

	public synchronized boolean isDownloaded(String key)
	{
		return getItem(key).cached;
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		obtain(key).cached = downloaded;
	}

	public synchronized String getFileName(String key)
	{
		return getItem(key).fileName;
	}

	public synchronized String getPath(String key)
	{
		String fileName = getItem(key).fileName;
		return (fileName.length() > 0) ? directory + "/" + fileName : "";
	}

	public synchronized void setPath(String key, String path)
	{
		obtain(key).fileName = new File(path).getName();
	}

	// a path in the cache folder for the download of key, named after its last segment
	public String createPath(String key)
	{
		String path = Uri.parse(key).getPath();
		String name = (path != null) ? new File(path).getName() : "";
		return directory + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
	}

	// adds the other map's items; one of this map's downloaded items stays unless the other's is downloaded too
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> others;
		// The other map is copied under its own lock, and that lock is released before this one is
		// taken, so the two locks are never held together.
		synchronized (other)
		{
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : others.entrySet())
			{
				CacheItem item = items.get(entry.getKey());
				// A local cached item is replaced only by another cached one. A new key or an
				// uncached local item takes the incoming item, and each put may evict the eldest
				// entry.
				if ((item == null) || !item.cached || entry.getValue().cached)
				{
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	// reads the items saved in the app's file fileName; throws FileNotFoundException when it is missing
	public void load(Context context, String fileName, CancelSignal cancelSignal) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				new AtomicFile(context.getFileStreamPath(fileName)).openRead()));
		try
		{
			// The file holds the item count, then for each item its key, file name, cached flag,
			// status name and index, in the order save writes them. A cancel stops early and keeps
			// the items read so far.
			for (int count = in.readInt(); (count > 0) && !cancelSignal.isCancelled(); count--)
			{
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.cached = in.readBoolean();
				// valueOf throws IllegalArgumentException for an unknown status name, and that
				// exception is not an IOException.
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.index = in.readInt();
				synchronized (this)
				{
					items.put(key, item);
				}
			}
		}
		finally
		{
			in.close();
		}
	}

	// writes the items to the app's file fileName, leaving the old file as it was when cancelled
	public synchronized void save(Context context, String fileName, CancelSignal cancelSignal) throws IOException
	{
		AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
		// startWrite writes to a side file. finishWrite replaces the real file and failWrite
		// discards the side file, so readers see either the old contents or the complete new ones.
		FileOutputStream stream = file.startWrite();
		try
		{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				if (cancelSignal.isCancelled())
				{
					file.failWrite(stream);
					return;
				}
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.index);
			}
			out.flush();
			file.finishWrite(stream);
		}
		catch (IOException e)
		{
			file.failWrite(stream);
			throw e;
		}
	}
}
