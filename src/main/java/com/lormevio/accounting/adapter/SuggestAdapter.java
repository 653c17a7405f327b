/*
 * Shows a feedback conversation as a RecyclerView list with three kinds of row: date headers, the
 * user's own messages with the user's avatar, and server replies. getItemViewType maps each item's
 * class to 0, 1 or 2. buildViewHolder inflates the matching layout, and bindHolder fills only the
 * view that layout uses. Items are replaced as a whole from a Set, and avatars are loaded with
 * Picasso as circles.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SuggestCalendarData;
import com.lormevio.accounting.data.SuggestClientData;
import com.lormevio.accounting.data.SuggestData;
import com.lormevio.accounting.data.SuggestServerData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.ImageTransforms;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SuggestAdapter extends RecyclerView.Adapter {

    private List<SuggestData> items = new ArrayList<>();
    private final Context context;

    public SuggestAdapter(Context context) {
        this.context = context;
    }

    public void setItems(Set<SuggestData> datas) {
        // Rows appear in whatever order the given Set iterates.
        items.clear();
        for (SuggestData data : datas) {
            items.add(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SuggestViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Items must be one of the three kinds. Any other SuggestData gives -1, and
        // buildViewHolder inflates no layout for it.
        return items.get(position) instanceof SuggestCalendarData ? 0 :
                items.get(position) instanceof SuggestClientData ? 1 :
                        items.get(position) instanceof SuggestServerData ? 2 : -1;
    }

    public SuggestViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(context).inflate(R.layout.item_suggest_calendar, parent, false);
                break;
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.item_suggest_client, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(context).inflate(R.layout.item_suggest_server, parent, false);
                break;
        }
        // Holder fields whose ids are not in the inflated layout are null, e.g. dateView for a
        // client row.
        SuggestViewHolder holder = new SuggestViewHolder(view);
        return holder;
    }

    public void bindHolder(SuggestViewHolder holder, int position) {
        // Switches on the holder's type, so each case touches only the field that its layout
        // provides.
        switch (holder.getItemViewType()) {
            case 0:
                SuggestCalendarData calendarData = (SuggestCalendarData) items.get(position);
                holder.dateView.setText(calendarData.getStrDate());
                break;
            case 1:
                SuggestClientData clientData = (SuggestClientData) items.get(position);
                holder.contentView.setText(clientData.getContent());
                loadUserHead(holder.headView);
                break;
            case 2:
                SuggestServerData serverData = (SuggestServerData) items.get(position);
                holder.contentView.setText(serverData.getContent());
                break;
        }

    }

    private void loadUserHead(JZImageView headView) {
        User user = JZApp.getCurrentUser();
        // An empty icon path shows the default avatar instead of loading anything.
        if (TextUtils.isEmpty(user.getIcon())) {
            headView.setImageResource(R.drawable.nic_touxiang);
        } else {
            String iconUrl = user.getIcon();
            // Paths not starting with "http", a check that also covers https, are treated as
            // relative and get the image base URL in front, e.g. "a/b.png" becomes base +
            // "a/b.png".
            if (!iconUrl.startsWith("http")) {
                iconUrl = ApiUrls.getImageBaseUrl() + iconUrl;
            }
            // The callback holds the view only weakly, so a pending load does not keep a detached
            // view alive.
            final WeakReference<JZImageView> weakReference = new WeakReference<JZImageView>(headView);
            Picasso.with(context).load(Uri.parse(iconUrl)).placeholder(R.drawable.nic_touxiang).transform(new ImageTransforms.CircleTransform2()).fit().into(headView, new Callback() {
                @Override
                public void onSuccess() {
                    if (weakReference.get() != null) {
                        // The white stroke is added only after the circular image has loaded.
                        weakReference.get().setStroke(Color.WHITE);
                    }
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    public class SuggestViewHolder extends RecyclerView.ViewHolder {

        private TextView dateView;
        private TextView contentView;
        private JZImageView headView;

        /**
         * Each of the three layouts holds only some of these ids, so the others are left null.
         */
        public SuggestViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.tv_calendar);
            contentView = (TextView) itemView.findViewById(R.id.content);
            headView = (JZImageView) itemView.findViewById(R.id.user_head);
        }
    }
}
