/*
 * Lists audience members in a RecyclerView, or a single placeholder row with a "no audience yet"
 * message when the list is empty. getItemCount and getItemViewType both derive from the data size.
 * An empty list gives one row of the placeholder type, and a non-empty list gives one item row per
 * member. Each member row shows a name, a description and a photo loaded from a valid URL. Its
 * menu button appears only when the member has a valid profile link, and taps on it reach the
 * AudienceListItemListener with the row's adapter position.
 */
package com.lordetra.android.presentain.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.objects.AudienceMember;
import com.lordetra.android.presentainapp.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AudienceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are distinct view type ids, and the placeholder type is used only when the whole list
     * is empty.
     */
    private static int ITEM_TYPE_PLACEHOLDER = 1;
    private static int ITEM_TYPE_ITEM = 2;
    /**
     * The adapter keeps the list passed to the constructor, not a copy. It must not be null, since
     * getItemCount calls size on it.
     */
    private List<AudienceMember> mData;
    private AudienceListItemListener mListItemListener;

    public AudienceAdapter(List<AudienceMember> data) {
        mData = data;
    }

    private List<AudienceMember> dataSet() {
        return mData;
    }

    public AudienceListItemListener getListItemListener() {
        return mListItemListener;
    }

    public void setListItemListener(AudienceListItemListener listItemListener) {
        mListItemListener = listItemListener;
    }

    @Override
    public int getItemCount() {
        int count = dataSet().size();
        // An empty list still reports one row so the placeholder can be shown: 0 members gives a
        // count of 1, and 3 members gives 3.
        if (count == 0) {
            count = 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty, not on position, so all rows share
        // one type at any moment.
        return dataSet().size() == 0 ? ITEM_TYPE_PLACEHOLDER : ITEM_TYPE_ITEM;
    }

    public AudienceMember getItem(int position) {
        // Returns null for the placeholder row, which has no member behind its position 0.
        return getItemViewType(position) == ITEM_TYPE_ITEM ? dataSet().get(position) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        // Any other view type leaves holder null.
        if (viewType == ITEM_TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_audience, parent, false);
            holder = new ItemViewHolder(itemView);

        } else if (viewType == ITEM_TYPE_PLACEHOLDER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_audience_placeholder, parent, false);
            holder = new PlaceholderViewHolder(itemView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder aHolder, int position) {

        if (aHolder instanceof AudienceAdapter.ItemViewHolder) {
            ItemViewHolder holder = (ItemViewHolder) aHolder;
            AudienceMember member = getItem(position);

            holder.mNameLabel.setText(member.getName());
            holder.mDescriptionLabel.setText(member.getDescription());

            String photoUrl = member.getPhotoUrl();
            // A missing or invalid photo URL falls back to the default icon, and setting it
            // explicitly also replaces any image left from a recycled row.
            if (photoUrl != null && Util.isValidUrl(photoUrl)) {
                Util.loadImageInto(holder.mUserImageView, photoUrl, R.drawable.ic_photo_icon);
            } else {
                holder.mUserImageView.setImageResource(R.drawable.ic_photo_icon);
            }

            String profileLink = member.getProfileLink();
            // The menu button is shown only for members with a valid profile link; otherwise GONE
            // removes it from the layout.
            if (profileLink != null && Util.isValidUrl(profileLink)) {
                holder.mMenuButton.setVisibility(View.VISIBLE);
            } else {
                holder.mMenuButton.setVisibility(View.GONE);
            }

        } else if (aHolder instanceof AudienceAdapter.PlaceholderViewHolder) {

            PlaceholderViewHolder holder = (PlaceholderViewHolder) aHolder;
            holder.messageView.setText(R.string.audience_no_audience_yet);
        }
    }

    public interface AudienceListItemListener {
        void onMenuTapped(View view, int position);
    }

    /**
     * An inner, non-static class, so its click handler can read the adapter's current listener.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        CircleImageView mUserImageView;
        TextView mNameLabel;
        TextView mDescriptionLabel;
        View mMenuButton;

        ItemViewHolder(View itemView) {
            super(itemView);

            mUserImageView = itemView.findViewById(R.id.user_image_view);
            mNameLabel = itemView.findViewById(R.id.name_label);
            mDescriptionLabel = itemView.findViewById(R.id.description_label);
            mMenuButton = itemView.findViewById(R.id.item_menu);
            // The click listener is attached once per holder, and the position is resolved later
            // from getAdapterPosition rather than captured here.
            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuTapped(v);
                }
            });
        }

        private void onMenuTapped(View view) {
            // With no listener set, taps are ignored.
            if (mListItemListener != null) {
                int position = getAdapterPosition();
                mListItemListener.onMenuTapped(view, position);
            }
        }
    }

    private class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        TextView messageView;

        PlaceholderViewHolder(View itemView) {
            super(itemView);

            messageView = itemView.findViewById(R.id.empty_view_message);
        }
    }
}
