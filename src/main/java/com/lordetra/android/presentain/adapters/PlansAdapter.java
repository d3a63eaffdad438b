/*
 * Shows the plans of a plan subscription as RecyclerView rows with a title, a price, an optional
 * description and a checkmark on the subscription's current plan. Row taps go to the
 * OnItemClickListener with the plan looked up from the subscription at the holder's adapter
 * position at click time. The subscription is read on every count, bind and click. updateContent
 * replaces it and redraws every row.
 */
package com.lordetra.android.presentain.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetra.android.presentain.objects.Plan;
import com.lordetra.android.presentain.objects.PlanSubscription;
import com.lordetra.android.presentainapp.R;

public class PlansAdapter extends RecyclerView.Adapter<PlansAdapter.PlanViewHolder> {

	private static final int VIEW_TYPE_PLAN = 1;
	public PlanSubscription planSubscription;
	public OnItemClickListener listener;
	public Context context;

	public PlansAdapter(Context ctx, PlanSubscription planSubscription) {
		this.planSubscription = planSubscription;
		this.context = ctx;
	}
	@Override
	public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		PlanViewHolder holder = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		switch (viewType) {
			case VIEW_TYPE_PLAN:
				holder = new PlanViewHolder(inflater.inflate(R.layout.list_item_plan, parent, false));
				final PlanViewHolder clickedHolder = holder;
				clickedHolder.mView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(listener != null) {
							// getAdapterPosition is read at click time, so the plan passed on
							// matches the row this holder currently shows.
							listener.onClick(clickedHolder.mView, planSubscription.get(clickedHolder.getAdapterPosition()), clickedHolder.getAdapterPosition());
						}
					}
				});
				// The tint is applied once per holder because all checkmarks share it.
				holder.mCheckmark.setColorFilter(ContextCompat.getColor(context, R.color.app_blue));

				break;
		}
		return holder;
	}
	@Override
	public void onBindViewHolder(PlanViewHolder holder, int position) {
		int itemViewType = getItemViewType(position);
		switch (itemViewType) {
			case VIEW_TYPE_PLAN:
				Plan plan = planSubscription.get(position);
				holder.tvTitle.setText(plan.getTitle());
				holder.tvPrice.setText(plan.getPrice());
				// The current plan id must be non-null, since equals is called on it. INVISIBLE
				// keeps the checkmark's space, so rows line up whether or not they are the current
				// plan.
				if (planSubscription.getCurrentPlanId().equals(plan.getId()) ){
					holder.mCheckmark.setVisibility(View.VISIBLE);
				} else {
					holder.mCheckmark.setVisibility(View.INVISIBLE);
				}
				holder.tvDescription.setText(plan.getDescription());
				// The text is set first in either case, and a null description then hides the view
				// with GONE so the row shrinks.
				if (plan.getDescription() != null){
					holder.tvDescription.setVisibility(View.VISIBLE);
				} else {
					holder.tvDescription.setVisibility(View.GONE);
				}
				break;
		}
	}
	@Override
	public int getItemViewType(int position) {
		return VIEW_TYPE_PLAN;
	}

	@Override
	public int getItemCount() {
		// A null subscription counts as zero rows; otherwise the count is the subscription's size.
		return planSubscription != null && planSubscription.size() > 0  ?
				planSubscription.size() : 0;
	}
	public static class PlanViewHolder extends RecyclerView.ViewHolder{
		View mView;
		TextView  tvTitle, tvPrice, tvDescription;
		ImageView ivImg, mCheckmark;

		PlanViewHolder(View itemView) {
			super(itemView);
			mView = itemView.findViewById(R.id.plan_item);
			tvTitle = (TextView) itemView.findViewById(R.id.title_plan);
			tvPrice = (TextView) itemView.findViewById(R.id.price_plan);
			tvDescription = (TextView) itemView.findViewById(R.id.plan_description);
			ivImg = (ImageView) itemView.findViewById(R.id.icon_plan);
			mCheckmark = itemView.findViewById(R.id.check_mark);
		}
	}
	public interface OnItemClickListener{
		void onClick(View v, Plan plan, int position);
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		this.listener = listener;
	}
	/**
	 * notifyDataSetChanged rebinds all rows, since no per-item change is computed.
	 */
	public void updateContent( PlanSubscription planSubscription){
		this.planSubscription = planSubscription;
		this.notifyDataSetChanged();
	}

}
