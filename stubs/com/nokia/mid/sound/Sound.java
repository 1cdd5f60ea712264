/*
 * Stand-in for the Nokia UI API's tone player, a device that the host lacks. It plays nothing, but
 * keeps whether it is playing, stopped or released, so the game's sound switch can be seen.
 */
package com.nokia.mid.sound;

public class Sound {

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;
    private static final int RELEASED = 3;

    private int state = STOPPED;
    private int gain;

    public Sound(byte[] data, int type) {}

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * Never ends by itself, unlike real playback.
     */
    public void play(int loop) {
        if (state != RELEASED) {
            state = PLAYING;
        }
    }

    public void stop() {
        if (state == PLAYING) {
            state = STOPPED;
        }
    }

    public void release() {
        state = RELEASED;
    }
}
