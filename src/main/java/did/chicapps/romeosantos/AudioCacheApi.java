package did.chicapps.romeosantos;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 *
 * @see AudioCacheService
 */
public interface AudioCacheApi {

	/**
	 * Told of every status change of a cache item.
	 */
	interface StatusListener {
		/**
		 * Called by AudioCacheMap.setStatus after the map's lock is released, on the thread that
		 * set the status, with the key as uri.
		 */
		void setStatus (String uri, CacheItem.Status status);
	}

	void setProgressWithStatus (String key, int progress, CacheItem.Status status);

	void setProgress (String key, int progress);

	void setStatus (String key, CacheItem.Status status);

	String getCacheDirectory ();

	String getFilePath (String key);

	boolean download (String uri);

	boolean startDownload (String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean delete (String uri);

	void setCacheFlag (String key, boolean set);

	boolean isTracked (String key);
}
