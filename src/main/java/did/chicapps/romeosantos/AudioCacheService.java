package did.chicapps.romeosantos;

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

/**
 * @see AudioCacheMap
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloadCount;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private String savingFileName, loadingFileName, pendingSaveFileName = "";
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Static, so every service instance shares the same registry of maps keyed by cache file name.
	 * The concurrent map allows access from more than one thread.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Name of the cache file that currentCache belongs to. Downloader results tagged with this
	 * name are handled even if the URI is not tracked.
	 */
	String currentFileName = "";
	AudioCacheMap currentCache;
	/**
	 * Wall-clock millisecond stamps. Changes count as unsaved while lastChangeTime is later than
	 * lastSaveTime.
	 */
	private long lastChangeTime, lastSaveTime;
	private AudioCacheApi.StatusListener statusListener;
	private Set<String> pendingDownloads;


	public AudioCacheService ()
	{
		// Gives the field a usable map before onCreate runs. onCreate replaces it again if it is
		// null or EMPTY.
		currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
	}

	private void showForegroundNotification (Notification n)
	{
		// Every call adds one to the count. The DOWNLOADED, CANCELLED and ERROR handlers and the
		// updater receiver subtract one and drop the foreground state once it reaches zero.
		activeDownloadCount++;
		// All download notifications share one id, so each new call replaces the previous
		// notification instead of stacking.
		startForeground(R.id.audio_download_notification, n);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
			                                                      NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Just to be sure
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
		}
		currentCache.statusListener = cacheStatusListener;
		// The null checks keep each receiver from being registered twice. onDestroy unregisters
		// them and sets them back to null.
		if (downloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter("did.chicapps.romeosantos.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("did.chicapps.romeosantos.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("did.chicapps.romeosantos.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("did.chicapps.romeosantos.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("did.chicapps.romeosantos.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("did.chicapps.romeosantos.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("did.chicapps.romeosantos.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("did.chicapps.romeosantos.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			// Resetting here means no save is treated as in flight when the service starts.
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("did.chicapps.romeosantos.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("did.chicapps.romeosantos.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("did.chicapps.romeosantos.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("did.chicapps.romeosantos.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("did.chicapps.romeosantos.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("did.chicapps.romeosantos.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("did.chicapps.romeosantos.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	static int getDefaultCacheSize ()
	{
		return 1024;
	}

	@Override
	public void onLowMemory () {
		super.onLowMemory();
	}

	/**
	 * Register the cache map under the given key, or remove the key if the map is null.
	 */

	public static void putCache (String key, AudioCacheMap cache)
	{
		// Null or empty keys are ignored, so no map is ever stored under an empty name.
		if (key == null || key.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		// Passing a null map removes the key instead of storing null, which a
		// ConcurrentHashMap would reject.
		if (cache != null) cacheMaps.put(key, cache);
		else cacheMaps.remove(key);
	}

	@Override
	public int onStartCommand (Intent inputIntent, int flags, int startId){

		final String action = inputIntent.getAction();
		if (action.equals("did.chicapps.romeosantos.AudioCache.action.START")) {

		} else if (action.equals("did.chicapps.romeosantos.AudioCache.action.SAVE_CACHE")) {
			// Save the current cache to a file
			final boolean onlyIfChanged = inputIntent.getBooleanExtra("did.chicapps.romeosantos.extra.ONLY_IF_CHANGED", false);
			String fileName = inputIntent.getStringExtra("did.chicapps.romeosantos.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current cache file. If both are
			// empty, saveCache gets an empty name and startSaver ignores it.
			if ((fileName == null || fileName.length() <= 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			if (!onlyIfChanged || hasChangesSinceSave()) {
				// With ONLY_IF_CHANGED set, the save is skipped unless a status change happened
				// after the last confirmed save. Without it, the save always runs.
				saveCache(fileName);
			}

		} else if (action.equals("did.chicapps.romeosantos.AudioCache.action.LOAD_CACHE")) {
			// Load an AudioCache file into memory
			String fileName = inputIntent.getStringExtra("did.chicapps.romeosantos.extra.FILENAME");
			// Same fallback as SAVE_CACHE. loadCache ignores an empty name, so nothing loads when
			// both names are empty.
			if ((fileName == null || fileName.length() <= 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			loadCache(fileName);

		} else if (action.equals("did.chicapps.romeosantos.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("did.chicapps.romeosantos.AudioCache.action.DOWNLOAD")) {
			// An intent to the AudioCacheService to download a file.
			final String url = inputIntent.getStringExtra("did.chicapps.romeosantos.extra.FROM_URI");
			final boolean overwrite = inputIntent.getBooleanExtra("did.chicapps.romeosantos.extra.OVERWRITE", false);
			final boolean autoplay = inputIntent.getBooleanExtra("did.chicapps.romeosantos.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = inputIntent.getParcelableExtra("did.chicapps.romeosantos.extra.AUTOPLAY_INTENT");
			startDownload(url, overwrite, autoplay, autoplayIntent);

		} else if (action.equals("did.chicapps.romeosantos.AudioCache.action.DELETE")) {
			// Delete a downloaded file
			String uri = inputIntent.getStringExtra("did.chicapps.romeosantos.extra.FROM_URI");
			delete(uri);

		}

		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Return the cache map registered under the given key, or {@code null}.
	 */

	public static AudioCacheMap getCache (String key)
	{
		if (key == null || key.length() <= 0) return null;
		if (cacheMaps != null) return cacheMaps.get(key);
		return null;
	}

	/**
	 * Return {@code true} if the cache has any changes that have not been saved
	 *
	 * @return {@code true} if there are unsaved changes
	 */

	private boolean hasChangesSinceSave ()
	{
		// Both stamps start at 0, so a new service reports no changes until the first status
		// change.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder ()
	{
		// Built once and reused, so later updates only change the text and progress of the same
		// ongoing notification.
		if (notificationBuilder == null) notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * Save the current map to the given file through the AudioCacheSaver
	 */

	final void saveCache (String path)
	{
		// The saver reads the map from the static registry under this name, which startSaver fills
		// in first.
		startSaver(path, currentCache);
	}

	/**
	 * Set the progress data for the item of the current map specified by the
	 * {@code key} param.
	 *
	 * @param key The key of the CacheItem to set progress information on
	 * @param progress The progress of the download
	 * @param status The status of the download
	 */

	@Override
	public final void setProgressWithStatus (String key, int progress, CacheItem.Status status) {
		if (currentCache != null) currentCache.setProgress(key, progress, status);
	}

	/**
	 * Set the progress data for the item of the current map specified by the
	 * {@code key} param.
	 *
	 * @param key The key of the CacheItem to set progress information on
	 * @param progress The progress of the download
	 */

	@Override
	public final void setProgress (String key, int progress) {
		if (currentCache != null) currentCache.setProgress(key, progress);
	}

	/**
	 * Set the status of the item of the current map with a key equal value of the {@code key}
	 * param to {@code status}.
	 *
	 * @param key The key of the item to set the status of
	 * @param status The status value to set
	 */

	@Override
	public final void setStatus (String key, CacheItem.Status status) {
		if (currentCache != null) currentCache.setStatus(key, status);
	}

	/**
	 * Get the directory of the current map
	 *
	 * @return The directory of the current map or an empty String
	 * if the map is null.
	 */

	@Override
	public final String getCacheDirectory() {
		if (currentCache != null) return currentCache.getDirectory();
		return "";
	}

	/**
	 * Get the file path of the CacheItem with a key equal to the {@code key} param in the
	 * current map.
	 *
	 * @param key The key of the CacheItem
	 * @return The file path of the CacheItem or an empty String if the current map is null.
	 */

	@Override
	public final String getFilePath(String key) {
		if (currentCache != null) return currentCache.getFilePath(key);
		return "";
	}

	public final String getCacheKey (String path)
	{
		if (currentCache != null) return currentCache.getCacheKey(path);
		return "";
	}

	/**
	 * Get the CacheItem with a key equal to the {@code key} param in the
	 * current map.
	 *
	 * @param key The key of the CacheItem
	 * @return The CacheItem that has the specified key or
	 * {@code CacheItem.getEmpty()} if the current map is null.
	 * @see CacheItem#getEmpty()
	 */

	public final CacheItem getCacheItem (String key)
	{
		if (currentCache != null) return currentCache.getItem(key);
		return CacheItem.getEmpty();
	}

	/**
	 * @param uri The URI to be downloaded
	 * @see FileDownloader
	 */

	@Override
	public final boolean download(String uri) {
		return startDownload(uri, false, false, null);
	}

	/**
	 * Returns the part after the last '/', and looks for '\\' only when there is no '/'. For
	 * example, "music/a/song.mp3" gives "song.mp3". A null path gives "".
	 */
	private static String fileNameOf (String path)
	{
		if (path == null) return "";
		int p = path.lastIndexOf('/');
		if (p < 0) p = path.lastIndexOf('\\');
		if (p >= 0) path = path.substring(p + 1);
		return path;
	}

	/**
	 * Add a download request to the queue and start downloading if not already downloading.
	 *
	 * @param uri The URI to download
	 * @param overwrite If {@code true}, download the file even if it is already downloaded.
	 *                  If {@code false} and the file is already downloaded, update the
	 *                  status but do not download.
	 * @param autoplay If {@code true}, start playback as soon as downloaded.
	 * @param autoplayIntent The pending intent to send to start playback.
	 * @return {@code true} if the file is pending, already cached or queued, {@code false} otherwise
	 * @see NetworkChecker
	 */

	@Override
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay,
								 PendingIntent autoplayIntent) {
		// A URI already in flight reports success without touching the notification or the
		// counter.
		if (isPending(uri)) return true;
		if (currentCache == null || uri == null || uri.length() <= 0) {
			return false;
		}
		// Without overwrite, an item marked saved whose file still exists is reported as READY and
		// not downloaded again. If the file is gone, it is downloaded anew.
		if (!overwrite && currentCache.isSaved(uri)) {
			final String path = currentCache.getFilePath(uri);
			final File f = new File(path);
			if (f.exists()) {
				currentCache.setStatus(uri, CacheItem.Status.READY);
				broadcastAlreadyInCache(uri, path);
				return true;
			}
		}
		if (NetworkChecker.isAvailable()) {
			showForegroundNotification(getNotificationBuilder()
					                           .setContentText("")
					                           .build());
			currentCache.setStatus(uri, CacheItem.Status.QUEUED);
			// Check the directory
			final File dir = new File(currentCache.getDirectory());
			// Creates the cache directory before the path is handed to FileDownloader. The result
			// is not checked.
			dir.mkdirs();
			// Get the cache path
			final String path = currentCache.createFilePath(uri);
			// The path is stored in the map before the request goes out, so the TO_PATH extra
			// below reads back the same value.
			currentCache.setPath(uri, path);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("did.chicapps.romeosantos.extra.FROM_URI", uri);
			intent.putExtra("did.chicapps.romeosantos.extra.TO_PATH", currentCache.getFilePath(uri));
			intent.putExtra("did.chicapps.romeosantos.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("did.chicapps.romeosantos.extra.AUTOPLAY", autoplay);
			// Tags the request with the current cache file name. If the user switches files before
			// it finishes, the receiver can send the result to the other file's map.
			intent.putExtra("did.chicapps.romeosantos.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("did.chicapps.romeosantos.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null)
				intent.putExtra("did.chicapps.romeosantos.extra.AUTOPLAY_INTENT", autoplayIntent);
			// Overwrite is already checked for above, set to false for FileDownloader
			intent.putExtra("did.chicapps.romeosantos.extra.OVERWRITE", false);
			final ArrayList<String> badTypes = new ArrayList<>();
			// Responses of type text/html are rejected, so an error page is never stored as audio.
			badTypes.add("text/html");
			intent.putStringArrayListExtra("did.chicapps.romeosantos.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
			startService(intent);
			// The URI is marked pending only after the service start, so isPending stays false for
			// requests that were never sent.
			addPendingDownload(uri);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Delete a downloaded audio file
	 *
	 * @param uri The URI of the file to delete
	 * @see FileDeleteTask
	 */

	@Override
	public final boolean delete(final String uri) {
		if (currentCache == null || uri == null || uri.length() <= 0) return false;
		// Deletion is refused while NetworkChecker reports no network, even though it only touches
		// local files.
		if (!NetworkChecker.isAvailable()) {
			return false;
		}
		// Check whether the cache item exists
		if (!currentCache.isSaved(uri)) return false;
		final String path = currentCache.getFilePath(uri);
		if (path != null && path.length() > 0) {
			final File f = new File(path);
			if (f.exists()) {
				// The cache flag is cleared only after the file is actually deleted. On failure
				// the item keeps its flag and an error is broadcast.
				new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							currentCache.setCacheFlag(uri, false);
							currentCache.setStatus(uri, CacheItem.Status.READY);
							broadcastDeleted(uri, path);
						} else {
							broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				currentCache.setCacheFlag(uri, false);
				currentCache.setStatus(uri, CacheItem.Status.READY);
			}
		}
		// Returns true even when the stored path is empty and nothing was changed.
		return true;
	}

	/**
	 * Set the flag of the cache item in the current map with
	 * the specified {@code key}.
	 *
	 * @param key The key of the cache item.
	 * @param set The flag value.
	 * @see AudioCacheMap#setCacheFlag(String, boolean)
	 */

	@Override
	public final void setCacheFlag (String key, boolean set) {
		if (currentCache != null) currentCache.setCacheFlag(key, set);
	}

	/**
	 * Returns {@code true} if the cache item in the
	 * current map that has a key equal to the {@code key} param is being tracked
	 * or {@code false} if it is not being tracked or the current
	 * map is null.
	 */

	@Override
	public final boolean isTracked (String key) {
		if (currentCache != null) return currentCache.isTracked(key);
		return false;
	}

	/**
	 * Returns {@code true} if the current map has a saved file for the cache item
	 * that has a key equal to the {@code key} param, or {@code false} if it has not
	 * or the current map is null.
	 */

	public final boolean isSaved (String key) {
		if (currentCache != null) return currentCache.isSaved(key);
		return false;
	}

	/**
	 * Switches current map to one for the specified cache file. If the map is already in the
	 * cache map collection it will simply be switched to, otherwise a new map will be initialized
	 * and added to the cache map collection.
	 *
	 * @param key The unique identifier of the cache map
	 * @param merge If {@code true}, the previous current map is merged into the found map
	 */

	final void switchCache (String key, boolean merge)
	{
		// Check to see whether the map is already in the collection
		AudioCacheMap map = getCache(key);
		// A map not in the registry becomes current at once but empty. Its content arrives later
		// through the loader's LOADED broadcast.
		if (map == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
			currentCache.statusListener = cacheStatusListener;
			putCache(key, currentCache);
			// Initialize the new map by loading from saved file
			loadCache(key);
		}
		else {
			map.deleteListener = cacheDeleteListener;
			map.statusListener = cacheStatusListener;
			// With merge, the old current map's entries are folded into the found map before it
			// takes over. Merging a map into itself is skipped.
			if (merge && currentCache != null && map != currentCache) {
				map.merge(currentCache);
			}
			currentCache = map;
		}
		// Set last, so the LOADED handler, which only accepts the current name, will accept the
		// load started above.
		currentFileName = key;
	}

	private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String file, boolean result) {
			if (result) {
				broadcastDeleted(key, file);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
			}
		}
	};

	private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void setStatus (String uri, CacheItem.Status status)
		{
			// Every status change marks the cache as changed. hasChangesSinceSave and
			// saveIfChanged depend on this stamp.
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("did.chicapps.romeosantos.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("did.chicapps.romeosantos.extra.STATUS", status.name());
			intent.putExtra("did.chicapps.romeosantos.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) statusListener.setStatus(uri, status);
		}
	};

	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive (Context ctx, Intent intent)
		{
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("did.chicapps.romeosantos.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started for the cache file that is current now.
			final boolean currentFile = (cacheFileName != null && cacheFileName.equals(currentFileName));
			if ("did.chicapps.romeosantos.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("did.chicapps.romeosantos.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// Results for another cache file are handled only if the URI is also tracked
					// in the current map.
					if (!currentFile) {
						if (!currentCache.isTracked(uri)) return;
					}
					final String path = intent.getStringExtra("did.chicapps.romeosantos.extra.TO_PATH");
					currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
					// A download reported as started by FileDownloader is marked pending, even if
					// it was queued by an earlier instance.
					addPendingDownload(uri);
					Intent i = new Intent();
					i.setAction("did.chicapps.romeosantos.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("did.chicapps.romeosantos.extra.FROM_URI", uri);
					i.putExtra("did.chicapps.romeosantos.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(i);
				}
			}
			if ("did.chicapps.romeosantos.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("did.chicapps.romeosantos.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentFile || currentCache.isTracked(uri)) {
						final String path = intent.getStringExtra("did.chicapps.romeosantos.extra.TO_PATH");
						currentCache.setCacheFlag(uri, true);
						currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("did.chicapps.romeosantos.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pi = intent.getParcelableExtra("did.chicapps.romeosantos.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									// A cancelled PendingIntent is ignored. The download still
									// counts as complete.
									pi.send();
								} catch (PendingIntent.CanceledException e) {
									// The autoplay intent is no longer valid
								}
							}
						}
						// Read before the URI is removed from the set below, because removal would
						// make isPending false.
						final boolean wasPending = currentFile || isPending(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								// An empty set is dropped to null. addPendingDownload creates it
								// again when needed.
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, path);
						if (wasPending) {
							activeDownloadCount--;
							// Clamped at zero because several receivers decrement the same
							// counter. The final save and stopForeground run once the count falls
							// to zero.
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Results for another cache file are passed to AudioCacheUpdater, which writes
					// them into that file's map. Its SAVED reply is handled by
					// AudioCacheUpdaterReceiver.
					if (!currentFile) {
						final String path = intent.getStringExtra("did.chicapps.romeosantos.extra.TO_PATH");
						if (cacheFileName != null && !cacheFileName.isEmpty() && path != null && !path.isEmpty()) {
							// Patch the cache map of the other file
							Intent i = new Intent("did.chicapps.romeosantos.AudioCacheUpdater.action.SET_DOWNLOADED",
									                       null,
									                       getApplicationContext(),
									                       AudioCacheUpdater.class);
							// Copy extras from the receiving intent
							i.putExtras(intent.getExtras());
							i.putExtra("did.chicapps.romeosantos.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							i.putExtra("did.chicapps.romeosantos.extra.KEY", uri);
							i.putExtra("did.chicapps.romeosantos.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
				return;
			} if ("did.chicapps.romeosantos.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("did.chicapps.romeosantos.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (!currentFile) {
						if (!currentCache.isTracked(uri)) return;
					}
					final long progress = intent.getLongExtra("did.chicapps.romeosantos.extra.PROGRESS_BYTES", 0L);
					final long total = intent.getLongExtra("did.chicapps.romeosantos.extra.TOTAL_BYTES", 0L);
					final String path = intent.getStringExtra("did.chicapps.romeosantos.extra.TO_PATH");
					String s = "";
					if (path != null) {
						s = fileNameOf(path);
					}
					Notification n = getNotificationBuilder()
							.setContentText(s)
							.setProgress((int) total, (int) progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, n);
				}
				return;
			}
			if ("did.chicapps.romeosantos.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("did.chicapps.romeosantos.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (!currentFile) {
						if (!currentCache.isTracked(uri)) return;
					}
					currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
					// Cleanup and the decrement happen only for downloads this service counted. A
					// URI tracked in the map but never pending only has its status changed.
					if (currentFile || isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("did.chicapps.romeosantos.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("did.chicapps.romeosantos.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (!currentFile) {
						if (!currentCache.isTracked(uri)) return;
					}
					currentCache.setStatus(uri, CacheItem.Status.ERROR);
					final String s = intent.getStringExtra("did.chicapps.romeosantos.extra.ERROR_MESSAGE");
					if (s != null && s.length() > 0) {
						Intent i = new Intent();
						i.setAction("did.chicapps.romeosantos.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("did.chicapps.romeosantos.extra.ERROR_MESSAGE", s);
						i.putExtra("did.chicapps.romeosantos.extra.FILE", uri);
						broadcastManager.sendBroadcast(i);
					} else {
						broadcastError();
					}
					// The error is always broadcast, but the counter is untouched for downloads
					// that were neither current nor pending.
					if (!currentFile && !isPending(uri)) return;
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}

	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("did.chicapps.romeosantos.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("did.chicapps.romeosantos.extra.FILENAME");
				// Results for a file other than the one being saved are ignored. This keeps a
				// stale result from clearing savingFileName.
				if (fileName == null || !fileName.equals(savingFileName)) return;
				// Only a confirmed save updates lastSaveTime. Cancelled and failed saves leave the
				// changes counted as unsaved.
				lastSaveTime = System.currentTimeMillis();
				Intent broadcast = new Intent();
				broadcast.setAction("did.chicapps.romeosantos.AudioCache.broadcast.SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("did.chicapps.romeosantos.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcast);
				savingFileName = "";
				// Now load any queued cache loads
				if (pendingSaveFileName != null && pendingSaveFileName.length() > 0) {
					loadCache(pendingSaveFileName);
					pendingSaveFileName = "";
				}
				return;
			}
			if ("did.chicapps.romeosantos.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("did.chicapps.romeosantos.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				broadcastCancelled(fileName);
				savingFileName = "";
				// Now load any queued cache loads
				if (pendingSaveFileName != null && pendingSaveFileName.length() > 0) {
					loadCache(pendingSaveFileName);
					pendingSaveFileName = "";
				}
				return;
			}
			if ("did.chicapps.romeosantos.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("did.chicapps.romeosantos.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				broadcastError();
				savingFileName = "";
				// Now load any queued cache loads
				if (pendingSaveFileName != null && pendingSaveFileName.length() > 0) {
					loadCache(pendingSaveFileName);
					pendingSaveFileName = "";
				}
				return;
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// A downloaded file has been set in the cache map of another file
			if ("did.chicapps.romeosantos.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("did.chicapps.romeosantos.extra.KEY");
				if (key == null || key.length() <= 0) return;
				String path = intent.getStringExtra("did.chicapps.romeosantos.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("did.chicapps.romeosantos.extra.AUTOPLAY", false);
				if (autoplay) {

					PendingIntent pi = intent.getParcelableExtra("did.chicapps.romeosantos.extra.AUTOPLAY_INTENT");
					if (pi != null) {
						try {
							pi.send();
						} catch (PendingIntent.CanceledException e) {
							// The autoplay intent is no longer valid
						}
					}

				}
				// If this item was pending, it is no longer
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, path);
				}
				return;
			}

			// A query to update a downloaded file has been cancelled
			if ("did.chicapps.romeosantos.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("did.chicapps.romeosantos.extra.KEY");
				// Cancellations for URIs that are not pending are ignored, so the counter is never
				// decremented twice.
				if (key == null || key.length() <= 0 || !isPending(key)) return;
				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				activeDownloadCount--;
				if (activeDownloadCount <= 0) {
					activeDownloadCount = 0;
					saveIfChanged();
					stopForeground(true);
				}
				return;
			}

			// An error occurred trying to update a downloaded file
			if ("did.chicapps.romeosantos.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("did.chicapps.romeosantos.extra.KEY");
				if (key == null || key.length() <= 0 || !isPending(key)) return;
				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				activeDownloadCount--;
				if (activeDownloadCount <= 0) {
					activeDownloadCount = 0;
					saveIfChanged();
					stopForeground(true);
				}
				return;
			}
		}
	}

	/**
	 * Broadcast an error without a message.
	 */

	final void broadcastError ()
	{
		Intent i = new Intent();
		i.setAction("did.chicapps.romeosantos.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("did.chicapps.romeosantos.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcast an error message for the given file.
	 */

	final void broadcastErrorMessage (String uri, String msg)
	{
		Intent i = new Intent();
		i.setAction("did.chicapps.romeosantos.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("did.chicapps.romeosantos.extra.ERROR_MESSAGE", msg);
		i.putExtra("did.chicapps.romeosantos.extra.FILE", uri);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcast that a file has been downloaded.
	 */

	final void broadcastDownloaded (String uri, String path)
	{
		Intent i = new Intent();
		i.setAction("did.chicapps.romeosantos.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("did.chicapps.romeosantos.extra.FROM_URI", uri);
		i.putExtra("did.chicapps.romeosantos.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcast that a downloaded file has been deleted.
	 */

	final void broadcastDeleted (String uri, String path)
	{
		Intent i = new Intent();
		i.setAction("did.chicapps.romeosantos.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("did.chicapps.romeosantos.extra.FROM_URI", uri);
		i.putExtra("did.chicapps.romeosantos.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcast that the URI is already cached at the given path.
	 */

	private void broadcastAlreadyInCache (String uri, String path)
	{
		Intent i = new Intent();
		i.setAction("did.chicapps.romeosantos.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("did.chicapps.romeosantos.extra.FROM_URI", uri);
		i.putExtra("did.chicapps.romeosantos.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Start loading an audio cache file into memory through the AudioCacheLoader.
	 *
	 * @param fileName The name of the file to load.
	 */

	final void loadCache (String fileName)
	{
		if (fileName == null || fileName.length() <= 0) return;
		// Already loading this file
		if (fileName.equals(loadingFileName)) return;
		// A load of the file being saved waits until the saver's result starts it
		if (fileName.equals(savingFileName)) { pendingSaveFileName = fileName; return; }
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("did.chicapps.romeosantos.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent);
		// A queued load for this file is dropped because the load is starting now.
		if (fileName.equals(pendingSaveFileName)) pendingSaveFileName = "";
	}

	/**
	 * Start the AudioCacheSaver to save the given map to the given file
	 */

	private void startSaver (String fileName, AudioCacheMap cache)
	{
		if (fileName == null || fileName.length() <= 0 || cache == null) return;
		// The same file is never saved twice at once. A different file replaces savingFileName, so
		// the first file's result is then ignored.
		if (fileName.equals(savingFileName)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The saver reads the map by this name from the registry, so it must be registered before
		// the service starts.
		putCache(fileName, cache);
		intent.putExtra("did.chicapps.romeosantos.extra.FILENAME", fileName);
		savingFileName = fileName;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Make the loaded cache map of the given file the current map, merging the
	 * previous current map into it, then delete the file and remove the map from memory.
	 * @return {@code true} if the merge operation completed, {@code false}
	 * if the cache map could not be found in memory or the file is the current one.
	 */

	private boolean mergeCache (String fileName)
	{
		if (fileName == null || fileName.length() <= 0) return false;
		// The current file is never merged into itself and deleted.
		if (fileName.equals(currentFileName)) return false;
		AudioCacheMap map = getCache(fileName);
		if (map != null) {
			map.deleteListener = cacheDeleteListener;
			map.statusListener = cacheStatusListener;
			if (map != currentCache && currentCache != null)
				map.merge(currentCache);
			currentCache = map;
			// The merged map is registered under the current name, and the loaded file's entry
			// is removed below, so only one map remains.
			putCache(currentFileName, currentCache);
			// Delete the audio cache file
			File f = getFileStreamPath(fileName);
			final String path = f.getAbsolutePath();
			if (f.exists()) new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
				@Override
				public void onResult(boolean result) {
					// Nothing to do
				}
			}).execute(path);
			// Mark the cache file as not found in SharedPreferences
			markNotFound(this, fileName);
			// Release the cache map
			if (cacheMaps != null) cacheMaps.remove(fileName);
			return true;
		}

		return false;
	}

	/**
	 * Tell SharedPreferences that the audio cache file could not be found
	 *
	 * @param fileName The name of the audio cache file
	 */

	private static void markNotFound (Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0) return;
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null) return;
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null) return;
		// Stored per file as "notfound_" plus the file name. A null or empty name writes nothing.
		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("did.chicapps.romeosantos.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("did.chicapps.romeosantos.extra.FILENAME");
				if (fileName == null || fileName.length() <= 0) return;
				final boolean mergeAndDelete = intent.getBooleanExtra("did.chicapps.romeosantos.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// If mergeAndDelete is true, then we don't want to switch caches,
					// but after merging the caches, delete the now-extraneous file.
					if (mergeCache(fileName)) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				} else {
					// If this is not the current cache file, don't switch to it
					if (!fileName.equals(currentFileName)) { if (fileName.equals(loadingFileName)) loadingFileName = ""; return; }
					switchCache(fileName, true);
					// A queued load for this file is dropped because it has just been loaded.
					if (fileName.equals(pendingSaveFileName)) pendingSaveFileName = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
					loadingFileName = "";
				}
				return;
			}
			if ("did.chicapps.romeosantos.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("did.chicapps.romeosantos.extra.FILENAME");
				if (fileName == null) return;
				if (!fileName.equals(loadingFileName)) return;
				broadcastCancelled(fileName);
				loadingFileName = "";
				return;
			}
			if ("did.chicapps.romeosantos.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("did.chicapps.romeosantos.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("did.chicapps.romeosantos.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// Don't try to load this cache map again.
					markNotFound(AudioCacheService.this, fileName);
					return;
				}
				if (fileName == null) return;
				if (!fileName.equals(loadingFileName)) return;
				broadcastError();
				loadingFileName = "";
				return;
			}
			if ("did.chicapps.romeosantos.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("did.chicapps.romeosantos.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("did.chicapps.romeosantos.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					return;
				}
				if (fileName == null) return;
				if (!fileName.equals(loadingFileName)) return;
				broadcastError();
				loadingFileName = "";
				return;
			}
		}
	}

	final void broadcastCancelled (String fileName)
	{
		Intent i = new Intent();
		i.setAction("did.chicapps.romeosantos.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("did.chicapps.romeosantos.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastLoaded (String fileName)
	{
		Intent i = new Intent();
		i.setAction("did.chicapps.romeosantos.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("did.chicapps.romeosantos.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Add a file to the set of pending downloads
	 *
	 * @param uri The URI of the file to add
	 */

	private void addPendingDownload (String uri)
	{
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	/**
	 * Return {@code true} if the specified URI is pending download.
	 */

	final boolean isPending (String uri)
	{
		// False for a null URI or while the set is null, which is also the state when nothing is
		// pending.
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * Save the current cache if it changed since the last save
	 */

	private void saveIfChanged ()
	{
		if (hasChangesSinceSave()) {
			// Saves under the current file name. startSaver ignores the call when that name is
			// empty or already being saved.
			startSaver(currentFileName, currentCache);
		}
	}

	@Override
	public IBinder onBind (Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind (Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onDestroy () {
		// Receivers are unregistered before the final save, so results that arrive later no longer
		// reach a destroyed instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentCache != null) {
			// Listeners are detached because the map can outlive this instance in the static
			// registry and would otherwise call back into it.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

}
