/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * loading reads a file through Playlist.PlaylistStorage and checks its age, expanding merges the
 * shared playlist with string-array resources through Playlist.PlaylistExpander, and saving writes
 * the shared playlist back out. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so readStatus and its helpers can query progress from other components. The
 * static sharedPlaylist holds the latest loaded or expanded playlist, and the expand and save
 * actions start from it, so a load or setSharedPlaylist must come first. Cancel intents are acted
 * on in onStartCommand, on the main thread, by flagging the running loader or expander.
 */
package did.chicapps.romeosantos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager handles playlist file IO on a background thread.
 */
public class Audioplayer_1591038997_6c38738113_PlaylistManager extends IntentService {

    /**
     * The four action strings start with the prefix returned by getActionPrefix, and
     * onHandleIntent and onStartCommand match them with equals.
     */
    private static final String ACTION_LOAD = "did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "did.chicapps.romeosantos.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "did.chicapps.romeosantos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "did.chicapps.romeosantos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "did.chicapps.romeosantos.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "did.chicapps.romeosantos.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "did.chicapps.romeosantos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "did.chicapps.romeosantos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "did.chicapps.romeosantos.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "did.chicapps.romeosantos.PlaylistManager.extra.STATUS";
    /**
     * Broadcast actions go through the LocalBroadcastManager, so only receivers registered in this
     * app's process get them; each intent carries the default category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the preferences file that holds the last PlaylistStatus under PREF_STATUS;
     * saveStatus writes it and readStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_STATE_PREFERENCES = "did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager";
    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a load intent lacks the
     * max-age extra; createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_STALE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Obtained in onCreate; the broadcast helpers rely on it being set before onHandleIntent runs.
     */
    private LocalBroadcastManager broadcastManager;

    // Volatile so that onStartCommand and onDestroy see the objects of the operation
    // currently running in onHandleIntent and can cancel it.
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never reset in this class, so once set, any later action
     * handled by the same instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrored to preferences by setStatus; the error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The most recently loaded or expanded playlist, kept between invocations.
    private static Playlist sharedPlaylist = null;

