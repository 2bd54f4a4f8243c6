/*
 * Holds the text and image views of one icon item, looked up once so callers can reuse them; index
 * stays 0 until a caller sets it.
 */
package com.mitara.mover.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitara.mover.R;

class IconViewHolder {
    public int index;
    public TextView textView;
    public ImageView imageView;

    public IconViewHolder(View view) {
        textView = (TextView) view.findViewById(R.id.icon_text);
        imageView = (ImageView) view.findViewById(R.id.icon_image);
    }
}
