/*
 * View binding for the dialog_album_picker_rationale layout. bind looks up four children in a
 * fixed order: cancel button, confirm button, message text and title text. dialogContainer is
 * taken as the LinearLayout root itself. The first child that cannot be found ends the search with
 * a NullPointerException naming its ID. The inflate overloads inflate the layout unattached, add
 * it to the parent if asked to, and delegate to bind.
 */
package com.fenvatro.jzsx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvatro.jzsx.R;

public final class DialogAlbumPickerRationaleBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatButton btnCancel;

    @NonNull
    public final AppCompatButton btnConfirm;

    @NonNull
    public final LinearLayout dialogContainer;

    @NonNull
    public final TextView tvMessage;

    @NonNull
    public final TextView tvTitle;

    private DialogAlbumPickerRationaleBinding(@NonNull LinearLayout rootView,
                                              @NonNull AppCompatButton btnCancel, @NonNull AppCompatButton btnConfirm,
                                              @NonNull LinearLayout dialogContainer, @NonNull TextView tvMessage, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnConfirm = btnConfirm;
        this.dialogContainer = dialogContainer;
        this.tvMessage = tvMessage;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogAlbumPickerRationaleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAlbumPickerRationaleBinding inflate(@NonNull LayoutInflater inflater,
                                                            @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, parent must not be null for addView to succeed.
        View root = inflater.inflate(R.layout.dialog_album_picker_rationale, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAlbumPickerRationaleBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId:
        {
            // The lookups run in field order. If, say, btn_confirm and tv_title are both missing,
            // only btn_confirm is reported, because the search stops at the first failure.
            id = R.id.btn_cancel;
            AppCompatButton btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btn_confirm;
            AppCompatButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
            if (btnConfirm == null) {
                break missingId;
            }

            // dialogContainer is the root view, not a searched child, so no ID is recorded for it
            // and it can never be the view reported as missing.
            LinearLayout dialogContainer = (LinearLayout) rootView;

            id = R.id.tv_message;
            TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
            if (tvMessage == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // rootView appears twice in the new binding, once as the root and once as
            // dialogContainer, so both fields refer to the same LinearLayout.
            return new DialogAlbumPickerRationaleBinding((LinearLayout) rootView, btnCancel,
                    btnConfirm, dialogContainer, tvMessage, tvTitle);
        }
        // Only reached through a break, so the exception names the single view whose lookup just
        // failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
