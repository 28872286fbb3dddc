/*
 * Builds a modal consent dialog from the dialog_privacy_agreement layout and shows it over the
 * host activity. The dialog has two tappable policy phrases that open configured URLs, and agree
 * and disagree buttons that report the choice through optional listeners. Callers chain the
 * setters and then call show(). The click handlers read the URL and listener fields at click time,
 * not when show() runs. show() stores the new Dialog in a field that dismiss() and isShowing()
 * read, and dismiss() plays a shrink-and-fade animation before closing it.
 */
package com.fenvatro.jzsx.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvatro.jzsx.R;

/**
 * 隐私协议弹窗工具类
 */
public class PrivacyAgreementDialog {
    
    /**
     * Host used to build the dialog, size it against the screen width, launch link intents and
     * show toasts.
     */
    private Activity activity;
    /**
     * Null until show() succeeds in creating one; each show() call replaces it, so dismiss() and
     * isShowing() only track the most recent dialog.
     */
    private Dialog dialog;
    private OnAgreeListener agreeListener;
    private OnDisagreeListener disagreeListener;
    /**
     * A null or empty URL makes the matching link do nothing when tapped.
     */
    private String privacyPolicyUrl;
    private String userAgreementUrl;
    
    /**
     * 同意协议回调接口
     */
    public interface OnAgreeListener {
        void onAgree();
    }
    
    /**
     * 不同意协议回调接口
     */
    public interface OnDisagreeListener {
        void onDisagree();
    }
    
