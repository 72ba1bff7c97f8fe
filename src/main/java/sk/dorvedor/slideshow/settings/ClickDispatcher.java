/*
 * Routes a preference dialog click using the fixed signature: 0 forwards it to the settings-change
 * listener held in ctx, and any other value passes ctx as an AdvancedSettingsActivity to its
 * static cancel handler.
 */
package sk.dorvedor.slideshow.settings;

import android.content.DialogInterface;

/**
 * Dispatcher for preference dialog clicks.
 *
 */
public final class ClickDispatcher implements DialogInterface.OnClickListener {
    
    public final Object ctx;
    public final int signature;
    
    public ClickDispatcher(Object ob, int sig) {
        signature = sig;
        ctx = ob;
    }
    
    @Override
    public final void onClick(DialogInterface radSett, int i) {
        switch (signature) {
            case 0:
                ((SettingsFragment.OnSettingsChangeListener) ctx).onStartOnBootDialogOk(radSett, i);
                break;
            default:
                AdvancedSettingsActivity.onPasswordDialogCancel((AdvancedSettingsActivity) ctx, radSett, i);
        }
    }
}
