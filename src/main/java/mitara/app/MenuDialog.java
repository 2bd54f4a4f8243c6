/*
 * Shows a full-width menu sheet at the bottom of the screen, with a title, a list filled by a
 * MenuAdapter and a cancel button on the left or right. The constructor inflates the layout and
 * finds every view, so the setters work right after construction. Both cancel buttons dismiss the
 * dialog by default. setListAdapter links the adapter back to this dialog, so picking an item also
 * dismisses it. Which side the cancel button takes is read from a global setting at construction
 * and again each time the window regains focus.
 */
package mitara.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import mitara.widget.DrawableIds;
import mitara.widget.LayoutIds;
import mitara.widget.StyleIds;
import mitara.widget.ViewIds;

public class MenuDialog extends Dialog {
    private TextView     titleView         = null;
    private TextView     rightCancelButton = null;
    private TextView     leftCancelButton  = null;
    private TextView     okButton = null;
    private ListView     contentList       = null;
    private Context      context;
    /**
     * Shared by both cancel buttons until setButtonClickListener replaces it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

                                              @Override
                                              public void onClick(View view) {
                                                  dismiss();
                                              }
                                          };

    public MenuDialog(Context context) {
        super(context, StyleIds.MenuDialogTheme);
        // Must be set before initViews, because the button placement there reads the content
        // resolver through it.
        this.context = context;
        initViews();
    }

    private void initViews() {
        setContentView(LayoutIds.menu_dialog);
        titleView = (TextView) findViewById(ViewIds.title);
        rightCancelButton = (TextView) findViewById(ViewIds.btn_cancel_right);
        rightCancelButton.setOnClickListener(clickListener);
        leftCancelButton = (TextView) findViewById(ViewIds.btn_cancel_left);
        leftCancelButton.setOnClickListener(clickListener);
        updateButtonVisibility();
        okButton = (TextView) findViewById(ViewIds.btn_ok);
        contentList = (ListView) findViewById(ViewIds.content_list);
        contentList.setDividerHeight(0);

        // Pins the window to the bottom edge at full screen width, with its height following the
        // content.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setCanceledOnTouchOutside(true);
    }

    // Shows the left cancel button when one-hand mode is 0, otherwise the right one.
    private void updateButtonVisibility() {
        // Stays 1, which shows the right button, when the API level is 16 or lower, when the key
        // is absent or when the lookup throws.
        int oneHandMode = 1;
        try {
            if (Build.VERSION.SDK_INT > 16) {
                oneHandMode = Settings.Global.getInt(context.getContentResolver(),
                        "one_hand_mode", 1);
            }
        } catch (Exception e) {
        }
        if (oneHandMode == 0) {
            leftCancelButton.setVisibility(View.VISIBLE);
            rightCancelButton.setVisibility(View.INVISIBLE);
        } else {
            leftCancelButton.setVisibility(View.INVISIBLE);
            rightCancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the default dismiss handler on both buttons, so cancelling no longer closes the
     * dialog unless the new listener does it.
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        rightCancelButton.setOnClickListener(listener);
        leftCancelButton.setOnClickListener(listener);
    }

    public void setListAdapter(MenuAdapter adapter) {
        contentList.setVisibility(View.VISIBLE);
        contentList.setAdapter(adapter);
        contentList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentList.setBackgroundResource(DrawableIds.menu_dialog_background);
        // Lets the adapter dismiss this dialog before it runs an item's listener.
        adapter.setDialog(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            updateButtonVisibility();
        }
    }

    @Override
    public void setTitle(int resid) {
        titleView.setText(resid);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

}
