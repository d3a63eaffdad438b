/*
 * Feeds a ListView from a PollsCollection, producing one of three row layouts: a question row with
 * counts and an overflow menu, an info row with an upgrade button for the entry whose id is
 * "Banner", or a single placeholder row when the collection is null or empty. getCount, getItem,
 * getItemViewType and isEnabled share the same null-or-empty test, so the placeholder counts as
 * one row with a null item and an ignored view type. The collection is swapped through
 * updateContent, and menu taps go to whatever OnMenuClickListener is set when the tap happens.
 */
package com.lordetra.android.presentain.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.helpers.InternetUtil;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.objects.PollsCollection;
import com.lordetra.android.presentainapp.R;

public class QuestionsAdapter extends BaseAdapter {
    /**
     * Returned by getPositionById when the collection is null, empty, or holds no matching id.
     */
    public static final int WRONG_POSITION = -1;
    /**
     * View type codes returned by getItemViewType; Android requires them to lie in
     * 0..getViewTypeCount()-1, here 0 and 1.
     */
    private static final int ITEM_QUESTION = 0;
    private static final int ITEM_BLOCKED_INFO = 1;
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * May be null; every accessor treats null the same as an empty collection.
     */
    private PollsCollection questions;

    /**
     * Optional; while null, menu taps are ignored.
     */
    private OnMenuClickListener listener;

    public QuestionsAdapter(Context context, PollsCollection questions) {
        this.context = context;
        this.questions = questions;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the collection reference and makes the attached list re-query count and rows;
     * passing null or an empty collection switches the list to the placeholder row.
     */
    public void updateContent(PollsCollection questions) {
        this.questions = questions;
        notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first index whose id equals questionId; for ids "a", "b", "b",
     * looking up "b" gives 1. A null questionId matches nothing and yields WRONG_POSITION.
     */
    public int getPositionById(String questionId) {
        int questionPosition = WRONG_POSITION;

        if (questions != null && questions.size() > 0) {
            for (int i = 0; i < questions.size(); i++) {
                if (questions.get(i).getId().equals(questionId)) {
                    questionPosition = i;
                    break;
                }
            }
        }

        return questionPosition;
    }


    @Override
    public PollEntity getItem(int position) {
        // For null or empty data every position maps to null, which getItemViewType and isEnabled
        // use to recognise the placeholder row.
        return questions != null && questions.size() > 0 ? questions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     *
     * @return the number of questions, or one row for the empty view
     */
    @Override
    public int getCount() {
        return questions != null && questions.size() > 0 ? questions.size() :  1;
    }

    @Override
    @SuppressWarnings("all")
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Placeholder branch: a fresh layout is inflated instead of reusing convertView, since
        // this row's type is ignored and the recycled view could belong to another layout.
        if (questions == null || questions.size() == 0 || !(questions.size() >= position)) {
            convertView = inflater.inflate(R.layout.empty_view, parent, false);

            TextView emptyMessage = (TextView) convertView.findViewById(R.id.empty_message);
            TextView titleEmptyMessage = (TextView) convertView.findViewById(R.id.title_empty_message);

            // The online check runs each time the row is built, so the title tells an offline
            // device apart from an account that simply has no questions.
            if (InternetUtil.getInstance(context).isOnline()) {
                titleEmptyMessage.setText(R.string.no_questions_yet);
            } else {
                titleEmptyMessage.setText(R.string.no_internet_connection);
            }

            // Only the title is shown in the placeholder.
            emptyMessage.setVisibility(View.GONE);
        } else {
            switch (getItemViewType(position)) {
                case ITEM_QUESTION:
                    final ViewHolder holder;

                    // Holder pattern: view lookups and icon tinting run only on first inflation;
                    // recycled rows reuse the holder stored in the view's tag.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_item_question, parent, false);

                        holder = new ViewHolder();
                        holder.title = (TextView) convertView.findViewById(R.id.question_title);
                        holder.started = (TextView) convertView.findViewById(R.id.question_started);
                        holder.answers = (TextView) convertView.findViewById(R.id.question_answers);
                        holder.audience = (TextView) convertView.findViewById(R.id.question_audience);
                        holder.menu = convertView.findViewById(R.id.item_menu);
                        holder.startedCount = (ImageView) convertView.findViewById(R.id.started_count);
                        holder.answersCount = (ImageView) convertView.findViewById(R.id.answered_count);

                        holder.startedCount.setColorFilter(ContextCompat.getColor(context, R.color.menu_default));
                        holder.answersCount.setColorFilter(ContextCompat.getColor(context, R.color.menu_default));

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    PollEntity pollEntity = questions.get(position);
                    // Blocked polls hide the menu, and isEnabled also disables their rows.
                    if(!pollEntity.isBlocked()) {
                        holder.menu.setVisibility(View.VISIBLE);
                        // The click listener is rebound on every bind so the captured position
                        // matches the row's current data; the listener field is read at click
                        // time, so one set after binding still receives taps.
                        holder.menu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onMenuClick(holder.menu, position);
                                }
                            }
                        });
                    } else {
                        holder.menu.setVisibility(View.GONE);
                    }

                    holder.title.setText(pollEntity.getTitle());
                    // Counts go through String.valueOf so setText receives text rather than a
                    // number, which its int overload would treat as a string resource id.
                    holder.started.setText(String.valueOf(pollEntity.getPollStarted()));
                    holder.answers.setText(String.valueOf(pollEntity.getTotalAnswers()));
                    break;

                case ITEM_BLOCKED_INFO:
                    // A recycled info row keeps its layout, so the texts and the click handler
                    // below are set again on each bind.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_item_blocked_info, parent, false);
                    }

                    TextView infoMsg = (TextView) convertView.findViewById(R.id.info_message);
                    TextView blockedMsg = (TextView) convertView.findViewById(R.id.blocked_message);

                    infoMsg.setText(R.string.blocked_polls_message);
                    blockedMsg.setText(R.string.blocked_questions);

                    Button upgrade = (Button) convertView.findViewById(R.id.btn_upgrade);
                    // Tapping the button calls Util.showUpgradePlanDialog with the adapter's
                    // context.
                    upgrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Util.showUpgradePlanDialog(context);
                        }
                    });
                    break;
            }
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled rows are the placeholder (null item), the "Banner" info row and blocked polls.
        PollEntity item = getItem(position);
        return item != null && !"Banner".equals(item.getId()) && !item.isBlocked();
    }

    @Override
    public int getViewTypeCount() {
        // Covers ITEM_QUESTION and ITEM_BLOCKED_INFO; the placeholder's ignored type is not
        // counted.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        PollEntity item = getItem(position);
        // The empty-view row's type is ignored, so it is never handed back as a recycled question
        // row.
        return item == null ? AdapterView.ITEM_VIEW_TYPE_IGNORE : "Banner".equals(item.getId()) ? ITEM_BLOCKED_INFO : ITEM_QUESTION;
    }

    /**
     * Caches a question row's child views so rebinding skips findViewById; kept as the row view's
     * tag.
     */
    class ViewHolder {
        TextView title;
        TextView started;
        TextView answers;
        TextView audience;
        View menu;

        ImageView startedCount;
        ImageView answersCount;
    }

    /**
     * May be called at any time, including with null to stop forwarding menu taps.
     */
    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the tapped menu view and the adapter position of its row.
     */
    public interface OnMenuClickListener {
        public void onMenuClick(View view, int position);
    }
}
