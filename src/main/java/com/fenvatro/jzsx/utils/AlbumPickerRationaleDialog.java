/*
 * Shows an explanatory dialog before the album picker opens, pinned to the top of the screen over
 * a dimmed backdrop. show() can be called from any thread and switches to the UI thread.
 * Confirming stores an acceptance flag in preferences, slides the dialog up, and only when that
 * animation ends opens the image picker with the stored maxCount and callback. Cancelling with the
 * button slides the dialog away without opening anything. The dialog field holds the live instance
 * and is set back to null once it has been dismissed.
 */
package com.fenvatro.jzsx.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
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
import com.fenvatro.jzsx.jsbg.ImageService;

/**
 * 相册选择前的用途说明弹窗。
 * 入场从顶部下滑，退场向上滑出。
 */
public class AlbumPickerRationaleDialog {

    private static final String TAG = "AlbumRationaleDialog";
    /** 用户是否已确认相册用途说明的存储 key */
    public static final String PREF_KEY_ACCEPTED = "album_picker_rationale_accepted";

    private final MainActivity activity;
    /**
     * maxCount and callback are not used by the dialog itself. They are handed unchanged to
     * ImageService.openImagePicker after confirmation.
     */
    private final int maxCount;
    private final String callback;
    /**
     * Null before showInternal runs and after a dismissal. dismissWithSlideUp relies on this to
     * tell whether anything is still on screen.
     */
    private Dialog dialog;

    public AlbumPickerRationaleDialog(MainActivity activity, int maxCount, String callback) {
        this.activity = activity;
        this.maxCount = maxCount;
        this.callback = callback;
    }


    public void show() {
        // Showing a window for a finishing activity can fail, so the request is dropped with a log
        // entry instead.
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "activity invalid");
            return;
        }
        activity.runOnUiThread(this::showInternal);
    }

    private void showInternal() {
        try {
            // 使用ContextThemeWrapper并设置对话框主题
            ContextThemeWrapper themed = new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light_Dialog);
            dialog = new Dialog(themed);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setOwnerActivity(activity);  // 设置ownerActivity
            dialog.setContentView(com.fenvatro.jzsx.R.layout.dialog_album_picker_rationale);
            dialog.setCancelable(true);  // 支持返回键关闭
            // Touches outside are ignored. Only the two buttons or the back key close the dialog,
            // and the back key closes it directly without the slide animation.
            dialog.setCanceledOnTouchOutside(false);

            Window window = dialog.getWindow();
            if (window != null) {
                // The transparent window background lets the layout's own shape show. Matching the
                // parent's width, wrapping the content's height and using top gravity pin the
                // panel to the top edge.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.TOP;
                lp.x = 0;
                lp.y = 0;
                lp.dimAmount = 0.45f;
                window.setAttributes(lp);
                // dimAmount 0.45 darkens the screen behind the panel by 45%. It only takes effect
                // together with FLAG_DIM_BEHIND.
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            // The views are looked up after setContentView. If an id is missing, the resulting
            // exception is caught below and logged, and the dialog may never appear.
            TextView tvTitle = dialog.findViewById(com.fenvatro.jzsx.R.id.tv_title);
            TextView tvMessage = dialog.findViewById(com.fenvatro.jzsx.R.id.tv_message);
            
            Button btnCancel = dialog.findViewById(com.fenvatro.jzsx.R.id.btn_cancel);
            Button btnConfirm = dialog.findViewById(com.fenvatro.jzsx.R.id.btn_confirm);
            LinearLayout dialogContainer = dialog.findViewById(com.fenvatro.jzsx.R.id.dialog_container);
            
            // 设置文本内容，使用字符串资源
            tvTitle.setText(com.fenvatro.jzsx.R.string.album_rationale_title);
            tvMessage.setText(com.fenvatro.jzsx.R.string.album_rationale_message);

            btnCancel.setOnClickListener(v -> dismissWithoutOpening());
            btnConfirm.setOnClickListener(v -> onConfirm());

            dialog.show();
            // The dialog is shown before the animation is set up, so the container is attached and
            // its posted measurement runs after the first layout pass.
            runSlideInFromTop(dialogContainer);
        } catch (Exception e) {
            Log.e(TAG, "show failed", e);
        }
    }

    private void onConfirm() {
        // The acceptance flag is saved immediately, before the exit animation starts, and does not
        // depend on the picker opening.
        SpUtils.setBoolean(activity.getApplication(), PREF_KEY_ACCEPTED, true);
        dismissWithSlideUp(() -> ImageService.openImagePicker(activity, maxCount, callback));
    }

    private void dismissWithoutOpening() {
        dismissWithSlideUp(null);
    }

    private void dismissWithSlideUp(Runnable onDismissed) {
        // With no dialog on screen, the follow-up action runs right away, so confirming still
        // opens the picker.
        if (dialog == null || !dialog.isShowing()) {
            if (onDismissed != null) {
                onDismissed.run();
            }
            return;
        }
        View container = dialog.findViewById(com.fenvatro.jzsx.R.id.dialog_container);
        // A height of 0 means the panel has not been laid out. A slide of 0 pixels would not hide
        // it, so the dialog is dismissed immediately instead.
        if (container == null || container.getHeight() <= 0) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (onDismissed != null) {
                onDismissed.run();
            }
            return;
        }
        container.animate()
                .translationY(-container.getHeight())
                .setDuration(280)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    if (onDismissed != null) {
                        onDismissed.run();
                    }
                })
                .start();
    }

    private static void runSlideInFromTop(LinearLayout container) {
        if (container == null) {
            return;
        }
        // Runs after the pending layout pass. The panel is measured at the exact screen width with
        // unlimited height to find its natural height before it is drawn.
        container.post(() -> {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    container.getResources().getDisplayMetrics().widthPixels,
                    View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            container.measure(widthSpec, heightSpec);
            int height = container.getMeasuredHeight();
            if (height > 0) {
                // The panel starts one full height above its place and slides to 0 in 300 ms. For
                // a 400-pixel panel it travels from -400 to 0.
                container.setTranslationY(-height);
                container.animate()
                        .translationY(0)
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            } else {
                // If measuring still gives 0, the code waits 80 ms and uses the real laid-out
                // height. If that is also 0, the panel simply appears in place without animation.
                container.postDelayed(() -> {
                    int h = container.getHeight();
                    if (h > 0) {
                        container.setTranslationY(-h);
                        container.animate()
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
