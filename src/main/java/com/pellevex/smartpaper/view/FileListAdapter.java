package com.pellevex.smartpaper.view;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.storage.FileEntry;

import java.text.DateFormat;
import java.util.List;

/**
 * The drawing grid: each item shows the thumbnail, the name and the modified date. A click on
 * the thumbnail and a click on the footer (name and date) go to separate listeners, read at click
 * time, so they may be set after the adapter is attached.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    public interface OnFileClickListener {
        void onFileClicked(FileEntry entry);
    }

    public interface OnFileFooterClickListener {
        void onFileFooterClicked(FileEntry entry);
    }

    private final List<FileEntry> entries;
    private int selectedPosition = RecyclerView.NO_POSITION;
    private OnFileClickListener thumbListener;
    private OnFileFooterClickListener footerListener;

    public FileListAdapter(List<FileEntry> entries) {
        this.entries = entries;
    }

    /** The item at this position is shown highlighted. */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setOnThumbClickListener(OnFileClickListener listener) {
        thumbListener = listener;
    }

    public void setOnFooterClickListener(OnFileFooterClickListener listener) {
        footerListener = listener;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wb_file_item, parent, false);
        return new FileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        final FileEntry entry = entries.get(position);
        holder.nameView.setText(entry.name);
        holder.dateView.setText(DateFormat.getDateTimeInstance().format(entry.modified));
        // A drawing never saved from the canvas has no thumbnail yet; decodeFile then gives null.
        holder.thumbView.setImageBitmap(BitmapFactory.decodeFile(entry.thumbnailPath));
        holder.itemView.setBackgroundResource(position == selectedPosition
                ? R.color.highlighted_text_material_light : R.color.white);

        holder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thumbListener != null) thumbListener.onFileClicked(entry);
            }
        });
        holder.footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (footerListener != null) footerListener.onFileFooterClicked(entry);
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public View footerView;
        public TextView nameView;
        public TextView dateView;

        public FileViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.file_thumb);
            footerView = itemView.findViewById(R.id.file_footer);
            nameView = (TextView) itemView.findViewById(R.id.file_name);
            dateView = (TextView) itemView.findViewById(R.id.file_date);
        }
    }
}
