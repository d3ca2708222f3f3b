/*
 * Shows a list of ReaderType entries in a RecyclerView, each row with a name, an info text and an
 * image, and reports the tapped entry to a ReaderTypeSelectListener. Each view holder is created
 * with an ItemClickForwarder. A row click passes the holder's current adapter position to that
 * forwarder, which looks the entry up in the adapter's list. Item ids come from each entry's own
 * id and stable ids are on, so RecyclerView identifies rows by those ids.
 */
package com.milerel.logbook.activity.car;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.milerel.logbook.R;

import java.util.List;

public class ReaderTypeAdapter extends RecyclerView.Adapter {

    private final List<ReaderType> readerTypes;
    private final ReaderTypeSelectListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one row type, and the creation method does not use viewType.
        return createReaderTypeViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createReaderTypeViewHolder.
        bindReaderTypeViewHolder((ReaderTypeViewHolder) holder, position);
    }

    public interface ReaderTypeSelectListener {
        void onReaderTypeSelected(ReaderType readerType);
    }

    ReaderTypeAdapter(List<ReaderType> readerTypes, ReaderTypeSelectListener listener) {
        this.readerTypes = readerTypes;
        this.listener = listener;
        // With stable ids on, RecyclerView matches rows to entries through the values from
        // getItemId.
        setHasStableIds(true);
    }

    public ReaderTypeViewHolder createReaderTypeViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_reader_types_layout, parent, false);
        // Every forwarder reads the adapter's list and listener at click time, not at creation.
        return new ReaderTypeViewHolder(view, new ItemClickForwarder());
    }

    public void bindReaderTypeViewHolder(final ReaderTypeViewHolder holder, final int position) {
        // A null list or a position past the end leaves the row as it was, and each view is set
        // only if the layout provided it.
        if (readerTypes != null && position < readerTypes.size()) {
            if (holder.nameView != null) {
                holder.nameView.setText(readerTypes.get(position).getName());
            }
            if (holder.infoView != null) {
                holder.infoView.setText(readerTypes.get(position).getInfo());
            }
            if (holder.imageView != null) {
                // The value goes straight to setImageResource, so it must be a drawable resource
                // id.
                holder.imageView.setImageResource(readerTypes.get(position).getImageResId());
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (readerTypes != null) {
            return readerTypes.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int i) {
        if (readerTypes != null && i < readerTypes.size()) {
            return readerTypes.get(i).getId();
        } else {
            // Every out-of-range position shares id 0.
            return 0;
        }
    }

    static class ReaderTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final AppCompatTextView nameView;
        private final AppCompatTextView infoView;
        private final AppCompatImageView imageView;

        final OnItemClickListener listener;

        ReaderTypeViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
            this.nameView = (AppCompatTextView) itemView.findViewById(R.id.readerName);
            this.infoView = (AppCompatTextView) itemView.findViewById(R.id.readerInfo);
            this.imageView = (AppCompatImageView) itemView.findViewById(R.id.readerImage);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it stays correct after items move;
            // NO_POSITION is ignored.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, adapterPosition);
            }
        }

        interface OnItemClickListener {
            void onItemClick(View view, int position);
        }
    }

    private class ItemClickForwarder implements ReaderTypeViewHolder.OnItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            // A position at or past the end of the list, or a null listener, drops the click.
            if (listener != null && position < readerTypes.size()) {
                listener.onReaderTypeSelected(readerTypes.get(position));
            }
        }
    }
}
