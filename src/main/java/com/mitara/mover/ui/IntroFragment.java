/*
 * First screen on the old phone. Its operation button starts the hotspot through the host
 * activity, but only when free storage reaches a fixed byte threshold. Otherwise a dialog shows
 * that threshold in readable units and nothing is started.
 */
package com.mitara.mover.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitara.mover.R;
import com.mitara.mover.backup.StorageUtils;

public class IntroFragment extends Fragment implements View.OnClickListener {
    private OldPhoneActivity activity;

    /**
     * Check if there is enough storage space.
     * @return true if there is enough storage space.
     */
    private boolean hasEnoughStorage() {
        // The same byte count is formatted into the low-storage dialog, so the two must change
        // together; an amount exactly equal to it counts as enough.
        return StorageUtils.getAvailableBytes() >= 52428800L;
    }

    private void showLowStorageDialog() {
        String desc = String.format(getString(R.string.low_storage_for_manifest),
                Formatter.formatFileSize(getActivity(), 52428800L));
        // The dialog can't be cancelled, so only the confirm button closes it; that button has no
        // listener, and the user can then tap the operation button again.
        new AlertDialog.Builder(getActivity()).setCancelable(false)
                .setTitle(R.string.alert).setMessage(desc)
                .setNegativeButton(R.string.conform, null).show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.operation_btn) {
            if (hasEnoughStorage()) {
                activity.startHotspot(false);
            } else {
                showLowStorageDialog();
            }
        }
    }

    /****************
     * Fragment life cycle
     ****************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the host must be an OldPhoneActivity, or this cast throws.
        activity = (OldPhoneActivity) IntroFragment.this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.old_phone_intro_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        OperateButton btn = (OperateButton) view.findViewById(R.id.operation_btn);
        btn.setOnClickListener(this);
    }
}
