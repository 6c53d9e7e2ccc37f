/*
 * Stand-in for the K4L video trimmer's video listener (not served here).
 */
package life.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {

    void onVideoPrepared();

    void onSeek(boolean show);
}
