package did.chicapps.romeosantos;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and
 * broadcasts SAVED, or ERROR when there is no such map or the write fails.
 *
 * @see AudioCacheService#putCache(String, AudioCacheMap)
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "did.chicapps.romeosantos.extra.FILENAME";
	/**
	 * Apart from the download notification, so a finished save does not take that one away.
	 */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver ()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null) return;
		// Done first, so a service started through startForegroundService enters the foreground
		// within the time Android allows.
		showNotification(this);
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// With no registered map the file is left untouched and ERROR is sent.
		final AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				// Reported as ERROR
			}
		}
		// Unlike the loader, the reply carries only FILENAME, not the other request extras.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("did.chicapps.romeosantos.AudioCacheSaver.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(EXTRA_FILENAME, fileName));
	}

	/**
	 * Puts a service that was started through startForegroundService into the foreground, with a
	 * notification on AudioCacheService's "audio_cache" channel.
	 */
	static void showNotification (Service service)
	{
		// NOTIFICATION_ID stays apart from the download notification's id.
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}
}
