/*
 * Builds the settings list rows from a copy of the item array and picks a layout by row position.
 * getItemViewType sends positions 3, 4, 8, 9 and 11 to the toggle layout, sends 0 to 2, 5 to 7 and
 * 10 to the info layout, and returns -1 for any other position. getView inflates the matching
 * layout only when no recycled view is given. It writes the title and value into whichever of
 * those text fields the layout has, and sets the toggle state on toggle positions.
 */
package com.milerel.logbook.activity.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.milerel.logbook.R;

import java.util.Arrays;

class SettingsRowAdapter extends ArrayAdapter<SettingsItem> {
    private final SettingsItem[] items;
    private LayoutInflater inflater;

    SettingsRowAdapter(Context context, SettingsItem[] items) {
        super(context, R.layout.row_info_layout, items);
        // Only the array is copied and the items are shared, so later setValue or setChecked calls
        // show up the next time a row is drawn.
        this.items = Arrays.copyOf(items, items.length);
    }

    @Override
    @SuppressLint("CutPasteId")
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View rowView = convertView;

        // A recycled view is reused without inflating. The inflater is looked up once and kept in
        // the field.
        if(convertView == null) {
            if (inflater == null) {
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            if (inflater != null) {
                switch (viewType) {
                    case 0:
                        rowView = inflater.inflate(R.layout.row_on_off_layout, parent, false);
                        break;
                    case 1:
                        rowView = inflater.inflate(R.layout.row_info_layout, parent, false);
                        break;
                    case 2:
                        rowView = inflater.inflate(R.layout.row_null_item, parent, false);
                        break;
                }
            }
        }

        // position must be below the array length, or this lookup throws.
        SettingsItem currentItem = items[position];

        if(rowView != null) {
            TextView firstRow = rowView.findViewById(R.id.firstRow);
            if(firstRow != null) {
                firstRow.setText(currentItem.getTitle());
            }
            TextView secondRow = rowView.findViewById(R.id.secondRow);
            if(secondRow != null) {
                secondRow.setText(currentItem.getValue());
            }
        }

        switch(position) {
            case 3:
            case 4:
            case 8:
            case 9:
            case 11:
                // These are the positions typed 0, so the row normally holds the toggle. The
                // lookup is still null-checked in case the layout lacks it.
                if(rowView != null) {
                    CompoundButton element = rowView.findViewById(R.id.element);
                    if(element != null) {
                        element.setChecked(currentItem.isChecked());
                    }
                }
            default:
                break;
        }
        return rowView;
    }

    @Override
    public int getItemViewType(int position) {
        switch(position) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 10:
                return 1;
            case 3:
            case 4:
            case 8:
            case 9:
            case 11:
                return 0;
            default:
                return -1;
        }
    }

    @Override
    public int getViewTypeCount() {
        //SwitchCompat
        //TextView
        //null
        return 3;
    }
}
