/*
 * Lists fuelling records in a RecyclerView with one extra footer row holding a progress bar, and
 * opens AddFuellingActivity to edit a record when its row is tapped. Each row shows the car's
 * display name, the total cost with the default locale's currency symbol, the litres, the date and
 * the mileage. The car is found by id in a car list loaded once at construction. The activity is
 * held through a WeakReference, so a click after it is gone does nothing. Footer visibility is
 * stored in a flag and applied to the footer holder when that holder is bound and whenever
 * setFooterVisible is called.
 */
package com.milerel.logbook.activity.car;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milerel.logbook.R;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.data.FuellingData;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

class FuellingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<CarData> cars;
    private final int rowLayoutId;
    private final List<FuellingData> fuellings;
    private final Context context;
    private final WeakReference<FuellingsActivity> activityRef;

    private boolean footerVisible = false;

    private FooterViewHolder footerHolder;

    FuellingAdapter(FuellingsActivity activity, int rowLayoutId, List<FuellingData> items) {
        this.activityRef = new WeakReference<>(activity);
        this.rowLayoutId = rowLayoutId;
        this.fuellings = items;
        // The application context is used only to read string resources when binding rows.
        this.context = activity.getApplicationContext();

        // Cars are read once here, so a car added later shows an empty name until a new adapter is
        // built.
        this.cars = new CarSyncManager().getCars();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a fuelling row and view type 1 is the footer, matching getItemViewType.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == 0 ? rowLayoutId : R.layout.row_footer_progress_layout, parent, false);
        return viewType == 0 ? new FuellingViewHolder(view, new FuellingViewHolder.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                Logger.logWarning("ITEM CLICKED: " + position);

                if (activityRef != null) {
                    FuellingsActivity activity = activityRef.get();
                    if (activity != null) {
                        Intent editActivity = new Intent(activity, AddFuellingActivity.class);
                        // The record goes in as a Parcelable extra along with its position, and
                        // request code 43 lets the activity recognise the returned result.
                        editActivity.putExtra("com.milerel.logbook.fuellingData", (Parcelable) fuellings.get(position));
                        editActivity.putExtra("com.milerel.logbook.fuellingDataPosition", position);

                        activity.startActivityForResult(editActivity, 43);
                    }
                }
            }
        }) : new FooterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof FuellingViewHolder) {
            // The stored date is parsed as seconds and scaled to milliseconds for
            // SimpleDateFormat, so "120" becomes 120000 ms.
            long fuellingStamp = AppUtils.parseLong(fuellings.get(i).getDate()) * 1000L;

            String storeStringName = "";
            // A linear search by car id; if no car matches, the store label stays empty.
            for (CarData car : cars ) {
                if (car.getId() == AppUtils.parseInt(fuellings.get(i).getCarId())) {
                    storeStringName = car.getDisplayName();
                    break;
                }
            }

            // A new formatter is built on every bind and gives day, month and four-digit year
            // separated by dots.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            FuellingViewHolder holder = (FuellingViewHolder) viewHolder;

            holder.storeText.setText(storeStringName);
            holder.priceText.setText(String.format(Locale.getDefault(),
                    context.getResources().getString(R.string.fuelling_row_price_float_string),
                    fuellings.get(i).getTotalCost(), Currency.getInstance(Locale.getDefault()).getSymbol()));
            holder.volumeText.setText(String.format(Locale.getDefault(),
                    context.getResources().getString(R.string.fuelling_row_volume_float),
                    fuellings.get(i).getTotalLitres()));
            holder.dateText.setText(sdf.format(fuellingStamp));
            holder.mileageText.setText(String.format(Locale.getDefault(),
                    context.getResources().getString(R.string.fuelling_row_mileage_float),
                    fuellings.get(i).getMileage()));
        } else if (viewHolder instanceof FooterViewHolder) {
            // The bound footer holder is kept so setFooterVisible can reach it later, and the
            // stored flag is reapplied because the holder may be new or recycled.
            footerHolder = (FooterViewHolder) viewHolder;
            setFooterVisible(footerVisible);
        }
    }

    // One extra row for the progress footer
    @Override
    public int getItemCount() {
        return fuellings.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooterPosition(position)) {
            // The position just past the last fuelling is the footer; with 3 fuellings, positions
            // 0 to 2 are rows and position 3 is the footer.
            return 1;
        }
        return 0;
    }

    void setFooterVisible(boolean visible) {
        this.footerVisible = visible;

        // Before the footer is first bound there is no holder, but the flag is still saved and
        // gets applied on the next bind.
        if (footerHolder != null && footerHolder.progressBar != null) {
            footerHolder.progressBar.setVisibility(!footerVisible ? View.GONE : View.VISIBLE);
        } else {
            Logger.logWarning("CANNOT CHANGE FOOTER VISIBILITY");
        }
    }

    private boolean isFooterPosition(int position) {
        return position == fuellings.size();
    }

    @Override
    public long getItemId(int position) {
        // Every position returns 0, and this class never switches stable ids on.
        return 0;
    }


    private static class FuellingViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final TextView storeText;
        private final TextView dateText;
        private final TextView volumeText;
        private final TextView priceText;
        private final TextView mileageText;

        public final OnItemClickListener listener;

        FuellingViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            // Layout ids map to fields as follows: zeroRow holds the store name, firstRow1 and
            // firstRow2 hold cost and litres, and secondRow1 and secondRow2 hold date and mileage.
            this.storeText = (TextView) itemView.findViewById(R.id.zeroRow);
            this.priceText = (TextView) itemView.findViewById(R.id.firstRow1);
            this.volumeText = (TextView) itemView.findViewById(R.id.firstRow2);
            this.dateText = (TextView) itemView.findViewById(R.id.secondRow1);
            this.mileageText = (TextView) itemView.findViewById(R.id.secondRow2);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, and NO_POSITION, for a row not currently backed
            // by data, is ignored.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, adapterPosition);
            }
        }

        interface OnItemClickListener {
            void onItemClick(View view, int position);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder
            {

        /**
         * Null if the footer layout has no progress view; setFooterVisible checks for that case.
         */
        private final ProgressBar progressBar;

        FooterViewHolder(View itemView) {
            super(itemView);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        }
    }
}
