/*
 * An IntentService worker handles download requests one at a time on its own thread. Each request
 * intent carries FROM_URI and TO_PATH, and may carry ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES.
 * The body is streamed into a ".part" file beside the target and is renamed over the target only
 * once it is complete. Outcomes go out as local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR) that name the download by its URI, path and cache file name. A CANCEL intent
 * is handled at once in onStartCommand on the main thread, where its URI is marked in
 * cancelledUris; the worker checks that set before it starts and between buffers, and the same
 * intent later reaches onHandleIntent, which clears the mark.
 */
package cloud.lornevia.quranwadialyamani;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and broadcasts its progress
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "cloud.lornevia.quranwadialyamani.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.";
	private static final String EXTRA = "cloud.lornevia.quranwadialyamani.extra.";

	// Minimum time between two PROGRESS broadcasts
	private static final long PROGRESS_INTERVAL_MS = 500;

	// URIs whose download is to stop; filled on the main thread, read by the worker
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancellation is acted on here, because onHandleIntent would queue it behind the
		// download it is meant to stop
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The URI is the key of the mark, so a cancel without FROM_URI marks nothing.
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (uri != null)
				cancelledUris.add(uri);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The downloads queued before the cancel have seen it by now
			cancelledUris.remove(uri);
			return;
		}
		String path = intent.getStringExtra(EXTRA + "TO_PATH");
		if (uri == null || path == null)
			return;
		// A request queued behind its own cancel is dropped without connecting. The remove also
		// clears the mark, so a later request for the same URI downloads normally.
		if (cancelledUris.remove(uri)) {
			broadcast(intent, "CANCELLED");
			return;
		}
		File file = new File(path);
		// Writing to a ".part" sibling leaves an earlier complete file at path untouched until the
		// new data is whole.
		File temp = new File(path + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(uri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Codes of 400 and above are errors; lower codes go on to read the body.
			if (code >= 400) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// Reject responses of an unacceptable type (such as an HTML error page)
			String mimeType = connection.getContentType();
			if (mimeType != null)
				mimeType = mimeType.split(";")[0].trim().toLowerCase();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType)) {
				broadcastError(intent, "Unacceptable content type: " + mimeType);
				return;
			}
			broadcast(intent, "DOWNLOADING");

			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at zero lets the first buffer's check pass, so the first PROGRESS goes out
			// at once; later ones come at least 500 ms apart.
			long lastProgressTime = 0;
			File directory = temp.getParentFile();
			if (directory != null)
				directory.mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					// The check runs once per 8 KB buffer, so a cancel stops the copy after at
					// most one more read; the partial data stays in the .part file until it is
					// deleted below.
					if (cancelledUris.contains(uri))
						break;
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = SystemClock.elapsedRealtime();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
						lastProgressTime = now;
						broadcastProgress(intent, progressBytes, totalBytes);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// The remove both tests the mark and clears it, so a cancel that arrives after the
			// last buffer still discards the finished download.
			if (cancelledUris.remove(uri)) {
				temp.delete();
				broadcast(intent, "CANCELLED");
				return;
			}
			// A final PROGRESS gives listeners the full count even when the last buffers fell
			// inside the interval.
			broadcastProgress(intent, progressBytes, totalBytes);
			// Complete: the file takes the place of any earlier one
			file.delete();
			// renameTo reports failure by returning false rather than throwing, so the failure is
			// turned into an IOException to reach the error path.
			if (!temp.renameTo(file))
				throw new IOException("Unable to write " + path);
			Intent downloaded = new Intent(BROADCAST + "DOWNLOADED");
			downloaded.putExtras(intent);
			send(downloaded);
		} catch (IOException | RuntimeException e) {
			// Any failure, including a bad URL or a failed rename, deletes the partial file. The
			// file at path stays as it was unless the failure came after it was deleted.
			temp.delete();
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcastProgress(Intent request, long progressBytes, long totalBytes)
	{
		Intent intent = broadcastIntent(request, "PROGRESS");
		intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
		intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
		send(intent);
	}

	private void broadcastError(Intent request, String message)
	{
		Intent intent = broadcastIntent(request, "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		send(intent);
	}

	private void broadcast(Intent request, String event)
	{
		send(broadcastIntent(request, event));
	}

	// Broadcast for event, naming the download it is about
	private static Intent broadcastIntent(Intent request, String event)
	{
		Intent intent = new Intent(BROADCAST + event);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent intent)
	{
		// A broadcast that carries a category matches only receiver filters that list that
		// category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
