package cloud.lornevia.quranwadialyamani;

// What the audio player needs of the audio cache: saved positions, download state and statuses
public interface AudioCacheControl
{
	// Saved playback position (ms) for URI, -1 when the cache has no entry for it
	int getProgress(String uri);

	// Status of the entry for URI, NONE when the cache has no entry for it
	CacheItem.Status getStatus(String uri);

	// Set the status of the entry for URI (creating the entry)
	void setStatus(String uri, CacheItem.Status status);

	// Check if the file for URI is downloaded into the cache
	boolean isDownloaded(String uri);

	// Return path to the cached file for URI
	String getFilePath(String uri);

	// Told when the status of an entry changes
	interface StatusListener
	{
		/**
		 * AudioCacheMap calls this only when the status actually differs, and outside its lock, so
		 * the listener may call back into the cache.
		 */
		void onStatusChanged(String uri, CacheItem.Status status);
	}
}
