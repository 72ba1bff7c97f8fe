/*
 * Sets and reads the media stream volume through a static AudioManager that init fetches from the
 * shared context, so init must run before the setters, while the getters return fixed fallbacks
 * until then. Percentages are scaled onto the stream's own step range.
 */
package sk.dorvedor.slideshow;

import android.content.Context;
import android.media.AudioManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.settings.UserSettings;

public class VolumeManager {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeManager.class);

    private static AudioManager audioManager;

    public static void changeVolume(int volume) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } catch (SecurityException ex) {
            LOG.error("Can't change volume: " + ex);
        } catch (Exception ex) {
            LOG.error("Can't change volume", ex);
        }
    }

    /**
     * Clamps to 0 to 100 and rounds to the nearest step: with 15 steps, 50 percent gives
     * round(7.5) = 8.
     */
    public static void changeVolumePercentage(int volume) {
        if (volume < 0) {
            volume = 0;
        } else if (volume > 100) {
            volume = 100;
        }
        int streamVolume = Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume / 100F);
        changeVolume(streamVolume);
    }

    public static int getCurrentVolume() {
        return (audioManager != null)
                ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                : 0;
    }

    /**
     * Integer division truncates, so 8 of 15 steps reads back as 53 percent rather than the 50
     * that produced it.
     */
    public static int getCurrentVolumePercentage() {
        return (audioManager != null)
                ? (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                : 0;
    }

    public static int getMaxVolume() {
        return (audioManager != null)
                ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                : 100;
    }

    /**
     * With a stored default, music gets ceil(max × default / 100), so 10 percent of 15 steps is
     * 1.5, giving 2. Alarm, notification, ring and system streams are muted and music is set again
     * last, while without a default nothing changes.
     */
    public static void init() {
        audioManager = (AudioManager) ContextHolder.CONTEXT.getSystemService(Context.AUDIO_SERVICE);
        Integer defaultVolume = UserSettings.DEFAULT_VOLUME.getInteger();
        if (defaultVolume != null) {
            int volume = (int) Math.ceil(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * defaultVolume / 100D);
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            } catch (SecurityException ex) {
                LOG.error("Can't change volume: " + ex);
            } catch (Exception ex) {
                LOG.error("Can't change volume", ex);
            }
        }
    }

}
