/*
 * Serves as a fastjson value filter when writing and as the registered reader for
 * SerializeDrawable when parsing. The field name given to the constructor is used only by the
 * filter.
 */
package com.mitara.mover.manifest;

import android.graphics.Bitmap;
import android.util.Base64;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;

/**
 * Writes SerializeDrawable icons as Base64 PNG text. On read it skips the text and hands back
 * null, so parsed manifests carry no icons.
 */
public class DrawableValueSerializer implements ObjectDeserializer, ValueFilter {

    String mDrawableFieldName;

    public DrawableValueSerializer(String name) {
        mDrawableFieldName = name;
    }

    /***
     *
     * Bitmap转换成String
     *
     * @param bitmap
     * @return String
     */
    public static String convertIconToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT inserts line
        // breaks into the resulting text.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    private String drawableToString(SerializeDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        return bitmap != null ? convertIconToString(bitmap) : null;
    }

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // Consumes the value so the parser moves on to the next token; the parsed text is dropped.
        parser.parse();
        return null;
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }

    @Override
    public Object process(Object object, String name, Object value) {
        if (object != null) {
            // Only the configured property of a CompositeManifestItem is replaced. The incoming
            // value is ignored and the icon is fetched from the getter again, becoming Base64
            // text, or null when there is no icon or no bitmap.
            if (mDrawableFieldName.equals(name)) {
                if (object instanceof CompositeManifestItem) {
                    SerializeDrawable drawable = ((CompositeManifestItem) object).getIcon();
                    if (drawable != null) {
                        value = drawableToString(drawable);
                    } else {
                        value = null;
                    }
                }
            }
        }
        return value;
    }
}
