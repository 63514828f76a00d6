/*
 * Base for the app's dialogs: it inflates a layout into the dialog, makes it non-cancelable, sizes
 * the window to 80% of screen width with wrap-content height, and wires an optional close view.
 * Show and dismiss animations are optional and run on the inflated content view. Once a dismiss
 * animation is set, dismiss() only starts it, and the window is removed in the animation's end
 * callback through performDismiss. setAnimations must therefore be called before show or dismiss
 * for either animation to take effect.
 */
package com.dorvodex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dorvodex.R;
import com.dorvodex.util.AppUtils;

public class BaseDialog extends Dialog {

    private Animation showAnimation;
    private Animation dismissAnimation;

    /**
     * Root view inflated from layoutId with no parent; animations run on it and subclasses reach
     * it through getContentView.
     */
    private View contentView;

    public BaseDialog(Context context, int layoutId) {
        this(context, layoutId, R.style.AppTheme_Dialog);
    }

    public BaseDialog(Context context, int layoutId, int theme) {
        super(context, theme);
        contentView = View.inflate(context, layoutId, null);
        setContentView(contentView);
        // Back press and outside touches do not close the dialog, so only close_iv, if the layout
        // has one, or a dismiss call from code does.
        setCancelable(false);
        // Width is 80% of the screen width, rounded, so a 1080 px screen gives 864 px.
        setSize(Math.round(AppUtils.getScreenWidth(context) * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // 绑定关闭按钮
        View closeBtn = findViewById(R.id.close_iv);
        // close_iv is optional, and layouts without it simply get no close handler.
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissIfShowing();
                }
            });
        }
    }

    /**
     * Calls Dialog.dismiss directly and skips the animated override; the animation listener needs
     * this because it cannot call super.dismiss itself.
     */
    private void performDismiss() {
        super.dismiss();
    }

    public View getContentView() {
        return contentView;
    }

    public void setWidth(int width) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        window.setAttributes(lp);
    }

    public void setSize(int width, int height) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        lp.height = height;
        window.setAttributes(lp);
    }

    /**
     * Skips dismissing a dialog that is not on screen.
     */
    public void dismissIfShowing() {
        if (!isShowing()) {
            return;
        }

        dismiss();
    }

    public void setHeight(int height) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = height;
        window.setAttributes(lp);
    }

    /**
     * Both animations are loaded together, and the dismiss animation's end callback does the real
     * dismissal, so from now on every dismiss() waits for that animation.
     */
    public void setAnimations(int showAnim, int dismissAnim) {
        showAnimation = AnimationUtils.loadAnimation(getContext(), showAnim);
        dismissAnimation = AnimationUtils.loadAnimation(getContext(), dismissAnim);

        dismissAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                performDismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void setWindowGravity(int gravity) {
        Window window = getWindow();
        window.setGravity(gravity);
    }

    @Override
    public void dismiss() {
        // With an animation set, the window stays until onAnimationEnd fires.
        if (dismissAnimation != null) {
            contentView.startAnimation(dismissAnimation);
        } else {
            performDismiss();
        }
    }

    @Override
    public void show() {
        // Returning early keeps a second show() from restarting the show animation on a dialog
        // that is already visible.
        if (isShowing()) {
            return;
        }

        if (showAnimation != null) {
            contentView.startAnimation(showAnimation);
        }

        super.show();
    }

}
