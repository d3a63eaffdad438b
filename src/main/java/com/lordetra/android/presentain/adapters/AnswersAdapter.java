/*
 * Binds each answer of a poll entity to a RecyclerView row that shows the answer text and its
 * count. onCreateViewHolder wires the row's menu icon once per holder and forwards taps to the
 * registered listener with the holder's current adapter position. onBindViewHolder fills the row
 * from the answer at that position. The poll is read on every bind and count, and setQuestion
 * swaps it without notifying the view, so the caller must request a refresh.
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

import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.objects.Answer;
import com.lordetra.android.presentainapp.R;

public class AnswersAdapter extends RecyclerView.Adapter<AnswersAdapter.AnswerViewHolder> {

	private static final int VIEW_TYPE_ANSWER = 1;
	public PollEntity question;
	public OnItemClickListener listener;
	public Context context;

	public AnswersAdapter(Context ctx, PollEntity question) {
		this.question = question;
		this.context = ctx;
	}
	@Override
	public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Stays null for any view type other than VIEW_TYPE_ANSWER, but getItemViewType only ever
		// returns that type.
		AnswerViewHolder holder = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		switch (viewType) {
			case VIEW_TYPE_ANSWER:
				holder = new AnswerViewHolder(inflater.inflate(R.layout.list_item_answer, parent, false));
				// The listener reads getAdapterPosition at click time instead of capturing a
				// position, so it stays correct after the holder is rebound to another row.
				final AnswerViewHolder clickedHolder = holder;
				holder.ivMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(listener != null) {
							listener.onItemMenu(clickedHolder.ivMenu, clickedHolder.getAdapterPosition());
						}
					}
				});
				// The tint is applied once per holder because every row uses the same colour.
				holder.iconAnswered.setColorFilter(ContextCompat.getColor(context,R.color.menu_default));

				break;
		}
		return holder;
	}
	@Override
	public void onBindViewHolder(AnswerViewHolder holder, int position) {
		int itemViewType = getItemViewType(position);
		switch (itemViewType) {
			case VIEW_TYPE_ANSWER:
				// The position indexes the answers list directly, which matches getItemCount
				// reporting that list's size.
				Answer answer = question.getAnswers().get(position);
				holder.container.setVisibility(View.VISIBLE);
				holder.tvAnswerTitle.setText(answer.getAnswer());
				holder.tvAnswersCount.setText(String.valueOf(answer.getAnswersCount()));
				// The menu is shown for polls that support predefined answers and otherwise hidden
				// with GONE, so it takes no space in the row.
				holder.setMenuButtonVisible(question.supportsPredefinedAnswers());
				break;
		}
	}
	@Override
	public int getItemViewType(int position) {
		return VIEW_TYPE_ANSWER;
	}
	public void setQuestion(PollEntity question){
		this.question = question;
	}
	@Override
	public int getItemCount() {
		// A null poll or a null answer list yields zero rows instead of an exception.
		return question != null && question.getAnswers() != null ?
				question.getAnswers().size() : 0;
	}
	public static class AnswerViewHolder  extends RecyclerView.ViewHolder{
		TextView  tvAnswerTitle, tvAnswersCount;
		ImageView iconAnswered;
		View ivMenu;
		View container;

		AnswerViewHolder(View itemView) {
			super(itemView);
			tvAnswerTitle = (TextView) itemView.findViewById(R.id.answer_title);
			tvAnswersCount = (TextView) itemView.findViewById(R.id.title_3_data);
			ivMenu = itemView.findViewById(R.id.answer_menu);
			container = itemView.findViewById(R.id.answer_item_container);
			iconAnswered = (ImageView) itemView.findViewById(R.id.title_3);
		}

		void setMenuButtonVisible(boolean on) {
			ivMenu.setVisibility(on ? View.VISIBLE : View.GONE);
		}
	}
	public interface OnItemClickListener{
		void onItemMenu(View v, int position);
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		this.listener = listener;
	}
}
