/*
 * Shows the archive's four sort choices in a popup anchored to a view, bolds the one in use and
 * reports the user's pick. The constructor installs the click handler, inflates the menu and then
 * relabels the active item with a bold, direction-specific title. A click becomes a sort mode and
 * direction and goes to the listener given to setListener. The handler reads that field only when
 * a click happens, so the listener can be set after construction but before the menu is shown.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public class ArchiveSortPopupMenu extends PopupMenu{

    /**
     * Receives the chosen sort mode and whether it should now sort descending.
     */
    interface ArchiveSortPopupMenuSelectionListener{
        void onMenuItemSelected(ArchiveAdapter.SortMode mode, boolean descending);
    }

    /**
     * Stays null until setListener is called; clicks on sort items still return true but nothing
     * is reported.
     */
    private ArchiveSortPopupMenuSelectionListener mListener;

    /**
     * selectedMode and descending describe the current sort. They decide which item is bolded and
     * which direction a click reports. selectedMode must not be null, because the switch below
     * would throw.
     */
    public ArchiveSortPopupMenu(Context context, View anchor, final ArchiveAdapter.SortMode selectedMode, final boolean descending){
        super(context, anchor);

        setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                ArchiveAdapter.SortMode sortMode = null;

                int itemId = item.getItemId();

                if(itemId == R.id.archive_sort_menu_date){
                    sortMode = ArchiveAdapter.SortMode.DATE;
                } else if(itemId == R.id.archive_sort_menu_title){
                    sortMode = ArchiveAdapter.SortMode.ALPHABETIC;
                } else if(itemId == R.id.archive_sort_menu_average){
                    sortMode = ArchiveAdapter.SortMode.AVERAGE_LEVEL;
                } else if(itemId == R.id.archive_sort_menu_length){
                    sortMode = ArchiveAdapter.SortMode.LENGTH;
                }

                // Ids outside the four sort items fall through and return false, so the menu
                // treats them as unhandled. Picking a different mode always reports descending =
                // false.
                if(sortMode != null){
                    // Choosing the active mode again flips its direction
                    boolean sortDescending = sortMode == selectedMode && !descending;

                    // Example: with DATE active and descending false, tapping Date again reports
                    // DATE with true; tapping Date once more from that state reports DATE with
                    // false.
                    if(mListener != null) mListener.onMenuItemSelected(sortMode, sortDescending);
                    return true;
                }

                return false;
            }
        });

        // Must come before the bolding below, because findItem can only find items that the
        // inflated menu already holds.
        inflate(R.menu.archive_sort_menu);

        // -1 means there is no item to bold; each of the four cases in the switch replaces it.
        int checkId = -1;
        String checkName = null;

        switch(selectedMode){
            case DATE:
                checkId = R.id.archive_sort_menu_date;
                // Descending uses the plain label and ascending uses the "_reversed" label, so the
                // bolded title also shows the current direction.
                if(descending) checkName = context.getString(R.string.settings_archive_sort_item_date);
                else checkName = context.getString(R.string.settings_archive_sort_item_date_reversed);
                break;
            case ALPHABETIC:
                checkId = R.id.archive_sort_menu_title;
                if(descending) checkName = context.getString(R.string.settings_archive_sort_item_title);
                else checkName = context.getString(R.string.settings_archive_sort_item_title_reversed);
                break;
            case AVERAGE_LEVEL:
                checkId = R.id.archive_sort_menu_average;
                if(descending) checkName = context.getString(R.string.settings_archive_sort_item_average);
                else checkName = context.getString(R.string.settings_archive_sort_item_average_reversed);
                break;
            case LENGTH:
                checkId = R.id.archive_sort_menu_length;
                if(descending) checkName = context.getString(R.string.settings_archive_sort_item_length);
                else checkName = context.getString(R.string.settings_archive_sort_item_length_reversed);
                break;
        }

        if(checkId != -1){
            SpannableString titleString = new SpannableString(checkName);
            // The span covers the whole label, and setTitle replaces the item's inflated title in
            // this popup's menu.
            titleString.setSpan(new StyleSpan(Typeface.BOLD), 0, checkName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            getMenu().findItem(checkId).setTitle(titleString);
        }
    }

    public void setListener(ArchiveSortPopupMenuSelectionListener listener){ mListener = listener; }
}
