/*
 * Lists files by name in a RecyclerView, highlights the one held in selectedFile and makes a
 * tapped row the new selection. A tap stores the item in selectedFile, passes it to the
 * FileSelectListener and then rebinds every row, so the old highlight is cleared and the new one
 * drawn in the same pass. The list is kept by reference, and selectedFile is public so a caller
 * can set the highlighted file directly before a refresh.
 */
package com.pellevex.smartpaper.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.network.FileItem;

import java.util.List;

/**
 * Adapter which displays file items and highlights the selected one
 */
public class FileAdapter extends RecyclerView.Adapter {

    /**
     * Compared with rows by name rather than by identity, so every row whose name equals this
     * item's name is highlighted.
     */
    public FileItem selectedFile;
    private List<FileItem> files;
    private FileSelectListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileViewHolder viewHolder = (FileViewHolder) holder;
        bindItem(viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Returns this so it can be chained onto the constructor. It has to be called before any row
     * is tapped, because the click handler calls the listener directly.
     */
    public FileAdapter setListener(FileSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public FileAdapter(List<FileItem> files) {
        this.files = files;
    }

    public FileViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wb_project_item, parent, false);
        return new FileViewHolder(v);
    }

    public void bindItem(FileViewHolder holder, final int position) {
        final String name = files.get(position).name;
        holder.nameView.setText(name);
        // Both branches set a background, so a recycled row never keeps the highlight of the item
        // it showed before.
        if(selectedFile != null && files.get(position).name.equals(selectedFile.name)) {
            holder.itemView.setBackgroundResource(R.color.highlighted_text_material_light);
        } else {
            holder.itemView.setBackgroundResource(R.color.white);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFile = files.get(position);
                listener.onFileSelected(files.get(position));
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView imageView;

        public FileViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.project_name_item);
            imageView = (ImageView) itemView.findViewById(R.id.project_image_item);
        }
    }

    public interface FileSelectListener {
        void onFileSelected(FileItem item);
    }
}
