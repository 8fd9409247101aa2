/*
 * Backs a ViewPager with a new ImageView for each page, showing the drawable id at that index of
 * imageResIds. The view itself is the page key: isViewFromObject is an identity check, and
 * destroyItem removes that same view. imageResIds starts empty, which gives zero pages until it is
 * replaced.
 */
package com.pellevex.smartpaper.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page per drawable in imageResIds, each an ImageView.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final Context context;
    public int[] imageResIds = new int[0];

    public ImagePagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return imageResIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // FIT_CENTER scales the drawable to fit inside the page and keeps its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(imageResIds[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
