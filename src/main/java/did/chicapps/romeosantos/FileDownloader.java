/*
 * Downloads the URI in FROM_URI to the file at TO_PATH on the IntentService worker thread, one
 * request at a time, and reports each step as a local broadcast that carries every extra of the
 * request. A request either ends at once with DOWNLOADED when the file exists and OVERWRITE is not
 * set, or sends DOWNLOADING, connects, rejects error codes and unacceptable MIME types with ERROR,
 * copies the body while sending PROGRESS, and ends with DOWNLOADED or CANCELLED. The only state
 * shared between threads is the destroyed flag, which onDestroy sets and the copy loop reads.
 */
package did.chicapps.romeosantos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time over HTTP(S), on its worker thread, and reports each step in a
 * local broadcast that AudioCacheService's FileDownloaderReceiver listens for.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "did.chicapps.romeosantos.extra.";
	private static final String BROADCAST = "did.chicapps.romeosantos.FileDownloader.broadcast.";

	/**
	 * Written on the main thread by onDestroy and read on the worker thread between chunks;
	 * volatile so the worker sees the change.
	 */
	private volatile boolean destroyed;

	public FileDownloader ()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null) return;
		final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		final ArrayList<String> badTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		// Without OVERWRITE an existing file counts as finished: DOWNLOADED is sent, no connection
		// is opened and the file is left as it is.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			send(reply(intent, "DOWNLOADED"));
			return;
		}
		send(reply(intent, "DOWNLOADING"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// A code of 400 or more ends the request before the file is opened, so nothing is
			// written; a 404 gives "HTTP 404 " followed by the server's message.
			if (code >= 400) {
				error(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// Only the media type is compared, with its parameters cut off and lowercased:
			// "Audio/MPEG; charset=x" becomes "audio/mpeg", and a missing header becomes "".
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
			if (badTypes != null && badTypes.contains(type)) {
				error(intent, "Unacceptable MIME type " + type);
				return;
			}
			// HttpURLConnection gives -1 when the length is unknown, and TOTAL_BYTES then carries
			// -1.
			final long total = connection.getContentLength();
			long done = 0, lastReport = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// Checked before each chunk is written; after a break the stream is closed by
					// the try block and the partial file is deleted below.
					if (destroyed) break;
					out.write(buffer, 0, n);
					done += n;
					// Progress is reported at most five times a second
					if (System.currentTimeMillis() - lastReport >= 200) {
						// lastReport starts at 0, so the first chunk is always reported; chunks
						// that arrive within 200 ms of the last report send nothing.
						lastReport = System.currentTimeMillis();
						send(reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
								     .putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			if (destroyed) {
				file.delete();
				send(reply(intent, "CANCELLED"));
			} else {
				send(reply(intent, "DOWNLOADED"));
			}
		} catch (IOException e) {
			// Any IOException deletes the file at TO_PATH so no partial copy stays; with OVERWRITE
			// set this also removes the copy that was there before.
			file.delete();
			error(intent, e.toString());
		} finally {
			// Runs on every path, the early returns for HTTP errors and bad MIME types included.
			if (connection != null) connection.disconnect();
		}
	}

	private void error (Intent request, String message)
	{
		send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	/**
	 * A broadcast of the given name that carries the request's extras: FROM_URI, TO_PATH,
	 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT among them.
	 */
	private static Intent reply (Intent request, String name)
	{
		// Copying all of the request's extras lets a receiver tell which request the reply belongs
		// to.
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send (Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy ()
	{
		// Set before the service goes away so the worker stops at its next chunk, deletes the file
		// and sends CANCELLED.
		destroyed = true;
		super.onDestroy();
	}
}
