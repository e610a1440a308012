/**
 * Keeps eleven sound clips in memory and plays them one at a time through a single current clip,
 * with device vibration as a second kind of feedback. loadSounds reads every clip from sound.dat
 * using fixed lengths and must run before play. play restarts the current clip when the same id is
 * requested again, or stops it and builds a new clip for a different id. The sound and vibration
 * flags gate play and vibrate, and setEnabled sets both at once.
 */
public final class SoundPlayer
{
    // Variables
    public static boolean sound = true;
    public static boolean vibration = true;
    /**
     * Byte lengths of the eleven clips stored back to back in sound.dat, in index order; play also
     * passes them as clip lengths.
     */
    public static final short[] sizes = { 475, 807, 264, 1421, 1586, 944, 692, 274, 3464, 3341, 880 };
    public static byte[][] soundData;
    public static com.samsung.util.AudioClip clip;
    /**
     * Index of the clip held in clip, or -1 when there is none.
     */
    public static byte current;

    /* Load all sound data from ROM */
    public static final void loadSounds()
    {
        soundData = new byte[11][];
        try {
            java.io.DataInputStream r = new java.io.DataInputStream("".getClass().getResourceAsStream("/sound.dat"));
            for (int i = 0; i < 11; i++) {
                soundData[i] = new byte[sizes[i]];
                r.readFully(soundData[i]);
            }
            r.close();
            // Only reached when every read succeeded; after a failure current keeps its earlier
            // value.
            current = -1;
        } catch (Exception ex) { }
    }

    /* Release all sound data from memory */
    public static final void releaseSounds() 
    {
        if(clip != null) {
            try { clip.stop(); } catch (Exception e) {}
        }
        // soundData must still be loaded here, since its slots are cleared one by one.
        for(int i = 0; i < 11; i++)
            soundData[i] = null;
        clip = null;
        soundData = null;
        System.gc();
    }

    /* Stop any currently playing sound clip */
    public static final void stopClip() 
    {
        if (clip != null) { 
            try { clip.stop(); } catch (Exception e) {}
        }
        clip = null;
        current = -1;
    }

    /* Play sound by index, supports repeat if same sound */
    public static final void play(byte sound_id)
    {
        if (!sound)
            return;

        com.samsung.util.AudioClip nextClip = null;

        if(sound_id == -1) return;

        // Same id: the existing clip object is stopped and replayed, with no new clip built.
        if (sound_id == current) {
            nextClip = clip;
            try { nextClip.stop(); } catch (Exception e) {}
        } else {
            stopClip();
            try {
                // Wraps the whole stored buffer for this id.
                nextClip = new com.samsung.util.AudioClip(1, soundData[sound_id], 0, sizes[sound_id]);
            } catch (Exception e) { } 
        }

        // Only a clip that was built is recorded; when construction failed, stopClip has already
        // left clip null and current at -1.
        if (nextClip != null) {
            try { nextClip.play(1, 5); } catch (Exception e) {}
            clip = nextClip;
            current = sound_id;
        } 
    }

    /* Trigger device vibration if enabled */
    public static final void vibrate() 
    {
        if (!vibration) return;
        try {
            if(com.samsung.util.Vibration.isSupported())
                com.samsung.util.Vibration.start(30, 30);
        } catch (Exception ex) {}
    }

    /* Enable/disable sound and vibration feedback */
    public static final void setEnabled(boolean sound, boolean vibration) 
    {
        // Qualified with the class name because the parameters shadow the static fields.
        SoundPlayer.sound = sound;
        SoundPlayer.vibration = vibration;
    }
}