    public PrivacyAgreementDialog(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * 设置隐私政策URL
     */
    public PrivacyAgreementDialog setPrivacyPolicyUrl(String url) {
        this.privacyPolicyUrl = url;
        // Returns this so configuration calls can be chained before show().
        return this;
    }
    
    /**
     * 设置用户协议URL
     */
    public PrivacyAgreementDialog setUserAgreementUrl(String url) {
        this.userAgreementUrl = url;
        return this;
    }
    
    /**
     * 设置同意回调
     */
    public PrivacyAgreementDialog setOnAgreeListener(OnAgreeListener listener) {
        this.agreeListener = listener;
        return this;
    }
    
    /**
     * 设置不同意回调
     */
    public PrivacyAgreementDialog setOnDisagreeListener(OnDisagreeListener listener) {
        this.disagreeListener = listener;
        return this;
    }
    
    /**
     * 显示弹窗
     */
    public void show() {
        // A finishing activity can no longer host a window, so nothing is created in that case.
        if (activity == null || activity.isFinishing()) {
            Log.e("PrivacyDialog", "Activity is null or finishing");
            return;
        }
        
        // Any exception while building or showing is only logged, so the caller gets no dialog and
        // no error.
        try {
            dialog = new Dialog(activity);
            // The title feature has to be requested before setContentView, or the window rejects
            // it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_privacy_agreement);
            Log.d("PrivacyDialog", "Dialog created and content view set");
            
            // 设置弹窗样式
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the layout's own background define the
                // visible shape.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // The width is 90% of the screen width, so a 1080-pixel-wide screen gives a
                // 972-pixel dialog.
                layoutParams.width = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.90);
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                // 背景变暗
                layoutParams.dimAmount = 0.5f;
                window.setAttributes(layoutParams);
                // dimAmount only takes effect once FLAG_DIM_BEHIND is set.
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            
            // 获取控件
            TextView tvContent = dialog.findViewById(R.id.tv_content);
            // Any of these lookups can return null if the layout lacks the id, and each later use
            // is guarded for that.
            CheckBox cbAgree = dialog.findViewById(R.id.cb_agree);
            Button btnAgree = dialog.findViewById(R.id.btn_agree);
            Button btnDisagree = dialog.findViewById(R.id.btn_disagree);
            
            LinearLayout dialogContainer = dialog.findViewById(R.id.dialog_container);
            
            // 移除按钮的最小宽高限制
            if (btnAgree != null && btnDisagree != null) {
                // Clearing the theme's minimum sizes lets the buttons size to the layout and their
                // text.
                btnAgree.setMinWidth(0);
                btnDisagree.setMinWidth(0);
                btnAgree.setMinHeight(0);
                btnDisagree.setMinHeight(0);
            }
            
            // 设置说明性文字
            if (tvContent != null) {
                tvContent.setText("欢迎使用我们的应用！\n\n" +
                        "我们非常重视您的隐私保护和个人信息保护。在使用我们的服务前，请您仔细阅读并充分理解《隐私政策》和《用户协议》的全部内容。\n\n" +
                        "我们将按照法律法规要求，采取相应安全保护措施，保护您的个人信息安全。\n\n" +
                        "如您同意《隐私政策》和《用户协议》，请勾选同意并点击\"同意并继续\"开始使用我们的服务。");
            }
            
            // 设置可点击的协议文字
            TextView tvAgreementText = dialog.findViewById(R.id.tv_agreement_text);
            if (tvAgreementText != null) {
                String fullText = "我已阅读并同意《隐私政策》和《用户协议》";
                SpannableString spannableString = new SpannableString(fullText);
                
                // 找到《隐私政策》的位置
                int privacyStart = fullText.indexOf("《隐私政策》");
                int privacyEnd = privacyStart + "《隐私政策》".length();
                if (privacyStart >= 0) {
                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // The field is read on each tap, so a URL set after show() still
                            // applies.
                            if (privacyPolicyUrl != null && !privacyPolicyUrl.isEmpty()) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(privacyPolicyUrl));
                                activity.startActivity(intent);
                            }
                        }
                    }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // 设置文字颜色为绿色
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#6BCB77")), privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                // 找到《用户协议》的位置
                int userStart = fullText.indexOf("《用户协议》");
                int userEnd = userStart + "《用户协议》".length();
                if (userStart >= 0) {
                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            if (userAgreementUrl != null && !userAgreementUrl.isEmpty()) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(userAgreementUrl));
                                activity.startActivity(intent);
                            }
                        }
                    }, userStart, userEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // 设置文字颜色为绿色
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#6BCB77")), userStart, userEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                tvAgreementText.setText(spannableString);
                // Without LinkMovementMethod the TextView does not deliver taps to the
                // ClickableSpans.
                tvAgreementText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            
            // 设置按钮点击事件
            if (btnAgree != null) {
                btnAgree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A layout without the checkbox lets the agree tap through. When the
                        // checkbox is unticked, the agree tap shows a toast and the dialog stays
                        // open.
                        if (cbAgree != null && !cbAgree.isChecked()) {
                            Toast.makeText(activity, "请先勾选同意《隐私政策》和《用户协议》", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // dismiss() animates for 250 ms, so onAgree runs while the dialog is still
                        // fading out.
                        dismiss();
                        if (agreeListener != null) {
                            agreeListener.onAgree();
                        }
                    }
                });
            }
            
            if (btnDisagree != null) {
                btnDisagree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disagreeing does not depend on the checkbox.
                        dismiss();
                        if (disagreeListener != null) {
                            disagreeListener.onDisagree();
                        }
                    }
                });
            }
            
            // 点击外部不取消，强制用户选择
            dialog.setCanceledOnTouchOutside(false);
            // With both cancel paths off, back presses and outside taps are ignored, and only the
            // two buttons close the dialog.
            dialog.setCancelable(false);
            
            dialog.show();
            Log.d("PrivacyDialog", "Dialog shown");
            
            // 弹窗弹出动画 - 淡入+缩放
            if (dialogContainer != null) {
                // Posting defers the setup until the container is attached after dialog.show(). It
                // starts at 80% scale and fully transparent, then grows and fades in over 350 ms.
                dialogContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        // 从中间缩放淡入
                        dialogContainer.setScaleX(0.8f);
                        dialogContainer.setScaleY(0.8f);
                        dialogContainer.setAlpha(0f);
                        
                        dialogContainer.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .alpha(1f)
                                .setDuration(350)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                    }
                });
            }
            
        } catch (Exception e) {
            Log.e("PrivacyDialog", "Error showing dialog", e);
            e.printStackTrace();
        }
    }

    /**
     * 关闭弹窗
     */
    public void dismiss() {
        // Only a dialog that is currently showing is closed.
        if (dialog != null && dialog.isShowing()) {
            View dialogContainer = dialog.findViewById(R.id.dialog_container);
            if (dialogContainer != null) {
                // 弹窗收回动画 - 缩小+淡出
                dialogContainer.animate()
                        .scaleX(0.8f)
                        .scaleY(0.8f)
                        .alpha(0f)
                        .setDuration(250)
                        .setInterpolator(new AccelerateInterpolator())
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // The field is read when the animation ends, after 250 ms, rather
                                // than captured when dismiss() was called.
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        })
                        .start();
            } else {
                // Without the container there is nothing to animate, so the dialog closes at once.
                dialog.dismiss();
            }
        }
    }
    
    /**
     * 检查弹窗是否显示
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
