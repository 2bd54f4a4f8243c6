/*
 * Shows transfer progress on the old phone and hands over to the finished screen. The host
 * activity calls onProgress, which writes a plural-aware status line and feeds the percentage to a
 * 0 to 100 bar; onTransferFinished fills the bar, shows the finish text and replaces the screen in
 * fragment_container with TransferredFragment. The activity reference is taken in onCreate, but
 * the views are only looked up in onViewCreated, so progress and finish calls rely on the view
 * already existing. State changes only refresh the two phone names.
 */
package com.mitara.mover.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitara.mover.R;
import com.mitara.mover.backup.AppLog;
import com.mitara.mover.backup.MoverUtils;
import com.mitara.mover.transfer.ProgressListener;

/**
 * Progress screen on the old phone. It is registered with the host activity as both state and
 * progress listener from onCreate until onDestroyView.
 */
public class OldPhoneTransferringFragment extends Fragment implements ProgressListener, StateListener {
    private static final String TAG = "OldPhoneTransferringFragment";
    TextView percentageTimeView;
    private ProgressBar progressBar;
    private OldPhoneTransferActivity activity;

    private TextView leftPhoneText, rightPhoneText;

    /**
     * Views are null between onCreate, where this is registered as state listener, and
     * onViewCreated, so an early state change is skipped here and picked up by the call in
     * onViewCreated.
     */
    private void updateDeviceNames(){
        AppLog.debugWithTag(TAG, "setName() returned ");
        if (leftPhoneText != null && rightPhoneText != null) {
            leftPhoneText.setText(activity.getDeviceName());
            rightPhoneText.setText(activity.getPeerName());
        }
    }

    @Override
    public void onStateChanged() {
        AppLog.debugWithTag(TAG, "setName() returned ");
        updateDeviceNames();
    }



    @Override
    public void onProgress(long progress, long total, String label, int percentage, long timeLeft) {
        AppLog.debugWithTag(TAG,
                "onTransfer() called with progress = [" + progress + "], total = [" + total
                        + "], label = [" + label + "], percentage = [" + percentage
                        + "], timeLeft = [" + timeLeft + "]");
        // The group label is shortened with a limit of 10 before it goes into the status line.
        String actualGroupTitle = MoverUtils.truncateWithEllipsis(label, 10);
        // The plural form is chosen by progress cast to int, which is also the first format
        // argument; total goes in as a String and the short label third. Example: progress 3,
        // total 20 gives the plural form for 3 with arguments 3, "20" and the label.
        String progressText = getResources()
                .getQuantityString(R.plurals.desc_progress, (int) progress, (int) progress,
                        String.valueOf(total), actualGroupTitle);

        percentageTimeView.setText(progressText);
        // The percentage is used as is, since the bar's max is set to 100 in onViewCreated.
        progressBar.setProgress(percentage);
    }

    @Override
    public void onTransferStarted() {

    }

    @Override
    public void onTransferFinished() {
        // The bar is forced to full and the finish text shown, whatever percentage was last
        // reported.
        progressBar.setProgress(100);
        percentageTimeView.setText(R.string.finish);

        TransferredFragment transferredFragment = new TransferredFragment();
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.fragment_container, transferredFragment);
        // Unlike commit(), this does not throw if the activity has already saved its state, but
        // the replacement may then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.debugWithTag(TAG, "onCreate");

        // Throws ClassCastException if the host is not an OldPhoneTransferActivity.
        activity = (OldPhoneTransferActivity) getActivity();
        activity.setStateListener(this);
        activity.setProgressListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.old_phone_fragment_transferring, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AppLog.debugWithTag(TAG, "onDestroyView");
        // Both listeners are cleared as the view goes, before a fragment that replaces this one
        // registers; onDetach can come later, once the exit animation ends.
        activity.setStateListener(null);
        activity.setProgressListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // A max of 100 lets onProgress pass its percentage straight to the bar.
        progressBar.setMax(100);
        percentageTimeView = (TextView) view.findViewById(R.id.tv_percentage_time);
        leftPhoneText = (TextView) view.findViewById(R.id.tv_left_phone);
        rightPhoneText = (TextView) view.findViewById(R.id.tv_right_phone);

        updateDeviceNames();

        ImageView imageView = (ImageView) view.findViewById(R.id.iv_car);
        // Assumes the car image's drawable is an AnimationDrawable; start() runs its frames while
        // this screen shows.
        AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
        drawable.start();
    }
}
