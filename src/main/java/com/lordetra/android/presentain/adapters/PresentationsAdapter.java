/*
 * Backs a ListView of seminars with three kinds of rows: an empty-state row when there are none,
 * an upgrade-info row for an entry whose id is "Banner", and a presentation row for every other
 * entry. A presentation row shows either the processing state with a progress circle or the
 * finished seminar's date, slide count and thumbnail, plus a showcase count read from the
 * database. The seminar Vector is shared state: updateContent replaces it, addProcessingItem
 * inserts at the top, and updateItemName and updateItemProgress edit an entry found by id and then
 * notify the list. Menu taps report the row position to the OnMenuClickListener.
 */
package com.lordetra.android.presentain.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.helpers.InternetUtil;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.objects.ProcessingProgress;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentainapp.R;

import java.util.List;
import java.util.Vector;

public class PresentationsAdapter extends BaseAdapter {

	/**
	 * Type ids 0 and 1 must stay below getViewTypeCount, which ListView requires of every returned
	 * type except the ignored one.
	 */
	private static final int ITEM_PRESENTATION = 0;
	private static final int ITEM_BLOCKED_INFO = 1;

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Returned by the position lookups when no seminar with the given id is in the list.
	 */
	public static final int WRONG_POSITION = -1;

	private OnMenuClickListener listener;

	private Vector<SeminarObject> seminars;

	public PresentationsAdapter(Context context , Vector<SeminarObject> seminars) {
		this.context = context;
		this.seminars = seminars;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The caller's position may be stale after inserts, so it is checked against the id before the
	 * name is written.
	 */
	public void updateItemName( String seminarId, int position, String name){
		if (seminarId != null && seminars !=null && seminars.size() >0){
			int realPosition = validatedPosition(position, seminarId);
			if (realPosition != WRONG_POSITION){
				this.seminars.get(realPosition).setName(name);
				notifyDataSetChanged();
			}
		}
	}

	public void updateContent(Vector<SeminarObject> seminars){
		this.seminars = seminars;
		this.notifyDataSetChanged();
	}

	public void addProcessingItem(SeminarObject object){
		if (seminars == null){
			// Created lazily so a processing item can be added before any content has arrived.
			seminars = new Vector<>();
		}
		// New items go to the top, which shifts every existing position by one; this is why the
		// updates locate entries by id.
		seminars.add(0,object);
		notifyDataSetChanged();
	}

	public void updateItemProgress(ProcessingProgress progress) {
		int seminarPosition = getPositionById(progress.getSeminarId());
		if (seminarPosition != WRONG_POSITION){
			int current = progress.getSlidesProcessed();
			// Integer percentage, truncated: 7 of 20 slides gives 700 / 20 = 35. A slides count of
			// zero throws ArithmeticException.
			int progressPercent = current * 100 / progress.getSlidesCount();
			SeminarObject seminarObject = seminars.get(seminarPosition);
			// While processing, the slide count field holds the number of slides processed so far.
			seminarObject.setSlideCount(current);
			seminarObject.setProgress(progressPercent);
			if("processing".equals(progress.getStatus())) {
				// This only moves an item into processing and never out of it.
				seminarObject.setStatus(SeminarObject.STATUS_PROCESSING);
			}
			// A null thumbnail keeps the current preview.
			if (progress.getThumbnail() != null){
				seminarObject.setImagePreview(progress.getThumbnail());
			}
			notifyDataSetChanged();
		}
	}

	public int getPositionById(String seminarId) {
		int seminarPosition = WRONG_POSITION;
		if (seminars != null && seminars.size()>0){
			for (int i = 0; i < seminars.size(); i++){
				// Returns the first match. Ids are compared with equals, so every seminar in the
				// list needs a non-null id.
				if (seminars.get(i).getId().equals(seminarId)){
					seminarPosition = i;
					break;
				}
			}
		}
		return  seminarPosition;
	}

	@Override
	public SeminarObject getItem(int position) {
		// Returns null for the single empty-state row that getCount reports for a null or empty
		// list.
		return (seminars != null && seminars.size() > 0 )? seminars.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		// Null or empty data still yields one row, the empty-state message.
		return ( seminars != null && seminars.size() > 0) ? seminars.size() : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The empty state inflates a fresh view each time, since its type is ignored and ListView
		// does not recycle it.
		if (seminars == null || seminars.size() == 0 || seminars.size() < position) {
			convertView = inflater.inflate(R.layout.empty_view, parent, false);
			TextView emptyMessage = (TextView) convertView.findViewById(R.id.empty_message);
			TextView titleEmptyMessage = (TextView) convertView.findViewById(R.id.title_empty_message);
			// The title depends on connectivity: no presentations yet when online, or no
			// connection when offline. The secondary message is hidden in both cases.
			if (InternetUtil.getInstance(context).isOnline()) {
				titleEmptyMessage.setText(R.string.no_pre_yet);
			} else {
				titleEmptyMessage.setText(R.string.no_internet_connection);
			}
			emptyMessage.setVisibility(View.GONE);
		} else {
			int viewType = getItemViewType(position);
			switch (viewType) {
				case ITEM_BLOCKED_INFO:
					// A recycled view of this type already has the blocked-info layout, so it is
					// reused.
					if (convertView == null){
						convertView = inflater.inflate(R.layout.list_item_blocked_info, parent, false);
					}

					Button upgrade = (Button) convertView.findViewById(R.id.btn_upgrade);
					upgrade.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Util.showUpgradePlanDialog(context);
						}
					});
					break;
				case ITEM_PRESENTATION:
					ViewHolder holder ;
					// The ViewHolder is stored as the view's tag, so later reuses of this view
					// skip the findViewById calls.
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.item_seminar, parent, false);
						holder = new ViewHolder();
						holder.thumbnail = (ImageView) convertView.findViewById(R.id.seminar_img);
						holder.title = (TextView) convertView.findViewById(R.id.seminar_title);
						holder.date = (TextView) convertView.findViewById(R.id.seminar_date);
						holder.slides = (TextView) convertView.findViewById(R.id.seminar_slides);
						holder.showcases = (TextView) convertView.findViewById(R.id.seminar_showcases);
						holder.menu = convertView.findViewById(R.id.item_menu);

