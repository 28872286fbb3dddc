/*
 * View binding for the activity_main layout, which has a LinearLayout root. bind looks up the
 * btn_call_uniapp button and the webView, in that order. If one is missing it throws a
 * NullPointerException naming the first ID it failed to find; otherwise it returns a binding that
 * holds all three views. The inflate overloads inflate the layout unattached, add it to the parent
 * if asked to, and delegate to bind.
 */
package com.fenvatro.jzsx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvatro.jzsx.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnCallUniapp;

    @NonNull
    public final WebView webView;

    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnCallUniapp,
                                @NonNull WebView webView) {
        this.rootView = rootView;
        this.btnCallUniapp = btnCallUniapp;
        this.webView = webView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, parent must not be null for addView to succeed.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId:
        {
            // id is set before each lookup so that a break reports the right view. If both
            // children are missing, the exception names btn_call_uniapp, because the search stops
            // there.
            id = R.id.btn_call_uniapp;
            Button btnCallUniapp = ViewBindings.findChildViewById(rootView, id);
            if (btnCallUniapp == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            return new ActivityMainBinding((LinearLayout) rootView, btnCallUniapp, webView);
        }
        // Reached only through a break, so id names the view whose lookup failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
