/*
 * Shown on the old phone while the other side chooses items. It registers as both listeners in
 * onCreate; a state change refreshes the two phone names, and the start of a transfer asks the
 * activity to show its transferring screen. When its view is created it sets the back button to
 * CANCEL.
 */
package com.mitara.mover.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitara.mover.R;
import com.mitara.mover.backup.AppLog;
import com.mitara.mover.backup.ExitChoice;
import com.mitara.mover.transfer.ProgressListener;

/**
 * Shown while the peer picks items. Only the start acts, handing over to the activity's
 * transferring screen; progress and finish are ignored.
 */
public class WaitForItemSelectionFragment extends Fragment implements ProgressListener, StateListener {
        /**
         * Set in onCreate and used by every callback below.
         */
        private OldPhoneTransferActivity activity;


    private TextView leftPhoneText, rightPhoneText;

    /**
     * Guards against a state change arriving after registration in onCreate but before
     * onViewCreated has found the name views.
     */
    private void updateNames() {
        if (leftPhoneText != null && rightPhoneText != null) {
            leftPhoneText.setText(activity.getDeviceName());
            rightPhoneText.setText(activity.getPeerName());
        }
    }

    @Override
    public void onStateChanged() {
        updateNames();
    }


    @Override
    public void onProgress(long progress, long total, String label, int percentage, long timeLeft) {}

    @Override
    public void onTransferStarted() {

        // Only asks the activity to switch screens; this fragment does nothing further on start.
        activity.showTransferringFragment();
    }

    @Override
    public void onTransferFinished() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (OldPhoneTransferActivity) getActivity();
        // Both listeners point here. onDetach clears only the state listener, so the progress
        // listener stays set until something replaces it.
        activity.setStateListener(this);
        activity.setProgressListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wait_for_item_selection, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLog.debugWithTag("WaitForItemSelectionFragment", "onDetach");
        activity.setStateListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The back button is set to CANCEL each time this view is created.
        activity.updateBackButton(ExitChoice.CANCEL);

        leftPhoneText = (TextView)view.findViewById(R.id.tv_left_phone);
        rightPhoneText = (TextView)view.findViewById(R.id.tv_right_phone);

        // Fills in names that were skipped by the null guard if state changed before the view
        // existed.
        updateNames();
    }
}
