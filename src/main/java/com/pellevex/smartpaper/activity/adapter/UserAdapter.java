/*
 * Lists users with their email and full name and lets each row be toggled on or off as a
 * multi-selection. The selected state lives in each UserItem's select flag rather than in the
 * adapter, so it survives row recycling and the caller can read the choices back from the same
 * list it passed in. There is no listener: a tap changes the flag and the row background directly.
 */
package com.pellevex.smartpaper.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.network.UserItem;

import java.util.List;

/**
 * Adapter listing users whose selection is toggled on click
 */
public class UserAdapter extends RecyclerView.Adapter {

    private List<UserItem> users;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserViewHolder contactViewHolder = (UserViewHolder) holder;
        bindItem(contactViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public UserAdapter(List<UserItem> users) {
        this.users = users;
    }

    public UserViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wb_session_perm_user_item, parent, false);
        return new UserViewHolder(v);
    }

    /**
     * Binding sets the email and name text and the background from select; the click handler
     * toggles select and changes the background.
     */
    public void bindItem(UserViewHolder holder, final int position) {
        String email = users.get(position).email;
        holder.nameView.setText(email);
        // The names are joined with one space, and string concatenation turns a null part into
        // "null".
        String status = users.get(position).firstname + " " + users.get(position).lastname;
        holder.statusView.setText(status);
        // Painting both states here keeps a recycled holder from showing the previous user's
        // selection.
        holder.itemView.setBackgroundResource(users.get(position).select
                ? R.color.highlighted_text_material_light : R.color.white);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the tapped row view, so repainting it draws what bindItem would draw from
                // the new flag, without a full rebind.
                if(!users.get(position).select) {
                    users.get(position).select = true;
                    v.setBackgroundResource(R.color.highlighted_text_material_light);
                } else {
                    users.get(position).select = false;
                    v.setBackgroundResource(R.color.white);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView statusView;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.user_name_item);
            statusView = (TextView) itemView.findViewById(R.id.user_status_item);
        }
    }
}