    ////////////////////////////////////////////////////////////////////////////////
    /// ACTIONS
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an intent that starts this service to load the playlist matching the given file name.
     * Loaded playlists are broadcast in the PLAYLIST_LOADED action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start only this service; the action selects the
        // LOAD branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591038997_6c38738113_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The value is put as a long so that getLongExtra in onHandleIntent reads it instead of
        // falling back to the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // a max age of zero disables the age check
        return intent;
    }

    /**
     * Saves the given playlist to the given file.
     *
     * Save status is broadcast in the PLAYLIST_SAVED action.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as a save before any load, or a null or empty name fails at once
        // with ERROR_SAVING; the error broadcast carries the file name only when it is not null.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field, not a local, so onStartCommand can mark it CANCELLED; onDestroy
            // leaves it alone because status is SAVING.
            playlistLoader = new Playlist.PlaylistStorage(playlist);

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                // Any IOException ends as ERROR_SAVING with an error broadcast instead of
                // propagating to the worker thread.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    /// CONSTRUCTOR
    ///////////////////////////////////////////////////////////////////////////////

    public Audioplayer_1591038997_6c38738113_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1591038997_6c38738113_PlaylistManager");
    }

    ////////////////////////////////////////////////////////////////////////////////
    /// LIFECYCLE
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles a cancel request right away, cancelling any IO operation in progress
     * and stopping the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, so
        // cancellation reaches the running operation through the volatile fields instead of
        // waiting in the intent queue.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }

        // The cancel intent still goes to super, which queues it for onHandleIntent, where the
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is exempt: while status is SAVING the storage state is left untouched,
        // and only a load still PENDING or RUNNING is marked CANCELLED.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.state == Playlist.PlaylistStorage.StorageState.PENDING
                || playlistLoader.state == Playlist.PlaylistStorage.StorageState.RUNNING)) {

            // cancel the IO operation in progress
            playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        // The expander is cancelled in the same two states, through its cancel method as in
        // onStartCommand.
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpansionState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpansionState.RUNNING)) {

            // cancel the IO operation in progress
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads, expands or saves playlists and broadcasts the outcome of each operation.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent, which IntentService can deliver after a restart, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so a status reader sees it
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default; a value of 0 or less disables the age
                // check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_STALE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
                // and returns a playlist only in the FRESH case.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any cancel flag overrides the result, so CANCELLED_LOADING and an error are
                // broadcast even if a playlist was read; an expander left cancelled by an earlier
                // expand in this instance also counts.
                if (cancelled || (playlistLoader != null
                        && playlistLoader.isCancelled())
                        || (playlistExpander != null
                        && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A loaded playlist becomes sharedPlaylist inside broadcastPlaylistLoaded; a
                    // stale or missing file leaves the old one in place and reports the status set
                    // by loadPlaylist.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static shared playlist, so a load or setSharedPlaylist
                // must have run first; otherwise ERROR_EXPANDING is broadcast with no file name or
                // id.
                final Playlist originalPlaylist = sharedPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts below can name the original playlist.
                final String uuidOrig = originalPlaylist.id;

                // Each id names a string-array resource read below; an absent extra gives 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a name that is not empty; a null name
                // passes this test and is then turned down by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                // A cancel that arrived before this intent was picked up skips the expansion and
                // reports CANCELLED_EXPANDING with the original id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    playlist = null;
                } else {
                    Resources rs = getResources();
                    // Without resources no expander is made, and the null playlist leads to
                    // ERROR_EXPANDING below.
                    if (rs == null) {
                        playlist = null;
                    } else {
                        // Assigned to the field before the long work so onStartCommand and
                        // onDestroy can cancel it.
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.tracks);
                        String[] baseFiles = rs.getStringArray(filesResId);
                        String[] baseTitles = rs.getStringArray(titlesResId);
                        String[] baseDescriptions = rs.getStringArray(descriptionsResId);
                        String[] baseTrackTypes = rs.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.currentIndex = originalPlaylist.currentIndex;
                        expander.shuffle = originalPlaylist.shuffle;
                        expander.position = originalPlaylist.position;
                        expander.repeat = originalPlaylist.repeat;
                        playlist = expander
                                .expand(baseFiles, baseTitles, baseDescriptions, baseTrackTypes)
                                .build();
                    }
                }

                // When cancelled was set before expansion, playlist is null and the !cancelled
                // test below skips a second error broadcast.
                if ((playlistExpander != null
                        && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, uuidOrig);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told with the original playlist, while
                        // broadcastPlaylistExpanded then replaces sharedPlaylist with the expanded
                        // one.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        broadcastPlaylistExpanded(playlist);

                        // if flagged to save after expanding then save
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the expanded broadcast
                            // is sent, and moves the status from EXPANDED to SAVING and then SAVED
                            // or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, uuidOrig);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever sharedPlaylist is current; savePlaylist sets SAVING again and
                // handles a null playlist or name.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand
            }

        }
    }

    /**
     * Loads the playlist from the saved file. Returns null when it could not be loaded
     * or when it is older than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        // A new storage object for each load, put in the field so cancel requests can reach it.
        playlistLoader = new Playlist.PlaylistStorage();

        try {
            // The time is read before the load, so age is measured from when the request began.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // don't continue if didn't load the playlist
            if (playlistLoader.isCancelled()
                    || playlistLoader.state == Playlist.PlaylistStorage.StorageState.INVALID) {
                // The caller then reports a cancel as CANCELLED_LOADING
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // check if the playlist is expired
            final long age = now - playlistLoader.timestamp;
            // Example: a max age of 86,400,000 ms and a file timestamp 90,000,000 ms before now
            // give an age of 90,000,000, which is stale; a timestamp after now gives a negative
            // age, which also counts as stale.
            if (maxAgeInMilliseconds > 0l && (age < 0 || age > maxAgeInMilliseconds)) {
                // it is stale: return no playlist
                setStatus(PlaylistStatus.STALE);
            } else {
                // Only a fresh playlist is built and handed to AudioService; it becomes
                // sharedPlaylist later in broadcastPlaylistLoaded.
                playlist = new Playlist(playlistLoader, this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException f) {
            // A missing file gets its own NOT_FOUND status; this catch comes before the
            // IOException one because FileNotFoundException is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    ////////////////////////////////////////////////////////////////////////////////
    /// BROADCASTING
    ///////////////////////////////////////////////////////////////////////////////

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The shared playlist is replaced just before the broadcast, so receivers can fetch it
        // with getSharedPlaylist and match it by the id they receive.
        sharedPlaylist = playlist;
        String uuid = sharedPlaylist.id;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, uuid);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers read the reason, such as STALE or NOT_FOUND, from the status name.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same replace-then-broadcast order as broadcastPlaylistLoaded.
        sharedPlaylist = playlist;
        String uuid = sharedPlaylist.id;
        intent.putExtra(EXTRA_PLAYLIST_ID, uuid);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed and how; the file name and id are
        // added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    ////////////////////////////////////////////////////////////////////////////////
    /// PLAYER
    ///////////////////////////////////////////////////////////////////////////////

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    ////////////////////////////////////////////////////////////////////////////////
    /// INFO
    ///////////////////////////////////////////////////////////////////////////////

    public static String getActionPrefix() {
        // Matches the start of every action and broadcast string above, but not the extra keys.
        return "did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager.";
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the same preferences file that setStatus commits to, so other components see the
        // service's latest step even after it stops.
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFERENCES, MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(PREF_STATUS)) {
            // Stored values come from name() in saveStatus, so valueOf maps them back to the same
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING is reported both here and by isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the playlist that the next expand or save action works on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    ////////////////////////////////////////////////////////////////////////////////
    /// STATE
    ///////////////////////////////////////////////////////////////////////////////

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                ed.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, then persisted, so the broadcasts that follow send the same
        // status that was stored.
        this.status = newStatus;
        saveStatus(PREF_STATUS, this.status);
    }
}
