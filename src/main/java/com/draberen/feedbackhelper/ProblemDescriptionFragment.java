/*
 * Runs the feedback form inside a FeedbackActivity: a description box, an email box, a screenshot
 * grid and a submit button. onCreate copies preset text, screenshot paths, the ScreenshotAdapter
 * and the title bar's back button from the activity, so it must run before onCreateView.
 * onCreateView inflates the form, applies the presets, then applies any ACTION_SEND or
 * ACTION_SEND_MULTIPLE data from the activity's intent. Its listeners enable submit only for
 * non-blank text and ask before leaving with unsaved input. They hand submitting, discarding and
 * image picking back to the activity.
 */
package com.draberen.feedbackhelper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.draberen.feedbackhelper.utils.AlertDialogBuilder;
import com.draberen.feedbackhelper.utils.ScreenshotAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ProblemDescriptionFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code the picker passes to startActivityForResult; the chosen image comes back to the
     * activity's onActivityResult with this code.
     */
    static final int PICK_SCREENSHOT = 1;
    public TextView backButton;
    /**
     * When the activity supplies one, this is the same object the activity holds, so changes made
     * through either reference show in this grid.
     */
    private ScreenshotAdapter adapter;
    Context context;
    Handler handler;
    EditText emailEdit;
    public boolean enableSubmit = true;
    public EditText problemDescriptionEdit;
    public String presetDescription;
    public String presetEmail;

    TextView submitButton;

    ArrayList<String> screenshotPaths;

    public EditText getProblemDescriptionEdit() {
        return problemDescriptionEdit;
    }

    /**
     * Turns a shared or picked Uri into a file path. A Uri with no scheme or the file scheme gives
     * its path part, and a content Uri is queried for the MediaStore DATA column of its first row.
     * Any other scheme, a null Uri, an empty cursor or a missing column gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String path = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null) {
                path = uri.getPath();
            } else if (android.content.ContentResolver.SCHEME_FILE.equals(scheme)) {
                path = uri.getPath();
            } else if (android.content.ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        final int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (columnIndex > -1) {
                            path = cursor.getString(columnIndex);
                        }
                    }
                    cursor.close();
                }
            }
        }
        // Only paths outside this app's private data directory are ever returned; anything else
        // becomes null.
        if (path != null && isInsideAppDataDir(context, path)) {
            path = null;
        }
        return path;
    }

    /**
     * Compares canonical paths, so symlinks and .. segments are resolved first. With dataDir
     * /data/data/pkg, /sdcard/../data/data/pkg/f matches, while /data/data/pkg2/f does not,
     * because the separator is appended before the prefix check.
     */
    private static boolean isInsideAppDataDir(Context context, String path) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file counts as inside the data directory, so
            // getPathFromUri returns null rather than an unchecked path.
            return true;
        }
    }

    /**
     * Opens the system chooser for ACTION_GET_CONTENT with the given MIME type; with
     * localFileChooser set, it asks only for content already on the device. Nothing happens for a
     * context that is not an Activity, and the cast below requires that Activity to be a
     * FeedbackActivity.
     */
    public static void startFilePicker(Context context, int code, String type, boolean localFileChooser) {
        if (context instanceof Activity) {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(type);
            if (localFileChooser) {
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }
            final FeedbackActivity activity = (FeedbackActivity) context;
            activity.startActivityForResult(Intent.createChooser(intent, null), code);
        }
    }

    /**
     * Text of 1000 characters or more, counted before trimming, closes the whole activity. Shorter
     * text replaces any preset, enables submit only when it is not blank, and puts the cursor at
     * its end.
     */
    public void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            int length = sharedText.length();
            if (length >= 1000) {
                getActivity().finish();
            } else {
                problemDescriptionEdit.setText(sharedText);
                submitButton.setEnabled(!sharedText.trim().equals(""));
                problemDescriptionEdit.setSelection(length);
            }
        }
    }

    /**
     * Adds the resolved path of one shared image to the screenshot grid; that path is null
     * whenever getPathFromUri rejects the Uri.
     */
    public void handleSharedImage(Intent intent) {
        Uri sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (sharedUri != null) {
            adapter.addScreenshot(getPathFromUri(getActivity(), sharedUri));
        }
    }

    public ScreenshotAdapter getAdapter() {
        return adapter;
    }


    public void handleSharedImages(Intent intent) {
        ArrayList<Uri> sharedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // More than five images end the share with a toast and close the activity, adding none;
        // exactly five are all added.
        if (sharedUris.size() > 5) {
            Toast.makeText(context, StringIds.feedback_add_pic_limit, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }


        for (Uri u : sharedUris) {
            adapter.addScreenshot(getPathFromUri(getActivity(), u));
        }
    }



    /**
     * Checks only that the description is not empty. Unlike the rule that enables the submit
     * button, whitespace-only text passes here.
     */
    final boolean hasDescription() {
        return !problemDescriptionEdit.getText().toString().equals("")
                && problemDescriptionEdit.getText().toString() != null;
    }

    /**
     * return whether any user inputs have not sent.
     */
    public boolean hasUnsavedContent() {
        // Text counts as unsaved only when it has a non-whitespace character, so three spaces and
        // no screenshots let back leave without asking. The email field is never considered.
        String dataContent = problemDescriptionEdit.getText().toString();
        return (dataContent.length() != 0 && !dataContent.trim().equals(""))
                || !adapter.hasNoScreenshots();
    }

    /**
     * Empties both fields and removes every screenshot from the adapter, which may be the one the
     * activity holds too.
     */
    public void clearInputs() {
        problemDescriptionEdit.setText("");
        emailEdit.setText("");
        adapter.clearScreenshots();
    }

    /**
     * Asks before leaving: the negative button discards the feedback through the activity, and the
     * positive button only closes the dialog so editing continues.
     */
    public void showExitConfirmDialog() {
        AlertDialogBuilder mBuilder = new AlertDialogBuilder(context);
        mBuilder.setMessage(StringIds.problem_description_dialog_info)
                .setNegativeButton(StringIds.problem_description_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        discardFeedback();
                    }
                })
                .setPositiveButton(StringIds.problem_description_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        mBuilder.create().show();
    }

    /**
     * Delegates to the activity; nothing is done when the context is not a FeedbackActivity.
     */
    final void discardFeedback(){
        if(context instanceof FeedbackActivity){
            ((FeedbackActivity)context).discardFeedback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity's preset fields are read once here, so onCreateView sees the values they
        // held at this point.
        context = getActivity();
        if(context instanceof FeedbackActivity){
            this.presetDescription = ((FeedbackActivity)context).description;
            this.presetEmail = ((FeedbackActivity)context).email;
            this.screenshotPaths = ((FeedbackActivity)context).screenshotPaths;
            this.adapter = ((FeedbackActivity)context).screenshotAdapter;
            this.backButton = ((FeedbackActivity)context).titleBar.getBackButton();
        }
        handler = new Handler();

        // Without an activity-supplied adapter, a new one is held only by this fragment; either
        // way it is loaded with the activity's screenshot paths.
        if (adapter==null) adapter = new ScreenshotAdapter(context);
        adapter.setScreenshots(screenshotPaths);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View contentView = inflater.inflate(LayoutIds.fragment_problem_description, container, false);

        submitButton = (TextView)contentView.findViewById(ViewIds.feedback_submit);
        // Submit stays disabled until the description holds non-blank text. A non-blank preset or
        // shared text enables it right away.
        submitButton.setEnabled(false);

        problemDescriptionEdit = (EditText)contentView.findViewById(ViewIds.et_problem_description);
        if(presetDescription != null && !presetDescription.trim().equals("")) {
            problemDescriptionEdit.setText(presetDescription);
            submitButton.setEnabled(true);
        }

        emailEdit = (EditText)contentView.findViewById(ViewIds.feedback_user_info_email);
        if(presetEmail != null && !presetEmail.trim().equals("")) {
            emailEdit.setText(presetEmail);
        }

        // Share data is applied after the presets, so shared text replaces a preset description.
        // Intents with no type, or with types other than text/ and image/, are ignored.
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("text/")) {
                handleSharedText(intent); // Handle text being sent
            } else if (type.startsWith("image/")) {
                handleSharedImage(intent); // Handle single image being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSharedImages(intent); // Handle multiple images being sent
            }
        }

        emailEdit.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                emailEdit.setCursorVisible(true);
            }
        });

        problemDescriptionEdit.setCursorVisible(true);
        problemDescriptionEdit.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                problemDescriptionEdit.setCursorVisible(true);
            }
        });

        problemDescriptionEdit.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Re-reads the whole field rather than the changed span. Empty or whitespace-only text
            // disables submit, so two spaces disable it and " a " enables it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable editable = problemDescriptionEdit.getText();
                int len = editable.length();
                if(editable == null || len == 0 || editable.toString().trim().equals(""))
                {
                    submitButton.setEnabled(false);
                }
                else
                {
                    submitButton.setEnabled(true);
                }
            }

        });


        // Back leaves at once when nothing is unsaved, and otherwise asks first through the exit
        // dialog.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (hasUnsavedContent()) {
                    showExitConfirmDialog();
                } else {
                    ((FeedbackActivity) context).finish();
                }
            }

        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Cursors are hidden before the activity takes over submitting.
                if (hasDescription() && context instanceof FeedbackActivity) {

                    problemDescriptionEdit.setCursorVisible(false);
                    emailEdit.setCursorVisible(false);
                    ((FeedbackActivity) context).submitFeedback();
                }
            }
        });

        GridView screenshotGrid = (GridView) contentView.findViewById(ViewIds.gd_problem_screen_shots);
        screenshotGrid.setAdapter(adapter);
        // The add cell after the screenshots picks another one.
        screenshotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the add cell gives a null item, so tapping an existing screenshot does
                // nothing here.
                if (adapter.getItem(position) == null) {
                    startFilePicker(context, PICK_SCREENSHOT, "image/*", true);
                }
            }
        });

        // consume move events so the grid does not scroll
        screenshotGrid.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true only for ACTION_MOVE consumes drags, while downs and ups still
                // reach the grid, so item clicks keep working.
                return event.getAction()==MotionEvent.ACTION_MOVE;
            }
        });


        return contentView;

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
