/*
 * Binds item_area_parent and exposes an ImageView and a TextView under a LinearLayout root. A
 * binding is created only by bind, reached directly or through either inflate overload, and only
 * after both children are found. Otherwise an exception names the first missing ID.
 */
package melvizo.osc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import melvizo.osc.R;

public final class ItemAreaParentBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Declared as ImageView, so an ImageButton in the layout would also match because it extends
     * ImageView.
     */
    public final ImageView ivExpand;

    public final TextView tvProvinceName;

    private ItemAreaParentBinding(LinearLayout rootView, ImageView ivExpand,
            TextView tvProvinceName) {
        this.rootView = rootView;
        this.ivExpand = ivExpand;
        this.tvProvinceName = tvProvinceName;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemAreaParentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemAreaParentBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // root remains the inflated view rather than parent, since attaching is done by hand
        // below.
        View root = inflater.inflate(R.layout.item_area_parent, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemAreaParentBinding bind(View rootView) {
        int id;
        // ivExpand is checked first, then tvProvinceName, and a break leaves id on the failing one
        // for the message.
        missingId: {
            id = R.id.ivExpand;
            ImageView ivExpand = ViewBindings.findChildViewById(rootView, id);
            if (ivExpand == null) {
                break missingId;
            }

            id = R.id.tvProvinceName;
            TextView tvProvinceName = ViewBindings.findChildViewById(rootView, id);
            if (tvProvinceName == null) {
                break missingId;
            }

            return new ItemAreaParentBinding((LinearLayout) rootView, ivExpand, tvProvinceName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
