/*
 * View binding for the activity_reward layout, which has a ConstraintLayout root. bind looks up
 * back_button and then webView, and takes main as the root itself rather than searching for it. A
 * missing child makes bind throw a NullPointerException naming that ID. The inflate overloads
 * inflate the layout unattached, add it to the parent if asked to, and delegate to bind.
 */
package com.fenvatro.jzsx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvatro.jzsx.R;

public final class ActivityRewardBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button backButton;

    @NonNull
    public final ConstraintLayout main;

    @NonNull
    public final WebView webView;

    private ActivityRewardBinding(@NonNull ConstraintLayout rootView, @NonNull Button backButton,
                                  @NonNull ConstraintLayout main, @NonNull WebView webView) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.main = main;
        this.webView = webView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityRewardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRewardBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, parent must not be null for addView to succeed.
        View root = inflater.inflate(R.layout.activity_reward, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityRewardBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId:
        {
            id = R.id.back_button;
            Button backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            // main is the root view, so it cannot be missing. id is not updated for it, and the
            // root and main fields refer to the same view.
            ConstraintLayout main = (ConstraintLayout) rootView;

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // Both casts require the root of activity_reward to be a ConstraintLayout; any other
            // root type throws ClassCastException.
            return new ActivityRewardBinding((ConstraintLayout) rootView, backButton, main, webView);
        }
        // id still holds the ID from the lookup that failed, for example webView when back_button
        // was found but webView was not.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
