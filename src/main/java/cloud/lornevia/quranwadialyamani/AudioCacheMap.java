package cloud.lornevia.quranwadialyamani;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The entries of one audio cache file, keyed by URI. Holds at most maxSize entries: past that the
// eldest entry is evicted and its downloaded file deleted.
public class AudioCacheMap
{
	// Never filled: stands for "no cache"
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final Charset UTF8 = Charset.forName("UTF-8");

	// Told of each status change
	AudioCacheControl.StatusListener statusListener;
	// Told of each file deleted by eviction
	DeleteCallback deleteCallback;

	private final LinkedHashMap<String, CacheItem> items;

	public interface DeleteCallback
	{
		void onDeleted(String uri, String path, boolean success);
	}

	/**
	 * With maxSize 0, as in EMPTY, every entry is evicted as soon as it is added.
	 */
	public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
		// Insertion order: the oldest-added entry is evicted first. Neither get nor a re-put of a
		// key moves an entry.
		items = new LinkedHashMap<String, CacheItem>()
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if (size() <= maxSize)
					return false;
				// This runs inside put, and every put is made under this map's lock, so
				// deleteCallback is called with the lock held.
				deleteFile(eldest.getValue());
				return true;
			}
		};
	}

	// Delete the downloaded file of an evicted entry and report it
	private void deleteFile(CacheItem item)
	{
		// Only a downloaded entry with a path has a file to delete. A file already gone is not
		// reported.
		if (item.cached && item.filePath.length() > 0) {
			File file = new File(item.filePath);
			if (file.exists()) {
				boolean success = file.delete();
				if (deleteCallback != null)
					deleteCallback.onDeleted(item.uri, item.filePath, success);
			}
		}
	}

	// Entry for URI, created when absent
	private CacheItem entry(String uri)
	{
		// Callers hold the lock. Creating an entry can evict the eldest one.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// A missing entry gives CacheItem.empty(), so callers need no null check.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	public synchronized boolean isDownloaded(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.cached && item.filePath.length() > 0;
	}

	public synchronized String getFilePath(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.filePath : "";
	}

	public synchronized void setFilePath(String uri, String path)
	{
		// null is stored as "" so isDownloaded and deleteFile can call length() on it.
		entry(uri).filePath = path != null ? path : "";
	}

	public synchronized String getCachedName(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.cachedName : "";
	}

	public synchronized void setCached(String uri, boolean cached)
	{
		entry(uri).cached = cached;
	}

	// Folder on external storage that downloaded files go to
	public String getDirectory()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
				"quranwadialyamani").getAbsolutePath();
	}

	// Path to download URI to: the directory and the entry's cached name, which is the last path
	// segment of the URI made unique in this map ("a.mp3", then "a_1.mp3", ...)
	public synchronized String getDownloadPath(String uri)
	{
		CacheItem item = entry(uri);
		// The name is chosen once per entry and then kept, so repeated calls give the same path.
		if (item.cachedName.length() == 0) {
			String name = Uri.parse(uri).getLastPathSegment();
			if (name == null || name.length() == 0)
				name = "audio";
			// dot > 0 keeps a leading dot in the base. "a.b.mp3" splits into "a.b" and ".mp3",
			// while ".mp3" gets "_1" after the whole name, giving ".mp3_1".
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name;
			String extension = dot > 0 ? name.substring(dot) : "";
			// Only names held in this map count, not files already in the folder. If "a.mp3" and
			// "a_1.mp3" are taken, the entry gets "a_2.mp3".
			for (int i = 1; isCachedNameTaken(name); i++)
				name = base + "_" + i + extension;
			item.cachedName = name;
		}
		return new File(getDirectory(), item.cachedName).getAbsolutePath();
	}

	private boolean isCachedNameTaken(String name)
	{
		// Linear scan, with the caller holding the lock. The entry being named still has an empty
		// name, so it never clashes with itself.
		for (CacheItem item : items.values()) {
			if (name.equals(item.cachedName))
				return true;
		}
		return false;
	}

	public synchronized int getProgress(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.progress : -1;
	}

	public synchronized void setProgress(String uri, int progress)
	{
		entry(uri).progress = progress;
	}

	public void setProgress(String uri, int progress, CacheItem.Status status)
	{
		// These are two separate lock holds, so a reader may see the new progress with the old
		// status.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	public synchronized CacheItem.Status getStatus(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	public void setStatus(String uri, CacheItem.Status status)
	{
		boolean changed;
		synchronized (this) {
			CacheItem item = entry(uri);
			// Setting the same status again notifies no one.
			changed = item.status != status;
			item.status = status;
		}
		// Told outside the lock, since the listener may call back into this map
		if (changed && statusListener != null)
			statusListener.onStatusChanged(uri, status);
	}

	// Take in the entries of other: its download state and progress win over an entry here that
	// has none
	public void mergeFrom(AudioCacheMap other)
	{
		List<CacheItem> others;
		// other is copied under its own lock first, so the two locks are never held together.
		// Entries taken in are copies, not shared with other.
		synchronized (other) {
			others = new ArrayList<>();
			for (CacheItem item : other.items.values())
				others.add(item.copy());
		}
		synchronized (this) {
			for (CacheItem item : others) {
				CacheItem mine = items.get(item.uri);
				if (mine == null) {
					// Adding an entry may evict the eldest ones.
					items.put(item.uri, item);
					continue;
				}
				// other's file fields and status replace this entry's only when this entry has no
				// download. An entry already downloaded here keeps its own.
				if (item.cached && !mine.cached) {
					mine.cached = true;
					mine.filePath = item.filePath;
					mine.cachedName = item.cachedName;
					mine.status = item.status;
				}
				// A progress of 0 or -1 here counts as none, and a positive value from other
				// replaces it.
				if (item.progress > 0 && mine.progress <= 0)
					mine.progress = item.progress;
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	// Cache file
	//---------------------------------------------------------------------------------------------

	// Read the entries of a cache file (written by writeTo) into this map
	public void readFrom(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[(int)file.length()];
			int length = 0;
			// The loop stops early if the file ends sooner than its length said, and only the
			// bytes read are parsed.
			while (length < buffer.length) {
				int count = in.read(buffer, length, buffer.length - length);
				if (count < 0)
					break;
				length += count;
			}
			// Entries are added to what the map already holds. A uri already present gets the
			// file's values.
			JSONArray array = new JSONObject(new String(buffer, 0, length, UTF8)).getJSONArray("items");
			synchronized (this) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					CacheItem item = new CacheItem(object.getString("uri"));
					item.filePath = object.optString("path");
					item.cachedName = object.optString("name");
					item.cached = object.optBoolean("cached");
					// Missing fields read as "", false, -1 and NONE.
					item.progress = object.optInt("progress", -1);
					// An unknown status name throws IllegalArgumentException, which becomes the
					// IOException below.
					item.status = CacheItem.Status.valueOf(object.optString("status", "NONE"));
					items.put(item.uri, item);
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			// Entries read before the bad one stay in the map.
			throw new IOException("Not an audio cache file: " + file, e);
		} finally {
			in.close();
		}
	}

	// Write the entries of this map to a cache file, through a temporary file so that a failed
	// write leaves the previous file whole
	public void writeTo(File file) throws IOException
	{
		JSONArray array = new JSONArray();
		try {
			// The JSON is built under the lock, and the bytes are written outside it, so the map
			// is not held during file I/O.
			synchronized (this) {
				for (CacheItem item : items.values()) {
					JSONObject object = new JSONObject();
					object.put("uri", item.uri);
					object.put("path", item.filePath);
					object.put("name", item.cachedName);
					object.put("cached", item.cached);
					object.put("progress", item.progress);
					object.put("status", item.status.name());
					array.put(object);
				}
			}
			byte[] bytes = new JSONObject().put("items", array).toString().getBytes(UTF8);
			// One file write at a time: the saver and the updater may write the same file, through
			// the same temporary file, from their own threads
			synchronized (AudioCacheMap.class) {
				File temp = new File(file.getPath() + ".tmp");
				OutputStream out = new FileOutputStream(temp);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				// The rename replaces the old file only once the new bytes are fully written.
				if (!temp.renameTo(file))
					throw new IOException("Unable to write " + file);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
