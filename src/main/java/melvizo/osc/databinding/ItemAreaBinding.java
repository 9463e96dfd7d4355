/*
 * Binds the item_area layout and gives typed access to two TextViews under a LinearLayout root.
 * Instances come only from bind, reached directly or through either inflate overload, and a
 * binding exists only when both children were found.
 */
package melvizo.osc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import melvizo.osc.R;

public final class ItemAreaBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView tvAreaName;

    public final TextView tvPing;

    /**
     * Private so that every instance passes through the null checks in bind.
     */
    private ItemAreaBinding(LinearLayout rootView, TextView tvAreaName, TextView tvPing) {
        this.rootView = rootView;
        this.tvAreaName = tvAreaName;
        this.tvPing = tvPing;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemAreaBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemAreaBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // With a parent supplied but attach set to false, the root is inflated with layout
        // parameters that match that parent and is not added to it.
        View root = inflater.inflate(R.layout.item_area, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemAreaBinding bind(View rootView) {
        int id;
        // A missing tvAreaName breaks out before tvPing is searched, so only one missing ID is
        // reported per call.
        missingId: {
            id = R.id.tvAreaName;
            TextView tvAreaName = ViewBindings.findChildViewById(rootView, id);
            if (tvAreaName == null) {
                break missingId;
            }

            id = R.id.tvPing;
            TextView tvPing = ViewBindings.findChildViewById(rootView, id);
            if (tvPing == null) {
                break missingId;
            }

            return new ItemAreaBinding((LinearLayout) rootView, tvAreaName, tvPing);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
