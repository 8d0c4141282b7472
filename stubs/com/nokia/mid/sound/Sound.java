/*
 * Stand-in for the phone's own API (Nokia UI), on top of MicroEmulator's MIDP: the speaker. It
 * plays nothing; getState is 0 (playing) from play() until stop(), else 1 (stopped).
 */
package com.nokia.mid.sound;

public class Sound {
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        this.state = 0;
    }

    public void stop() {
        this.state = 1;
    }

    public int getState() {
        return this.state;
    }
}
