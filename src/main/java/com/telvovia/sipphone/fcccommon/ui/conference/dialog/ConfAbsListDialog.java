/*
 * Shows a cancelable dialog that lists selectable actions, each row with a name and an optional
 * description, and reports the chosen action's id to a listener. Callers build it through create,
 * which stores the action array and the listener on the instance. onCreate sets the list layout,
 * and onStart wraps that same array in an adapter and attaches a click handler. A click dismisses
 * the dialog and then passes the id of the action at the clicked list position to the listener.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.ui.dialog.AlertDialog;

public class ConfAbsListDialog extends AlertDialog {

    /**
     * One menu entry: an id reported to the Listener, the label shown on the row, and a
     * description that may be null.
     */
    protected static class Action {
        private final int mActionId;
        private final String mActionName;
        private final String mActionDescription;

        public Action(
                final int actionId,
                final String actionName) {
            // A null description is treated as empty by getView, which hides the description line.
            this(actionId, actionName, null);
        }

        public Action(
                final int actionId,
                final String actionName,
                final String actionDescription) {
            mActionId = actionId;
            mActionName = actionName;
            mActionDescription = actionDescription;
        }
    }

    /**
     * Adapts the action array to the list; a null array gives zero rows instead of failing.
     */
    private static class ActionsAdapter extends BaseAdapter {
        private final Action[] mActions;
        private final LayoutInflater mInflater;

        public ActionsAdapter(final Context context, final Action[] actions) {
            mActions = actions;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return (mActions != null) ? mActions.length : 0;
        }

        @Override
        public Object getItem(final int position) {
            return (mActions != null) ? mActions[position] : null;
        }

        @Override
        public long getItemId(final int position) {
            // The row position doubles as the id, and the click handler also indexes mActions by
            // position.
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one; otherwise it inflates
            // conf_menu_item without attaching it, because the ListView adds the row itself.
            final View view = (convertView != null) ? convertView : mInflater.inflate(R.layout.conf_menu_item, parent, false);

            final Action action = (Action) getItem(position);
            final TextView textAction = view.findViewById(R.id.text_action);
            final TextView textDescription = view.findViewById(R.id.text_description);

            textAction.setText(action.mActionName);
            textDescription.setText(action.mActionDescription);
            // Visibility is set on every bind because rows are recycled: a row that hid an empty
            // description must show it again for an action that has one.
            textDescription.setVisibility(TextUtils.isEmpty(action.mActionDescription) ? View.GONE : View.VISIBLE);

            return view;
        }
    }

    public interface Listener {
        void onActionSelected(int actionId);
    }

    /**
     * Only create sets these two fields; with a null array the adapter shows no rows, and with a
     * null listener clicks only dismiss.
     */
    private Action[] mActions = null;
    private Listener mListener = null;

    public ConfAbsListDialog(Context context) {
        super(context);
    }

    protected ConfAbsListDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ConfAbsListDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcc_dlg_list);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter is rebuilt on each start from whatever array mActions holds at that moment.
        final ListView listView = findViewById(R.id.list);
        listView.setAdapter(new ActionsAdapter(getContext(), mActions));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener runs, and position maps straight to
                // the mActions index.
                dismiss();
                if (mListener != null) {
                    mListener.onActionSelected(mActions[position].mActionId);
                }
            }
        });
    }

    /**
     * Every dialog built here is cancelable and has no cancel listener, so cancelling it reports
     * nothing to the Listener.
     */
    public static ConfAbsListDialog create(Context context, Action[] actions, ConfAbsListDialog.Listener listener) {
        final ConfAbsListDialog dialog = new ConfAbsListDialog(context, true, null);
        dialog.mActions = actions;
        dialog.mListener = listener;
        return dialog;
    }
}
