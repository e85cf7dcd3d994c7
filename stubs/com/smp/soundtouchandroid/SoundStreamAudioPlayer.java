// Stand-in for the SoundTouch stream player (library not served by a registry). The decoder and
// the audio output are not rebuilt: this is a clock that plays no sound. It reads the MP3's
// duration, and while started its position moves with real time times the tempo; the listener
// hears of it on the main thread, as Android listeners expect.
package com.smp.soundtouchandroid;

import android.os.Handler;
import android.os.Looper;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;

import java.io.File;
import java.io.IOException;

public class SoundStreamAudioPlayer implements Runnable {

    private static final long REPORT_PERIOD_MS = 200;

    private final int id;
    private final long durationUs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile float tempo;
    private volatile long positionUs;
    private volatile boolean playing;
    private volatile boolean stopped;
    private volatile boolean ended;
    private volatile OnProgressChangedListener listener;

    /**
     * pitchSemi is ignored in this stub, which plays no sound; the SoundTouch player shifts the
     * pitch by that many semitones.
     */
    public SoundStreamAudioPlayer(int id, String path, float tempo, float pitchSemi) throws IOException {
        this.id = id;
        this.tempo = tempo;
        try {
            MP3AudioHeader header = (MP3AudioHeader) AudioFileIO.read(new File(path)).getAudioHeader();
            durationUs = (long) (header.getPreciseTrackLength() * 1000000);
        } catch (Exception e) {
            throw new IOException("Can't read " + path, e);
        }
    }

    @Override
    public void run() {
        long last = System.nanoTime();
        while (!stopped) {
            try {
                Thread.sleep(REPORT_PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            if (playing && !ended) {
                positionUs = Math.min(durationUs, positionUs + (long) ((now - last) / 1000 * tempo));
                report(positionUs >= durationUs);
            }
            last = now;
        }
    }

    private void report(boolean end) {
        final long position = positionUs;
        final OnProgressChangedListener target = listener;
        if (end) {
            ended = true;
            playing = false;
        }
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onProgressChanged(id, (double) position / durationUs, position);
                if (end) {
                    target.onTrackEnd(id);
                }
            }
        });
    }

    public void start() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
        stopped = true;
    }

    public void seekTo(long positionUs, boolean notStart) {
        this.positionUs = Math.max(0, Math.min(durationUs, positionUs));
        ended = false;
    }

    public long getPlayedDuration() {
        return positionUs;
    }

    public float getTempo() {
        return tempo;
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public boolean isInitialized() {
        return !stopped;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }
}
