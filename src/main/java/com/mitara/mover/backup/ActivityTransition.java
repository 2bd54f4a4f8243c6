/*
 * Launches an activity with a pair of slide animation ids attached as an intent extra. When the
 * Context is an Activity, it also overrides the caller's own transition with the opposite slide.
 * If the device check in MoverUtils passes, the pair is looked up by name in the "mitara" resource
 * package; otherwise the app's bundled animations are used.
 */
package com.mitara.mover.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.mitara.mover.R;

public class ActivityTransition {

    public static void startSlideTransition(Context context, Intent intent) {
        // Request code -1 makes startActivityForResult deliver no result back.
        startSlideTransitionForResult(context, intent, -1);
    }

    public static void startSlideTransitionForResult(Context context, Intent intent, int requestCode) {
        final int enterResId;
        final int exitResId;
        if (MoverUtils.isSmartisanDevice()) {
            // Use the system's own slide animations
            Resources res = context.getResources();
            // getIdentifier returns 0 for a missing name, and that 0 is still sent in the extra.
            enterResId = res.getIdentifier("slide_in_from_left", "anim", "mitara");
            exitResId = res.getIdentifier("slide_out_to_right", "anim", "mitara");
        } else {
            enterResId = R.anim.slide_in_from_left;
            exitResId = R.anim.slide_out_to_right;
        }

        intent.putExtra("mitara.intent.extra.ANIM_RESOURCE_ID", new int[] { enterResId, exitResId });
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
            ((Activity) context).overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else {
            context.startActivity(intent);
        }
    }
}
