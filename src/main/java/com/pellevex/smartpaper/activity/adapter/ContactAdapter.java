/*
 * Shows contacts in a RecyclerView, one row per ContactItem with its email and a status line, and
 * reports row taps to an optional ContactSelectListener. RecyclerView calls onCreateViewHolder,
 * which inflates a row and caches its two text views in a ContactViewHolder, then
 * onBindViewHolder, which fills that holder from the item at the given position. The constructor
 * stores the caller's list itself, so later changes to it appear only after the caller notifies
 * the adapter.
 */
package com.pellevex.smartpaper.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.network.ContactItem;
import com.torrolio.core.graphics.Palette;

import java.util.List;

/**
 * Adapter listing contacts with their request status
 */
public class ContactAdapter extends RecyclerView.Adapter {

    private List<ContactItem> contacts;
    /**
     * May stay null, in which case taps on a row do nothing.
     */
    private ContactSelectListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder sessionViewHolder = (ContactViewHolder) holder;
        bindItem(sessionViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void setListener(ContactSelectListener listener) {
        this.listener = listener;
    }

    public ContactAdapter(List<ContactItem> contacts) {
        this.contacts = contacts;
    }

    public ContactViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wb_user_item, parent, false);
        return new ContactViewHolder(v);
    }

    public void bindItem(ContactViewHolder holder, final int position) {
        String email = contacts.get(position).email;
        holder.nameView.setText(email);
        String status = contacts.get(position).status;
        // A status of "confirm" is swapped for a question as the displayed text, while "pending"
        // is shown unchanged.
        if(status.equals("confirm")) {
            holder.statusView.setTextColor(Palette.ORANGE.toArgb());
            status = "confirm friend request?";
        }
        else if(status.equals("pending")) {
            holder.statusView.setTextColor(Palette.BLACK.toArgb());
        } else {
            holder.itemView.setOnClickListener(null);
            holder.statusView.setTextColor(Palette.BLACK.toArgb());
        }
        // Each bind installs a fresh listener that captures this position, so a recycled row
        // reports the contact it now shows rather than the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onContactSelected(v, contacts.get(position));
                }
            }
        });
        // The colour applied to the status view below replaces whichever colour the branches above
        // set, so the text ends up ORANGE unless the name fallback switches it to BLUE.
        int color = Palette.ORANGE.toArgb();
        // Without a status, show the contact's full name instead
        if (status.isEmpty()) {
            // Both names must be non-null, otherwise the empty status stays and the status line is
            // blank. With first name "A" and last name "B" the line reads "A B".
            if(contacts.get(position).firstname != null && contacts.get(position).lastname != null) {
                status = contacts.get(position).firstname + " " + contacts.get(position).lastname;
                color = Palette.BLUE.toArgb();
            }
        }
        holder.statusView.setText(status);
        holder.statusView.setTextColor(color);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView statusView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.user_name_item);
            statusView = (TextView) itemView.findViewById(R.id.user_status_item);
        }

    }

    public interface ContactSelectListener {
        void onContactSelected(View view, ContactItem item);
    }

}
