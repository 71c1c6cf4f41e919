/*
 * Shows a guide screen that plays a Lottie animation beside a message, an optional app icon and a
 * word to tap, launched from any context through the static show methods. The icon flag, message
 * and word travel as intent extras, while the optional indicator layout params are held in a
 * static field that show sets before starting the activity. The got-it button either finishes at
 * once or, when params were given, replaces the dialog with an indicator placed by those params
 * that closes after two seconds or on a tap. onDestroy clears the static params.
 */
package com.welvelix.common.permissionguide.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.welvelix.common.permissionguide.PermissionController;
import com.welvelix.common.permissionguide.R;
import com.welvelix.common.ui.activity.ThemedBaseActivity;

public class CommonAnimGuideEnableDialogActivity extends ThemedBaseActivity {
    public static final String INTENT_KEY_MESSAGE = "Message";
    public static final String INTENT_KEY_SHOULD_SHOW_APP_ICON = "ShouldShowAppIcon";
    public static final String INTENT_KEY_TAP_ONE_WORD = "TapOneWord";
    /**
     * Shared by every instance: set by show, read in onOkButtonClicked and cleared in onDestroy,
     * so a second show before the first instance is destroyed overwrites it and that first
     * onDestroy then clears it.
     */
    private static RelativeLayout.LayoutParams sIndicatorParams;
    private LottieAnimationView mLottieAnimationView;

    public static void show(Context context, boolean shouldShowAppIcon, CharSequence message, String tapOneWord) {
        show(context, shouldShowAppIcon, message, tapOneWord, null);
    }

    public static void show(Context context, boolean shouldShowAppIcon, CharSequence message, String tapOneWord, RelativeLayout.LayoutParams layoutParams) {
        Intent intent = new Intent(context, CommonAnimGuideEnableDialogActivity.class);
        // NEW_TASK lets a non-activity context, such as a service or the application, start this
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_KEY_SHOULD_SHOW_APP_ICON, shouldShowAppIcon);
        intent.putExtra(INTENT_KEY_MESSAGE, message);
        intent.putExtra(INTENT_KEY_TAP_ONE_WORD, tapOneWord);
        sIndicatorParams = layoutParams;
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Zero transition animations here and in finish make the screen appear and disappear
        // without animation.
        overridePendingTransition(0, 0);
        super.onCreate(bundle);
        setContentView(R.layout.activity_common_anim_guide_enable);
        this.mLottieAnimationView = findViewById(R.id.lottie_animation);
        boolean shouldShowAppIcon = getIntent().getBooleanExtra(INTENT_KEY_SHOULD_SHOW_APP_ICON, false);
        CharSequence message = getIntent().getCharSequenceExtra(INTENT_KEY_MESSAGE);
        String tapOneWord = getIntent().getStringExtra(INTENT_KEY_TAP_ONE_WORD);
        findViewById(R.id.btn_got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonAnimGuideEnableDialogActivity.this.onOkButtonClicked();
            }
        });
        ImageView iconImageView = findViewById(R.id.iv_icon);
        TextView descTextView = findViewById(R.id.tv_desc);
        TextView tapTwoTextView = findViewById(R.id.tv_tap_two);
        if (!shouldShowAppIcon) {
            iconImageView.setVisibility(View.GONE);
        } else {
            iconImageView.setVisibility(View.VISIBLE);
            iconImageView.setImageDrawable(PermissionController.getInstance().getPermissionConfigCallback().getAppIcon());
        }
        // A plain String is parsed as HTML, while any other CharSequence is shown as given,
        // keeping its own spans.
        descTextView.setText(message instanceof String ? Html.fromHtml((String) message) : message);
        tapTwoTextView.setText(tapOneWord);
        this.mLottieAnimationView.playAnimation();
    }

    protected void onOkButtonClicked() {
        // With indicator params the dialog is hidden and the background made transparent, so only
        // the positioned indicator remains until a tap or the timeout.
        if (sIndicatorParams != null) {
            findViewById(R.id.rl_dialog).setVisibility(View.GONE);
            View contentView = findViewById(R.id.rl_content_view);
            contentView.setBackgroundColor(Color.TRANSPARENT);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonAnimGuideEnableDialogActivity.this.finish();
                }
            });
            View indicatorView = findViewById(R.id.rl_indicator);
            indicatorView.setVisibility(View.VISIBLE);
            indicatorView.setLayoutParams(sIndicatorParams);
            indicatorView.requestLayout();
            // Handler() binds to this thread's looper; the isFinishing check skips a second finish
            // when a tap on the content view already closed the activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (CommonAnimGuideEnableDialogActivity.this.isFinishing()) {
                        return;
                    }
                    CommonAnimGuideEnableDialogActivity.this.finish();
                }
            }, 2000L);
            return;
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        if (this.mLottieAnimationView != null) {
            this.mLottieAnimationView.cancelAnimation();
        }
        // Released here so later launches without params take the plain finish path.
        sIndicatorParams = null;
        super.onDestroy();
    }
}
