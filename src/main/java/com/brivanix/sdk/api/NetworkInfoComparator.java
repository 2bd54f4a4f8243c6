/*
 * Orders DmNetworkInfo objects by display name using the collation rules for Locale.CHINA, with
 * null entries placed before non-null ones.
 */
package com.brivanix.sdk.api;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

class NetworkInfoComparator implements Comparator {
    NetworkInfoComparator() {
    }

    public int compare(Object left, Object right) {
        if (left == null && right == null) {
            return 0;
        } else if (left == null) {
            return -1;
        } else if (right == null) {
            return 1;
        } else {
            // Non-null arguments of any other type throw ClassCastException here.
            DmNetworkInfo leftInfo = (DmNetworkInfo) left;
            DmNetworkInfo rightInfo = (DmNetworkInfo) right;
            // A new collator is obtained on every comparison.
            Collator collator = Collator.getInstance(Locale.CHINA);
            String leftName = leftInfo.getDisplayName();
            String rightName = rightInfo.getDisplayName();
            return collator.compare(leftName, rightName);
        }
    }
}
