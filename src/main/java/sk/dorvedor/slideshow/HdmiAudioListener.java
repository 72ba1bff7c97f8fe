/*
 * Reboots the device when an HDMI audio plug-in broadcast arrives and the matching user setting is
 * on, ignoring unplug events and any event within two seconds of the last accepted one.
 */
package sk.dorvedor.slideshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Handler for HDMI audio plug event, reboots the device if enabled in settings.
 */
public class HdmiAudioListener extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(HdmiAudioListener.class);

    /**
     * Starts at construction time, so a plug event within two seconds of creating the receiver is
     * also ignored; it only advances when a reboot is triggered.
     */
    private long lastReceived = System.currentTimeMillis();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                && UserSettings.REBOOT_ON_HDMI_PLUG_IN.getBoolean()) {
            int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
            long now = System.currentTimeMillis();
            if (state == 1 && (now - lastReceived) > 2000L) { // Ignore repeated events within 2 seconds
                LOG.info("Received HDMI Audio plug event with state=" + state);
                lastReceived = now;
                PlatformDependentFactory.reboot();
            }
        }
    }

}
