/*
 * Shows a full-width dialog pinned to the top of the screen that explains why location access is
 * needed. The dialog slides down from above when shown and slides up out of view when dismissed.
 * show() may be called from any thread, since it moves the build onto the UI thread. The cancel
 * button and the back key both take the slide-up path and then run onCancelAfter, while confirm
 * records acceptance first and then runs onConfirmAfter. The dialog field holds the open dialog
 * and is cleared once it is dismissed.
 */
package com.fenvatro.jzsx.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.appcompat.view.ContextThemeWrapper;

import com.base.adsdk.api.SpUtils;
import com.fenvatro.jzsx.MainActivity;

/**
 * 定位授权说明弹窗。确定后写入 SP，并执行 onConfirmAfter。
 */
public class LocationPermissionRationaleDialog {

    /**
     * Public so other code can read it; this class only writes true under it, and only on confirm.
     */
    public static final String PREF_KEY_ACCEPTED = "location_permission_rationale_accepted";

    private static final String TAG = "LocationPermRationale";

    private final MainActivity activity;
    private final Runnable onConfirmAfter;
    private final Runnable onCancelAfter;
    private Dialog dialog;

    public LocationPermissionRationaleDialog(MainActivity activity, Runnable onConfirmAfter,
            Runnable onCancelAfter) {
        this.activity = activity;
        this.onConfirmAfter = onConfirmAfter;
        // A null cancel callback becomes a no-op, so onCancelAfter is never null.
        this.onCancelAfter = onCancelAfter != null ? onCancelAfter : () -> {
        };
    }

    public void show() {
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "activity invalid");
            return;
        }
        activity.runOnUiThread(this::showInternal);
    }

    private void showInternal() {
        try {
            Context themed = new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light_Dialog);
            dialog = new Dialog(themed);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setOwnerActivity(activity);
            dialog.setContentView(com.fenvatro.jzsx.R.layout.dialog_album_picker_rationale);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);

            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Full width, content height, anchored at the top with no offset, and the activity
                // behind dimmed to 45%.
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = android.view.Gravity.TOP;
                lp.x = 0;
                lp.y = 0;
                lp.dimAmount = 0.45f;
                window.setAttributes(lp);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            // Any exception while building the dialog, including a view missing from the layout,
            // is caught below and only logged, so neither callback runs.
            TextView tvTitle = dialog.findViewById(com.fenvatro.jzsx.R.id.tv_title);
            TextView tvMessage = dialog.findViewById(com.fenvatro.jzsx.R.id.tv_message);
            Button btnCancel = dialog.findViewById(com.fenvatro.jzsx.R.id.btn_cancel);
            Button btnConfirm = dialog.findViewById(com.fenvatro.jzsx.R.id.btn_confirm);
            LinearLayout dialogContainer = dialog.findViewById(com.fenvatro.jzsx.R.id.dialog_container);

            tvTitle.setText(com.fenvatro.jzsx.R.string.location_rationale_title);
            tvMessage.setText(com.fenvatro.jzsx.R.string.location_rationale_message);

            btnCancel.setOnClickListener(v -> dismissWithSlideUp(onCancelAfter));
            btnConfirm.setOnClickListener(v -> onConfirm());

            // Back is consumed on ACTION_UP, so it runs the same slide-up cancel path as the
            // cancel button instead of the dialog's plain cancel.
            dialog.setOnKeyListener((d, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dismissWithSlideUp(onCancelAfter);
                    return true;
                }
                return false;
            });

            dialog.show();
            // The slide-in starts after show() so the container is already attached to the window.
            runSlideInFromTop(dialogContainer);
        } catch (Exception e) {
            Log.e(TAG, "show failed", e);
        }
    }

    /**
     * The accepted flag is stored before the dismiss animation starts, so it is saved even if the
     * animation never ends.
     */
    private void onConfirm() {
        SpUtils.setBoolean(activity.getApplication(), PREF_KEY_ACCEPTED, true);
        dismissWithSlideUp(onConfirmAfter);
    }

    /**
     * Runs afterDismiss immediately when no dialog is showing, right after a plain dismiss when
     * the container is missing or has no height yet, or otherwise at the end of a 280 ms slide.
     * Example: a container 360 px tall moves to translationY -360, which places its bottom edge at
     * the top of the window.
     */
    private void dismissWithSlideUp(Runnable afterDismiss) {
        if (dialog == null || !dialog.isShowing()) {
            if (afterDismiss != null) {
                afterDismiss.run();
            }
            return;
        }
        View container = dialog.findViewById(com.fenvatro.jzsx.R.id.dialog_container);
        if (container == null || container.getHeight() <= 0) {
            dialog.dismiss();
            dialog = null;
            if (afterDismiss != null) {
                afterDismiss.run();
            }
            return;
        }
        container.animate()
                .translationY(-container.getHeight())
                .setDuration(280)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    dialog.dismiss();
                    dialog = null;
                    if (afterDismiss != null) {
                        afterDismiss.run();
                    }
                })
                .start();
    }

    /**
     * The container is measured at the exact screen width with unbounded height to learn its
     * height before layout. If that height is 0, it retries once after 80 ms using the laid-out
     * height. If the height is still 0, the container stays in place and does not animate.
     */
    private static void runSlideInFromTop(LinearLayout dialogContainer) {
        if (dialogContainer == null) {
            return;
        }
        dialogContainer.post(() -> {
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    dialogContainer.getResources().getDisplayMetrics().widthPixels,
                    View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            dialogContainer.measure(widthMeasureSpec, heightMeasureSpec);
            int h = dialogContainer.getMeasuredHeight();
            if (h > 0) {
                // Starting at minus the full height puts the container just above the top edge, so
                // animating to 0 slides it fully into view.
                dialogContainer.setTranslationY(-h);
                dialogContainer.animate()
                        .translationY(0)
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            } else {
                dialogContainer.postDelayed(() -> {
                    int h2 = dialogContainer.getHeight();
                    if (h2 > 0) {
                        dialogContainer.setTranslationY(-h2);
                        dialogContainer.animate()
                                .translationY(0)
                                .setDuration(300)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                    }
                }, 80);
            }
        });
    }
}
