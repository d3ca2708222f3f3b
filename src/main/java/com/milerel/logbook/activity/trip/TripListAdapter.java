/*
 * Shows recent trips as a RecyclerView list with one extra footer row holding a progress bar,
 * backed by the caller's trip list and a car list fetched once at construction. Trip rows report
 * taps and long presses through TripViewHolder.ItemListener back into the adapter, which either
 * opens the trip screen or toggles selection and reports the selected count to the activity.
 * Selection mode 1 is the default. A long press switches to mode 2, where taps toggle selection
 * until none remain. The footer's visibility is kept in a flag so it can be set before the footer
 * row exists.
 */
package com.milerel.logbook.activity.trip;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milerel.logbook.R;
import com.milerel.logbook.activity.component.MeterColors;
import com.milerel.logbook.activity.component.SelectableAdapter;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.trip.RecentTripData;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

class TripListAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
	private final int itemLayout;
	private final Context context;
	/**
	 * Held weakly so the adapter does not keep the activity alive; click handling quietly does
	 * nothing once it has been collected.
	 */
	private final WeakReference<RecentTripListActivity> activity;
	private final List<RecentTripData> trips;
	/**
	 * Set when the footer row is bound; null until then, which is why the flag below is also
	 * needed.
	 */
	private FooterViewHolder footerHolder;
	private boolean footerVisible = false;
	private final MeterColors scoreColors;
	private final List<CarData> cars;
	
	TripListAdapter(RecentTripListActivity activity, Context context, int rowLayout, List<RecentTripData> trips) {
		super();
		this.activity = new WeakReference<>(activity);
		this.context = context;
		this.itemLayout = rowLayout;
		this.trips = trips;
		this.scoreColors = new MeterColors(this.context, 0.3f, 0.95f, true);
		// Fetched once, so cars changed later are not reflected in row names until a new adapter
		// is created.
		this.cars = new CarSyncManager().getCars();
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// View type 0 inflates the caller's row layout and anything else inflates the footer
		// layout, matching getItemViewType.
		View v = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? itemLayout : R.layout.row_footer_progress_layout, parent, false);
		if (viewType == 0) {
			return new TripViewHolder(v, new TripViewHolder.ItemListener() {
				@Override
				public void onItemClick(View view, int position) {
					Logger.logWarning("ITEM CLICKED: " + position);
					// In mode 2 a tap toggles selection instead of opening the trip.
					if (getSelectionMode() == 2) {
						toggleSelection(position, true);
						// propagate selection count to parent activity
						if (activity != null) {
							RecentTripListActivity activity = TripListAdapter.this.activity.get();
							if (activity != null) {
								activity.showSelectionCount(getSelectedCount());
							}
						}
						
						// if no selected, change selection mode to single
						if (getSelectedCount() == 0) {
							setSelectionMode(1);
						}
					} else {
						if (activity != null) {
							RecentTripListActivity activity = TripListAdapter.this.activity.get();
							if (activity != null) {
								final Intent intent = new Intent(activity, RecentTripActivity.class);
								// The trip is passed as a Parcelable together with its list
								// position, and the result comes back to the activity under
								// request code 44.
								intent.putExtra("com.milerel.logbook.recentTripData", (Parcelable) trips.get(position));
								intent.putExtra("com.milerel.logbook.recentTripDataPosition", position);
								activity.startActivityForResult(intent, 44);
								return;
							}
						}
					}
				}
				
				@Override
				public void onItemLongClick(View view, int position) {
					// A long press in mode 1 enters mode 2 first, so the pressed row becomes the
					// first selected item.
					if (getSelectionMode() == 1) {
						setSelectionMode(2);
					}
					toggleSelection(position, true);
					notifyItemChanged(position);
					
					// propagate selection count to parent activity
					if (activity != null) {
						RecentTripListActivity activity = TripListAdapter.this.activity.get();
						if (activity != null) {
							activity.showSelectionCount(getSelectedCount());
						}
					}
				}
			});
		} else {
			return new FooterViewHolder(v);
		}
	}
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		if (holder instanceof TripViewHolder) {
			final TripViewHolder viewHolder = (TripViewHolder) holder;
			// The score is scaled to a fraction for the color scale, for example score 75 gives
			// 0.75f.
			viewHolder.scoreBubble.getDrawable().setColorFilter(this.scoreColors.colorFor(trips.get(position).getLooperScore() / 100.0f), PorterDuff.Mode.SRC);
			final long startTime = trips.get(position).getStartTime();
			final long endTime = trips.get(position).getEndTime();
			viewHolder.scoreValue.setText(String.valueOf(trips.get(position).getLooperScore()));
			
			// populate car name by assigned car id if any, otherwise just set date
			String carName = "";
			if (this.cars != null) {
				for (CarData car : cars) {
					// Linear scan taking the first car whose id matches the trip's car id; with no
					// match or a null car list the name stays empty.
					if (car.getId() == trips.get(position).getCarId()) {
						carName = car.getDisplayName();
						break;
					}
				}
			}
			
			// Rows with a known car show a labelled start time, others only the start date.
			if (!AppUtils.isNullOrEmpty(carName)) {
				viewHolder.tripName.setText(TimeFormatter.formatWithLabel(context, startTime, carName));
			} else {
				viewHolder.tripName.setText(TimeFormatter.formatDate(startTime));
			}
			viewHolder.tripTime.setText(TimeFormatter.formatRange(context, startTime, endTime));
			
			final float distance = trips.get(position).getTripDistance();
			// Zero or negative distance shows the empty-trip text instead of a formatted number.
			if (distance > 0) {
				viewHolder.tripDistance.setText(String.format(Locale.getDefault(), this.context.getResources().getString(R.string.trip_odo_float), distance));
			} else {
				viewHolder.tripDistance.setText(context.getText(R.string.current_trip_empty_long_km).toString());
			}
			
			// Drives the row's selected drawable state from the adapter's selection, so recycled
			// rows do not keep stale highlighting.
			viewHolder.itemView.setSelected(isSelected(position));
		} else if (holder instanceof FooterViewHolder) {
			// Reapplies the stored flag, so a visibility set before the footer was bound takes
			// effect now.
			this.footerHolder = (FooterViewHolder) holder;
			setFooterVisible(footerVisible);
		}
	}
	
	@Override
	public int getItemCount() {
		// One more than the trip count for the footer, for example 3 trips give 4 items with the
		// footer at position 3.
		return trips.size() + 1;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		return this.isFooterPosition(position) ? 1 : 0;
	}
	
	void reset() {
		clearSelection();
		setSelectionMode(1);
	}
	
	/**
	 * The flag is stored even when no footer holder exists yet and is applied on the next footer
	 * bind.
	 */
	void setFooterVisible(boolean visible) {
		footerVisible = visible;
		if (this.footerHolder != null && this.footerHolder.progressBar != null) {
			footerHolder.progressBar.setVisibility(this.footerVisible ? View.VISIBLE : View.GONE);
		} else {
			Logger.logWarning("CANNOT CHANGE FOOTER VISIBILITY");
		}
	}
	
	private boolean isFooterPosition(int position) {
		// The footer is always the last position, right after the final trip.
		return position == trips.size();
	}
	
	// viewholders -------------------------------------------------------------------------------------------------------------
	
	private static class FooterViewHolder extends RecyclerView.ViewHolder {
		private final ProgressBar progressBar;
		
		FooterViewHolder(View itemView) {
			super(itemView);
			this.progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
		}
	}
	
	private static class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		/**
		 * Receives row taps and long presses; it is the adapter's listener, not the footer row.
		 */
		public final ItemListener footer;
		
		private final ImageView scoreBubble;
		private final TextView scoreValue;
		private final TextView tripName;
		private final TextView tripTime;
		private final TextView tripDistance;
		
		TripViewHolder(View itemView, ItemListener footer) {
			super(itemView);
			this.footer = footer;
			
			this.scoreBubble = (ImageView) itemView.findViewById(R.id.scoreBubble);
			this.scoreValue = (TextView) itemView.findViewById(R.id.scoreValueText);
			this.tripName = (TextView) itemView.findViewById(R.id.tripNameText);
			this.tripTime = (TextView) itemView.findViewById(R.id.tripTimeText);
			this.tripDistance = (TextView) itemView.findViewById(R.id.tripDistanceText);
			
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}
		
		@Override
		public void onClick(View view) {
			// NO_POSITION occurs while the row is being removed or not yet laid out, and such
			// clicks are dropped.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				this.footer.onItemClick(view, position);
			}
		}
		
		@Override
		public boolean onLongClick(View view) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				this.footer.onItemLongClick(view, position);
			}
			// Returning true consumes the long press so it does not also trigger a normal click.
			return true;
		}
		
		interface ItemListener {
			void onItemClick(View itemView, int position);
			
			void onItemLongClick(View itemView, int position);
		}
	}
}
