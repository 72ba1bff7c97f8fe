/*
 * Packs two untyped values and a kind into one object that can stand in for seven callback
 * interfaces: a listener event, an end-of-iteration event, a track-info factory, a script context
 * action, two preference listeners and an edit-text binder. Each interface method casts first and
 * second to the types its target expects. An instance is therefore only usable through the
 * interface it was built for, and a mismatch throws ClassCastException. Only create and
 * invoke(Object) look at kind; the other five ignore it.
 */
package analytics;

import android.content.ComponentName;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.media3.common.DeviceInfo;
import androidx.media3.common.FlagSet;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.optimizer.OptRuntime;

import sk.dorvedor.slideshow.settings.SettingsFragment;

// Shared callback holder; the meaning of first and second depends on which interface is called and on kind.
public final class MultiTypeEvent implements ListenerSet.Event, ListenerSet.IterationFinishedEvent, DefaultTrackSelector.TrackInfo.Factory, ContextAction, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, EditTextPreference.OnBindEditTextListener {
  public final Object first;
  public final Object second;
  /**
   * Read only by create, which tests for 10, and by the single-argument invoke, which switches on
   * 0 through 8 except 4.
   */
  public final int kind;

  public MultiTypeEvent(Object first, Object second, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }

  @Override
  public List create(int trackGroupIndex, TrackGroup trackGroup, int[] formatSupport) {
    // Kind 10 expects an int[] in second and calls d. Any other kind expects a String there and
    // calls f, so the type of second must agree with kind.
    switch (kind) {
      case 10:
        return DefaultTrackSelector.d((DefaultTrackSelector.Parameters) first,
                                      (int[]) second,
                                      trackGroupIndex, trackGroup, formatSupport);
      default:
        return DefaultTrackSelector.f((DefaultTrackSelector.Parameters) first,
                                      (String) second,
                                      trackGroupIndex, trackGroup, formatSupport);
    }
  }

  @Override
  public void invoke(Object listenerObject) {
    // Each case casts second to the payload type its target takes. 4 has no case, so kind 4, like
    // 10 or any other unlisted value, falls to d and needs a VideoSize in second.
    switch (kind) {
      case 0:
        DefaultAnalyticsCollector.f((EventTime) first, (PlaybackParameters) second, (AnalyticsListener) listenerObject);
        break;
      case 1:
        DefaultAnalyticsCollector.z((EventTime) first, (Player.Commands) second, (AnalyticsListener) listenerObject);
        break;
      case 2:
        DefaultAnalyticsCollector.u((EventTime) first, (DeviceInfo) second, (AnalyticsListener) listenerObject);
        break;
      case 3:
        DefaultAnalyticsCollector.q((EventTime) first, (Tracks) second, (AnalyticsListener) listenerObject);
        break;
      case 5:
        DefaultAnalyticsCollector.D((EventTime) first, (List) second, (AnalyticsListener) listenerObject);
        break;
      case 6:
        DefaultAnalyticsCollector.E((EventTime) first, (Metadata) second, (AnalyticsListener) listenerObject);
        break;
      case 7:
        DefaultAnalyticsCollector.W((EventTime) first, (CueGroup) second, (AnalyticsListener) listenerObject);
        break;
      case 8:
        DefaultAnalyticsCollector.A((EventTime) first, (MediaMetadata) second, (AnalyticsListener) listenerObject);
        break;
      default:
        DefaultAnalyticsCollector.d((EventTime) first, (VideoSize) second, (AnalyticsListener) listenerObject);
        break;
    }
  }

  /**
   * ListenerSet calls this form with the listener and a FlagSet of event flags. first must be the
   * DefaultAnalyticsCollector and second the Player.
   */
  @Override
  public void invoke(Object listenerObject, FlagSet flags) {
    DefaultAnalyticsCollector.T((DefaultAnalyticsCollector) first,
                                (Player) second,
                                (AnalyticsListener) listenerObject, flags);
  }

  @Override
  public Object run(Context cx) {
    // Rhino passes the Context in when it runs this action. first is cast to String[] and second
    // to Script for OptRuntime.a.
    return OptRuntime.a((String[]) first, (Script) second, cx);
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // The returned boolean is the preference listener's answer: true lets the preference store
    // newValue, and false keeps the old value.
    return SettingsFragment.handleAnimationLengthChange((SettingsFragment) first,
                                                        (EditTextPreference) second,
                                                        preference, newValue);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Returns whether the click was handled, as decided by
    // SettingsFragment.handleLauncherSetClick.
    return SettingsFragment.handleLauncherSetClick((SettingsFragment) first,
                                                   (ComponentName) second,
                                                   preference);
  }

  @Override
  public void onBindEditText(EditText editText) {
    // first must hold an Integer and second an InputFilter array. Both go to
    // SettingsFragment.configureEditText with the EditText being bound.
    SettingsFragment.configureEditText((Integer) first, (InputFilter[]) second, editText);
  }
}