						holder.onAirLabel = (TextView) convertView.findViewById(R.id.on_air_label);
						holder.onAirIndicator = convertView.findViewById(R.id.on_air_indicator);
						holder.mProgressBar = (CircularProgressView) convertView.findViewById(R.id.circle_progress);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					final SeminarObject seminarObject = seminars.get(position);
					final ViewHolder clickedHolder = holder;
					// The listener is replaced on every bind so it captures this call's position;
					// otherwise a reused view would report the row it showed before.
					holder.menu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null){
								listener.onMenuClick(clickedHolder.menu, position);
							}
						}
					});
					holder.title.setText(seminarObject.getName());
					// The on-air indicator is shown only for seminars that can be reconnected.
					if (seminarObject.canReconnect()) {
						holder.onAirIndicator.setVisibility(View.VISIBLE);
					} else {
						holder.onAirIndicator.setVisibility(View.GONE);
					}

					// Processing and queued seminars show a status text in place of the date and
					// slide count, and show the menu only if the item can be deleted.
					if (seminarObject.getStatus() == SeminarObject.STATUS_PROCESSING || seminarObject.getStatus() == SeminarObject.STATUS_QUEUED) {
						holder.date.setText(seminarObject.getStatus() == SeminarObject.STATUS_PROCESSING ? "PROCESSING" : "WAITING FOR PROCESSING");
						holder.slides.setText(null);
						if (seminarObject.isDelete()) {
							holder.menu.setVisibility(View.VISIBLE);
						} else {
							holder.menu.setVisibility(View.GONE);
						}
						// At 100 percent the progress circle is hidden, even while the status is
						// still processing or queued.
						if (seminarObject.getProgress() == 100){
							holder.mProgressBar.setVisibility(View.GONE);
						} else {
							holder.mProgressBar.setVisibility(View.VISIBLE);
							if (seminarObject.getStatus() == SeminarObject.STATUS_PROCESSING) {
								// Switches to determinate only when leaving the indeterminate
								// state, so the animation is not restarted on every bind of a
								// processing row.
								if(holder.mProgressBar.isIndeterminate()) {
									holder.mProgressBar.setIndeterminate(false);
									holder.mProgressBar.startAnimation();
								}
							} else {
								// Queued seminars spin indeterminately because no progress is
								// known yet.
								holder.mProgressBar.setIndeterminate(true);
								holder.mProgressBar.startAnimation();
							}

							holder.mProgressBar.setProgress(seminarObject.getProgress());
						}
						holder.thumbnail.setVisibility(View.GONE);
					} else {
						holder.date.setText(seminarObject.getUpdated());
						holder.slides.setText(String.valueOf(seminarObject.getSlideCount()));
						holder.menu.setVisibility(View.VISIBLE);
						holder.mProgressBar.setVisibility(View.GONE);
						holder.thumbnail.setVisibility(View.VISIBLE);
						Util.loadImageInto(holder.thumbnail, seminarObject.getImagePreview(), R.drawable.no_image);
					}
					// The showcase count comes from the database for this seminar id, and a null
					// result counts as zero.
					List<ShowcaseEntity> showcasesList = DBHelper.getInstance(context).getShowcasesBySeminarId(seminarObject.getId());
					int showcasesCount = 0;
					if (showcasesList != null){
						showcasesCount = showcasesList.size();
					}

					holder.showcases.setText(String.valueOf(showcasesCount));
					break;
			}


		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		SeminarObject item = getItem(position);
		// The empty-state row, the banner row and blocked seminars cannot be clicked.
		return (item != null && !item.getId().equals("Banner") && !item.isBlocked());
	}

	@Override
	public int getViewTypeCount() {
		// Presentation and blocked-info rows. The empty-state row reports the ignored type, which ListView
		// treats as ignored and does not recycle.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		SeminarObject item = getItem(position);
		// A null item is the empty-state row, which gets the ignored type so it is never recycled
		// into other rows.
		return item == null ? AdapterView.ITEM_VIEW_TYPE_IGNORE : (
				item.getId().equals("Banner") ? ITEM_BLOCKED_INFO : ITEM_PRESENTATION
		);
	}

	/**
	 * Returns oldPosition when it still holds the seminar with this id and otherwise searches by
	 * id. For example, after an insert at 0, position 2 holds another seminar, so the search
	 * returns 3.
	 */
	private int validatedPosition(int oldPosition, String id){
		// A position past the end of a shrunk list falls back to the id lookup too.
		if (oldPosition >= seminars.size() || !id.equals(seminars.get(oldPosition).getId())){
			return getPositionById(id);
		}
		return oldPosition;
	}

	public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener){
		this.listener = onMenuClickListener;
	}

	public interface OnMenuClickListener{
		void onMenuClick(View v, int position);
	}

	/**
	 * Caches a presentation row's child views, and is attached to the row as its tag.
	 */
	class ViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView date;
		TextView slides;
		TextView showcases;
		TextView onAirLabel;

		CircularProgressView mProgressBar;

		View onAirIndicator;
		View menu;
	}
}
