/*
 * Screen shown after the link to the other phone drops, telling the user which phone was lost and
 * offering a button that closes the host activity. While started it is registered as the
 * activity's StateListener, so each peer-name change re-reads the name and rewrites the
 * description. The description is also filled once the view exists, since descView is null before
 * that.
 */
package com.mitara.mover.ui;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitara.mover.R;

public class ConnectionBrokenFragment extends Fragment implements StateListener {
    private TextView descView;
    OldPhoneTransferActivity activity;
    private String peerName;

    private void updateDesc() {
        // Until a peer name is known, a generic "other phone" string is used so the message is
        // never built from null.
        if (peerName == null) {
            peerName = getString(R.string.other_phone);
        }
        if (descView != null && peerName != null) {
            String newName = peerName;
            Configuration conf = ConnectionBrokenFragment.this.getResources().getConfiguration();
            String lang = conf.locale.getLanguage();
            // For English text only, whitespace around the name is trimmed before it goes into the
            // message.
            if (lang.startsWith("en")) {
                newName = newName.trim();
            }
            String desc = getString(R.string.fail_desc, newName);
            descView.setText(desc);
        }
    }

    @Override
    public void onStateChanged() {
        peerName = activity.getPeerName();
        updateDesc();
    }

    /****************
     * Fragment life cycle
     ****************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (OldPhoneTransferActivity) ConnectionBrokenFragment.this.getActivity();
        activity.hideBackButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection_broken, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart means a name the activity already knows is delivered at once, and
        // unregistering in onStop keeps callbacks from reaching a stopped fragment.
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
        descView = (TextView) view.findViewById(R.id.tvDesc);
        updateDesc();
        OperateButton okButton = (OperateButton) view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
}
