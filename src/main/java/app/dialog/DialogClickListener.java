package app.dialog;

import android.content.DialogInterface;

import sk.dorvedor.slideshow.userinput.DrawerItemClickListener;

/**
 * <p><code>DialogInterface.OnClickListener</code> that forwards the click to one of the
 * {@link DrawerItemClickListener} dialog handlers, selected by <code>kind</code>.</p>
 */
public final class DialogClickListener implements android.content.DialogInterface.OnClickListener {

	/**
	 * Selects the handler: 0 is positive, 1 is negative, and any other value, including negatives,
	 * falls through to the item-click handler.
	 */
	public final int kind;

	public DialogClickListener(int kind) {
		this.kind = kind;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 0 -> DrawerItemClickListener.handleDialogPositiveClick(dialog, which);
			case 1 -> DrawerItemClickListener.handleDialogNegativeClick(dialog, which);
			default -> DrawerItemClickListener.handleDialogItemClick(dialog, which);
		}
	}
}
