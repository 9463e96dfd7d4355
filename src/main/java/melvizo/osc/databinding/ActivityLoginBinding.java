/*
 * Binds the activity_login layout and exposes its eight required children as public final fields
 * on one immutable holder; among them are two EditTexts, two RadioButtons, a RadioGroup and a
 * CheckBox. Construction flows from inflate to bind to the private constructor. bind resolves each
 * ID in declaration order, and the first one not found stops the process with an exception naming
 * it. Nothing is cached between calls, so each inflate produces a fresh tree and a fresh binding.
 */
package melvizo.osc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import melvizo.osc.R;

public final class ActivityLoginBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageView btnTogglePassword;

    public final TextView loginButton;

    public final EditText passwordInput;

    /**
     * The two RadioButtons are looked up independently of typeGroup, so the binding does not check
     * that they are children of that group.
     */
    public final RadioButton radioDynamic;

    public final RadioButton radioStatic;

    public final CheckBox rememberCheck;

    public final RadioGroup typeGroup;

    public final EditText usernameInput;

    private ActivityLoginBinding(LinearLayout rootView, ImageView btnTogglePassword,
            TextView loginButton, EditText passwordInput, RadioButton radioDynamic,
            RadioButton radioStatic, CheckBox rememberCheck, RadioGroup typeGroup,
            EditText usernameInput) {
        this.rootView = rootView;
        this.btnTogglePassword = btnTogglePassword;
        this.loginButton = loginButton;
        this.passwordInput = passwordInput;
        this.radioDynamic = radioDynamic;
        this.radioStatic = radioStatic;
        this.rememberCheck = rememberCheck;
        this.typeGroup = typeGroup;
        this.usernameInput = usernameInput;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        // Without a parent, the root is created with no layout parameters, so layout_ attributes
        // on its root element are not applied.
        return inflate(inflater, null, false);
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToParent is not forwarded here, so root stays the inflated LinearLayout, and when
        // attaching is requested addView below appends it as the parent's last child.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLoginBinding bind(View rootView) {
        int id;
        // On a break, id still holds the last value assigned, which is the ID whose lookup
        // returned null. For example, if rememberCheck is absent, the first five lookups succeed
        // and the message names rememberCheck.
        missingId: {
            id = R.id.btnTogglePassword;
            ImageView btnTogglePassword = ViewBindings.findChildViewById(rootView, id);
            if (btnTogglePassword == null) {
                break missingId;
            }

            id = R.id.loginButton;
            TextView loginButton = ViewBindings.findChildViewById(rootView, id);
            if (loginButton == null) {
                break missingId;
            }

            id = R.id.passwordInput;
            EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
            if (passwordInput == null) {
                break missingId;
            }

            id = R.id.radioDynamic;
            RadioButton radioDynamic = ViewBindings.findChildViewById(rootView, id);
            if (radioDynamic == null) {
                break missingId;
            }

            id = R.id.radioStatic;
            RadioButton radioStatic = ViewBindings.findChildViewById(rootView, id);
            if (radioStatic == null) {
                break missingId;
            }

            id = R.id.rememberCheck;
            CheckBox rememberCheck = ViewBindings.findChildViewById(rootView, id);
            if (rememberCheck == null) {
                break missingId;
            }

            id = R.id.typeGroup;
            RadioGroup typeGroup = ViewBindings.findChildViewById(rootView, id);
            if (typeGroup == null) {
                break missingId;
            }

            id = R.id.usernameInput;
            EditText usernameInput = ViewBindings.findChildViewById(rootView, id);
            if (usernameInput == null) {
                break missingId;
            }

            // Reached only when all eight lookups are non-null, and the cast requires the layout
            // root to be a LinearLayout.
            return new ActivityLoginBinding((LinearLayout) rootView, btnTogglePassword, loginButton,
                    passwordInput, radioDynamic, radioStatic, rememberCheck, typeGroup,
                    usernameInput);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
