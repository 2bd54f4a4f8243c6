/*
 * Checks that each public int field in the widget and helper library holder classes equals the
 * field of the same name in the app's generated R class, by reflection. Each holder is paired with
 * one R nested type.
 */
package com.mitara.mover;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** The library holders name resource ids as numbers: each must equal the id aapt gives in R. */
public class ResourceIdsTest {

    /**
     * Walks the holder's public fields and compares each int value with R's field of the same
     * name. The assertion message names the holder and the field. A holder field with no namesake
     * in R is skipped, not failed.
     */
    private static void assertSame(Class<?> holder, Class<?> rType) throws Exception {
        for (Field f : holder.getFields()) {
            // Only int fields carry resource ids, so fields of any other type are passed over.
            if (f.getType() != int.class) {
                continue;
            }
            try {
                assertEquals(holder.getName() + "." + f.getName(), rType.getField(f.getName()).getInt(null), f.getInt(null));
            } catch (NoSuchFieldException notInR) {
                // names that nothing in the tree reads have no resource
            }
        }
    }

    @Test
    public void holdersMatchR() throws Exception {
        // Pairs are matched by kind: layouts with R.layout, view ids with R.id, strings with
        // R.string, and so on. A holder checked against the wrong kind would compare unrelated
        // numbers.
        assertSame(mitara.widget.LayoutIds.class, R.layout.class);
        assertSame(mitara.widget.ViewIds.class, R.id.class);
        assertSame(mitara.widget.DrawableIds.class, R.drawable.class);
        assertSame(mitara.widget.DimenIds.class, R.dimen.class);
        assertSame(mitara.widget.ColorIds.class, R.color.class);
        assertSame(mitara.widget.StyleIds.class, R.style.class);
        assertSame(com.draberen.feedbackhelper.LayoutIds.class, R.layout.class);
        assertSame(com.draberen.feedbackhelper.StringIds.class, R.string.class);
        assertSame(com.draberen.feedbackhelper.StyleIds.class, R.style.class);
        assertSame(com.draberen.feedbackhelper.AnimationIds.class, R.anim.class);
        assertSame(com.draberen.followus.StringIds.class, R.string.class);
        assertSame(com.draberen.followus.ViewIds.class, R.id.class);
        assertSame(com.draberen.update.UpdateStringRes.class, R.string.class);
    }
}
