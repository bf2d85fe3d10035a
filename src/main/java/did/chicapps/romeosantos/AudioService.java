package did.chicapps.romeosantos;

/**
 * Stand-in for the app's player, whose playback is not part of this repo: it only keeps the
 * playlist it was last told of as the one that playback follows.
 */
public class AudioService {

    /**
     * Volatile, so a playlist set on one thread is seen by the others.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
