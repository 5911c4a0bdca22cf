/*
 * Builds a dimmed full-screen overlay with a title and three steps telling how to play with a
 * phone, lays it over the activity's content, and removes it again. mIntroduceView both holds the
 * overlay and marks whether it is shown, so a repeated show or close does nothing.
 */
package org.chromium.content.browser.service_public;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An overlay over the activity's content that tells how to play this content with a phone.
 */
public class PhoneIntroduce {
    private static final String TAG = PhoneIntroduce.class.getSimpleName();

    private Activity mActivity;
    private FrameLayout mIntroduceView = null;

    public PhoneIntroduce(Activity activity) {
        mActivity = activity;
    }

    public void showIntroduce() {
        if (mIntroduceView != null) {
            return;
        }

        mIntroduceView = new FrameLayout(mActivity);
        // Alpha 0xCC is 204 of 255, about 80 % opaque black.
        mIntroduceView.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        // takes the clicks so the content below is not touched while shown
        mIntroduceView.setClickable(true);

        LinearLayout text_box = new LinearLayout(mActivity);
        text_box.setOrientation(LinearLayout.VERTICAL);
        text_box.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title_view = new TextView(mActivity);
        title_view.setText("Play with your phone");
        title_view.setTextColor(Color.WHITE);
        // The one-argument setTextSize takes sp, so text scales with the user's font setting.
        title_view.setTextSize(32);
        title_view.setGravity(Gravity.CENTER);
        text_box.addView(title_view);

        TextView steps_view = new TextView(mActivity);
        steps_view.setText("1. Connect your phone to the same Wi-Fi network as this TV.\n"
                + "2. Open the SeldaNix app on your phone and pick this content.\n"
                + "3. Your phone becomes the controller: touch and tilt it to play.");
        steps_view.setTextColor(Color.WHITE);
        steps_view.setTextSize(20);
        // Padding is in pixels, keeping the steps apart from the title.
        steps_view.setPadding(0, 24, 0, 0);
        text_box.addView(steps_view);

        mIntroduceView.addView(text_box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Log.i(TAG, "showIntroduce(): show");
        // addContentView adds the overlay above the views already set, filling the window.
        mActivity.addContentView(mIntroduceView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void closeIntroduce() {
        if (mIntroduceView == null) {
            return;
        }

        // The parent may already be gone; the field is cleared either way, so the next show builds
        // a new overlay.
        ViewGroup parent = (ViewGroup) mIntroduceView.getParent();
        if (parent != null) {
            parent.removeView(mIntroduceView);
        }
        mIntroduceView = null;
        Log.i(TAG, "closeIntroduce(): closed");
    }
}
