/*
 * Wraps two Nokia Sound objects. The music sound is created on the first playTheme call, plays
 * tone-format data, and is reused afterwards. The effect sound is created in the constructor and
 * re-initialised with a fixed tone on every playEffect. Both play methods swallow any exception,
 * and the listener ignores all state events.
 */
package stone40;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

/**
 * The class plays sound effects.
 */
public class SoundPlayer
        implements SoundListener {

    private Sound effectSound = null; // effect sound
    private Sound musicSound = null; // music sound
    private static final byte[] musicData =
            {2, 74, 58, 77, -111, -91, -108, 4, 0, 21, 28, -60, 26, -67, 83, -108, -84, 70, -107, -55, -48, 0};

    /**
     * Ignores sound state changes.
     */
    public void soundStateChanged(Sound sound, int event) {
    }

    /**
     * Plays a sound.
     */
    private void playSound(byte[] data, int repeat) {
        try {
            // The gain is set only when the object is first created, and it carries over to later
            // plays.
            if (musicSound == null) {
                musicSound = new Sound(data, Sound.FORMAT_TONE);
                musicSound.setSoundListener(this);
                musicSound.setGain(988);
            }
            // init runs on every call, so the same object can be reloaded with whatever data is
            // passed in.
            musicSound.init(data, Sound.FORMAT_TONE);
            musicSound.play(repeat);
        } catch (Exception e) {
        }
    }

    public void stopMusic() {
        musicSound.stop();
    }

    /**
     * Resumes a sound.
     */
    public void resumeSound() {
        effectSound.resume();

    }

    /**
     * Plays the sound theme.
     */
    void playTheme() {
        // Passes a repeat count of 1, so the theme plays once.
        playSound(musicData, 1);
    }

    /**
     * Does nothing.
     */
    void releaseSound() {
    }

    /**
     * Plays sound effects.
     */
    void playEffect() {
        try {
            // The tone and listener are reapplied on every call before playing once.
            if (effectSound != null) {
                effectSound.init(988, 4000L);
                effectSound.setSoundListener(this);
                effectSound.play(1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * effectSound is never null after construction, so playEffect's null check always passes.
     */
    SoundPlayer() {
        effectSound = new Sound(30, 4000L);
    }
}
