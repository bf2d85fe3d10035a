package did.chicapps.romeosantos;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by URI, kept from least to most recently used. Past
 * {@code size} items the least recently used one is dropped and its saved file deleted.
 *
 * @see AudioCacheService
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete (String key, String file, boolean result);
	}

	/**
	 * With size 0, each insert removes the entry it just added, so EMPTY never keeps an item.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Volatile: set from other threads and read once into a local before each call.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap (final int size, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// Access order: get and put move a key to the most recent end, so reading an item counts
		// as using it.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry (Map.Entry<String, CacheItem> eldest)
			{
				// Runs after each insert. With size 4, the fifth key drops the eldest and four
				// remain.
				if (size() <= size) return false;
				// Runs under the map's lock; the file itself is deleted later, off the main
				// thread.
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	/**
	 * Deletes the saved file of a dropped item and tells the delete listener the result.
	 */
	private void deleteFile (final String key, CacheItem item)
	{
		final String path = item.path;
		// An item that is not saved, has no path or has no file left on disk is dropped without
		// telling the listener.
		if (!item.saved || path.length() <= 0 || !new File(path).exists()) return;
		new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
			@Override
			public void onResult (boolean result)
			{
				// Read once, since the listener may be replaced before the deletion finishes.
				final DeleteListener listener = deleteListener;
				if (listener != null) listener.onDelete(key, path, result);
			}
		}).execute(path);
	}

	/**
	 * Callers hold this map's lock. load calls it on a map that no other thread can see yet.
	 */
	private CacheItem track (String key)
	{
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Sets the status of the item, tracking the key if it is new, and tells the status listener.
	 */
	public void setStatus (String key, CacheItem.Status status)
	{
		// The listener is called after the lock is released, so it can call back into the map.
		synchronized (this) {
			track(key).status = status;
		}
		final AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) listener.setStatus(key, status);
	}

	public synchronized void setProgress (String key, int progress)
	{
		track(key).progress = progress;
	}

	/**
	 * Progress is set before status, so a listener that reads the item on the status change finds
	 * the new progress.
	 */
	public void setProgress (String key, int progress, CacheItem.Status status)
	{
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized void setPath (String key, String path)
	{
		track(key).path = path;
	}

	public synchronized void setCacheFlag (String key, boolean set)
	{
		track(key).saved = set;
	}

	public synchronized boolean isTracked (String key)
	{
		return items.containsKey(key);
	}

	/**
	 * An untracked key gives false through the empty item.
	 */
	public boolean isSaved (String key)
	{
		return getItem(key).saved;
	}

	/**
	 * @return The item of the key, or {@code CacheItem.getEmpty()} if the key is not tracked.
	 */
	public synchronized CacheItem getItem (String key)
	{
		final CacheItem item = items.get(key);
		return item != null ? item : CacheItem.getEmpty();
	}

	public String getFilePath (String key)
	{
		return getItem(key).path;
	}

	/**
	 * @return The key whose file is at the given path, or an empty String.
	 */
	public synchronized String getCacheKey (String path)
	{
		// Walks the entries in use order and returns the first match. Walking does not reorder
		// them.
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			if (e.getValue().path.equals(path)) return e.getKey();
		}
		return "";
	}

	/**
	 * The folder the audio files go into, under the device's external storage.
	 */
	public String getDirectory ()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	/**
	 * A path in the cache folder named after the URI's last segment, where there is no file yet and
	 * which no item holds: "song.mp3", else "song_1.mp3", "song_2.mp3" and so on.
	 */
	public synchronized String createFilePath (String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() <= 0) name = "audio";
		final int dot = name.lastIndexOf('.');
		// A dot in first place is no extension: ".mp3" gives ".mp3_1" on a clash.
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		File f = new File(getDirectory(), name);
		for (int i = 1; f.exists() || getCacheKey(f.getPath()).length() > 0; i++) {
			f = new File(getDirectory(), base + "_" + i + extension);
		}
		return f.getPath();
	}

	/**
	 * Adds the other map's items that this one does not hold.
	 */
	public void merge (AudioCacheMap other)
	{
		// The other map is copied under its own lock before this lock is taken. Both locks are
		// never held at once, so two maps merging each other cannot deadlock.
		final Map<String, CacheItem> theirs;
		synchronized (other) {
			theirs = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
				// The same CacheItem objects end up in both maps. An insert may drop this map's
				// eldest item.
				if (!items.containsKey(e.getKey())) items.put(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Writes the map as JSON to the app's private file of the given name. It is written to a
	 * temporary file first and renamed, so a reader never sees half a file.
	 */
	public synchronized void save (Context context, String fileName) throws IOException
	{
		final JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				final CacheItem item = e.getValue();
				array.put(new JSONObject().put("key", e.getKey()).put("path", item.path).put("saved", item.saved)
						          .put("status", item.status.name()).put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		final String temp = fileName + ".tmp";
		try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
		// renameTo reports failure by returning false, not by throwing.
		if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(fileName))) {
			throw new IOException("Unable to write " + fileName);
		}
	}

	/**
	 * Reads a map written by {@link #save(Context, String)}.
	 *
	 * @throws java.io.FileNotFoundException if there is no such file
	 * @throws IOException if the file cannot be read or holds no map
	 */
	public static AudioCacheMap load (Context context, String fileName) throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
		}
		// A loaded map has no delete listener until one is set.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try {
			final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				final JSONObject o = array.getJSONObject(i);
				// Items are tracked in file order. save writes from least to most recently used,
				// so the use order comes back.
				final CacheItem item = map.track(o.getString("key"));
				item.path = o.optString("path");
				item.saved = o.optBoolean("saved");
				// A missing status reads as READY. An unknown name throws IllegalArgumentException
				// and is reported as IOException.
				item.status = CacheItem.Status.valueOf(o.optString("status", "READY"));
				item.progress = o.optInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
