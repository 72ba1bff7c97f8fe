/*
 * Fills an androidx ListPreference from SelectItem values, showing the localized descriptions and
 * storing each item's toString as its value.
 */
package sk.dorvedor.slideshow.gui;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import sk.dorvedor.slideshow.SelectItem;
import sk.dorvedor.slideshow.localization.Localization;

public class ListPreference<V extends SelectItem> extends androidx.preference.ListPreference {

    public ListPreference(Context context) {
        super(context);
    }

    /**
     * current is selected by its toString, so it should match one of the items' values.
     */
    public void setItems(List<V> items, V current) {
        String[] entries = new String[items.size()];
        String[] values = new String[items.size()];

        for (int i = 0; i < items.size(); i++) {
            entries[i] = Localization.getString(items.get(i).getDesc());
            values[i] = items.get(i).toString();
        }

        setEntries(entries);
        setEntryValues(values);
        setValue(current.toString());
    }

    public void setItems(V[] items, V current) {
        setItems(Arrays.asList(items), current);
    }

    /**
     * Keeps the dialog title in step with the preference title.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setDialogTitle(title);
    }
}
