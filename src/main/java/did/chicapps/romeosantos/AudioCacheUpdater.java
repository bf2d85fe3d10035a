package did.chicapps.romeosantos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded KEY saved at PATH in the map of the cache file AUDIO_CACHE_FILENAME (the
 * registered map, else the one in the file, else a new one), writes that file and broadcasts
 * SAVED, or ERROR when it fails. Both carry the request's extras: KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "did.chicapps.romeosantos.extra.";

	public AudioCacheUpdater ()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null) return;
		// Called before any file work, as AudioCacheSaver does, to enter the foreground in time.
		AudioCacheSaver.showNotification(this);
		final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			// The registered map comes first, so bound clients see the change. A newly loaded or
			// created map is not registered.
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					// Only a missing file starts a new map. An unreadable file ends in ERROR and
					// is not overwritten.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setCacheFlag(key, true);
			// Status is set last, so a status listener already finds the path and the flag.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, fileName);
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("did.chicapps.romeosantos.AudioCacheUpdater.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtras(intent));
	}
}
