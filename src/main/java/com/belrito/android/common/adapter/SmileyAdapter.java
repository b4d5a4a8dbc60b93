/*
 * Supplies the cells of a smiley grid from a fixed array, with the position serving as both index
 * and id. Each cell is an ImageView sized from the smiley_bounds dimension and reused when the
 * grid recycles it. A smiley with no resolved drawable shows an empty cell instead of a stale
 * image.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belrito.android.common.chat.Smiley;

import org.belrito.android.R;

/**
 * Adapter of the smiley grid in the chat view: one image per smiley.
 */
public class SmileyAdapter extends BaseAdapter {

    private final Context context;
    private final Smiley[] smileys;
    private final int size;

    public SmileyAdapter(Context context, Smiley[] smileys) {
        this.context = context;
        this.smileys = smileys;
        // getDimension gives pixels as a float; the cast drops the fraction, e.g. 24.5 px becomes
        // 24.
        this.size = (int) context.getResources().getDimension(R.dimen.smiley_bounds);
    }

    @Override
    public int getCount() {
        return smileys.length;
    }

    @Override
    public Smiley getItem(int position) {
        return smileys[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image;
        // A recycled view is reused only if it is an ImageView; a new cell measures twice the
        // bound on each side, e.g. 48x48 px for a 24 px bound, and CENTER_INSIDE only shrinks
        // larger images, never enlarges them.
        if (convertView instanceof ImageView) {
            image = (ImageView) convertView;
        } else {
            image = new ImageView(context);
            image.setLayoutParams(new AbsListView.LayoutParams(size * 2, size * 2));
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        Smiley smiley = smileys[position];
        // 0 is not a valid resource id, so the image is cleared instead; otherwise a recycled cell
        // would keep the previous smiley's picture.
        if (smiley.getDrawableResId() != 0) {
            image.setImageResource(smiley.getDrawableResId());
        } else {
            image.setImageDrawable(null);
        }
        // The smiley's text is what accessibility services read for the cell.
        image.setContentDescription(smiley.getText());
        return image;
    }
}
