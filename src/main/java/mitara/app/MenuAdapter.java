/*
 * Supplies menu rows from two parallel lists, one label and one click listener per index. Each row
 * is a single TextView. Tapping a row first dismisses the dialog given through setDialog, if there
 * is one, then runs the listener at the same index.
 */
package mitara.app;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mitara.widget.LayoutIds;

public class MenuAdapter extends BaseAdapter {
    private Context      context;
    private List<String> labels             = new ArrayList<String>();
    List<View.OnClickListener> clickListeners = new ArrayList<View.OnClickListener>();
    Dialog dialog;

    public MenuAdapter(Context context, List<String> labels,
            List<View.OnClickListener> listeners) {
        this.context = context;
        this.labels = labels;
        this.clickListeners = listeners;
        // Labels and listeners pair up by index, so both lists must be non-null and the same size.
        // The fields are already assigned by the time this throws.
        if (labels == null || clickListeners == null
                || labels.size() != clickListeners.size()) {
            throw new IllegalArgumentException();
        }
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The inflated root is cast to TextView below, so the item layout must be a bare
            // TextView.
            convertView = LayoutInflater.from(context).inflate(
                    LayoutIds.menu_dialog_list_item, null);
        }
        final TextView textView = (TextView) convertView;
        textView.setText(labels.get(position));

        // A new listener is set on every bind, so a recycled row calls the listener for its
        // current position rather than the one it first showed.
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                clickListeners.get(position).onClick(textView);
            }
        });

        return convertView;
    }
}
