/*
 * Lists sessions in a RecyclerView with name, author line and last-update time, highlights the
 * session in selectedSession and reports taps to an optional SessionSelectListener. A tap only
 * notifies the listener and leaves selectedSession unchanged, so moving the highlight is up to the
 * caller: it sets that public field and refreshes the adapter. Rows are created by
 * onCreateViewHolder and filled by bindItem through onBindViewHolder.
 */
package com.pellevex.smartpaper.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.network.SessionItem;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter that lists sessions and highlights the selected one
 */
public class SessionAdapter extends RecyclerView.Adapter {

    /**
     * One formatter shared by every instance, using the default locale. It gives an abbreviated
     * weekday, the day of the month, an abbreviated month, a four-digit year and 24-hour time,
     * followed by a trailing space.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm ");
    public SessionItem selectedSession;
    private List<SessionItem> sessions;
    private SessionSelectListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SessionViewHolder sessionViewHolder = (SessionViewHolder) holder;
        bindItem(sessionViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public SessionAdapter setListener(SessionSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public SessionAdapter(List<SessionItem> files) {
        this.sessions = files;
    }

    public SessionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wb_session_item, parent, false);
        return new SessionViewHolder(v);
    }

    public void bindItem(SessionViewHolder holder, final int position) {
        String name = sessions.get(position).sessionName;
        holder.sessionName.setText(name);
        // String.format writes a null argument as "null", so a missing first name gives "by: null"
        // followed by the last name.
        String author = String.format("by: %s %s", sessions.get(position).firstname, sessions.get(position).lastname);
        holder.sessionAuthor.setText(author);
        String date = dateFormat.format(sessions.get(position).updatedTime);
        holder.sessionDate.setText(date);
        // The captured position is the one from this bind, so the list must not change without the
        // adapter being notified.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSessionSelected(sessions.get(position));
                }
            }
        });
        // Rows are matched by sessionId, so a different SessionItem object with the same id is
        // still highlighted. sessionId must be non-null on every row that gets compared.
        if (selectedSession != null && sessions.get(position).sessionId.equals(selectedSession.sessionId)) {
            holder.itemView.setBackgroundResource(R.color.highlighted_text_material_light);
        } else {
            holder.itemView.setBackgroundResource(R.color.white);
        }
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    public static class SessionViewHolder extends RecyclerView.ViewHolder {

        public TextView sessionName;
        public TextView sessionDate;
        public TextView sessionAuthor;

        public SessionViewHolder(View itemView) {
            super(itemView);
            sessionName = (TextView) itemView.findViewById(R.id.session_name_item);
            sessionDate = (TextView) itemView.findViewById(R.id.session_date_item);
            sessionAuthor = (TextView) itemView.findViewById(R.id.session_author_item);
        }
    }

    public interface SessionSelectListener {
        void onSessionSelected(SessionItem item);
    }

}
