/*
 * Lists the activities that accept a plain-text ACTION_SEND, keeps as many as the grid's columns
 * times rows allow, and shows each one's label and icon in a recycled cell. A tap reads the cell's
 * position from its holder, sends a fresh share intent to that exact activity and then dismisses
 * the dialog. The adapter holds no state besides the capped target list, fixed at construction.
 */
package com.mitara.mover.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mitara.mover.R;

import java.util.List;

/**
 * The apps that take shared text, at most maxGridColumns × maxGridRows of them. Tapping one sends
 * the share text to it and closes the dialog.
 */
public class ShareAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    private final Dialog dialog;
    private final PackageManager packageManager;
    private final List<ResolveInfo> targets;

    public ShareAdapter(Context context, Dialog dialog) {
        this.context = context;
        this.dialog = dialog;
        packageManager = context.getPackageManager();
        // The share intent is built here as well as in onClick, so the apps listed are exactly
        // those that can take the intent sent later.
        List<ResolveInfo> all = packageManager.queryIntentActivities(createShareIntent(), 0);
        int max = context.getResources().getInteger(R.integer.maxGridColumns)
                * context.getResources().getInteger(R.integer.maxGridRows);
        // With, say, 4 columns, 2 rows and 11 matching apps, max is 8 and only the first 8 are
        // kept; subList is a view backed by the queried list, not a copy.
        targets = all.size() > max ? all.subList(0, max) : all;
    }

    private Intent createShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
        return intent;
    }

    @Override
    public int getCount() {
        return targets.size();
    }

    @Override
    public Object getItem(int position) {
        return targets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.share_item, parent, false);
            holder = new IconViewHolder(convertView);
            convertView.setTag(holder);
            // The listener is set only when a cell is inflated; a recycled cell keeps it, so it is
            // never added twice.
            convertView.setOnClickListener(this);
        } else {
            holder = (IconViewHolder) convertView.getTag();
        }
        ResolveInfo info = targets.get(position);
        // The position is written on every bind, because a recycled cell's holder still carries
        // the index of the item it showed before.
        holder.index = position;
        holder.textView.setText(info.loadLabel(packageManager));
        holder.imageView.setImageDrawable(info.loadIcon(packageManager));
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The target is looked up again from the holder's index rather than captured when the cell
        // was bound, so a recycled cell launches the app it currently shows.
        ResolveInfo info = targets.get(((IconViewHolder) v.getTag()).index);
        Intent intent = createShareIntent();
        // Naming the package and activity makes the intent explicit, so it goes straight to the
        // tapped app instead of offering a chooser.
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        context.startActivity(intent);
        dialog.dismiss();
    }
}
