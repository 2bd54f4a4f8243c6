/*
 * Final screen after a transfer, showing this device's own name and a finish button. While started
 * it is registered as the activity's StateListener, and each notification rewrites the name, as
 * view creation also does. The finish button goes through the activity's back handling, so it ends
 * the session the same way the back key would.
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

public class TransferredFragment extends Fragment implements StateListener {
    private final String tag = getClass().getSimpleName();
    OldPhoneTransferActivity activity;
    private TextView nameView;

    private void updateName() {
        AppLog.debugWithTag(tag, "setName() returned ");
        // Notifications can arrive before the view exists; then nothing is written until
        // onViewCreated.
        if (null != nameView) {
            nameView.setText(activity.getDeviceName());
        }
    }

    @Override
    public void onStateChanged() {
        updateName();
    }

    /****************
     * Fragment life cycle
     ****************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (OldPhoneTransferActivity) TransferredFragment.this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_old_phone_transferred, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering triggers an immediate notification when the activity already knows the peer
        // name.
        activity.setStateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.setStateListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.hideBackButton();
        OperateButton btn = (OperateButton) view.findViewById(R.id.btn_finish);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        activity = (OldPhoneTransferActivity) TransferredFragment.this.getActivity();
        nameView = (TextView) view.findViewById(R.id.tv_the_phone);
        updateName();
    }
}
