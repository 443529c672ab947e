/*
 * A single callback; from is the class of the part that chose the time.
 */
package control;

/** Hears that a playback time was chosen, in seconds of the day, and by which part of the screen. */
public interface PlaybackController {
    void onTimeSelected(Class<?> from, int secondsOfDay);
}
