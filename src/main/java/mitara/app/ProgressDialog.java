/*
 * Shows an indeterminate progress spinner with an optional title and message, in a window with no
 * title bar and a transparent background. Its views exist only after onCreate, which runs when the
 * dialog is first created or shown. Until then, the title, message and spinner drawable setters
 * keep their values in pending fields, and onCreate applies those values once it has found the
 * views. A non-null progressBar marks that the views are ready.
 */
package mitara.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitara.mover.R;

public class ProgressDialog extends Dialog {

    private TextView        titleView;
    private Context         context;

    private ProgressBar        progressBar;
    private TextView        messageView;
    private Drawable         pendingIcon;
    private CharSequence     pendingMessage;
    private CharSequence     pendingTitle;

    public ProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setMessageResId(int resId) {
        // Resolves the text through the context, which keeps any styling, then follows the same
        // path as setMessage.
        setMessage(context.getText(resId));
    }

    public void setIndeterminateDrawable(Drawable drawable) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(drawable);
        } else {
            pendingIcon = drawable;
        }
    }

    public void setMessage(CharSequence message) {
        if (progressBar != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            pendingMessage = message;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = LayoutInflater.from(context).inflate(R.layout.smartisan_progress_dialog,
                null);
        titleView = (TextView) contentView.findViewById(R.id.progress_dialog_title);
        progressBar = (ProgressBar) contentView.findViewById(android.R.id.progress);
        messageView = (TextView) contentView.findViewById(R.id.message);
        progressBar.setIndeterminate(true);

        // Replays values set before creation. progressBar is now set, so each setter writes
        // straight to its view.
        if (pendingTitle != null) {
            setTitle(pendingTitle);
        }
        if (pendingIcon != null) {
            setIndeterminateDrawable(pendingIcon);
        }
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }

        // No title bar and a transparent background
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // requestFeature must be called before content is set, and Android throws if it is not, so
        // these two calls cannot swap places.
        getWindow().setContentView(contentView);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(context.getText(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Before onCreate the title is only stored, and a later call overwrites an earlier one.
        if (progressBar != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            pendingTitle = title;
        }
    }

}
