package did.chicapps.romeosantos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named by FILENAME into a new AudioCacheMap, registers it under
 * that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it
 * cannot be read. Each broadcast carries the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader ()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		// IntentService hands a null intent when it is restarted with no request left, so there is
		// nothing to load.
		if (intent == null) return;
		final String fileName = intent.getStringExtra("did.chicapps.romeosantos.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		// putExtras copies every request extra, so receivers can match the reply by FILENAME and
		// MERGE_AND_DELETE.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("did.chicapps.romeosantos.AudioCacheLoader.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtras(intent));
	}
}
