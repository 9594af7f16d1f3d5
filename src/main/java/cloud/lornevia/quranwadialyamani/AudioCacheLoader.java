/*
 * Reads an audio cache file from app-private storage on a worker thread, parses it into a new
 * AudioCacheMap and registers that map with AudioCacheService under the file's name. Each request
 * ends in one local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR, and that
 * broadcast carries all of the request's extras so the receiver can match it to its request.
 */
package cloud.lornevia.quranwadialyamani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Reads an audio cache file into a new map that AudioCacheService finds by its filename
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME");
		String event = "LOADED";
		// A null or empty name skips the file lookup and is reported as FILE_NOT_FOUND, the same
		// as a missing file.
		File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
		if (file == null || !file.exists()) {
			event = "FILE_NOT_FOUND";
		} else {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			try {
				map.readFrom(file);
				// The map is registered only after readFrom succeeds, so a parse failure leaves no
				// half-filled map behind.
				AudioCacheService.putCacheMap(filename, map);
			} catch (IOException e) {
				event = "ERROR";
			}
		}
		// Replies with the request's extras (FILENAME, MERGE_AND_DELETE)
		Intent broadcastIntent = new Intent("cloud.lornevia.quranwadialyamani.AudioCacheLoader.broadcast." + event);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
