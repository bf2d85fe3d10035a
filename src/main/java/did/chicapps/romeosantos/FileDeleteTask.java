package did.chicapps.romeosantos;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the listener, on the main
 * thread, whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onResult (boolean result);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask (DeleteResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground (String... paths)
	{
		boolean result = true;
		// &= instead of &&, so every path is tried even after one fails.
		for (String path : paths) result &= new File(path).delete();
		return result;
	}

	@Override
	protected void onPostExecute (Boolean result)
	{
		// Runs on the main thread. The listener must not be null.
		listener.onResult(result);
	}
}
