/*
 * Handles taps on the side drawer menu, mapping each list position to a MenuItem and running its
 * action: opening dialogs or activities, adding sample images, sending a report, or leaving to the
 * home launcher. The constructor fixes the order of menuItems, and getMenuItems builds labels in
 * that same order so positions line up. The playlist choice dialog keeps its state in static
 * fields: the CHANGE_PLAYLIST case fills checkedItem and choosablePlaylists before showing the
 * dialog, handleDialogItemClick moves the selection and handleDialogPositiveClick reads both to
 * switch the playlist.
 */
package sk.dorvedor.slideshow.userinput;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.action.ActionRunnable;
import app.dialog.DialogClickListener;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.SampleImageHelper;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.exception.DeviceOwnerExeception;
import sk.dorvedor.slideshow.http.page.ReporterFormPage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.utils.DeviceOwnerUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.LicenseKeyUtils;

/**
 * Listener for clicking on the drawer items.
 */
public class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    private static final Logger LOG = LoggerFactory.getLogger(DrawerItemClickListener.class);
    /**
     * Playlist index that is initially checked in the playlist choice dialog.
     */
    public static final int DEFAULT_INDEX = 0;
    /**
     * Items shown in the drawer, in display order; a click's position indexes this list, not
     * MenuItem.values().
     */
    public final List<MenuItem> menuItems = new ArrayList<>();
    /**
     * State of the playlist choice dialog, which is shown for one listener at a time.
     */
    private static int checkedItem;
    /**
     * Playlists behind the open dialog, in the same order as its names; empty until the first
     * CHANGE_PLAYLIST click, so a save with nothing loaded does nothing.
     */
    private static List<Playlist> choosablePlaylists = Collections.emptyList();

    public DrawerItemClickListener() {
        menuItems.addAll(Arrays.asList(MenuItem.values()));
        // Removing LICENSE_KEY_ENTER shifts every later item down by one, so position 0 is
        // CHANGE_PLAYLIST and position 9, the last of the ten, is EXIT.
        menuItems.remove(MenuItem.LICENSE_KEY_ENTER);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // A position outside 0 to menuItems.size() - 1 makes get throw, so the adapter has to be
        // built from getMenuItems.
        switch (menuItems.get(position)) {
            case DEVICE_INFORMATION:
                ActionHelper.showInfo();
                ContextHolder.ACTIVITY.toggleLeftDrawer();
                break;
            case CHANGE_PLAYLIST:
                List<Playlist> playlists;
                try {
                    // Asks for playlists with the NONE and VIDEO music type ids; on a database
                    // error the dialog still opens, just with an empty list.
                    playlists = PlaylistDao.getInstance().getAllWithMusicTypes(
                            MusicType.NONE.getId(),
                            MusicType.VIDEO.getId()
                    );
                } catch (SQLException e) {
                    LOG.error("Can't get playlists from database", e);
                    playlists = Collections.emptyList();
                }

                PlaylistWrapper playlistWrapper = ContextHolder.ACTIVITY.getGuiCreator().
                        getMainPlaylistPanel().getItemThread().getCurrentPlaylistResolver().getCurrentPlaylist();
                // With no current playlist this is null, which no Long id equals, so the selection
                // stays at DEFAULT_INDEX.
                Long currentPlaylistId = playlistWrapper != null ? playlistWrapper.getId() : null;

                checkedItem = DEFAULT_INDEX;
                String[] playlistNames = new String[playlists.size()];
                for (int i = 0; i < playlists.size(); i++) {
                    Playlist playlist = playlists.get(i);
                    playlistNames[i] = playlist.getName();

                    // For playlists with ids 4 and 7 and a current id of 7, checkedItem ends as 1
                    // and the dialog opens with the second name checked.
                    if (playlist.getId().equals(currentPlaylistId)) {
                        checkedItem = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ContextHolder.CONTEXT);
                builder.setTitle(Localization.getString("change_playlist_info"));
                builder.setSingleChoiceItems(playlistNames, checkedItem, new DialogClickListener(2));
                // Stored alongside checkedItem so the save handler can turn the chosen index back
                // into a playlist id.
                choosablePlaylists = playlists;
                builder.setPositiveButton(Localization.getString("save"), new DialogClickListener(0));
                builder.setNegativeButton(Localization.getString("cancel"), new DialogClickListener(1));

                builder.create().show();
                break;
            case ADVANCED_SETTINGS:
                ActionHelper.showWebSettingsActivity();
                ContextHolder.ACTIVITY.toggleLeftDrawer();
                break;
            case BASIC_SETTINGS:
                ActionHelper.showSettingsActivity();
                // This case and the other cases that return leave the drawer as it is; only the
                // cases that call toggleLeftDrawer change it.
                return;
            case ANDROID_SETTINGS:
                // If no activity handles the system settings action, the exception is caught and a
                // toast is shown instead.
                try {
                    ContextHolder.CONTEXT.startActivity(new Intent(Settings.ACTION_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    LOG.error("Can't find Android settings", e);
                    Toast.makeText(ContextHolder.ACTIVITY, "Can't open Android settings", Toast.LENGTH_LONG).show();
                }
                return;
            case HELP:
                ActionHelper.showHelp();
                ContextHolder.ACTIVITY.toggleLeftDrawer();
                break;
            case LICENSE_KEY_ENTER:
                AlertDialog.Builder licenseKeyDialogBuilder = new AlertDialog.Builder(ContextHolder.CONTEXT);
                licenseKeyDialogBuilder.setTitle(Localization.getString("license_key_enter"));
                SpannableStringBuilder message = new SpannableStringBuilder();
                message.append(Localization.getString("license_key_device_id")).append(": ");
                // spanLen marks where the device id starts so only the id is bold; a 9-character
                // label plus ": " puts the start at 11.
                int spanLen = message.length();
                message.append(FileUtils2.getProcessedDeviceId());
                message.setSpan(new StyleSpan(Typeface.BOLD), spanLen, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                licenseKeyDialogBuilder.setMessage(message);

                EditText editText = new EditText(ContextHolder.CONTEXT);
                // The keyboard starts in capitals; the text is only checked when save is pressed,
                // in checkLicenseKey.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                licenseKeyDialogBuilder.setView(editText);

                licenseKeyDialogBuilder.setPositiveButton(Localization.getString("save"), (dialog, which) ->
                        checkLicenseKey(editText, dialog, which));
                // Cancel needs no action of its own; the dialog button closes the dialog.
                licenseKeyDialogBuilder.setNegativeButton(Localization.getString("cancel"), (dialog, which) -> {
                });

                licenseKeyDialogBuilder.show();
                break;
            case ADD_SAMPLE_IMAGES:
                // Into the content folder itself, so the default "all files" playlist shows them.
                String error = SampleImageHelper.addSampleImages("");

                // The main item thread is interrupted whether or not adding succeeded; a non-null
                // return from the helper is shown as the error text.
                PlatformDependentFactory.getMainItemThread().interrupt();
                Toast toast;
                if (error != null) {
                    toast = Toast.makeText(ContextHolder.ACTIVITY, Localization.getString("sample_images_error") + ": " + error, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(ContextHolder.ACTIVITY, Localization.getString("sample_images_success"), Toast.LENGTH_SHORT);
                }
                toast.show();
                ContextHolder.ACTIVITY.toggleLeftDrawer();
                break;
            case ADD_FILE_FROM_STORAGE:
                LOG.trace("Displaying dialog for adding files from storage");
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                // setType allows any type while EXTRA_MIME_TYPES narrows the picker to images,
                // videos, PDF and Excel files; the result comes back to the activity's
                // onActivityResult under request code 11.
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "application/pdf", "application/vnd.ms-excel"});
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                ContextHolder.ACTIVITY.startActivityForResult(Intent.createChooser(intent, Localization.getString("add_file_from_storage")), 11);
                return;
            case REPORTER:
                LinearLayout layout = new LinearLayout(ContextHolder.ACTIVITY);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Margins are in pixels and apply to both fields, since they share these params.
                lParams.setMargins(15, 15, 15, 5);

                EditText message1 = new EditText(ContextHolder.ACTIVITY);
                message1.setHint(Localization.getString("reporter_message"));
                layout.addView(message1, lParams);

                EditText email = new EditText(ContextHolder.ACTIVITY);
                email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                email.setHint(Localization.getString("reporter_email"));
                email.setSingleLine(true);
                layout.addView(email, lParams);

                AlertDialog.Builder reporterBuilder = new AlertDialog.Builder(ContextHolder.ACTIVITY);
                reporterBuilder.setTitle(Localization.getString("reporter"));
                reporterBuilder.setMessage(Localization.getString("reporter_help_screen"));
                reporterBuilder.setView(layout);
                // These empty listeners only create the buttons; the positive one gets its real
                // listener after show(), when getButton can return it.
                reporterBuilder.setPositiveButton(Localization.getString("send"), (dialog, which) -> {
                });
                reporterBuilder.setNegativeButton(Localization.getString("back"), (dialog, which) -> {
                });
                AlertDialog alertDialog = reporterBuilder.create();
                alertDialog.show();
                // Setting the button's own click listener keeps the dialog open when validation
                // fails; it is dismissed only after both checks pass.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((view1) -> {
                    // Either field empty gives a toast; a filled address that fails the email
                    // pattern gets an inline error on the field instead.
                    if (email.getText().length() == 0 || message1.getText().length() == 0) {
                        Toast.makeText(ContextHolder.ACTIVITY, Localization.getString("empty_fields"), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches()) {
                        email.setError(Localization.getString("bad_email_format"));
                        return;
                    }

                    alertDialog.dismiss();
                    // The report is sent off the UI thread by SendReport, with its own progress
                    // dialog.
                    new SendReport(email.getText().toString(), message1.getText().toString()).execute();
                });
                ContextHolder.ACTIVITY.toggleLeftDrawer();
                break;
            case EXIT:
                try {
                    // Leaves lock task mode if possible; a failure is ignored so the exit steps
                    // still run.
                    DeviceOwnerUtils.stopLockTask();
                } catch (DeviceOwnerExeception ex) {
                    // We cannot do anything here
                }

				/*
				on exit, checks the intents to communicate with device home launcher, if correct action exists, then
				initiates an intent and sends it to the home activity. if failed then simply closes the app.
				 */
                PackageManager om = ContextHolder.CONTEXT.getPackageManager();
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                // If this app resolves as the default home, the first other launcher found,
                // skipping com.android.settings, is started; if none qualifies, nothing is started
                // and the app stays in front.
                String defaultHomePackage = om.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
                if (defaultHomePackage.equals(ContextHolder.CONTEXT.getPackageName())) {
                    List<ResolveInfo> possibleHomes = om.queryIntentActivities(homeIntent, 0);
                    for (ResolveInfo launcherRef : possibleHomes) {
                        String packageName = launcherRef.activityInfo.packageName;
                        if (!packageName.equals(ContextHolder.CONTEXT.getPackageName()) && !packageName.equals("com.android.settings")) {
                            Intent returnHomeIntent = new Intent(Intent.ACTION_MAIN);
                            returnHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            returnHomeIntent.setComponent(new ComponentName(launcherRef.activityInfo.applicationInfo.packageName, launcherRef.activityInfo.name));
                            ContextHolder.CONTEXT.startActivity(returnHomeIntent);
                            break;
                        }
                    }
                } else {
                    ContextHolder.ACTIVITY.finish();
                    ContextHolder.ACTIVITY.moveTaskToBack(true);
                }
                break;
        }
    }

    /**
     * Checks the typed key against the processed device id. A valid key is saved to SystemSettings
     * with a toast, and an ActionRunnable built with 5 is posted to the main looper 500 ms later;
     * an invalid key only shows a toast. Since this runs from the dialog's positive button, the
     * dialog closes either way, so a wrong key must be entered again from the menu.
     */
    static void checkLicenseKey(EditText editText, DialogInterface dialog, int which) {
        // Validate license key
        String licenseKey = editText.getText().toString();
        if (LicenseKeyUtils.isValid(licenseKey, FileUtils2.getProcessedDeviceId())) {
            LOG.info("Entered valid license key");

            Toast.makeText(ContextHolder.CONTEXT, Localization.getString("license_key_valid"), Toast.LENGTH_LONG).show();
            SystemSettings.setLicenseKey(licenseKey);

            new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(5), 500);
        } else {
            LOG.debug("Entered invalid license key");

            Toast.makeText(ContextHolder.CONTEXT, Localization.getString("license_key_invalid"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Labels of the menu items, in the order of the positions passed to onItemClick.
     */
    public List<String> getMenuItems() {
        // Keys are the enum names lowercased with Locale.US, so CHANGE_PLAYLIST becomes
        // change_playlist; Locale.US keeps the lowercasing the same whatever the device language.
        List<String> labels = new ArrayList<>(menuItems.size());
        for (MenuItem menuItem : menuItems) {
            labels.add(Localization.getString(menuItem.name().toLowerCase(Locale.US)));
        }
        return labels;
    }

    /**
     * Restarts the app after a valid license key was saved.
     */
    public static void runPendingAction() {
        // Restarts the whole process through the activity in ContextHolder, not just the current
        // screen.
        ProcessPhoenix.triggerRebirth(ContextHolder.ACTIVITY);
    }

    /**
     * Playlist dialog "save": switches the main panel to the chosen playlist.
     */
    public static void handleDialogPositiveClick(DialogInterface dialog, int which) {
        // Empty when the database returned no playlists or an error, or the dialog was never
        // opened; returning here avoids get on an empty list.
        if (choosablePlaylists.isEmpty()) {
            return;
        }
        // checkedItem is an index into choosablePlaylists, so it is turned back into that
        // playlist's id.
        PlatformDependentFactory.getMainItemThread()
                .getCurrentPlaylistResolver()
                .setPlaylist(choosablePlaylists.get(checkedItem).getId());
    }

    /**
     * Playlist dialog "cancel".
     */
    public static void handleDialogNegativeClick(DialogInterface dialog, int which) {
        // The selection in checkedItem is left as is; the next CHANGE_PLAYLIST click resets it.
        dialog.dismiss();
    }

    /**
     * Playlist dialog choice.
     */
    public static void handleDialogItemClick(DialogInterface dialog, int which) {
        // which is the index of the tapped row, the same index as in choosablePlaylists.
        checkedItem = which;
    }

    /**
     * Declaration order sets the drawer order, apart from LICENSE_KEY_ENTER, which the constructor
     * removes.
     */
    enum MenuItem {
        LICENSE_KEY_ENTER,
        CHANGE_PLAYLIST,
        DEVICE_INFORMATION,
        BASIC_SETTINGS,
        ADVANCED_SETTINGS,
        ANDROID_SETTINGS,
        HELP,
        ADD_SAMPLE_IMAGES,
        ADD_FILE_FROM_STORAGE,
        REPORTER,
        EXIT
    }

    /**
     * Sends a report in the background: onPreExecute shows a progress dialog on the UI thread,
     * doInBackground calls ReporterFormPage.sendReport on a worker thread, and onPostExecute
     * closes the dialog and shows the outcome as a toast. As an AsyncTask, each instance can be
     * executed only once.
     */
    static class SendReport extends AsyncTask<Void, Void, Boolean> {
        /**
         * Built when the task is created, using the activity held in ContextHolder.
         */
        private final ProgressDialog dialog = new ProgressDialog(ContextHolder.ACTIVITY);
        private final String emailText;
        private final String messageText;

        SendReport(String emailText, String messageText) {
            this.emailText = emailText;
            this.messageText = messageText;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return ReporterFormPage.sendReport(emailText, messageText);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // isShowing avoids dismissing a dialog that is already closed, for example by the back
            // key while sending.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // true picks the report_sent text and false picks cant_send_report.
            Toast.makeText(ContextHolder.ACTIVITY,
                    Localization.getString(result ? "report_sent" : "cant_send_report"), Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(Localization.getString("sending_please_wait"));
            dialog.show();
        }
    }
}
