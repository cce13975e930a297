package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API: there is no speaker, so a Sound keeps what it is given
 * and prints one line on play. The tone data is kept as it is.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int freq;
    private long duration;
    private int gain;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public Sound(int freq, long duration) {
        init(freq, duration);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void init(int freq, long duration) {
        this.data = null;
        this.freq = freq;
        this.duration = duration;
    }

    public void play(int loop) {
        if (data != null) {
            System.out.println("Sound.play: tone data " + data.length + " bytes, gain " + gain
                    + ", loop " + loop);
        } else {
            System.out.println("Sound.play: " + freq + " Hz for " + duration + " ms, loop " + loop);
        }
    }

    public void stop() {
    }

    public void resume() {
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }
}
