// Stand-in for the SoundTouch player's listener (library not served by a registry).
package com.smp.soundtouchandroid;

public interface OnProgressChangedListener {

    /**
     * @param track the player's id
     * @param currentPercentage the fraction of the file played, 0 to 1
     * @param position the position in the file, in microseconds
     */
    void onProgressChanged(int track, double currentPercentage, long position);

    void onTrackEnd(int track);

    void onExceptionThrown(String string);
}
