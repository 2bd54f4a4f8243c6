/*
 * Shows the QR code for the sending phone and waits for the receiving phone. It binds
 * OldPhoneService through OldPhoneServiceConnection and, once connected, registers itself as the
 * service's move listener and transfer callback. The QR content comes from the launching intent,
 * or from saved state after recreation, and QrCodeFragment is placed in the layout. onFinish hands
 * over to the transfer screen. onSdkStopped or a confirmed cancel stops the hotspot and closes the
 * screen. Handshake error code 1 shows an incompatibility alert.
 */
package com.mitara.mover.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.google.zxing.WriterException;
import com.mitara.mover.BackupApp;
import com.mitara.mover.OldPhoneService;
import com.mitara.mover.OldPhoneServiceConnection;
import com.mitara.mover.R;
import com.mitara.mover.ServiceListener;
import com.mitara.mover.TransferCallback;
import com.mitara.mover.backup.AppLog;
import com.mitara.mover.backup.MoverUtils;
import com.mitara.mover.transfer.MoveListener;
import com.mitara.widget.Title;

public class OldPhoneQRCodeActivity extends BaseActivity implements MoveListener, TransferCallback, ServiceListener {
    private static final String TAG = "OldPhoneQRCodeActivity";
    OldPhoneService service;
    private AlertDialog cancelDialog;
    private String qrContent;
    private OldPhoneServiceConnection connectionHelper;

    /**
     * Stores the content under the same key that onCreate and onSaveInstanceState use.
     */
    public static Intent createIntent(Context context, String qrContent) {
        Intent intent = new Intent(context, OldPhoneQRCodeActivity.class);
        intent.putExtra("QRCode_content", qrContent);
        intent.putExtra("set_as_home", true);
        return intent;
    }

    /**
     * Tells the user that this Android version can't be used for the transfer.
     */
    private void showIncompatibleDialog() {
        // The device's Android version is filled into the message, and the single button only
        // closes the alert.
        String desc = getString(R.string.old_phone_incompatible_android_version_desc, MoverUtils.getAndroidVersion());
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert)
                .setCancelable(false)
                .setMessage(desc).setPositiveButton(R.string.conform, null)
                .show();
    }

    /**
     * Built once in onCreate and shown on every back press. Confirming stops the hotspot and
     * closes this screen, while the negative button only dismisses the dialog.
     */
    private AlertDialog buildCancelDialog() {
        return new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.alert)
                .setMessage(String.format(getString(R.string.alert_qrcode_cancel),
                        getString(R.string.do_cancelation)))
                .setPositiveButton(R.string.do_cancelation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (service != null) {
                            service.stopHotspot();
                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.continue_switch, null)
                .create();
    }

    @Override
    public void onPeerConnected() {

    }

    @Override
    public void onHandshakeFailed(int errorCode, String msg) {
        AppLog.debugWithTag(TAG, "onHandshakeFailed, "+"errCode: " + errorCode + ", " + msg);
        // Other error codes are only logged.
        if (errorCode == 1) {
            showIncompatibleDialog();
        }
    }

    @Override
    public void onPeerDeviceName(String deviceName) {

    }

    @Override
    public void onPeerDisconnected() {
    }

    @Override
    public void onSdkStopped() {
        AppLog.debugWithTag(TAG, "onDestroyed");
        // Whenever the SDK reports it has stopped, the hotspot is stopped too and this screen
        // closes.
        if (service != null) {
            service.stopHotspot();
        }
        finish();
    }

    @Override
    public void onConnected() {
        // Listeners are set only once the binding is up; until then service is null, and the null
        // checks elsewhere skip it.
        service = connectionHelper.getService();
        service.setMoveListener(OldPhoneQRCodeActivity.this);
        service.setTransferCallback(OldPhoneQRCodeActivity.this);
    }

    @Override
    public void onDisconnected() {
        service = null;
    }
    @Override
    public void onFinish() {
        AppLog.debugWithTag(TAG, "onHandshakeSuccess()");
        // Listeners are removed first, so this finishing activity gets no more events. The intent
        // is built, then this screen finishes and the transfer screen starts.
        if (service != null) {
            service.setMoveListener(null);
            service.setTransferCallback(null);
        }
        Intent intent = OldPhoneTransferActivity.newConnectionIntent();
        finish();
        startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        AppLog.debugWithTag(TAG, "finish");
    }

    public Bitmap generateQrCode() throws WriterException {
        // Missing content stops the hotspot and is raised as a WriterException, so callers handle
        // it like an encoding failure.
        if (qrContent == null) {
            if (service != null) {
                service.stopHotspot();
            }
            throw new WriterException("null content");
        }
        return MoverUtils.createQrBitmap(qrContent);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it always asks through the cancel dialog.
        cancelDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marked as foreground at creation and again on each resume; onPause clears the flag.
        BackupApp.setForeground(true);
        // Saved state takes priority over the intent, so a recreated activity keeps the same QR
        // content.
        if (savedInstanceState != null) {
            qrContent = savedInstanceState.getString("QRCode_content");
        } else {
            qrContent = getIntent().getStringExtra("QRCode_content");
        }
        connectionHelper = new OldPhoneServiceConnection(TAG, this, this);
        connectionHelper.bind(OldPhoneService.class);

        setContentView(R.layout.old_phone_layout);
        Title title = (Title)findViewById(R.id.view_title) ;
        title.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onBackPressed();
            }
        });

        Fragment fragment = new QrCodeFragment();
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();

        cancelDialog = buildCancelDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.debugWithTag(TAG, "onDestroy");
        // Releases the binding made in onCreate.
        connectionHelper.unbind();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppLog.info("onKeyUp, " + keyCode + ", " + event.getAction());
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The cancel dialog is dismissed on pause so it isn't still showing when the user returns.
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        BackupApp.setForeground(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackupApp.setForeground(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before calling super, under the key that onCreate reads back.
        outState.putString("QRCode_content", qrContent);
        super.onSaveInstanceState(outState);
    }
}
