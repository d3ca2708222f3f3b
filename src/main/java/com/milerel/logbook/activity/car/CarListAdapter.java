/*
 * Lists cars in a RecyclerView: a name line, plus either a plate or a VIN, for each row. A click
 * travels from the row's CarViewHolder, by adapter position, to a RowClickForwarder, which looks
 * up the CarData and passes it to the CarSelectListener. Stable ids come from each car's getId.
 */
package com.milerel.logbook.activity.car;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.milerel.logbook.R;
import com.milerel.logbook.service.car.CarData;

import java.util.List;

public class CarListAdapter extends RecyclerView.Adapter<CarListAdapter.CarViewHolder> {

    public interface CarSelectListener {
        void onCarSelected(CarData carData);
    }

    private final List<CarData> cars;
    private final CarSelectListener clickListener;

    /**
     * The list is held by reference, so callers must notify the adapter after changing it; stable
     * ids require unique car ids.
     */
    CarListAdapter(final List<CarData> info, CarSelectListener clickListener) {
        this.cars = info;
        this.clickListener = clickListener;
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public CarViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater li = LayoutInflater.from(parent.getContext());
        final View row = li.inflate(R.layout.row_cars_list_layout, parent, false);
        // The forwarder resolves the car when the click happens, not at bind time, so it always
        // uses the current position.
        final RowClickForwarder click = new RowClickForwarder();
        return new CarViewHolder(row, click);
    }

    @Override
    public void onBindViewHolder(@NonNull final CarViewHolder holder, int position) {
        final AppCompatTextView name = holder.nameText;
        final AppCompatTextView detail = holder.detailText;
        final String carName = cars.get(position).getDisplayName();
        // A display name starting with a space is treated as having no make or model, and the
        // placeholder string is shown instead.
        if (carName.startsWith(" ")) {
            name.setText(R.string.car_no_make_model);
        } else {
            name.setText(carName);
        }
        // The plate is preferred when isPlateShort is true, then a valid VIN; otherwise the text
        // is set to empty, so a recycled row does not keep old detail text.
        String detailText = "";
        final CarData car = cars.get(position);
        if (car.isPlateShort()) {
            detailText = car.getPlateNumber();
        } else if (car.isVinValid()) {
            detailText = car.getVin();
        }
        detail.setText(detailText);
    }

    @Override
    public int getItemCount() {
        return cars != null ? cars.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end of the list, or a null list, yield id 0.
        long result = 0L;
        if (cars != null && position < cars.size()) {
            result = cars.get(position).getId();
        }
        return result;
    }

    static class CarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        interface RowClickListener {
            public void onRowClick(View v, int position);
        }

        final RowClickListener clickHandler;

        private final AppCompatTextView nameText;
        private final AppCompatTextView detailText;

        CarViewHolder(@NonNull final View view, final RowClickListener click) {
            super(view);
            clickHandler = click;
            view.setOnClickListener(this);
            nameText = (AppCompatTextView) view.findViewById(R.id.carName);
            detailText = (AppCompatTextView) view.findViewById(R.id.carDetail);
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION while the row is being removed or rebound,
            // and those clicks are dropped.
            if (position != RecyclerView.NO_POSITION) {
                clickHandler.onRowClick(v, position);
            }
        }
    }

    private class RowClickForwarder implements CarViewHolder.RowClickListener {
        @Override
        public void onRowClick(View v, int position) {
            // The size check protects against positions that no longer exist after the list
            // shrinks.
            if (clickListener != null && position < cars.size()) {
                clickListener.onCarSelected(cars.get(position));
            }
        }
    }
}
