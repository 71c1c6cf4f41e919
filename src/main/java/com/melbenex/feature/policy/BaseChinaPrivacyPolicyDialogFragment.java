/*
 * Shows a consent dialog that the user cannot cancel. It holds an intro message, two tappable
 * phrases that open the user agreement and privacy policy pages in WebActivity, and disagree and
 * authorize buttons. onAttach takes the hosting Context as the listener when it implements
 * ChinaPrivacyDialogFragmentListener. onCreateView inflates the layout a subclass chooses and
 * wires its views. Both buttons share one click handler: agreeing saves the consent flag,
 * dismisses the dialog, then notifies the listener, while disagreeing only notifies it.
 */
package com.melbenex.feature.policy;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.melbenex.R;
import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.feature.web.WebActivity;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;
import com.welvelix.common.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseChinaPrivacyPolicyDialogFragment extends ThinkDialogFragment<FragmentActivity> {

    /**
     * Stays null when the host context does not implement the interface; agree still saves and
     * dismisses, but no callback fires.
     */
    private ChinaPrivacyDialogFragmentListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChinaPrivacyDialogFragmentListener) {
            mListener = (ChinaPrivacyDialogFragmentListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses may swap the layout, but it must keep the view ids that initView looks up.
        View view = inflater.inflate(getLayoutInflaterResId(), null);
        initView(view);
        // Back presses and outside taps cannot close the dialog, so the user has to press one of
        // the two buttons.
        setCancelable(false);
        // Sent each time the view is created.
        EasyTracker.getInstance().sendEvent("agreement_dialog_show", null);
        return view;
    }

    protected void initView(View view) {
        TextView tvTitle = view.findViewById(R.id.tv_title);

        // Captured once when the view is built; both link handlers return early if it was null at
        // that point.
        final Context context = getContext();
        TextView tvIntroPrivacy = view.findViewById(R.id.tv_intro_privacy);
        tvIntroPrivacy.setText(getString(R.string.msg_privacy_intro, getString(R.string.app_name)));
        TextView tvViewPrivacy = view.findViewById(R.id.tv_view_privacy);
        List<AndroidUtils.TextAndClickListener> listeners = new ArrayList<>();
        listeners.add(new AndroidUtils.TextAndClickListener(getString(R.string.user_protocol), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context == null) {
                    return;
                }
                // With no network the page is not opened and a short network error toast is shown
                // instead.
                if (AndroidUtils.isNetworkAvailable(context)) {
                    //加载 WebActivity 展示用户协议内容 URL
                    WebActivity.Companion.start(context, "https://docs.example/doc/user-protocol", false);
                } else {
                    Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
        }));
        listeners.add(new AndroidUtils.TextAndClickListener(getString(R.string.privacy_policy_items), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context == null) {
                    return;
                }
                if (AndroidUtils.isNetworkAvailable(context)) {
                    //加载 WebActivity 展示隐私政策内容 URL
                    WebActivity.Companion.start(context, "https://docs.example/doc/privacy-policy", false);
                } else {
                    Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
        }));
        AndroidUtils.setTextWithLink(getActivity(), tvViewPrivacy, getString(R.string.view_privacy), getResources().getColor(R.color.text_privacy_link), listeners);

        view.findViewById(R.id.btn_disagree).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.btn_authorize).setOnClickListener(mOnClickListener);
    }

    /**
     * Both buttons share this handler, which dispatches on view id; any other id is ignored.
     */
    private final View.OnClickListener mOnClickListener = view -> {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        if (viewId == R.id.btn_disagree) {
            disagree();
        } else if (viewId == R.id.btn_authorize) {
            agree();
        }
    };

    /**
     * The consent flag is stored before the dialog is dismissed and before the listener runs, so
     * the callback sees the agreement already recorded.
     */
    private void agree() {
        // Read before dismissal, while the fragment is still attached.
        FragmentActivity activity = getActivity();

        GlobalConfigController.INSTANCE.setAgreeChinaPrivacyPolicy(true);
        dismissSafely(activity);

        if (mListener != null) {
            mListener.onAgreePrivacyDialogClick();
        }
    }

    /**
     * Neither dismisses nor stores anything; whether the dialog closes is left to the listener.
     */
    private void disagree() {
        if (mListener != null) {
            mListener.onDisagreePrivacyDialogClick();
        }
    }

    /**
     * Any override must still provide tv_intro_privacy, tv_view_privacy, btn_disagree and
     * btn_authorize, because initView finds them by id.
     */
    protected int getLayoutInflaterResId() {
        return R.layout.dialog_view_china_privacy;
    }
}
