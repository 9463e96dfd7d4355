/*
 * Binds dialog_select_area, a Button and a LinearLayout container under a LinearLayout root. The
 * two inflate overloads produce the tree and pass it to bind. bind can also be used on a tree that
 * is already inflated, and it is the only way to construct the binding.
 */
package melvizo.osc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import melvizo.osc.R;

public final class DialogSelectAreaBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button btnConfirm;

    /**
     * Typed as LinearLayout, so the matching view in the layout must be a LinearLayout or a
     * subclass, otherwise bind fails with ClassCastException.
     */
    public final LinearLayout containerAreas;

    private DialogSelectAreaBinding(LinearLayout rootView, Button btnConfirm,
            LinearLayout containerAreas) {
        this.rootView = rootView;
        this.btnConfirm = btnConfirm;
        this.containerAreas = containerAreas;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogSelectAreaBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogSelectAreaBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_select_area, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogSelectAreaBinding bind(View rootView) {
        int id;
        // Lookups run in order, btnConfirm then containerAreas, and id is updated before each so
        // that the throw below reports whichever was missing first.
        missingId: {
            id = R.id.btnConfirm;
            Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
            if (btnConfirm == null) {
                break missingId;
            }

            id = R.id.containerAreas;
            LinearLayout containerAreas = ViewBindings.findChildViewById(rootView, id);
            if (containerAreas == null) {
                break missingId;
            }

            // The cast needs a LinearLayout at the layout root.
            return new DialogSelectAreaBinding((LinearLayout) rootView, btnConfirm, containerAreas);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
