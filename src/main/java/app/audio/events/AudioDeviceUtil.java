/*
 * Static wrapper that asks an AudioTrack to route its output to the given audio device.
 */
package app.audio.events;

import android.media.AudioDeviceInfo;
import android.media.AudioTrack;

public final class AudioDeviceUtil {

    public static void setDevice(AudioTrack track, AudioDeviceInfo device) {
        track.setPreferredDevice(device);
    }
}
