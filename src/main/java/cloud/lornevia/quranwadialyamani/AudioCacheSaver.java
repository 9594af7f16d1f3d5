/*
 * Writes an in-memory audio cache map to the app-private file of the same name, finding the map
 * through AudioCacheService by FILENAME. The write runs in the foreground with a notification on
 * the audio cache channel. The notification is removed before one local broadcast reports SAVED or
 * ERROR with the filename.
 */
package cloud.lornevia.quranwadialyamani;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the audio cache map held for FILENAME to its file; started as a foreground service
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// A foreground service must show a notification; it goes on the audio cache channel
	static void startForeground(Service service, int id)
	{
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
		service.startForeground(id, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		startForeground(this, R.id.audio_cache_saver_notification);
		String filename = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME");
		String event = "SAVED";
		AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		try {
			// A filename with no registered map counts as a failed write and gives ERROR.
			if (map == null)
				throw new IOException("No audio cache for " + filename);
			map.writeTo(getFileStreamPath(filename));
		} catch (IOException e) {
			event = "ERROR";
		}
		// The notification is removed before the broadcast on both success and failure.
		stopForeground(true);
		Intent broadcastIntent = new Intent("cloud.lornevia.quranwadialyamani.AudioCacheSaver.broadcast." + event);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
