/*
 * Trims fastjson output for logging. On CompositeManifestItem and ManifestItem objects it keeps
 * only the label, checked, transferred and type properties; values of any other object pass
 * through unchanged.
 */
package com.mitara.mover.manifest;

import com.alibaba.fastjson.serializer.ValueFilter;

import java.util.ArrayList;

public class ConciseSerializer implements ValueFilter {

    private ArrayList<String> mInterestedLabels = new ArrayList<>();

    public ConciseSerializer() {
        mInterestedLabels.add(CompositeManifestItem.LABEL);
        mInterestedLabels.add(CompositeManifestItem.CHECKED);
        mInterestedLabels.add(CompositeManifestItem.TRANSFERRED);
        mInterestedLabels.add("type");
    }

    @Override
    public Object process(Object object, String name, Object value) {
        if (object instanceof CompositeManifestItem) {
            if (!mInterestedLabels.contains(name)) {
                // A null result makes fastjson leave the property out.
                return null;
            }
        } else if (object instanceof ManifestItem) {
            if (!mInterestedLabels.contains(name)) {
                return null;
            }
        }
        return value;
    }
}
