/*
 * Binds a list of colours to swatch views, one per item, painting each swatch with the colour's
 * ARGB value. Each tap reports the bound colour through an optional listener, which can be set at
 * any time. The list is kept by reference, so the caller must notify the adapter after changing
 * it.
 */
package com.pellevex.smartpaper.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellevex.smartpaper.R;
import com.torrolio.core.graphics.Color;

import java.util.List;

/**
 * A strip of colour swatches. A tap on a swatch hands its colour to the listener.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.SwatchHolder> {

    public interface OnColorSelectedListener {
        void onColorSelected(Color color);
    }

    /**
     * getItemCount and onBindViewHolder both read it directly.
     */
    private List<Color> colors;
    private OnColorSelectedListener listener;

    public ColorAdapter(List<Color> colors) {
        this.colors = colors;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public SwatchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wb_color_item, parent, false);
        return new SwatchHolder(v);
    }

    @Override
    public void onBindViewHolder(SwatchHolder holder, int position) {
        // Captured for this bind, so a recycled holder gets a new click listener on each bind and
        // reports the colour at its current position.
        final Color color = colors.get(position);
        holder.swatch.setBackgroundColor(color.toArgb());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still receives it.
                if (listener != null) {
                    listener.onColorSelected(color);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    static class SwatchHolder extends RecyclerView.ViewHolder {
        View swatch;

        SwatchHolder(View itemView) {
            super(itemView);
            // The inflated item layout must contain this id; the background is painted on this
            // child, not on the whole item.
            swatch = itemView.findViewById(R.id.color_item_swatch);
        }
    }
}
