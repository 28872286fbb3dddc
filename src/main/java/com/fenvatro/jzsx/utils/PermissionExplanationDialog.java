/*
 * Shows a top-anchored dialog with caller-supplied reason text. About 100 ms after the dialog
 * appears, it runs the action given to setPermissionRequestAction, so the explanation stays on
 * screen while that action runs. The setters return this for chaining, and the request action must
 * be set before show() to take effect. A user cancel by the back key or an outside touch reaches
 * OnCancelListener, while dismiss() slides the dialog up and closes it without notifying that
 * listener. The dialog field holds the most recently shown dialog, and dismiss() and isShowing()
 * act on it.
 */
package com.fenvatro.jzsx.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvatro.jzsx.R;

public class PermissionExplanationDialog {
    private Activity activity;
    private Dialog dialog;
    /**
     * Read only when a cancel happens, so it can be set before or after show().
     */
    private OnCancelListener cancelListener;
    /**
     * Checked for null once when the dialog is shown, then read again when the delayed call runs.
     */
    private Runnable permissionRequestAction;
    private String permissionReason;

    public PermissionExplanationDialog(Activity activity, String permissionReason) {
        Log.d("PermissionDialog", "Constructor called, activity: " + (activity != null ? activity.getClass().getSimpleName() : "null"));
        this.activity = activity;
        this.permissionReason = permissionReason;
        Log.d("PermissionDialog", "Permission reason: " + permissionReason);
    }


    public PermissionExplanationDialog setOnCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
        return this;
    }


    public PermissionExplanationDialog setPermissionRequestAction(Runnable action) {
        this.permissionRequestAction = action;
        return this;
    }


    /**
     * A null or finishing activity shows nothing; otherwise the build runs on the UI thread,
     * immediately if the caller is already on it.
     */
    public void show() {
        Log.d("PermissionDialog", "show() method called");
        if (activity == null) {
            Log.e("PermissionDialog", "Activity is null");
            return;
        }
        if (activity.isFinishing()) {
            Log.e("PermissionDialog", "Activity is finishing");
            return;
        }
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogInternal();
            }
        });
    }


    private void showDialogInternal() {
        Log.d("PermissionDialog", "showDialogInternal() called");
        try {
            // Each call builds a new Dialog and stores it in the field, so dismiss() and
            // isShowing() refer to the latest one.
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_permission_explanation);
            Log.d("PermissionDialog", "Dialog created and content view set");

            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // 设置 gravity 为 TOP，弹窗容器固定在顶部
                lp.gravity = android.view.Gravity.TOP;
                lp.x = 0;
                lp.y = 0;
                window.setAttributes(lp);
                Log.d("PermissionDialog", "Window attributes set, width: " + lp.width + ", height: " + lp.height);
            } else {
                Log.e("PermissionDialog", "Window is null");
            }

            TextView tvReason = dialog.findViewById(R.id.tv_reason);
            LinearLayout dialogContainer = dialog.findViewById(R.id.dialog_container);


            // Without a reason, or if the layout lacks tv_reason, the layout's own text stays.
            if (tvReason != null && permissionReason != null) {
                tvReason.setText(permissionReason);
            }


            // Both an outside touch and the back key cancel the dialog, which triggers the
            // listener below; a dismiss() call does not.
            dialog.setCanceledOnTouchOutside(true);
            

            dialog.setCancelable(true);
            

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (cancelListener != null) {
                        cancelListener.onCancel();
                    }
                }
            });

            dialog.show();
            Log.d("PermissionDialog", "Dialog shown");


            // The action runs 100 ms after show(). It is posted on the container when one exists
            // and otherwise on a main-looper Handler, so it runs on the main thread in both cases.
            if (permissionRequestAction != null) {
                Log.d("PermissionDialog", "Executing permission request action");

                if (dialogContainer != null) {
                    dialogContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            permissionRequestAction.run();
                        }
                    }, 100);
                } else {

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            permissionRequestAction.run();
                        }
                    }, 100);
                }
            }


            // Measuring at the exact screen width with unbounded height yields the container's
            // height before layout has run. Example: a measured height of 420 starts the container
            // at translationY -420, just above the window's top edge, then slides it to 0 over 300
            // ms.
            if (dialogContainer != null) {
                dialogContainer.post(new Runnable() {
                    @Override
                    public void run() {


                        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                            activity.getResources().getDisplayMetrics().widthPixels,
                            View.MeasureSpec.EXACTLY);
                        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED);
                        dialogContainer.measure(widthMeasureSpec, heightMeasureSpec);
                        int containerHeight = dialogContainer.getMeasuredHeight();
                        Log.d("PermissionDialog", "Dialog container height: " + containerHeight);
                        
                        if (containerHeight > 0) {

                            dialogContainer.setTranslationY(-containerHeight);
                            dialogContainer.animate()
                                    .translationY(0)
                                    .setDuration(300)
                                    .setInterpolator(new DecelerateInterpolator())
                                    .start();
                            Log.d("PermissionDialog", "Animation started");
                        } else {

                            // If measuring gave 0, it waits 100 ms and uses the laid-out height
                            // instead; a height still at 0 leaves the dialog shown without the
                            // slide.
                            dialogContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int h = dialogContainer.getHeight();
                                    if (h > 0) {
                                        dialogContainer.setTranslationY(-h);
                                        dialogContainer.animate()
                                                .translationY(0)
                                                .setDuration(300)
                                                .setInterpolator(new DecelerateInterpolator())
                                                .start();
                                    } else {
                                        Log.w("PermissionDialog", "Dialog container height is 0, showing without animation");
                                    }
                                }
                            }, 100);
                        }
                    }
                });
            } else {
                Log.e("PermissionDialog", "Dialog container is null");
            }
        } catch (Exception e) {
            Log.e("PermissionDialog", "Error showing dialog", e);
            e.printStackTrace();
        }
    }


    /**
     * Does nothing unless a dialog is showing. With a container, it slides up by the container's
     * full height over 300 ms and closes the captured dialog at the end; without one, it closes at
     * once. The field is not cleared, so isShowing() then depends on the dialog's own state.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            // 向上滑出并关闭
            View dialogContainer = dialog.findViewById(R.id.dialog_container);
            if (dialogContainer != null) {
                // A later show() may replace the field during the animation; this one is closed.
                final Dialog closing = dialog;
                dialogContainer.animate()
                        .translationY(-dialogContainer.getHeight())
                        .setDuration(300)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                closing.dismiss();
                            }
                        })
                        .start();
            } else {
                dialog.dismiss();
            }
        }
    }


    /**
     * False before the first show() and after the current dialog is dismissed or cancelled.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }


    /**
     * Called only on a user cancel, by the back key or a touch outside the dialog.
     */
    public interface OnCancelListener {

        void onCancel();
    }
}
