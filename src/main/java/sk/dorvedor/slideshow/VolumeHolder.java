/*
 * Holds one process-wide mute flag, unsynchronized, behind static accessors.
 */
package sk.dorvedor.slideshow;

public class VolumeHolder {

    private static boolean muted;

    public static boolean isMuted() {
        return muted;
    }

    public static void setMuted(boolean muted) {
        VolumeHolder.muted = muted;
    }

}
