/*
 * Builds a share dialog pinned to the bottom of the screen at full width. The constructor inflates
 * the layout, sets the title, wires both buttons to dismiss the dialog and fills the grid from a
 * ShareAdapter, so all views exist as soon as construction returns.
 */
package com.mitara.mover.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.mitara.mover.R;

public class ShareDialog extends Dialog {

    private GridView shareGrid;
    private ShareAdapter adapter;
    private Context context;
    private TextView titleView;
    private TextView rightButton = null;
    private TextView leftButton = null;
    private int maxColumns;
    private int maxRows;

    public ShareDialog(Context context) {
        super(context, R.style.MenuDialogTheme);
        this.context = context;
        setUpViews();
    }

    /**
     * Field initializers run after super() and before the rest of the constructor body, so this
     * listener is already set when setUpViews attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private void setUpViews() {
        setContentView(R.layout.resolver_layout);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.share_to_friends);
        rightButton = (TextView) findViewById(R.id.btn_right);
        rightButton.setOnClickListener(clickListener);
        leftButton = (TextView) findViewById(R.id.btn_left);
        leftButton.setOnClickListener(clickListener);

        shareGrid = (GridView) findViewById(R.id.gridView);
        // The adapter is given this dialog as well as the context.
        adapter = new ShareAdapter(context, this);
        shareGrid.setAdapter(adapter);
        shareGrid.setVisibility(View.VISIBLE);

        maxColumns = context.getResources().getInteger(R.integer.maxGridColumns);
        maxRows = context.getResources().getInteger(R.integer.maxGridRows);

        // Must run after both buttons are looked up above, or it would dereference null.
        updateButtons();

        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The window is told about touches outside it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // With this flag the window behaves as if it needs no soft keyboard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    private void updateButtons() {
        // INVISIBLE hides the left button but keeps its space, so the right button stays in place.
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.VISIBLE);
    }

}
