package cloud.lornevia.quranwadialyamani;

import android.os.AsyncTask;

import java.io.File;

// Deletes files in the background and reports on the main thread
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultListener
	{
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener)
	{
		this.listener = listener;
	}

	// True only when every path given was deleted
	@Override
	protected Boolean doInBackground(String... paths)
	{
		// With no paths the result is true.
		boolean success = true;
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// A null listener means the result is dropped.
		if (listener != null)
			listener.onResult(success);
	}
}
