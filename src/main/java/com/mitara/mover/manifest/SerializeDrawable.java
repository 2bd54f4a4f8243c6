/*
 * Wraps a Drawable so its image can be taken as a Bitmap for serialization: null when there is no
 * drawable, the existing bitmap of a BitmapDrawable, and a conversion through DrawableUtils for
 * any other kind.
 */
package com.mitara.mover.manifest;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mitara.mover.backup.DrawableUtils;

public class SerializeDrawable {


    private final Drawable mDrawable;

    public SerializeDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    public Bitmap getBitmap() {
        if (mDrawable == null) {
            return null;
        }
        if (mDrawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) mDrawable).getBitmap();
        }
        return DrawableUtils.toBitmap(mDrawable);
    }


}
