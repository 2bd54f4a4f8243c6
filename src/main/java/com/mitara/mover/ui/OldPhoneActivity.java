/*
 * Start screen for the sending phone. It shows an intro fragment, starts OldPhoneService and binds
 * to it from onStart until onDestroy, registering itself as the service's hotspot callback.
 * startHotspot builds a profile JSON with a random bssid, hands a bssid-only copy to the SDK,
 * shows a progress dialog and asks the service for a hotspot. When onCreatedHotspot arrives, the
 * dialog is dismissed and OldPhoneQRCodeActivity opens with the full profile JSON. Cancelling the
 * dialog, pressing back, or stopping while the dialog shows all stop the hotspot.
 */
package com.mitara.mover.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import com.brivanix.sdk.api.DmBaseProfile;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.mitara.mover.HotspotCallback;
import com.mitara.mover.OldPhoneService;
import com.mitara.mover.R;
import com.mitara.mover.ServiceBinder;
import com.mitara.mover.UpdateChecker;
import com.mitara.mover.backup.ActivityTransition;
import com.mitara.mover.backup.AppLog;
import com.mitara.mover.backup.MoverUtils;
import com.mitara.widget.Title;

import org.json.JSONException;
import org.json.JSONObject;

import mitara.app.ProgressDialog;

public class OldPhoneActivity extends BaseActivity implements ServiceConnection, View.OnClickListener, HotspotCallback {
    private static final String TAG = "OldPhoneActivity";
    private AlertDialog alertDialog;
    OldPhoneService service;
    private String profileJson;
    private ProgressDialog hotspotDialog;
    private Title title;

    private boolean serviceBound;

