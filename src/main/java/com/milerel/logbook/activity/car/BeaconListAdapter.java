/*
 * Shows a list of LooperBeacon objects in a RecyclerView, one row per beacon with its name and
 * MAC, and reports the tapped beacon to a BeaconSelectListener. Each created view holder gets an
 * ItemClickForwarder. A row click goes from BeaconViewHolder.onClick, with the row's current
 * adapter position, to that forwarder, which looks the beacon up in the adapter's list and calls
 * the listener. The constructor keeps the list by reference, so the rows reflect whatever that
 * list holds when RecyclerView next asks for them.
 */
package com.milerel.logbook.activity.car;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.milerel.logbook.R;
import com.milerel.logbook.service.bluetooth.ble.LooperBeacon;

import java.util.List;

public class BeaconListAdapter extends RecyclerView.Adapter {

    private final List<LooperBeacon> beacons;
    private final BeaconSelectListener listener;

    /**
     * There is only one row type, so viewType is passed on but plays no part in choosing the
     * layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBeaconViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates BeaconViewHolder instances.
        bindBeaconViewHolder((BeaconViewHolder) holder, position);
    }

    public interface BeaconSelectListener {
        void onBeaconSelected(LooperBeacon beacon);
    }

    BeaconListAdapter(List<LooperBeacon> beacons, BeaconSelectListener listener) {
        this.beacons = beacons;
        this.listener = listener;
        // With stable ids on, RecyclerView matches rows to beacons across data changes using the
        // values from getItemId.
        setHasStableIds(true);
    }

    public BeaconViewHolder createBeaconViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_readers_list_layout, parent, false);
        // Each holder gets its own forwarder, but every forwarder reads the adapter's current list
        // and listener when a click happens.
        return new BeaconViewHolder(view, new ItemClickForwarder());
    }

    public void bindBeaconViewHolder(final BeaconViewHolder holder, final int position) {
        // A null list or a position past the end leaves the row's previous text in place, and a
        // text view missing from the layout is skipped.
        if (beacons != null && position < beacons.size()) {
            if (holder.nameView != null) {
                holder.nameView.setText(beacons.get(position).getName());
            }
            if (holder.macView != null) {
                holder.macView.setText(beacons.get(position).getMac());
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        if (beacons != null) {
            return beacons.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int i) {
        if (beacons != null && i < beacons.size()) {
            // The id comes from the MAC, the beacon's identity: OBD2 dongles all have major and minor 0.
            return beacons.get(i).hashCode();
        } else {
            // Every out-of-range position maps to the same id, 0.
            return 0;
        }
    }

    /**
     * Holds the row's two text views and turns a click on the whole row into an
     * OnItemClickListener call with the row's position.
     */
    static class BeaconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final AppCompatTextView nameView;
        private final AppCompatTextView macView;

        final OnItemClickListener listener;

        BeaconViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
            this.nameView = (AppCompatTextView) itemView.findViewById(R.id.readerName);
            this.macView = (AppCompatTextView) itemView.findViewById(R.id.readerMac);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time rather than stored at bind time, so it stays
            // correct after items move; NO_POSITION, for a row not currently backed by data, is
            // ignored.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, adapterPosition);
            }
        }

        interface OnItemClickListener {
            void onItemClick(View view, int position);
        }
    }

    private class ItemClickForwarder implements BeaconViewHolder.OnItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            // A stale position at or past the current list size is dropped, and a null listener
            // turns the click into a no-op.
            if (listener != null && position < beacons.size()) {
                listener.onBeaconSelected(beacons.get(position));
            }
        }
    }
}
