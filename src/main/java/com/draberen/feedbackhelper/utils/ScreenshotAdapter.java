/*
 * Holds up to five screenshot paths and feeds a grid that shows each one as a downscaled image,
 * with a trailing add cell while room is left. Two view types keep add cells and image cells from
 * being recycled into each other. Adding, clearing or swapping the list calls notifyDataSetChanged
 * so the grid redraws.
 */
package com.draberen.feedbackhelper.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draberen.feedbackhelper.LayoutIds;
import com.mitara.mover.R;

import java.util.ArrayList;

/**
 * The screenshots attached to a report, at most five, shown as a grid of images; null paths are
 * skipped. While there are fewer than five, an "add" cell (item null) follows them.
 */
public class ScreenshotAdapter extends BaseAdapter {

    private static final int MAX_SCREENSHOTS = 5;
    private final Context context;
    private ArrayList<String> screenshots = new ArrayList<String>();

    public ScreenshotAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the given list (the activity's) so that added screenshots show up in it too.
     */
    public void setScreenshots(ArrayList<String> screenshots) {
        // A null list keeps the current one, but the grid is still refreshed.
        if (screenshots != null) {
            this.screenshots = screenshots;
        }
        notifyDataSetChanged();
    }

    public void addScreenshot(String path) {
        if (path != null && screenshots.size() < MAX_SCREENSHOTS) {
            screenshots.add(path);
            notifyDataSetChanged();
        }
    }

    public boolean hasNoScreenshots() {
        return screenshots.isEmpty();
    }

    public void clearScreenshots() {
        screenshots.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: 3 paths give 4 cells, with the add cell at position 3; 5 paths give 5 cells and
        // no add cell, since min(6, 5) is 5.
        return Math.min(screenshots.size() + 1, MAX_SCREENSHOTS);
    }

    @Override
    public Object getItem(int position) {
        return position < screenshots.size() ? screenshots.get(position) : null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < screenshots.size() ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The add cell sits just past the last screenshot; it is reached only while fewer than
        // five are held.
        if (position == screenshots.size()) {
            return convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.grid_view_add_item, parent, false);
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(LayoutIds.grid_view_item, parent, false);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height to keep the grid's bitmaps small.
        options.inSampleSize = 4;
        ((ImageView) convertView).setImageBitmap(BitmapFactory.decodeFile(screenshots.get(position), options));
        return convertView;
    }
}
