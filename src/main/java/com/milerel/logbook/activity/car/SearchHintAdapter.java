/*
 * Supplies rows for an AdapterView from a list of strings, showing each string on the first line
 * and a fixed click-to-search-online text on the second. Row views are recycled: a new view is
 * inflated only when none is passed in, and its two TextViews are cached in a RowHolder stored as
 * the view's tag. Positions index directly into the list, so the list must not be null.
 */
package com.milerel.logbook.activity.car;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milerel.logbook.R;

import java.util.List;

class SearchHintAdapter extends BaseAdapter {

    private final int rowLayoutId;
    private final List<String> items;
    private final LayoutInflater inflater;

    SearchHintAdapter(Context context, int resRowLayout, List<String> items) {
        this.rowLayoutId = resRowLayout;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder rowHolder;
        // A recycled view already carries the RowHolder tag set when it was inflated here, so the
        // findViewById lookups happen once per view.
        if (convertView == null) {
            convertView = inflater.inflate(rowLayoutId, parent, false);
            rowHolder = new RowHolder();
            rowHolder.firstText = (TextView) convertView.findViewById(R.id.firstRow);
            rowHolder.secondText = (TextView) convertView.findViewById(R.id.secondRow);

            convertView.setTag(rowHolder);
        } else {
            rowHolder = (RowHolder) convertView.getTag();
        }

        rowHolder.firstText.setText(items.get(position));
        // The second line is the same string resource on every row; only the first line varies.
        rowHolder.secondText.setText(convertView.getContext().getText(R.string.common_click_to_search_online));

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the string's hash, so equal strings get the same id.
        return items.get(position).hashCode();
    }


    private static class RowHolder {

        private TextView firstText;
        private TextView secondText;
    }
}
