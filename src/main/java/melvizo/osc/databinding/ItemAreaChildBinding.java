/*
 * Binds the item_area_child layout. Its two TextView fields carry the same IDs and names as in the
 * item_area binding, but they are looked up inside a different layout resource. Both inflate
 * overloads go through bind, which checks each child and throws with the resource name of the
 * first absent one.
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

public final class ItemAreaChildBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView tvAreaName;

    public final TextView tvPing;

    private ItemAreaChildBinding(LinearLayout rootView, TextView tvAreaName, TextView tvPing) {
        this.rootView = rootView;
        this.tvAreaName = tvAreaName;
        this.tvPing = tvPing;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemAreaChildBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemAreaChildBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Passing parent while forcing attach to false lets the root take layout parameters from
        // parent without being added to it, unless attachToParent asks for addView below.
        View root = inflater.inflate(R.layout.item_area_child, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemAreaChildBinding bind(View rootView) {
        int id;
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

            return new ItemAreaChildBinding((LinearLayout) rootView, tvAreaName, tvPing);
        }
        // Reached only by a break, with id holding the ID of the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
