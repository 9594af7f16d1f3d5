/*
 * Records a finished download in a named audio cache. It updates the map that AudioCacheService
 * holds for the filename, or else one read from the file, or else a new empty map. It marks the
 * entry downloaded at the given path and writes the whole map back, all while running in the
 * foreground. One local broadcast reports SAVED or ERROR with the KEY; only SAVED also returns the
 * path and the request's autoplay flag and pending intent.
 */
package cloud.lornevia.quranwadialyamani;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Marks a download as done in an audio cache that is not the current one (the map in memory, else
// the file) and saves that cache file; started as a foreground service
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "cloud.lornevia.quranwadialyamani.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents with any other action are ignored, with no foreground notification and no
		// broadcast.
		if (intent == null || !"cloud.lornevia.quranwadialyamani.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String event = "SAVED";
		try {
			if (filename == null || filename.length() == 0 || key == null || path == null)
				throw new IOException("Nothing to update");
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.findCacheMap(filename);
			if (map == null) {
				// A map built here is never registered with AudioCacheService, so it lives only
				// for this one write.
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				if (file.exists())
					map.readFrom(file);
			}
			// The status is set last because setStatus may notify the map's listener, which then
			// already sees the path and the cached flag set.
			map.setFilePath(key, path);
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.writeTo(file);
		} catch (IOException e) {
			event = "ERROR";
		}
		stopForeground(true);
		Intent broadcastIntent = new Intent("cloud.lornevia.quranwadialyamani.AudioCacheUpdater.broadcast." + event);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA + "KEY", key);
		if ("SAVED".equals(event)) {
			broadcastIntent.putExtra(EXTRA + "PATH", path);
			broadcastIntent.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			broadcastIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent)intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
