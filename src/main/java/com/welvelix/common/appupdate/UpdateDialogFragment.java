/*
 * Builds the app-update dialog from a parcelable VersionInfo stored in the fragment arguments.
 * newInstance and buildArguments pack that info, and onCreateView unpacks it to fill the layout:
 * an optional image when the screen is tall enough, a positive label chosen by update mode, and
 * negative buttons hidden by the UpdateController force-update and skippable checks. It also sets
 * a title with a version fallback and a list of description lines. Positive and skip clicks report
 * to the UpdateController singleton before dismissing. mImageLoaded links onCreateView and
 * onConfigurationChanged, so a screen change can hide the image or bring it back.
 */
package com.welvelix.common.appupdate;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.welvelix.common.ui.dialog.ThinkDialogFragment;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings({"WeakerAccess"})
public class UpdateDialogFragment extends ThinkDialogFragment {

    private static final String KEY_VERSION_INFO = "versionInfo";

    // Threshold in dp compared with the current screen height; a shorter screen never shows the
    // image.
    private static final int ADS_MAX_SPACE_NEEDED = 500; // space needed for ads

    // Set once an image load has been requested, so onConfigurationChanged only re-shows an image
    // that was actually loaded.
    private boolean mImageLoaded = false;

    public static UpdateDialogFragment newInstance(UpdateController.VersionInfo versionInfo) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();

        Bundle args = buildArguments(versionInfo);
        fragment.setArguments(args);

        // The dialog cannot be cancelled by back key or outside touch when back-key exit is
        // disabled or the update is forced; otherwise it stays cancelable.
        if (!versionInfo.backKeyExitEnabled) {
            fragment.setCancelable(false);
        } else {
            if (UpdateController.getInstance().isForceUpdate(versionInfo)) {
                fragment.setCancelable(false);
            }
        }

        return fragment;
    }

    // Package-visible so the activity-hosted subclass stores the info under the same private key
    // that onCreateView reads.
    static Bundle buildArguments(UpdateController.VersionInfo versionInfo) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_VERSION_INFO, versionInfo);
        return args;
    }

    // Returns false when detached from an activity; for example a 480dp screen gives false and
    // exactly 500dp gives true, since the test is inclusive.
    private boolean isScreenHeightEnoughForAds() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return false;
        }

        float currentScreenHeightInDp = AndroidUtils.getCurrentScreenHeightInDp(activity);

        return currentScreenHeightInDp >= ADS_MAX_SPACE_NEEDED;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View contentView = getView();
        if (contentView == null) {
            return;
        }

        ImageView ivIndicateImage = contentView.findViewById(R.id.iv_indicate_image);
        // A screen too short after rotation hides the image; it becomes visible again only if it
        // was loaded earlier, and is otherwise left as it was.
        if (!isScreenHeightEnoughForAds()) {
            ivIndicateImage.setVisibility(View.GONE);
        } else if (mImageLoaded) {
            ivIndicateImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments, activity or version info each yield a blank view instead of throwing.
        Bundle arguments = getArguments();
        if (arguments == null) {
            return new View(getContext());
        }

        if (getActivity() == null) {
            return new View(getContext());
        }

        final UpdateController.VersionInfo versionInfo = arguments.getParcelable(KEY_VERSION_INFO);
        if (versionInfo == null) {
            return new View(getContext());
        }

        View view = View.inflate(getActivity(), R.layout.dialog_update, null);

        ImageView ivIndicateImage = view.findViewById(R.id.iv_indicate_image);
        // The image needs both a non-empty URL and enough height; otherwise it is removed from the
        // layout and mImageLoaded stays false.
        if (!TextUtils.isEmpty(versionInfo.imageUrl) && isScreenHeightEnoughForAds()) {
            ivIndicateImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ivIndicateImage.getLayoutParams();
            FragmentActivity activity = getActivity();
            Objects.requireNonNull(activity);
            // Only the bottom margin is set, 5dp converted to pixels for this activity's density.
            layoutParams.setMargins(0, 0, 0, DensityUtils.dpToPx(activity, 5));
            ivIndicateImage.requestLayout();

            UpdateController.getInstance().loadImage(versionInfo.imageUrl, ivIndicateImage);
            // Marks the load as requested, not finished; loadImage is only called at this point.
            mImageLoaded = true;
        } else {
            ivIndicateImage.setVisibility(View.GONE);
        }

        Button btnPositive = view.findViewById(R.id.btn_positive);
        // The DownloadBackground mode labels the button "install"; every other mode labels it
        // "update".
        if (versionInfo.updateMode == UpdateController.UpdateMode.DownloadBackground) {
            btnPositive.setText(R.string.install);
        } else {
            btnPositive.setText(R.string.update);
        }
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller receives this fragment and the version info before the dialog is
                // dismissed.
                UpdateController.getInstance().onPositiveButtonClick(UpdateDialogFragment.this, versionInfo);
                dismiss();
            }
        });

        // "Not now" only dismisses; unlike the other two buttons, it reports nothing to the
        // controller.
        TextView btnNotNow = view.findViewById(R.id.btn_not_now);
        btnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView btnSkip = view.findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateController.getInstance().onSkipButtonClick(UpdateDialogFragment.this, versionInfo);
                dismiss();
            }
        });

        // A forced update hides the whole negative-button row. Otherwise only the skip button is
        // hidden, and only when the version is not skippable.
        if (UpdateController.getInstance().isForceUpdate(versionInfo)) {
            LinearLayout negLayout = view.findViewById(R.id.ll_negative_buttons);
            negLayout.setVisibility(View.GONE);
        } else {
            if (!UpdateController.getInstance().isVersionSkippable(versionInfo)) {
                btnSkip.setVisibility(View.GONE);
            }
        }

        TextView tvTitle = view.findViewById(R.id.tv_title);
        // An empty or null title falls back to a formatted string built from versionName.
        if (TextUtils.isEmpty(versionInfo.title)) {
            tvTitle.setText(getString(R.string.update_title_with_version, versionInfo.versionName));
        } else {
            tvTitle.setText(versionInfo.title);
        }

        final ListView listView = view.findViewById(R.id.lv_update);
        // A null or empty descriptions array hides the list entirely.
        if (versionInfo.descriptions == null || versionInfo.descriptions.length <= 0) {
            listView.setVisibility(View.GONE);
        } else {
            final String[] from = {"ItemMessage"};
            final int[] to = {R.id.tv_list_item_update_content};

            ArrayList<Map<String, Object>> dataArrayList = new ArrayList<>();

            // Each description becomes one row map keyed "ItemMessage", which the adapter maps to
            // the item's text view.
            for (String versionDescription : versionInfo.descriptions) {
                Map<String, Object> listItemMap = new HashMap<>();
                listItemMap.put("ItemMessage", versionDescription);
                dataArrayList.add(listItemMap);
            }
            SimpleAdapter adapter = new SimpleAdapter(getActivity(), dataArrayList, R.layout.dialog_update_item, from, to);
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    // Returning false for null data leaves binding to SimpleAdapter's default;
                    // returning true marks the view as handled, even for views other than the
                    // content text.
                    if (data == null) {
                        return false;
                    }

                    int viewId = view.getId();
                    if (viewId == R.id.tv_list_item_update_content) {
                        ((TextView) view).setText((String) data);
                    }

                    return true;
                }
            });
            listView.setAdapter(adapter);
        }


        return view;
    }
}
