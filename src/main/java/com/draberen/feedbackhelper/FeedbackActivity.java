/*
 * Builds the feedback screen, gathers the fragment's text fields and the attached screenshot files
 * into one report, and posts it with Volley while a progress dialog shows. onCreate sets the
 * optional light theme, the layout, the screenshot adapter and the fragment; picked files come
 * back through onActivityResult into the adapter. On success the inputs are cleared and the
 * activity finishes; on failure only a toast shows and the input stays.
 */
package com.draberen.feedbackhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.draberen.feedbackhelper.utils.ScreenshotAdapter;
import com.mitara.mover.R;
import com.mitara.widget.Title;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import mitara.app.ProgressDialog;

/**
 * Hosts ProblemDescriptionFragment and sends its report (text, email, screenshots, and the app
 * named by the extras app_name and package_name) as JSON to the feedback endpoint. The system
 * property mover.feedback_url, when set, replaces the endpoint (runs and tests set it).
 */
public class FeedbackActivity extends Activity {

    String description;
    String email;
    /**
     * Paths read by submitFeedback; each file that can be read is sent base64-encoded.
     */
    ArrayList<String> screenshotPaths = new ArrayList<String>();
    ScreenshotAdapter screenshotAdapter;
    Title titleBar;
    private ProblemDescriptionFragment fragment;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated views use it.
        if ("light".equals(getIntent().getStringExtra("theme_style"))) {
            setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        }
        setContentView(LayoutIds.feedback_activity);
        titleBar = (Title) findViewById(R.id.view_title);
        titleBar.setTitle(StringIds.user_feedback);
        screenshotAdapter = new ScreenshotAdapter(this);
        // Touches on the container hide the soft keyboard.
        findViewById(R.id.fragment_container).setOnTouchListener(new KeyboardHideTouchListener(this));
        fragment = new ProblemDescriptionFragment();
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Back does what the title's back button does: asks first when there is unsaved input.
     */
    @Override
    public void onBackPressed() {
        titleBar.getBackButton().performClick();
    }

    /**
     * A picked screenshot (ProblemDescriptionFragment.startFilePicker) joins the report.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or an empty result adds nothing; the adapter also drops a null path and
        // any pick past five.
        if (resultCode == RESULT_OK && data != null) {
            screenshotAdapter.addScreenshot(ProblemDescriptionFragment.getPathFromUri(this, data.getData()));
        }
    }

    void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    void discardFeedback() {
        fragment.clearInputs();
        finish();
    }

    void submitFeedback() {
        // Reads the fragment's fields at send time, so the fragment's views must exist by then.
        description = fragment.problemDescriptionEdit.getText().toString();
        email = fragment.emailEdit.getText().toString();
        JSONObject report = new JSONObject();
        report.put("app_name", getIntent().getStringExtra("app_name"));
        report.put("package_name", getIntent().getStringExtra("package_name"));
        report.put("description", description);
        report.put("email", email);
        JSONArray screenshots = new JSONArray();
        for (String path : screenshotPaths) {
            try {
                JSONObject screenshot = new JSONObject();
                screenshot.put("name", new File(path).getName());
                // Each file is read whole into memory and encoded with NO_WRAP, so the base64
                // string has no line breaks.
                screenshot.put("data", Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP));
                screenshots.add(screenshot);
            } catch (Exception e) {
                // an unreadable screenshot is left out
            }
        }
        report.put("screenshots", screenshots);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessageResId(StringIds.feedback_uploading_report);
        progressDialog.show();
        // Without the system property, the default endpoint is used.
        String url = System.getProperty("mover.feedback_url", "http://update.example/app/feedback");
        Volley.newRequestQueue(this).add(new JsonRequest<JSONObject>(Request.Method.POST, url, report.toJSONString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                Toast.makeText(FeedbackActivity.this, StringIds.report_success_notification, Toast.LENGTH_SHORT).show();
                // Success clears the inputs and closes the screen through discardFeedback.
                discardFeedback();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // On failure the screen stays open with its input, so the user can send again.
                Toast.makeText(FeedbackActivity.this, StringIds.problem_network_toast, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The body is decoded as UTF-8 whatever the response headers say, then parsed with
                // fastjson; the cache entry comes from the response headers.
                return Response.success(JSON.parseObject(new String(response.data, StandardCharsets.UTF_8)), HttpHeaderParser.parseCacheHeaders(response));
            }
        });
    }
}
