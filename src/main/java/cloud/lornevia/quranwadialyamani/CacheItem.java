package cloud.lornevia.quranwadialyamani;

import android.content.Context;

// One audio cache entry: the remote URI, where its file is cached, its saved position and status
public class CacheItem
{
	public String uri;
	// Path of the downloaded (or downloading) file
	public String filePath = "";
	// File name of the cached file, unique in its cache
	public String cachedName = "";
	// True once the file is downloaded
	public boolean cached;
	// Saved playback position in ms, -1 when none
	public int progress = -1;
	public Status status = Status.NONE;

	public CacheItem(String uri)
	{
		this.uri = uri;
	}

	// An entry for no URI, returned where the cache has none
	static CacheItem empty()
	{
		// Callers get an entry rather than null, so they can read its fields without a check.
		return new CacheItem("");
	}

	/**
	 * Every field is a primitive, an enum or a string, so changing the copy never changes this
	 * entry.
	 */
	CacheItem copy()
	{
		CacheItem item = new CacheItem(uri);
		item.filePath = filePath;
		item.cachedName = cachedName;
		item.cached = cached;
		item.progress = progress;
		item.status = status;
		return item;
	}

	public enum Status
	{
		/**
		 * NONE has no text resource; 0 marks that, and getDisplayText turns it into an empty
		 * string.
		 */
		NONE(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(R.string.status_ready),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int textResId;

		Status(int textResId)
		{
			this.textResId = textResId;
		}

		// Text shown for the status; NONE shows nothing
		public String getDisplayText(Context context)
		{
			return textResId != 0 ? context.getString(textResId) : "";
		}
	}
}
