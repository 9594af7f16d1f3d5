package cloud.lornevia.quranwadialyamani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("CanBeFinal")
public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Static so cache maps outlive a destroyed service instance; keyed by cache filename, and
	 * empty or null names are never stored.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private String currentFilename = "";
	/**
	 * A load request that waits until the current save finishes; the saver receiver loads it on
	 * SAVED, CANCELLED or ERROR and then clears it.
	 */
	private String pendingFilename = ""; // Deferred load request
	/**
	 * Non-empty while a save request for this filename is in flight; startSaver skips a second
	 * request for the same name until the saver reports back.
	 */
	private String savingFilename; // File being saved
	/**
	 * Non-empty while a load for this filename is in flight; loadFile ignores repeat requests for
	 * the same name, and loader replies for other names are ignored.
	 */
	private String loadingFilename; // File being loaded

	LocalBroadcastManager broadcaster;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private Set<String> downloadingUris;
	/**
	 * Count of download holds on the foreground notification; every decrement clamps it at zero
	 * and leaves foreground when it reaches zero.
	 */
	private int activeDownloads;

	private AudioCacheControl.StatusListener statusListener;
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleted(String uri, String path, boolean success)
		{
			if (success)
				broadcastDeleted(uri, path);
			else
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Declared after deleteCallback on purpose: field initializers run in source order, so moving
	 * this line above it would build the map with a null delete callback.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
	/**
	 * Every status change stamps lastUpdateTime, so any status change counts as an unsaved change
	 * for hasPendingChanges() and saveIfChanged().
	 */
	private AudioCacheControl.StatusListener statusCallback = new AudioCacheControl.StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.Status status)
		{
			// Must be set before broadcasting, so a listener that asks for a save in response
			// already sees the change as pending.
			lastUpdateTime = System.currentTimeMillis();
			// Broadcast status change to listeners
			Intent intent = new Intent();
			intent.setAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("cloud.lornevia.quranwadialyamani.extra.STATUS", status.name());
			intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FILE", uri);
			broadcaster.sendBroadcast(intent);
			// Send status change through callback
			if (statusListener != null)
				statusListener.onStatusChanged(uri, status);
		}
	};

	// Maximum number of items in audio cache
	static int defaultCacheSize()
	{
		return 1024;
	}

	private long lastUpdateTime;
	private long lastSavedTime;

	//---------------------------------------------------------------------------------------------
	// Binding
	//---------------------------------------------------------------------------------------------

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when a client binds again
		// after all have unbound.
		return true; // and onRebind gets called when a client binds
	}

	//---------------------------------------------------------------------------------------------
	// Service lifecycle
	//---------------------------------------------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
		NetworkUtil.init(getApplicationContext());
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; older versions use the builder's
		// settings alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// Downloads notification is hidden on the lock screen and raises no badge, light or
			// vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer may already have built a map; only replace it when it is missing
		// or the shared EMPTY instance, then always attach the status callback.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
			currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		currentMap.statusListener = statusCallback;

		if (downloaderReceiver == null) {
			// Listen for FileDownloader broadcasts
			IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			// Each receiver is registered only once per instance; onDestroy nulls the fields so a
			// new onCreate registers again.
			if (downloaderReceiver != null)
				broadcaster.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			// Listen for AudioCacheSaver broadcasts
			IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranwadialyamani.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("cloud.lornevia.quranwadialyamani.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("cloud.lornevia.quranwadialyamani.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, intentFilter);
				// Clear any stale in-flight marker so the first save after creation is not
				// skipped.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			// Listen for AudioCacheLoader broadcasts
			IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranwadialyamani.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("cloud.lornevia.quranwadialyamani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("cloud.lornevia.quranwadialyamani.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.lornevia.quranwadialyamani.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, intentFilter);
				// Clear any stale in-flight marker so the first load after creation is not
				// skipped.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			// Listen for AudioCacheUpdater broadcasts
			IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranwadialyamani.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("cloud.lornevia.quranwadialyamani.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("cloud.lornevia.quranwadialyamani.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcaster.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so replies from that save arrive after
		// this instance stops listening.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save audio cache (in case it hasn't been saved yet)
		saveIfChanged();
		// Detach this instance's callbacks, since the map may live on in the static cacheMaps
		// after the service is destroyed.
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteCallback = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Assumes a non-null intent with an action; with START_NOT_STICKY the system does not
		// restart the service with a null intent after it is killed.
		String action = intent.getAction();
		// START only brings the service up; it has no extra work here.
		if (!action.equals("cloud.lornevia.quranwadialyamani.AudioCache.action.START")) {
			if (action.equals("cloud.lornevia.quranwadialyamani.AudioCache.action.SAVE_CACHE")) {
				// Save current audio cache
				String filename = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME");
				// An empty or missing filename falls back to the current cache filename; if that
				// is also empty, startSaving does nothing.
				if ((filename == null || filename.length() == 0) &&
						currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
				boolean changedOnly = intent.getBooleanExtra("cloud.lornevia.quranwadialyamani.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED set, the save happens only when a status change is newer
				// than the last completed save.
				if (!changedOnly || hasPendingChanges())
					startSaving(filename);
			} else if (action.equals("cloud.lornevia.quranwadialyamani.AudioCache.action.LOAD_CACHE")) {
				// Load audio cache
				String filename = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME");
				if ((filename == null || filename.length() == 0) &&
						currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
				loadFile(filename);
			} else if (action.equals("cloud.lornevia.quranwadialyamani.AudioCache.action.SET_ITEM")) {
				// Nothing to do
			} else if (action.equals("cloud.lornevia.quranwadialyamani.AudioCache.action.DOWNLOAD")) {
				// Add file to download queue
				String uri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("cloud.lornevia.quranwadialyamani.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("cloud.lornevia.quranwadialyamani.extra.AUTOPLAY", false);
				PendingIntent pendingIntent =
						intent.getParcelableExtra("cloud.lornevia.quranwadialyamani.extra.AUTOPLAY_INTENT");
				startDownload(uri, overwrite, autoplay, pendingIntent);
			} else if (action.equals("cloud.lornevia.quranwadialyamani.AudioCache.action.DELETE")) {
				// Delete cached file
				String uri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
				deleteCache(uri);
			}
		}
		// Not restarted after being killed; pending work must be requested again by a new start.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	//---------------------------------------------------------------------------------------------
	// Manage audio cache entries
	//---------------------------------------------------------------------------------------------

	// Get audio cache item
	public CacheItem getCacheItem(String uri)
	{
		// After onDestroy currentMap is null, so every accessor below returns a neutral value
		// (empty item, "", -1, NONE or false) instead of failing.
		return currentMap != null ? currentMap.getItem(uri) : CacheItem.empty();
	}

	// Check if entry exists for URI
	public boolean containsEntry(String uri)
	{
		return currentMap != null && currentMap.contains(uri);
	}

	// Check if file is downloaded
	public boolean isDownloaded(String uri)
	{
		return currentMap != null && currentMap.isDownloaded(uri);
	}

	// Return path to cached file
	public String getFilePath(String uri)
	{
		return currentMap != null ? currentMap.getFilePath(uri) : "";
	}

	// Return cached name for URI
	public String getCachedName(String uri)
	{
		return currentMap != null ? currentMap.getCachedName(uri) : "";
	}

	// Set cached flag (call after file downloaded/deleted)
	public void setCached(String uri, boolean cached)
	{
		if (currentMap != null)
			currentMap.setCached(uri, cached);
	}

	// Return audio cache directory
	public String getCacheDirectory()
	{
		return currentMap != null ? currentMap.getDirectory() : "";
	}

	@Override
	public int getProgress(String uri)
	{
		return currentMap != null ? currentMap.getProgress(uri) : -1;
	}

	// Set download progress for URL
	public void setProgress(String uri, int progress)
	{
		if (currentMap != null)
			currentMap.setProgress(uri, progress);
	}

	// Set download progress and status for URL
	public void setProgressAndStatus(String uri, int progress, CacheItem.Status status)
	{
		if (currentMap != null)
			currentMap.setProgress(uri, progress, status);
	}

	@Override
	public CacheItem.Status getStatus(String uri)
	{
		return currentMap != null ? currentMap.getStatus(uri) : CacheItem.Status.NONE;
	}

	// Set status for URL
	public void setStatus(String uri, CacheItem.Status status)
	{
		if (currentMap != null)
			currentMap.setStatus(uri, status);
	}

	//---------------------------------------------------------------------------------------------
	// Get/Put audio cache for file (static so persists after service destroyed)
	//---------------------------------------------------------------------------------------------

	// Return audio cache for file
	public static AudioCacheMap findCacheMap(String filename)
	{
		// Returns null for null or empty names and before any map has been stored.
		return filename != null && filename.length() > 0 && cacheMaps != null ?
				cacheMaps.get(filename) : null;
	}

	// Save audio cache for file
	public static void putCacheMap(String filename, AudioCacheMap map)
	{
		// A null map removes the entry for filename; empty names are ignored.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	// Notification
	//---------------------------------------------------------------------------------------------

	// Get notification for background downloads
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so progress updates change the same notification instead of
		// creating new ones.
		if (notificationBuilder == null)
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * Every call adds one hold; each hold is released by one decrement in a receiver, and
	 * foreground ends when the count reaches zero.
	 */
	private void showForeground(Notification notification)
	{
		activeDownloads++;
		// Uses the same notification id as the progress updates, so they replace this
		// notification.
		startForeground(R.id.audio_download_notification, notification);
	}

	//---------------------------------------------------------------------------------------------
	// Queue downloads for files in cache
	//---------------------------------------------------------------------------------------------

	boolean isDownloading(String uri)
	{
		return downloadingUris != null && uri != null && downloadingUris.contains(uri);
	}

	// Download file to cache, using default filename
	public boolean download(String uri, boolean autoplay)
	{
		return startDownload(uri, false, autoplay, null);
	}

	// Download (with autoplay handling)
	public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
		// A URI already tracked returns true without taking another foreground hold.
		if (isDownloading(uri))
			return true;

		// Null or empty URIs and a destroyed map are rejected here.
		if (currentMap == null || uri == null || uri.length() <= 0)
			return false;

		// Check if file is already cached (if not overwriting)
		if (!overwrite && currentMap.isDownloaded(uri)) {
			String path = currentMap.getFilePath(uri);
			if (new File(path).exists()) {
				// Already cached, so raise already-in-cache event
				currentMap.setStatus(uri, CacheItem.Status.READY);
				broadcastAlreadyInCache(uri, path);
				return true;
			}
		}

		// Offline requests return false and leave the entry's status unchanged.
		if (!NetworkUtil.isOnline())
			return false;

		// Status is QUEUED from here until FileDownloader reports DOWNLOADING.
		currentMap.setStatus(uri, CacheItem.Status.QUEUED);

		// Ensure target directory exists
		new File(currentMap.getDirectory()).mkdirs();

		// Set the path to download to here
		String path = currentMap.getDownloadPath(uri);
		// The download path is stored in the entry before the request goes out, so TO_PATH below
		// reads the stored path.
		currentMap.setFilePath(uri, path);

		// Pass file to be downloaded to service
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI", uri);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.TO_PATH", currentMap.getFilePath(uri));
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.AUTOPLAY", autoplay);
		// The receiver compares this filename with currentFilename to tell whether the cache was
		// switched while the download ran.
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.TIMESTAMP", System.currentTimeMillis());
		if (pendingIntent != null)
			intent.putExtra("cloud.lornevia.quranwadialyamani.extra.AUTOPLAY_INTENT", pendingIntent);
		// Always false here: the overwrite decision is made above, before the request is sent.
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.OVERWRITE", false);

		// Reject HTML responses
		ArrayList<String> mimeTypes = new ArrayList<>();
		// An HTML response usually means an error page rather than audio, so it is listed as
		// unacceptable.
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("cloud.lornevia.quranwadialyamani.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

		// Show notification while downloads are active
		showForeground(getNotificationBuilder()
				.setContentText("")
				.build());

		// Download to cache as service
		startService(intent);

		// Tracked only after the request is sent, so the isDownloading check at the top blocks
		// duplicates from then on.
		trackDownload(uri);
		return true;
	}

	// Download is queued or started
	private void trackDownload(String uri)
	{
		if (downloadingUris == null)
			downloadingUris = new ArraySet<>();
		downloadingUris.add(uri);
	}

	//---------------------------------------------------------------------------------------------
	// Manage audio cache for file
	//---------------------------------------------------------------------------------------------

	// Load audio cache for file
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0) {
			// A load already in flight for this filename is not started again.
			if (filename.equals(loadingFilename))
				return;

			// Launch AudioCacheLoader service to load file
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);

			// A direct load satisfies the deferred request for the same file.
			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	/**
	 * Merges the stored cache for filename into the current one and deletes its file; filename
	 * must be non-null.
	 */
	public void mergeCache(String filename)
	{
		if (filename.length() > 0) {
			// Check if cache not found
			boolean notfound = false;
			if (filename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (preferences != null)
					notfound = preferences.getBoolean("notfound_" + filename, false);
			}
			// Merging the current cache into itself is skipped.
			if (!notfound && !filename.equals(currentFilename)) {
				// Launch AudioCacheLoader service to merge and delete the cache file
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME", filename);
				intent.putExtra("cloud.lornevia.quranwadialyamani.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	// Save current cache (if a cache file has been specified) then switch to cache for filename
	public void selectCache(String filename)
	{
		if (filename.length() > 0) {
			// Nothing to do if already current
			if (currentMap != null) {
				if (filename.equals(currentFilename))
					return;

				// Save audio cache if a filename has been set previously
				if (currentFilename != null && currentFilename.length() > 0) {
					// Keep current cache map in memory and save it
					putCacheMap(currentFilename, currentMap);
					startSaving(currentFilename);
				} else {
					// Switch cache, merging in current download status map
					switchCache(filename, true);
					return;
				}
			}
			// Switch cache without merging
			switchCache(filename, false);
		}
	}

	/**
	 * Example: a status change at 1000 ms and a save completed at 900 ms give true; a save at 1200
	 * ms gives false.
	 */
	private boolean hasPendingChanges()
	{
		return lastUpdateTime > lastSavedTime;
	}

	private void startSaving(String filename)
	{
		startSaver(filename, currentMap);
	}

	private void saveIfChanged()
	{
		if (hasPendingChanges()) {
			// Save audio cache for current filename
			startSaver(currentFilename, currentMap);
		}
	}

	// Save audio cache if changed, directly or through a service start request
	static void saveCache(Context context, AudioCacheService service)
	{
		if (service != null) {
			service.saveIfChanged();
			return;
		}
		Intent intent = new Intent("cloud.lornevia.quranwadialyamani.AudioCache.action.SAVE_CACHE", null,
				context.getApplicationContext(), AudioCacheService.class);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.ONLY_IF_CHANGED", true);
		context.startService(intent);
	}

	private void startSaver(String filename, AudioCacheMap map)
	{
		// Nothing is saved without a filename and a map, so an unnamed current cache is never
		// written.
		if (filename != null && filename.length() > 0 && map != null) {
			// Don't continue if save request already sent
			if (filename.equals(savingFilename))
				return;

			// Launch AudioCacheSaver service to save map using filename
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is put into the static cacheMaps before the saver starts, so the saver finds
			// it by filename.
			putCacheMap(filename, map);
			intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME", filename);
			savingFilename = filename;
			// Started as a foreground service so the save can run while the app is in the
			// background.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// Add audio cache map for filename (if it doesn't exist) and make it the current cache map
	private void switchCache(String filename, boolean merge)
	{
		AudioCacheMap map = findCacheMap(filename);
		// A new, empty map is made current at once and filled later by the loader; LOADED for this
		// filename then switches back and merges.
		if (map == null) {
			// Create new cache map for filename
			currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			currentMap.statusListener = statusCallback;
			putCacheMap(filename, currentMap);
			// Load audio cache from storage (if file exists)
			loadFile(filename);
		} else {
			// Use existing cache map for filename
			map.deleteCallback = deleteCallback;
			map.statusListener = statusCallback;
			// Merging is skipped when the map is already current, so a map is never merged into
			// itself.
			if (merge && currentMap != null && map != currentMap)
				map.mergeFrom(currentMap);
			currentMap = map;
		}
		currentFilename = filename;
	}

	public void cancelDownload(String uri)
	{
		if (currentMap != null && uri != null && uri.length() > 0) {
			CacheItem.Status status = currentMap.getStatus(uri);
			// Only queued or running downloads are cancelled; other states have nothing to stop.
			if (status == CacheItem.Status.QUEUED ||
					status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("cloud.lornevia.quranwadialyamani.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI", uri);
				intent.putExtra("cloud.lornevia.quranwadialyamani.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("cloud.lornevia.quranwadialyamani.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	public boolean deleteCache(final String uri)
	{
		// Returns false, doing nothing, when offline, for empty URIs, or when the entry is not
		// marked downloaded.
		if (currentMap != null && uri != null && uri.length() > 0 && NetworkUtil.isOnline() &&
				currentMap.isDownloaded(uri)) {
			final String path = currentMap.getFilePath(uri);
			// The result goes to the map the file was in, even after a cache switch or destroy.
			final AudioCacheMap map = currentMap;
			if (path != null && path.length() > 0) {
				// A file already gone is just marked uncached and READY, with no DELETED
				// broadcast.
				if (new File(path).exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						@Override
						public void onResult(boolean success)
						{
							if (success) {
								// Runs when the background delete reports back; the entry turns
								// uncached and READY only on success.
								map.setCached(uri, false);
								map.setStatus(uri, CacheItem.Status.READY);
								// Broadcast audio cache deleted event
								broadcastDeleted(uri, path);
							} else {
								// Notify failure to delete file
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				} else {
					currentMap.setCached(uri, false);
					currentMap.setStatus(uri, CacheItem.Status.READY);
				}
			}
			// True means the request was accepted, not that the file was deleted.
			return true;
		}
		return false;
	}

	//---------------------------------------------------------------------------------------------
	// CALLBACK RECEIVERS FROM AUDIO CACHE THREADS
	//---------------------------------------------------------------------------------------------

	// AudioCacheLoader broadcast receiver
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Audio cache file loaded (or created), now current
			if ("cloud.lornevia.quranwadialyamani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("cloud.lornevia.quranwadialyamani.extra.MERGE_AND_DELETE", false)) {
						// Merge cache map for filename into current one and delete its cache file
						if (filename.length() > 0) {
							// A merge never deletes the current cache's own file.
							if (!filename.equals(currentFilename)) {
								// Find cache map for filename in memory (if any)
								AudioCacheMap cacheMap = findCacheMap(filename);
								// Works only with a map already held in memory for filename; with
								// none, nothing is merged, deleted or broadcast.
								if (cacheMap != null) {
									if (cacheMap != null) {
										// Attach delete callback
										cacheMap.deleteCallback = deleteCallback;
										// Attach status listener
										cacheMap.statusListener = statusCallback;
										// If cacheMap not already current, merge in downloaded status from current
										if (cacheMap != currentMap && currentMap != null)
											cacheMap.mergeFrom(currentMap);
										// Set merged version of map as current
										currentMap = cacheMap;
										// Save merged cache map for current filename
										putCacheMap(currentFilename, currentMap);
									}

									// Delete old audio cache file
									File file = getFileStreamPath(filename);
									// Cache files live in the app's private files directory, found
									// by getFileStreamPath.
									final String cacheFile = file.getAbsolutePath();
									if (file.exists()) {
										// Delete file in background
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
											@Override
											public void onResult(boolean success)
											{
												// Result is ignored
											}
										});
										task.execute(cacheFile);
									}

									// Mark as file not found (to prevent re-checking)
									markNotFound(AudioCacheService.this, filename);

									// Remove audio cache map
									if (filename.length() > 0 && cacheMaps != null)
										cacheMaps.remove(filename);

									// The merge changed the current cache, so it counts as
									// unsaved.
									lastUpdateTime = System.currentTimeMillis();
									// Broadcast audio cache merged and deleted
									broadcastLoaded(filename);
								}
							}
						}
					} else {
						// Make loaded audio cache current (if filename matches current)
						if (filename.equals(currentFilename)) {
							// Merges current statuses into the loaded map so downloads made while
							// loading are kept.
							switchCache(filename, true);
							// Clear pending request for this file
							if (filename.equals(pendingFilename))
								pendingFilename = "";
							// Broadcast audio cache loaded event
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Loading complete
							loadingFilename = "";
						}
					}
				}
			} else if ("cloud.lornevia.quranwadialyamani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					// Broadcast audio cache loading cancelled
					broadcastCancelled(filename);
					// Loading is complete
					loadingFilename = "";
				}
			} else if ("cloud.lornevia.quranwadialyamani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME");
				// A missing file in a merge is only remembered, with no error shown.
				if (intent.getBooleanExtra("cloud.lornevia.quranwadialyamani.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						// Broadcast audio cache load error
						broadcastError();
						// Loading is complete
						loadingFilename = "";
					}
				}
			} else if ("cloud.lornevia.quranwadialyamani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME");
				// Errors during a merge are not reported.
				if (!intent.getBooleanExtra("cloud.lornevia.quranwadialyamani.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						// Broadcast audio cache load error
						broadcastError();
						// Loading is complete
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Stored as "notfound_" + filename in the "AudioCacheService" preferences; empty or null names
	 * are ignored.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			// Mark audio cache file as not found (so don't try again)
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					// apply() writes in the background, so a check right after may still read the
					// old value.
					editor.apply();
				}
			}
		}
	}

	// Receiver for AudioCacheLoader broadcasts
	private AudioCacheLoaderReceiver loaderReceiver;

	void broadcastCancelled(String filename)
	{
		// Broadcast audio cache loading cancelled
		Intent intent = new Intent();
		intent.setAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastError()
	{
		// Broadcast audio cache error
		Intent intent = new Intent();
		intent.setAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent with an empty FILE extra, so listeners cannot tell which file failed.
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String filename, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FILE", filename);
		broadcaster.sendBroadcast(intent);
	}

	// AudioCacheSaver broadcast receiver
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Audio cache file saved
			if ("cloud.lornevia.quranwadialyamani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME");
				// Replies for a filename other than the one being saved are ignored.
				if (filename != null && filename.equals(savingFilename)) {
					// Broadcast audio cache saved event
					lastSavedTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
					// Saving is complete
					savingFilename = "";
					// Load deferred audio cache request
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// Load cache file for new filename
						loadFile(pendingFilename);
						// Cleared after loadFile, which may already have cleared it.
						pendingFilename = "";
					}
				}
			} else if ("cloud.lornevia.quranwadialyamani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Broadcast audio cache saving cancelled
					broadcastCancelled(filename);
					// Mark audio cache saving cancelled so can try again
					savingFilename = "";
					// Load deferred audio cache request
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// Load cache file for new filename
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("cloud.lornevia.quranwadialyamani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Broadcast audio cache saving failed
					broadcastError();
					// Mark audio cache saving failed so can try again
					savingFilename = "";
					// Load deferred audio cache request
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// Load cache file for new filename
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	// Receiver for when audio cache saved
	private AudioCacheSaverReceiver saverReceiver;

	// AudioCacheUpdater broadcast receiver
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("cloud.lornevia.quranwadialyamani.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// The updater reports by KEY, the URI of the download it wrote into another cache.
				String uri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.PATH");
					// Playback is requested here for downloads that finished after the cache was
					// switched.
					if (intent.getBooleanExtra("cloud.lornevia.quranwadialyamani.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent =
								intent.getParcelableExtra("cloud.lornevia.quranwadialyamani.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore
							}
						}
					}

					// A URI not tracked here holds no foreground count, so only the event is
					// broadcast.
					if (isDownloading(uri)) {
						// Stop tracking now that downloaded file saved to cache
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty())
								downloadingUris = null;
						}
						// Broadcast audio cache downloaded event
						broadcastDownloaded(uri, path);
						// Decrement active download count and leave foreground if no more active downloads
						activeDownloads--;
						// Clamped at zero so extra completion events cannot push the count below
						// zero.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Save audio cache if changed
							saveIfChanged();
							// Leave foreground and remove notification
							stopForeground(true);
						}
					} else {
						// Broadcast audio cache downloaded event
						broadcastDownloaded(uri, path);
					}
				}
			} else if ("cloud.lornevia.quranwadialyamani.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isDownloading(uri)) {
						// Stop tracking now that download cancelled
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty())
								downloadingUris = null;
						}
						// Decrement active download count and leave foreground if no more active downloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Save audio cache if changed
							saveIfChanged();
							// Leave foreground and remove notification
							stopForeground(true);
						}
					}
				}
			} else if ("cloud.lornevia.quranwadialyamani.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isDownloading(uri)) {
						// Stop tracking now that update failed
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty())
								downloadingUris = null;
						}
						// Decrement active download count and leave foreground if no more active downloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Save audio cache if changed
							saveIfChanged();
							// Leave foreground and remove notification
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Receiver for AudioCacheUpdater broadcasts
	private AudioCacheUpdaterReceiver updaterReceiver;

	void broadcastLoaded(String filename)
	{
		// Broadcast audio cache loaded event
		Intent intent = new Intent();
		intent.setAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI", uri);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastDownloaded(String uri, String path)
	{
		// Broadcast audio cache downloaded event
		Intent intent = new Intent();
		intent.setAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI", uri);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastDeleted(String uri, String path)
	{
		// Broadcast audio cache deleted event
		Intent intent = new Intent();
		intent.setAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI", uri);
		intent.putExtra("cloud.lornevia.quranwadialyamani.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	// FileDownloader broadcast receiver
	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.AUDIO_CACHE_FILENAME");
			// True when the download belongs to the current cache; other downloads are handled
			// only if the current map has an entry for the URI.
			boolean currentCache = filename != null && filename.equals(currentFilename);

			if ("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// File download started
				String uri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {

					// currentMap is assumed non-null here; receivers are unregistered in onDestroy
					// before it is nulled.
					if (currentCache || currentMap.contains(uri)) {
						String path = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.TO_PATH");

						// Mark download status as DOWNLOADING
						currentMap.setStatus(uri, CacheItem.Status.DOWNLOADING);

						if (downloadingUris == null)
							downloadingUris = new ArraySet<>();
						// Downloads started by other components are tracked too, so their
						// completion releases a hold.
						downloadingUris.add(uri);

						// Broadcast audio cache downloading event (includes file path to be saved to)
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI", uri);
						broadcastIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.TO_PATH", path);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			// Not chained with else, but actions differ, so at most one branch runs.
			if ("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCache || currentMap.contains(uri)) {
						String path = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.TO_PATH");

						// Whether an active download count is held for this URI
						boolean holdsDownload = currentCache || isDownloading(uri);

						// The cached flag and DOWNLOADED status are set before playback starts, so
						// the player sees the file as ready.
						currentMap.setCached(uri, true);
						currentMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

						// Start playback if requested
						if (intent.getBooleanExtra("cloud.lornevia.quranwadialyamani.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent =
									intent.getParcelableExtra("cloud.lornevia.quranwadialyamani.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignore
								}
							}
						}

						// Remove from pending downloads
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty())
								downloadingUris = null;
						}

						// Broadcast audio cache downloaded event
						broadcastDownloaded(uri, path);

						if (holdsDownload) {
							// Decrement active download count and leave foreground if no more active downloads
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Save audio cache if changed
								saveIfChanged();
								// Leave foreground and remove notification
								stopForeground(true);
							}
						}
					}

					// Cache was changed before this FileDownloader completed
					if (!currentCache) {
						String path = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.TO_PATH");

						// Save download status (including path saved to) for that audio cache
						if (filename != null && filename.length() > 0 &&
								uri != null && uri.length() > 0 &&
								path != null && path.length() > 0) {
							// Update audio cache entry for file saved
							Intent updateIntent = new Intent("cloud.lornevia.quranwadialyamani.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							// Copies all downloader extras first, so AUTOPLAY and AUTOPLAY_INTENT
							// reach the updater and come back in its SAVED reply.
							if (intent != null) {
								Bundle extras = intent.getExtras();
								updateIntent.putExtras(extras);
							}
							// Set after the copy so these values replace any of the same name.
							updateIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.KEY", uri);
							updateIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// File download progress
				String uri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCache || currentMap.contains(uri)) {
						long progressBytes = intent.getLongExtra("cloud.lornevia.quranwadialyamani.extra.PROGRESS_BYTES",
								0);
						long totalBytes = intent.getLongExtra("cloud.lornevia.quranwadialyamani.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.TO_PATH");
						if (path == null)
							path = "";
						else {
							// Only the file name is shown; "/a/b/x.mp3" becomes "x.mp3", and a
							// name with neither separator is shown whole.
							int index = path.lastIndexOf('/');
							if (index < 0)
								index = path.lastIndexOf('\\');
							if (index >= 0)
								path = path.substring(index + 1);
						}
						// Set progress on notification
						Notification notification = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						// Updates the foreground notification in place by reusing its id.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// File download cancelled
				String uri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCache || currentMap.contains(uri)) {
						currentMap.setStatus(uri, CacheItem.Status.CANCELLED);

						// Remove from pending downloads
						if (currentCache || isDownloading(uri)) {
							if (downloadingUris != null) {
								downloadingUris.remove(uri);
								if (downloadingUris.isEmpty())
									downloadingUris = null;
							}

							// Decrement active download count and leave foreground if no more active downloads
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Save audio cache if changed
								saveIfChanged();
								// Leave foreground and remove notification
								stopForeground(true);
							}
						}
					}
				}
			} else if ("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.ERROR".equals(action)) {
				// File download failed
				String uri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {

					if (currentCache || currentMap.contains(uri)) {
						currentMap.setStatus(uri, CacheItem.Status.ERROR);

						String message = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							// Broadcast error with message
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the message goes in FILE, while broadcastErrorMessage sends it
							// in ERROR_MESSAGE.
							broadcastIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.FILE", message);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							// Broadcast audio cache error event
							broadcastError();
						}

						// Remove from pending downloads
						if (currentCache || isDownloading(uri)) {
							if (downloadingUris != null) {
								downloadingUris.remove(uri);
								if (downloadingUris.isEmpty())
									downloadingUris = null;
							}

							// Decrement active download count and leave foreground if no more active downloads
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Save audio cache if changed
								saveIfChanged();
								// Leave foreground and remove notification
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	// Receiver for when file is downloaded to be put in audio cache
	private FileDownloaderReceiver downloaderReceiver;
}
