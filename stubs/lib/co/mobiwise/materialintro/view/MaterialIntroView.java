// Stand-in for MaterialIntroView's MaterialIntroView: a full-screen overlay added to the
// activity's content FrameLayout that shows an info text next to a target view. Each usage id
// is shown once (remembered in the "material_intro_preferences" SharedPreferences file); a tap
// removes the overlay and tells the listener. Focus shape, dots and animations are not drawn.
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

public class MaterialIntroView extends FrameLayout {

    private static final String PREFS_NAME = "material_intro_preferences";

    private final TextView infoView;
    private View target;
    private String usageId;
    private MaterialIntroListener listener;
    private boolean clickTarget;
    private int targetPadding;

    public MaterialIntroView(Context context) {
        super(context);
        setBackgroundColor(0xB3000000);
        setClickable(true);
        infoView = new TextView(context);
        infoView.setTextColor(Color.WHITE);
        infoView.setTextSize(16);
        infoView.setPadding(48, 24, 48, 24);
        addView(infoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Any tap on the overlay dismisses it, and with performClick(true) it also clicks the
        // target wherever the tap lands. In the library, a tap outside the focus area dismisses
        // only when dismissOnTouch is set, and the target is clicked only for a tap on the focus.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeInfoText();
    }

    /** Puts the text below the target when it sits in the upper half, above it otherwise. */
    private void placeInfoText() {
        float y;
        if (target == null || target.getHeight() == 0) {
            y = (getHeight() - infoView.getHeight()) / 2f;
        } else {
            int[] overlayAt = new int[2];
            int[] targetAt = new int[2];
            getLocationInWindow(overlayAt);
            target.getLocationInWindow(targetAt);
            int targetTop = targetAt[1] - overlayAt[1];
            int targetBottom = targetTop + target.getHeight();
            if (targetTop + target.getHeight() / 2 < getHeight() / 2) {
                y = targetBottom + targetPadding;
            } else {
                y = targetTop - targetPadding - infoView.getHeight();
            }
        }
        infoView.setTranslationY(Math.max(0f, Math.min(y, getHeight() - infoView.getHeight())));
    }

    private void attach(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (usageId != null) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.getBoolean(usageId, false)) {
                return;
            }
            prefs.edit().putBoolean(usageId, true).apply();
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content != null) {
            content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(this);
        if (clickTarget && target != null) {
            target.performClick();
        }
        if (listener != null) {
            listener.onUserClicked(usageId);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialIntroView view;
        private int delayMillis;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new MaterialIntroView(activity);
        }

        /** Styling only: no dot is drawn by this stand-in. */
        public Builder enableDotAnimation(boolean enable) {
            return this;
        }

        /** Styling only: no focus shape is drawn by this stand-in. */
        public Builder setFocusGravity(FocusGravity focusGravity) {
            return this;
        }

        /** Styling only: no focus shape is drawn by this stand-in. */
        public Builder setFocusType(Focus focus) {
            return this;
        }

        /** Styling only: the overlay appears without animation. */
        public Builder enableFadeAnimation(boolean enable) {
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        /** Space in pixels between the target and the info text. */
        public Builder setTargetPadding(int padding) {
            view.targetPadding = padding;
            return this;
        }

        /** When true, dismissing the overlay also clicks the target. */
        public Builder performClick(boolean performClick) {
            view.clickTarget = performClick;
            return this;
        }

        public Builder setInfoText(CharSequence text) {
            view.infoView.setText(text);
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setListener(MaterialIntroListener listener) {
            view.listener = listener;
            return this;
        }

        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        /** Adds the overlay after the delay, unless its usage id has been shown before. */
        public MaterialIntroView show() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.attach(activity);
                }
            }, delayMillis);
            return view;
        }
    }
}
