/*
 * Holds the views of the dialog_error layout, a Button and two TextViews under a LinearLayout
 * root. inflate builds the tree and delegates to bind, which finds each child by ID. bind throws
 * if one is absent and otherwise returns a binding whose fields are never null.
 */
package melvizo.osc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import melvizo.osc.R;

public final class DialogErrorBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button dialogButton;

    public final TextView dialogMessage;

    public final TextView dialogTitle;

    private DialogErrorBinding(LinearLayout rootView, Button dialogButton, TextView dialogMessage,
            TextView dialogTitle) {
        this.rootView = rootView;
        this.dialogButton = dialogButton;
        this.dialogMessage = dialogMessage;
        this.dialogTitle = dialogTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogErrorBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogErrorBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attach is always false here, so root stays the inflated view; addView below attaches it
        // when asked, which requires a non-null parent.
        View root = inflater.inflate(R.layout.dialog_error, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogErrorBinding bind(View rootView) {
        int id;
        missingId: {
            // The layout IDs use underscores, such as dialog_button, while the fields use camel
            // case, and only these ID constants tie the two together.
            id = R.id.dialog_button;
            Button dialogButton = ViewBindings.findChildViewById(rootView, id);
            if (dialogButton == null) {
                break missingId;
            }

            id = R.id.dialog_message;
            TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
            if (dialogMessage == null) {
                break missingId;
            }

            id = R.id.dialog_title;
            TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
            if (dialogTitle == null) {
                break missingId;
            }

            return new DialogErrorBinding((LinearLayout) rootView, dialogButton, dialogMessage,
                    dialogTitle);
        }
        // Converts the failing numeric ID into its resource name so that the exception message is
        // readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
