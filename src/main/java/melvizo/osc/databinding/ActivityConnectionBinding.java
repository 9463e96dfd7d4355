/*
 * Gives typed access to the fifteen child views of the activity_connection layout, held in public
 * final fields that the private constructor sets once. Both inflate overloads build the tree and
 * route it through bind, which is the only path to an instance. bind looks the children up in a
 * fixed order and throws as soon as one is missing, so a returned binding never holds a null
 * field. The root must be a LinearLayout or the cast in bind fails.
 */
package melvizo.osc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import melvizo.osc.R;

public final class ActivityConnectionBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which returns it as LinearLayout rather than
     * the plain View the interface declares.
     */
    private final LinearLayout rootView;

    public final LinearLayout bottomBar;

    /**
     * Declared as TextView, so a Button in the layout would still match because Button extends
     * TextView, but an unrelated class would fail the implicit cast in bind.
     */
    public final TextView btnConnect;

    public final ImageButton btnLogout;

    public final EditText etReconnectCount;

    public final EditText etReconnectSeconds;

    public final LinearLayout layoutAccountInfo;

    public final LinearLayout layoutRenewal;

    public final LinearLayout layoutSelectArea;

    public final ImageView logoImage;

    public final LinearLayout statusContent;

    /**
     * Typed as plain View, so any widget class carrying this ID in the layout is accepted without
     * a cast failure.
     */
    public final View statusDot;

    public final Switch switchReconnect;

    public final TextView tvConnectionStatus;

    public final TextView tvIpInfo;

    public final TextView tvSelectedArea;

    private ActivityConnectionBinding(LinearLayout rootView, LinearLayout bottomBar,
            TextView btnConnect, ImageButton btnLogout, EditText etReconnectCount,
            EditText etReconnectSeconds, LinearLayout layoutAccountInfo,
            LinearLayout layoutRenewal, LinearLayout layoutSelectArea, ImageView logoImage,
            LinearLayout statusContent, View statusDot, Switch switchReconnect,
            TextView tvConnectionStatus, TextView tvIpInfo, TextView tvSelectedArea) {
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.btnConnect = btnConnect;
        this.btnLogout = btnLogout;
        this.etReconnectCount = etReconnectCount;
        this.etReconnectSeconds = etReconnectSeconds;
        this.layoutAccountInfo = layoutAccountInfo;
        this.layoutRenewal = layoutRenewal;
        this.layoutSelectArea = layoutSelectArea;
        this.logoImage = logoImage;
        this.statusContent = statusContent;
        this.statusDot = statusDot;
        this.switchReconnect = switchReconnect;
        this.tvConnectionStatus = tvConnectionStatus;
        this.tvIpInfo = tvIpInfo;
        this.tvSelectedArea = tvSelectedArea;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityConnectionBinding inflate(LayoutInflater inflater) {
        // Passes a null parent, so the root is inflated without layout parameters from a parent
        // and is left unattached.
        return inflate(inflater, null, false);
    }

    public static ActivityConnectionBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, and attaching is done by hand below so that
        // root stays the inflated view instead of the parent. With attachToParent true, parent
        // must be non-null or addView throws.
        View root = inflater.inflate(R.layout.activity_connection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityConnectionBinding bind(View rootView) {
        int id;
        // Each missing view breaks out of this labeled block to the shared throw below, and
        // reaching the return means all fifteen lookups succeeded. Because id is set before each
        // lookup, after a break it holds the ID that failed, and only the first missing view in
        // this order is reported.
        missingId: {
            id = R.id.bottomBar;
            LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.btnConnect;
            TextView btnConnect = ViewBindings.findChildViewById(rootView, id);
            if (btnConnect == null) {
                break missingId;
            }

            id = R.id.btnLogout;
            ImageButton btnLogout = ViewBindings.findChildViewById(rootView, id);
            if (btnLogout == null) {
                break missingId;
            }

            id = R.id.etReconnectCount;
            EditText etReconnectCount = ViewBindings.findChildViewById(rootView, id);
            if (etReconnectCount == null) {
                break missingId;
            }

            id = R.id.etReconnectSeconds;
            EditText etReconnectSeconds = ViewBindings.findChildViewById(rootView, id);
            if (etReconnectSeconds == null) {
                break missingId;
            }

            id = R.id.layoutAccountInfo;
            LinearLayout layoutAccountInfo = ViewBindings.findChildViewById(rootView, id);
            if (layoutAccountInfo == null) {
                break missingId;
            }

            id = R.id.layoutRenewal;
            LinearLayout layoutRenewal = ViewBindings.findChildViewById(rootView, id);
            if (layoutRenewal == null) {
                break missingId;
            }

            id = R.id.layoutSelectArea;
            LinearLayout layoutSelectArea = ViewBindings.findChildViewById(rootView, id);
            if (layoutSelectArea == null) {
                break missingId;
            }

            id = R.id.logoImage;
            ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
            if (logoImage == null) {
                break missingId;
            }

            id = R.id.statusContent;
            LinearLayout statusContent = ViewBindings.findChildViewById(rootView, id);
            if (statusContent == null) {
                break missingId;
            }

            id = R.id.statusDot;
            View statusDot = ViewBindings.findChildViewById(rootView, id);
            if (statusDot == null) {
                break missingId;
            }

            id = R.id.switchReconnect;
            Switch switchReconnect = ViewBindings.findChildViewById(rootView, id);
            if (switchReconnect == null) {
                break missingId;
            }

            id = R.id.tvConnectionStatus;
            TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvConnectionStatus == null) {
                break missingId;
            }

            id = R.id.tvIpInfo;
            TextView tvIpInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvIpInfo == null) {
                break missingId;
            }

            id = R.id.tvSelectedArea;
            TextView tvSelectedArea = ViewBindings.findChildViewById(rootView, id);
            if (tvSelectedArea == null) {
                break missingId;
            }

            // The cast assumes the layout's root element is a LinearLayout; any other root type
            // throws ClassCastException here after all children were found.
            return new ActivityConnectionBinding((LinearLayout) rootView, bottomBar, btnConnect,
                    btnLogout, etReconnectCount, etReconnectSeconds, layoutAccountInfo,
                    layoutRenewal, layoutSelectArea, logoImage, statusContent, statusDot,
                    switchReconnect, tvConnectionStatus, tvIpInfo, tvSelectedArea);
        }
        // getResourceName turns the numeric ID into its full resource name in the
        // package:type/entry form, so the message names the missing view rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        // Being unchecked, this exception propagates out of both inflate overloads as well, and no
        // instance is created.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
