// Stand-in for the Nokia UI API (no registry serves it): Sound, the phone's speaker. It makes no sound;
// it keeps the state that init, play and stop leave, as getState reports it (0 playing, 1 stopped).
package com.nokia.mid.sound;

public class Sound {
    private int state;

    public Sound(int freq, long duration) {
        state = 1;
    }

    public void init(byte[] data, int type) {
        state = 1;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
