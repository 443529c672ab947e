/*
 * Implemented by PlayerBase, so the screen handles every player alike.
 */
package playerapi;

/** What the playback screen asks of every player: whether it records, and to stop it and let it go. */
public interface PlayerInterface {
    boolean isRecording(int index);

    void stopPlay(int index);

    void onDestroy();
}
