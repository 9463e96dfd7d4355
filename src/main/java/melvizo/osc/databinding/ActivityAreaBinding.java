/*
 * Wraps the activity_area layout so callers get typed references to its root LinearLayout, an
 * ImageButton and an ExpandableListView without repeated lookups. Either inflate overload creates
 * the view tree and hands it to bind, which resolves each required child by ID and fails fast if
 * any is absent. bind can also be called directly on a tree inflated elsewhere.
 */
package melvizo.osc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import melvizo.osc.R;

public final class ActivityAreaBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageButton btnBack;

    public final ExpandableListView expandableListView;

    private ActivityAreaBinding(LinearLayout rootView, ImageButton btnBack,
            ExpandableListView expandableListView) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.expandableListView = expandableListView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityAreaBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityAreaBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach set to false keeps root as the inflated view itself, because
        // LayoutInflater would return the parent instead if asked to attach.
        View root = inflater.inflate(R.layout.activity_area, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAreaBinding bind(View rootView) {
        int id;
        // id is assigned before every lookup, so after a break it still names the view that was
        // missing.
        missingId: {
            id = R.id.btnBack;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.expandableListView;
            ExpandableListView expandableListView = ViewBindings.findChildViewById(rootView, id);
            if (expandableListView == null) {
                break missingId;
            }

            return new ActivityAreaBinding((LinearLayout) rootView, btnBack, expandableListView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
