/*
 * Hosts the sending phone's transfer screens and links them to OldPhoneService. It binds the
 * service in onStart. Once connected, it registers itself as move listener, transfer callback and
 * status checker, and the main fragment as progress listener. Peer and handshake events from the
 * service then swap fragments into the container, and peer-name changes reach whichever fragment
 * registered as StateListener. A back press either finishes at once, disconnects and exits, or
 * opens a cancel dialog that pauses the transfer until the user decides.
 */
package com.mitara.mover.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.mitara.mover.BackupApp;
import com.mitara.mover.OldPhoneService;
import com.mitara.mover.R;
import com.mitara.mover.ServiceBinder;
import com.mitara.mover.TransferCallback;
import com.mitara.mover.backup.AppLog;
import com.mitara.mover.backup.ExitChoice;
import com.mitara.mover.backup.MoverUtils;
import com.mitara.mover.transfer.MoveListener;
import com.mitara.mover.transfer.ProgressListener;
import com.mitara.mover.transfer.StatusChecker;
import com.mitara.widget.Title;

public class OldPhoneTransferActivity extends BaseActivity
        implements ServiceConnection, View.OnClickListener, MoveListener, StatusChecker, TransferCallback {
    private Title title;
    /**
     * Created once in onCreate; onFinish and a new-connection intent put this same instance back
     * into the container.
     */
    private WaitForItemSelectionFragment mainFragment;
    /**
     * Built once in onCreate; while it is showing, isAvailable reports false to the service.
     */
    private AlertDialog cancelDialog;
    /**
     * Cleared again only by a new-connection intent in onNewIntent.
     */
    private boolean finishOnBack; // True once the connection to the other phone is broken
    private String peerName;
    /**
     * Guards bindService and unbindService so each runs once per binding, even though onStart runs
     * on every return to the foreground.
     */
    private boolean bound;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, which is why every use
     * checks for null first.
     */
    OldPhoneService service;
    private StateListener stateListener;

    /**
     * Intent for start new connection to old phone.
     */
    public static Intent newConnectionIntent() {
        // The "new_connection" extra is what onNewIntent checks to reset the screen when this
        // activity already exists.
        final Intent intent = new Intent(BackupApp.getContext(), OldPhoneTransferActivity.class);
        intent.putExtra("set_as_home", true);
        intent.putExtra("new_connection", true);
        return intent;
    }

    private AlertDialog buildCancelDialog() {
        // The positive button ends the session. The negative button and cancelling the dialog both
        // resume the transfer that showCancelDialog paused.
        return new AlertDialog.Builder(this).setCancelable(true)
                .setTitle(R.string.alert).setMessage(R.string.alert_cancel)
                .setPositiveButton(R.string.do_cancelation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disconnectAndExit();
                    }
                }).setNegativeButton(R.string.continue_switch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != service) {
                            service.resumeTransfer(); // Continue transfer
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Continue transfer.
                        if (null != service) {
                            service.resumeTransfer();
                        }
                    }
                }).create();
    }

    private void showCancelDialog() {
        if (null != service) {
            // The transfer is paused before the dialog appears; the dialog's buttons then decide
            // whether it resumes or ends.
            service.pauseTransfer(); // Pause transfer
        }
        cancelDialog.show();
    }

    final void disconnectAndExit() {
        // Listeners are cleared before disconnecting so that no further callbacks reach this
        // activity as it closes.
        if (null != service) {
            service.setMoveListener(null);
            service.setProgressListener(null);
            service.setTransferCallback(null);
            service.disconnect();
        }
        // Calls the superclass directly, skipping this class's onBackPressed override and its
        // branching.
        super.onBackPressed();
    }

    private void showIncompatibleDialog() {
        String message = getString(R.string.old_phone_incompatible_android_version_desc, MoverUtils.getAndroidVersion());
        new AlertDialog.Builder(this).setTitle(R.string.alert)
                .setCancelable(false).setMessage(message)
                .setPositiveButton(R.string.conform, null).show();
    }

    private boolean isTransferFinished() {
        return null != service && service.isTransferFinished();
    }

    @Override
    public void onPeerConnected() {
        AppLog.debugWithTag("OldPhoneDetailActivity", "onConnected() called with ");
    }

    @Override
    public void onHandshakeFailed(int code, String description) {
        AppLog.debugWithTag("OldPhoneDetailActivity", "onHandshakeFailed, errCode: " + code + ", " + description);
        // Only code 1 shows the incompatible-version dialog; any other code is just logged.
        if (code == 1) {
            showIncompatibleDialog();
        }
    }

    public void showFragment(Fragment fragment) {
        // Service callbacks can arrive after the activity is destroyed; in that case the
        // transaction is skipped.
        if (isDestroyed()) {
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fragment_container, fragment);
        // Allowing state loss lets a callback that arrives after onSaveInstanceState still swap
        // the screen instead of throwing.
        ft.commitAllowingStateLoss();
    }

    public void setProgressListener(ProgressListener listener) {
        if (null != service) {
            service.setProgressListener(listener);
        }
    }

    public void updateBackButton(ExitChoice choice) {
        // Each call makes the button visible again, undoing hideBackButton.
        title.getBackButton().setVisibility(View.VISIBLE);
        switch (choice) {
            case BACK:
                title.setBackButtonText(R.string.title_button_text_back);
                title.setBackButtonTextGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                title.getBackButton().setBackgroundResource(R.drawable.selector_title_button_back);
                break;
            case CANCEL:
                title.setBackButtonText(R.string.cancel);
                title.setBackButtonTextGravity(Gravity.CENTER);
                title.getBackButton().setBackgroundResource(R.drawable.setting_button_cancel);
                break;
        }
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
        // A listener registered after the name is known is told at once, so a fragment that starts
        // late still shows the current name. With an empty name it waits for onPeerDeviceName or
        // onServiceConnected.
        if (null != stateListener && !TextUtils.isEmpty(peerName)) {
            stateListener.onStateChanged();
        }
    }

    @Override
    public void onPeerDeviceName(String peerName) {
        this.peerName = peerName;
        if (null != stateListener) {
            stateListener.onStateChanged();
        }
    }

    @Override
    public void onPeerDisconnected() {
        AppLog.debugWithTag("OldPhoneDetailActivity", "onDisconnected() called with ");
        if(null != cancelDialog && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        // If the transfer already finished, only the dialog is dismissed and the current screen
        // stays. Otherwise the service is detached and disconnected, back presses now just finish,
        // and the broken-connection screen replaces the current one.
        if(null != service && !service.isTransferFinished()) {
            service.setProgressListener(null);
            service.setTransferCallback(null);
            service.disconnect();
            finishOnBack = true;
            showFragment(new ConnectionBrokenFragment());
        }
    }

    @Override
    public void onSdkStopped() {
        AppLog.debugWithTag("OldPhoneDetailActivity", "onDestroyed() called with ");
        if(null != cancelDialog && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        // Handled exactly as in onPeerDisconnected.
        if(null != service && !service.isTransferFinished()) {
            service.setProgressListener(null);
            service.setTransferCallback(null);
            service.disconnect();
            finishOnBack = true;
            showFragment(new ConnectionBrokenFragment());
        }
    }

    @Override
    public boolean isAvailable() {
        // True when no cancel dialog exists or it is hidden; while the user is still deciding, the
        // screen is reported as not available.
        return cancelDialog == null || !cancelDialog.isShowing();
    }

    @Override
    public void onFinish() {
        AppLog.debugWithTag("OldPhoneDetailActivity", "onHandshakeSuccess");
        // A completed handshake brings back the main fragment.
        showFragment(mainFragment);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        AppLog.debugWithTag("OldPhoneDetailActivity", "Service is connected");
        service = ((ServiceBinder)binder).getService();
        service.setMoveListener(OldPhoneTransferActivity.this);
        service.setTransferCallback(OldPhoneTransferActivity.this);
        // Progress goes straight to the main fragment rather than through this activity.
        service.setProgressListener(mainFragment);
        service.setStatusChecker(OldPhoneTransferActivity.this);
        // A fragment registered before the service connected is notified now, so it can fetch the
        // peer name that getPeerName reads from the service.
        if (null != stateListener) {
            stateListener.onStateChanged();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppLog.debugWithTag("OldPhoneDetailActivity", "onServiceDisconnected() called with " + "name = [" + name + "]");
        // Later calls skip the service until the next onServiceConnected.
        service = null;
    }

    void bindOldPhoneService() {
        if(!bound) {
            bindService(new Intent(this, OldPhoneService.class), this, BIND_AUTO_CREATE);
            bound = true;
        }
    }

    void unbindOldPhoneService() {
        if(bound) {
            // Called only from onDestroy, so the binding lasts across onStop and onStart.
            unbindService(this);
            bound = false;
        }
    }

    public String getDeviceName() {
        return MoverUtils.getProductName();
    }

    public String getPeerName() {
        // The cached name is returned first; only when it is empty is the service asked, and its
        // answer is cached. With no service the result is "". An empty answer from the service
        // means the service is asked again on the next call.
        if (!TextUtils.isEmpty(peerName)) {
            return peerName;
        }

        if (null != service) {
            peerName = service.getPeerName();
            return peerName;
        } else {
            return "";
        }
    }

    public void hideBackButton() {
        // INVISIBLE rather than GONE keeps the title layout from shifting.
        title.getBackButton().setVisibility(View.INVISIBLE);
    }

    public void showTransferringFragment() {
        showFragment(new OldPhoneTransferringFragment());
        // Committed at once, so the progress posted right after this reaches the new screen.
        getFragmentManager().executePendingTransactions();
    }
    /****************
     * Activity life cycle
     ****************/
    @Override
    public void onBackPressed() {
        // After a broken connection the activity just finishes. After a finished transfer it
        // disconnects and closes. During a transfer the cancel dialog pauses it and asks.
        if (finishOnBack) {
            finish();
        } else if (isTransferFinished()) {
            disconnectAndExit();
        } else {
            showCancelDialog();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_phone_detail_layout);

        // Restores the peer name so a recreated screen can show it before the service reports it
        // again.
        if (savedInstanceState != null) {
            peerName = savedInstanceState.getString("peer_name");
        }

        title = (Title) findViewById(R.id.view_title);
        title.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        updateBackButton(ExitChoice.CANCEL);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // A fresh main fragment replaces whatever the container held, including after recreation.
        mainFragment = new WaitForItemSelectionFragment();
        ft.replace(R.id.fragment_container, mainFragment);
        ft.commitAllowingStateLoss();

        // Built here so isAvailable and the peer callbacks can test it; it is not shown until the
        // user presses back.
        cancelDialog = buildCancelDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches and disconnects before unbinding, so the service stops calling into a destroyed
        // activity.
        if (null != service) {
            service.setProgressListener(null);
            service.setTransferCallback(null);
            service.disconnect();
        }
        unbindOldPhoneService();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppLog.info("onKeyUp, " + keyCode + ", " + event.getAction());
        switch (keyCode) {
            // Home and Menu key-ups are consumed here and never reach the default handling.
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MENU:
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new-connection intent that reaches the existing instance resets it. The back button
        // returns to Cancel, back handling returns to normal, and the main fragment goes back into
        // the container.
        if (intent.getBooleanExtra("new_connection", false)) {
            updateBackButton(ExitChoice.CANCEL);
            finishOnBack = false;
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, mainFragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground is set on resume but cleared only on stop, so a paused but visible screen
        // still counts as in the foreground.
        BackupApp.setForeground(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate under the same key.
        outState.putString("peer_name", peerName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding on every start does no harm, because bound turns repeated calls into no-ops.
        bindOldPhoneService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BackupApp.setForeground(false);
    }
}