    /**
     * Returns a JSON object holding only the bssid. It returns null when the bssid is missing, not
     * numeric, zero or negative, or when the text can't be parsed. Example:
     * {"bssid":52000,"3rd":true} gives {"bssid":52000}.
     */
    private String normalizeBssid(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int bssid = jsonObject.optInt("bssid", -1);
            if (bssid > 0) {
                JSONObject result = new JSONObject();
                result.put("bssid", bssid);
                return result.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reuses the title bar's OK button as the entry to MoreInfoActivity, with the settings button
     * background.
     */
    private void setupMoreInfoButton(View okBtn) {
        okBtn.setVisibility(View.VISIBLE);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OldPhoneActivity.this, MoreInfoActivity.class);
                ActivityTransition.startSlideTransition(OldPhoneActivity.this, intent);
            }
        });
        okBtn.setBackgroundResource(R.drawable.selector_settings_btn);
    }

    private static int MIN_BSSID = 10000;
    private static int MAX_BSSID = 100000;

    /**
     * Math.random() lies in [0, 1), so multiplying by 90001 gives a value below 90001 that
     * truncates to 0..90000. The result is therefore 10000 to 100000 inclusive; for example, 0.5
     * gives 10000 + 45000 = 55000.
     */
    public static int randomBssid() {
        return MIN_BSSID + (int) (Math.random() * (MAX_BSSID - MIN_BSSID + 1));
    }

    /**
     * Reports whether a dialog was actually closed, so that one back press closes an open dialog
     * instead of leaving the screen.
     */
    private boolean dismissDialog() {
        boolean dialogDismissed = false;
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            dialogDismissed = true;
        }
        return dialogDismissed;
    }

    /**
     * super.onBackPressed is called directly, because this class's own onBackPressed would route
     * back here.
     */
    private void stopServiceAndGoBack() {
        if (service != null) {
            service.stopHotspot();
        }
        super.onBackPressed();
    }

    /**
     * Only the bssid reaches the SDK; the other fields travel in profileJson to the QR screen. On
     * a JSONException the method returns null.
     */
    private String buildProfileJson() {
        String json = null;
        try {
            JSONObject result = new JSONObject();
            result.put("bssid", randomBssid());
            result.put("android_sdk_int", MoverUtils.getSdkVersion());
            result.put("mitara_version", MoverUtils.getMoverVersion());
            result.put("3rd", true);
            json = result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void onCreatedHotspot() {
        AppLog.debugWithTag(TAG, "onCreatedHotspot() called with ");
        if (hotspotDialog != null && hotspotDialog.isShowing()) {
            hotspotDialog.dismiss();
        }
        // The full profile, not the bssid-only copy, becomes the QR content.
        startActivity(OldPhoneQRCodeActivity.createIntent(this, profileJson));
    }

    /**
     * Does nothing until onServiceConnected has set service. profileJson is kept in a field for
     * onCreatedHotspot. When normalizing yields null, only a log line is written, and neither the
     * dialog nor the hotspot starts.
     */
    public void startHotspot(boolean convertBandwidth) {
        if (service != null) {
            service.setHotspotCallback(this);
            profileJson = buildProfileJson();
            String normalizedJson = normalizeBssid(profileJson);
            if (normalizedJson == null) {
                AppLog.debugWithTag(TAG, "null bssid json");
            } else {
                DmZapyaSDK.setProfile(new DmBaseProfile(normalizedJson));
                hotspotDialog.show();
                service.startHotspot(convertBandwidth);
            }
        }
    }

    @Override
    public void onCreatedHotspotError() {
        AppLog.debugWithTag(TAG, "onCreatedHotspotError() called with ");
        // Only a short toast is shown here.
        Toast.makeText(this, "建立连接出错", Toast.LENGTH_SHORT).show();
    }

    /**
     * serviceBound stops repeated onStart calls from binding twice, and it keeps unbind from
     * running when nothing is bound.
     */
    void bindOldPhoneService() {
        if (!serviceBound) {
            Intent oldPhoneServiceIntent = new Intent(this, OldPhoneService.class);
            bindService(oldPhoneServiceIntent, this, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    void unbindOldPhoneService() {
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        if (!dismissDialog()) {
            stopServiceAndGoBack();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == title.getBackButton()){
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_phone_layout);
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new IntroFragment()).commit();
        // The service is started as well as bound, so it isn't stopped just because this activity
        // unbinds.
        startService(new Intent(this, OldPhoneService.class));

        title = (Title)findViewById(R.id.view_title) ;
        title.setBackButtonTextByIntent(getIntent());
        title.setBackButtonListener(this);
        // The back button is hidden, so back comes only from the system key through onBackPressed.
        title.getBackButton().setVisibility(View.GONE);
        setupMoreInfoButton(title.getOkButton());

        hotspotDialog = new ProgressDialog(this);
        hotspotDialog.setMessageResId(R.string.start_backup_server);
        hotspotDialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog, whether by the back key or from onStop, stops any hotspot being
        // set up.
        hotspotDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppLog.debugWithTag(TAG, "cancel hotspot creating dialog");
                if (service != null) {
                    service.stopHotspot();
                }
            }
        });

        UpdateChecker.showUpdateDialog(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (service != null) {
            // The callback is detached before unbinding, so the service no longer calls into this
            // destroyed activity.
            service.setHotspotCallback(null);
        }
        unbindOldPhoneService();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        AppLog.debugWithTag(TAG, "Service is connected");
        service = ((ServiceBinder) binder).getService();
        service.setHotspotCallback(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppLog.debugWithTag(TAG, "onServiceDisconnected() called with name = [" + name + "]");
        service.setHotspotCallback(null);
        service = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindOldPhoneService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.debugWithTag(TAG, "onstop.....");
        // The callback is cleared before cancel, so the cancel listener stops the hotspot without
        // a later onCreatedHotspot opening the QR screen from a stopped activity.
        if (hotspotDialog != null && hotspotDialog.isShowing() && service != null) {
            service.setHotspotCallback(null);
            hotspotDialog.cancel();
        }
    }
}
