/*
 * Lists user bill categories as rows with an icon and a name; tapping a row starts
 * AddUserBillActivity with that category through its start intent. replaceBills either replaces or
 * extends the adapter's own list, then refreshes the whole list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.jz.AddUserBillActivity;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.List;

public class UserBillAdapter extends RecyclerView.Adapter<UserBillAdapter.UserBillViewHolder> {

    private Context context;
    private List<UserBill> bills = new ArrayList<>();

    public UserBillAdapter(Context context) {
        this.context = context;
    }

    /**
     * Null input changes nothing; append keeps the current rows and adds the new ones after them.
     */
    public void replaceBills(List<UserBill> newData,boolean append) {
        if(newData != null) {
            if(!append){
                bills.clear();
            }
            bills.addAll(newData);
            // Refreshes every row even for an append, so no insert animation runs.
            notifyDataSetChanged();
        }
    }

    @Override
    public UserBillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_userbill_list_modify,parent, false);
        // The listener reads the holder's position at tap time instead of capturing it now,
        // because the same holder is rebound to other bills as the list scrolls.
        final UserBillViewHolder holder = new UserBillViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // getAdapterPosition gives -1 (NO_POSITION) when the holder is not bound to an
                // item, for example while it is being removed; such taps are ignored.
                if(position >= 0) {
                    UserBill userBill = bills.get(position);
                    Intent data = AddUserBillActivity.getStartIntent(context,userBill);
                    context.startActivity(data);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(UserBillViewHolder holder, int position) {
        UserBill b = bills.get(position);
        holder.icon.setImageName(b.getIcon(),b.getColor());
        holder.nameView.setText(b.getName());
    }

    @Override
    public int getItemCount() {
        return bills.size();
    }

    /**
     * Finds the icon and name views once per holder so binding only sets data.
     */
    static class UserBillViewHolder extends RecyclerView.ViewHolder {

        JZImageView icon;
        TextView nameView;

        public UserBillViewHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.type_icon);
            nameView = (TextView) itemView.findViewById(R.id.type_name);
        }
    }
}
