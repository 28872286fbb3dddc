/*
 * View binding for the dialog_permission_explanation layout. dialogContainer is the LinearLayout
 * root itself; bind then looks up tv_reason and tv_title, in that order. The first child that
 * cannot be found causes a NullPointerException naming its ID. The inflate overloads inflate the
 * layout unattached, add it to the parent if asked to, and delegate to bind.
 */
package com.fenvatro.jzsx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvatro.jzsx.R;

public final class DialogPermissionExplanationBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout dialogContainer;

    @NonNull
    public final TextView tvReason;

    @NonNull
    public final TextView tvTitle;

    private DialogPermissionExplanationBinding(@NonNull LinearLayout rootView,
                                               @NonNull LinearLayout dialogContainer, @NonNull TextView tvReason, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.dialogContainer = dialogContainer;
        this.tvReason = tvReason;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPermissionExplanationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPermissionExplanationBinding inflate(@NonNull LayoutInflater inflater,
                                                             @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, parent must not be null for addView to succeed.
        View root = inflater.inflate(R.layout.dialog_permission_explanation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPermissionExplanationBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId:
        {
            // This cast runs before any lookup, so a root that is not a LinearLayout fails with
            // ClassCastException rather than with the missing-view exception.
            LinearLayout dialogContainer = (LinearLayout) rootView;

            // If tv_reason is missing, tv_title is never searched for and tv_reason alone is
            // reported.
            id = R.id.tv_reason;
            TextView tvReason = ViewBindings.findChildViewById(rootView, id);
            if (tvReason == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            return new DialogPermissionExplanationBinding((LinearLayout) rootView, dialogContainer,
                    tvReason, tvTitle);
        }
        // id holds whichever of tv_reason or tv_title failed its lookup, and that ID becomes the
        // resource name in the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
