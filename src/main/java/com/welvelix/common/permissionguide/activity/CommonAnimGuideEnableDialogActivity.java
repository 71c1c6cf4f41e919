package com.welvelix.common.permissionguide.activity;

import android.content.Context;
import android.content.Intent;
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
     * Layout params cannot travel in the intent, so they are passed through this static field. It
     * is set before the activity starts and cleared in onDestroy.
     */
    private static RelativeLayout.LayoutParams sIndicatorParams;
    private LottieAnimationView mLottieAnimationView;

    public static void show(Context context, boolean shouldShowAppIcon, CharSequence message, String tapOneWord) {
        show(context, shouldShowAppIcon, message, tapOneWord, null);
    }

    public static void show(Context context, boolean shouldShowAppIcon, CharSequence message, String tapOneWord, RelativeLayout.LayoutParams layoutParams) {
        Intent intent = new Intent(context, CommonAnimGuideEnableDialogActivity.class);
        // This flag lets show be called with a context that is not an activity.
        intent.addFlags(268435456);
        intent.putExtra("ShouldShowAppIcon", shouldShowAppIcon);
        intent.putExtra("Message", message);
        intent.putExtra("TapOneWord", tapOneWord);
        sIndicatorParams = layoutParams;
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Called before and after the lifecycle changes so the dialog opens and closes without a
        // transition animation.
        overridePendingTransition(0, 0);
        super.onCreate(bundle);
        setContentView(R.layout.activity_common_anim_guide_enable);
        this.mLottieAnimationView = (LottieAnimationView) findViewById(R.id.lottie_animation);
        boolean booleanExtra = getIntent().getBooleanExtra("ShouldShowAppIcon", false);
        CharSequence stringExtra = getIntent().getCharSequenceExtra("Message");
        String stringExtra2 = getIntent().getStringExtra("TapOneWord");
        findViewById(R.id.btn_got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonAnimGuideEnableDialogActivity.this.onOkButtonClicked();
            }
        });
        ImageView imageView = (ImageView) findViewById(R.id.iv_icon);
        TextView textView = (TextView) findViewById(R.id.tv_desc);
        TextView textView2 = (TextView) findViewById(R.id.tv_tap_two);
        // The app icon comes from the permission config callback and is shown only when the caller
        // asks for it.
        if (!booleanExtra) {
            imageView.setVisibility(8);
        } else {
            imageView.setVisibility(0);
            imageView.setImageDrawable(PermissionController.getInstance().getPermissionConfigCallback().getAppIcon());
        }
        textView.setText(stringExtra instanceof String ? Html.fromHtml((String) stringExtra) : stringExtra);
        textView2.setText(stringExtra2);
        this.mLottieAnimationView.playAnimation();
    }

    /**
     * Without indicator params, OK simply closes the screen. With them, the dialog is hidden and
     * the indicator is placed by those params on a transparent background.
     */
    protected void onOkButtonClicked() {
        if (sIndicatorParams != null) {
            findViewById(R.id.rl_dialog).setVisibility(8);
            View findViewById = findViewById(R.id.rl_content_view);
            findViewById.setBackgroundColor(0);
            // Any tap on the now transparent content closes the screen.
            findViewById.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonAnimGuideEnableDialogActivity.this.finish();
                }
            });
            View findViewById2 = findViewById(R.id.rl_indicator);
            findViewById2.setVisibility(0);
            findViewById2.setLayoutParams(sIndicatorParams);
            findViewById2.requestLayout();
            // Closes on its own after 2000 ms unless it is already finishing.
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
        LottieAnimationView lottieAnimationView = this.mLottieAnimationView;
        if (lottieAnimationView != null) {
            // Stops the looping animation so it does not keep running after the screen is gone.
            lottieAnimationView.cancelAnimation();
        }
        sIndicatorParams = null;
        super.onDestroy();
    }
}
