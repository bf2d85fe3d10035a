package did.chicapps.romeosantos;

/**
 * One cached URI: where its file is, whether the file is saved, its status and its download
 * progress.
 *
 * @see AudioCacheMap
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * Shared by every lookup of an untracked key.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * Empty rather than null: AudioCacheMap calls path.length() and path.equals() without a null
	 * check.
	 */
	String path = "";
	boolean saved;
	Status status = Status.READY;
	int progress;

	/**
	 * The shared item that stands for a URI a map does not hold. It is never changed.
	 */
	public static CacheItem getEmpty ()
	{
		return EMPTY;
	}
}
