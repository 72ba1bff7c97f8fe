/*
 * One class carries several callback interfaces (RxJava and app functions, activity results,
 * preference binding, window insets, bundle restoring and device-owner steps). An int fixed at
 * construction picks the action inside each callback. The callback invoked and the type decide the
 * action together, and the same type means different things in different methods. For example, 0
 * in run() sets the device owner app, while 0 in apply() wraps a Mqtt5Publish. Each object
 * argument is cast to the type its branch expects, so a mismatched argument throws
 * ClassCastException.
 */
package app.slideshow.action;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.Bundleable;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.preference.EditTextPreference;

import com.hivemq.client.internal.mqtt.message.publish.mqtt3.Mqtt3PublishView;
import com.hivemq.client.internal.mqtt.message.subscribe.suback.mqtt3.Mqtt3SubAckView;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;

import io.milton.event.EventListener;
import io.reactivex.functions.Function;

import java.io.IOException;

import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.exception.DeviceOwnerExeception;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.video.VideoViewInterface;
import sk.dorvedor.slideshow.http.page.SettingsFormPage;
import sk.dorvedor.slideshow.settings.SettingsFragment;
import sk.dorvedor.slideshow.userinput.ActionHelper;
import sk.dorvedor.slideshow.utils.Consumer;
import sk.dorvedor.slideshow.utils.DeviceOwnerUtils;
import sk.dorvedor.slideshow.utils.InterruptableConsumer;
import sk.dorvedor.slideshow.utils.ThrowingRunnable;

/**
 * Shared callback implementation; the type selects what each callback does.
 */
public final class FullscreenActionConsumer implements Function, Consumer, sk.dorvedor.slideshow.utils.Function, EventListener, ActivityResultCallback, EditTextPreference.OnBindEditTextListener, InterruptableConsumer, Bundleable.Creator, ThrowingRunnable, OnApplyWindowInsetsListener {
   /**
    * Set once at construction; each callback switches on it, and any value a method does not list
    * goes to that method's default branch.
    */
   public final int type;

   public FullscreenActionConsumer(int type) {
       this.type = type;
   }

   /**
    * Runs one DeviceOwnerUtils step: 0 sets the device owner app, 1 clears it, 2 clears the device
    * admin app, 3 sets lock task packages, 4 starts lock task, and any other value stops it.
    * Checked exceptions from these calls propagate to the caller.
    */
   @Override
   public void run() throws IOException, InterruptedException, DeviceOwnerExeception {
       switch (this.type) {
           case 0:
               DeviceOwnerUtils.setDeviceOwnerApp();
               return;
           case 1:
               DeviceOwnerUtils.clearDeviceOwnerApp();
               return;
           case 2:
               DeviceOwnerUtils.clearDeviceAdminApp();
               return;
           case 3:
               DeviceOwnerUtils.setLockTaskPackages();
               return;
           case 4:
               DeviceOwnerUtils.startLockTask();
               return;
           default:
               DeviceOwnerUtils.stopLockTask();
               return;
       }
   }

   /**
    * 0 and 1 wrap MQTT 5 publish and suback messages in their MQTT 3 views, and 3 and 5 read a
    * video view's duration and current position. 6 to 9 pass an enum to SettingsFormPage. Every
    * other value, including 2, 4 and 10 and above, returns the enum's name.
    */
   @Override
   public Object apply(Object obj) {
       switch (this.type) {
           case 0:
               return Mqtt3PublishView.of((Mqtt5Publish) obj);
           case 1:
               return Mqtt3SubAckView.of((Mqtt5SubAck) obj);
           case 3:
               return ((VideoViewInterface) obj).getDuration();
           case 5:
               return ((VideoViewInterface) obj).getCurrentPosition();
           case 6:
               return SettingsFormPage.formatEnum((Enum) obj);
           case 7:
               return SettingsFormPage.describeEnum((Enum) obj);
           case 8:
               return SettingsFormPage.labelEnum((Enum) obj);
           case 9:
               return SettingsFormPage.mapEnum((Enum) obj);
           default:
               return ((Enum) obj).name();
       }
   }

   /**
    * Type 2 pauses the video view; every other type resumes it, including types chosen for the
    * other callbacks.
    */
   @Override
   public void accept(Object obj) {
       switch (this.type) {
           case 2:
               ((VideoViewInterface) obj).pause();
               return;
           default:
               ((VideoViewInterface) obj).resume();
               return;
       }
   }

   /**
    * Independent of type: every instance forwards the activity result to
    * SettingsFragment.handleActivityResult.
    */
   @Override
   public void onActivityResult(Object obj) {
       SettingsFragment.handleActivityResult((ActivityResult) obj);
   }

   /**
    * Independent of type: whatever SlideshowActivity.consumeWindowInsets returns becomes this
    * listener's result for the view.
    */
   @Override
   public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
       return SlideshowActivity.consumeWindowInsets(view, windowInsetsCompat);
   }

   /**
    * Independent of type: called when the EditTextPreference dialog binds its EditText, which
    * SettingsFragment.setupEditText then configures.
    */
   @Override
   public void onBindEditText(EditText editText) {
       SettingsFragment.setupEditText(editText);
   }

   /**
    * Type 14 hides the current slideshow of the DisplayItemThread, and any other type calls
    * ActionHelper.turnDisplay. InterruptedException from either propagates.
    */
   @Override
   public void run(Object obj) throws InterruptedException {
       switch (this.type) {
           case 14:
               ActionHelper.hideCurrentSlideshow((DisplayItemThread) obj);
               return;
           default:
               ActionHelper.turnDisplay((DisplayItemThread) obj);
               return;
       }
   }

   /**
    * Type picks the class whose static factory receives the bundle: 0 TrackSelectionOverride, 1
    * TrackSelectionParameters, 2 Tracks, 3 Tracks.Group, and any other value VideoSize.
    */
   @Override
   public Bundleable fromBundle(Bundle bundle) {
       switch (this.type) {
           case 0:
               return TrackSelectionOverride.a(bundle);
           case 1:
               return TrackSelectionParameters.fromBundle(bundle);
           case 2:
               return Tracks.a(bundle);
           case 3:
               return Tracks.Group.a(bundle);
           default:
               return VideoSize.a(bundle);
       }
   }
}
