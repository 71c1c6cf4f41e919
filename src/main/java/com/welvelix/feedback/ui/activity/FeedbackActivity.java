/*
 * Lets the user write feedback text, give an email or phone contact, pick a feedback type, attach
 * up to four images and optionally include logs, then submit through the presenter. The activity
 * is the view side of FeedbackContract. It checks input and forwards user actions to
 * getPresenter(), and it implements showFeedbackTypes, showAttachImages, showFeedbackStart and
 * showFeedbackComplete, which redraw the screen from the values passed in. Typed text is cached
 * through the presenter in onStop and restored in onStart. Image picking goes through a
 * runtime-permission check, the system content chooser and onActivityResult. FeedbackController
 * must be initialised before this screen opens.
 */
package com.welvelix.feedback.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welvelix.common.ThLog;
import com.welvelix.common.runtimepermissionguide.business.RuntimePermissionHelper;
import com.welvelix.common.ui.ThinkUiUtils;
import com.welvelix.common.ui.activity.ThemedBaseActivity;
import com.welvelix.common.ui.dialog.ProgressDialogFragment;
import com.welvelix.common.ui.mvp.factory.RequiresPresenter;
import com.welvelix.common.ui.view.TitleBar;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.feedback.R;
import com.welvelix.feedback.business.FeedbackController;
import com.welvelix.feedback.business.FeedbackTypeInfo;
import com.welvelix.feedback.business.FileChooserUtils;
import com.welvelix.feedback.ui.contract.FeedbackContract;
import com.welvelix.feedback.ui.presenter.FeedbackPresenter;
import com.welvelix.feedback.ui.view.FeedbackTypeOptionsList;

import java.io.File;
import java.util.List;

/**
 * 意见反馈界面
 */
@RequiresPresenter(FeedbackPresenter.class)
public class FeedbackActivity extends ThemedBaseActivity<FeedbackContract.P> implements FeedbackContract.V {

    private static ThLog gDebug = ThLog.createCommonLogger("FeedbackActivity");

    /**
     * Extra naming the feedback type to preselect; sendPurchaseInfo always sets it to "Other".
     */
    private static final String INTENT_KEY_OPEN_FOR_FEEDBACK_TYPE = "open_for_feedback_type";
    private static final String INTENT_KEY_FEEDBACK_REASON_TAG = "feedback_reason_tag";

    /**
     * Extra holding text that initView puts into the content box; only sendPurchaseInfo sets it.
     */
    private static final String INTENT_KEY_CONTENT = "content";

    /**
     * Request code matched in onActivityResult to recognise the image chooser result.
     */
    private static final int REQUEST_SELECT_IMAGE = 28;

    /**
     * Attachment limit: showAttachImages leaves out the add tile once this many images are shown.
     */
    private static final int MAX_IMAGES_COUNT = 4;
    /**
     * Minimum trimmed length of the feedback text. For example, "too short" has 9 characters and
     * is rejected, while any 10-character text passes.
     */
    private static final int MIN_CONTENT_COUNT = 10;

    private EditText mContentEditText;
    private EditText mContactMethodEditText;
    private CheckBox mUploadLogsCheckBox;
    private FeedbackTypeOptionsList mFeedbackTypeOptionsList;
    private LinearLayout mAttachImagesLayout;

    private static final String FEEDBACK_PROGRESS_DIALOG_TAG = "feedback_progress_dialog";

    /**
     * Bound to this activity when the field is initialised; register() in onCreate and
     * unregister() in onDestroy bracket its use.
     */
    private RuntimePermissionHelper mRuntimePermissionHelper = new RuntimePermissionHelper(this, R.string.feedback);

    public static void startFeedbackActivity(Activity activity, String openForFeedbackType) {
        startFeedbackActivity(activity, openForFeedbackType, null);
    }

    /**
     * Only non-null arguments become extras, so onCreate reads null for any that were left out and
     * hands that null to the presenter.
     */
    public static void startFeedbackActivity(Activity activity, String openForFeedbackType,
                                             String feedbackReasonTag) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        if (openForFeedbackType != null) {
            intent.putExtra(INTENT_KEY_OPEN_FOR_FEEDBACK_TYPE, openForFeedbackType);
        }
        if (feedbackReasonTag != null) {
            intent.putExtra(INTENT_KEY_FEEDBACK_REASON_TAG, feedbackReasonTag);
        }
        activity.startActivity(intent);
    }

    public static void startFeedbackActivity(Activity activity) {
        startFeedbackActivity(activity, null);
    }

    /**
     * Opens the screen with the given text already in the content box and the "Other" type
     * requested, without a reason tag.
     */
    public static void sendPurchaseInfo(Activity activity, String content) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.putExtra(INTENT_KEY_CONTENT, content);
        intent.putExtra(INTENT_KEY_OPEN_FOR_FEEDBACK_TYPE, "Other");
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        String openForFeedbackType = getIntent().getStringExtra(INTENT_KEY_OPEN_FOR_FEEDBACK_TYPE);
        String feedbackReasonTag = getIntent().getStringExtra(INTENT_KEY_FEEDBACK_REASON_TAG);

        setupTitle();
        initView();
        // Checked after the views are bound but before any image loading or presenter call, so an
        // uninitialised controller makes the launch fail with an exception.
        if (!FeedbackController.getInstance(this).isInitted()) {
            throw new IllegalStateException("FeedbackController is not init");
        }
        // With no files this draws only the add tile.
        initAttachImages();

        // Fill Feedback type list
        getPresenter().fillFeedbackTypes(openForFeedbackType);
        getPresenter().fillFeedbackReasonTag(feedbackReasonTag);

        mRuntimePermissionHelper.register();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A non-empty cached content replaces any text initView took from the intent. When there
        // is no cached contact, the controller's contact account is offered instead.
        Pair<String, String> cachedContent = getPresenter().getCachedContent();
        if (cachedContent != null) {
            String content = cachedContent.first;
            String contactMethod = cachedContent.second;
            if (!TextUtils.isEmpty(content)) {
                mContentEditText.setText(content);
            }
            if (!TextUtils.isEmpty(contactMethod)) {
                mContactMethodEditText.setText(contactMethod);
            } else {
                String contactAccount = FeedbackController.getInstance(this).getContactAccount();
                if (!TextUtils.isEmpty(contactAccount)) {
                    mContactMethodEditText.setText(contactAccount);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Trimmed values are cached on every stop, empty ones included, so onStart can restore
        // them when the screen comes back.
        String content = mContentEditText.getText().toString().trim();
        String contactMethod = mContactMethodEditText.getText().toString().trim();
        getPresenter().cacheContent(content, contactMethod);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mRuntimePermissionHelper.unregister();
        super.onDestroy();
    }

    private void setupTitle() {
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.getConfigure()
                .setTitleText(TitleBar.TitleMode.View, R.string.feedback)
                .showBackButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }).apply();
    }

    private void initView() {

        mContentEditText = findViewById(R.id.et_content);
        mContactMethodEditText = findViewById(R.id.et_contact_method);
        mUploadLogsCheckBox = findViewById(R.id.cb_upload_logs);

        // Feedback type options
        mFeedbackTypeOptionsList = findViewById(R.id.v_feedback_type_options);
        // The selection goes straight to the presenter, which owns the chosen type used at submit.
        mFeedbackTypeOptionsList.setOptionSelectedListener(new FeedbackTypeOptionsList.FeedbackTypeOptionSelectedListener() {

            @Override
            public void onFeedbackTypeOptionSelected(FeedbackTypeInfo feedbackTypeInfo, int position) {
                gDebug.d("selected option index: " + position);
                getPresenter().changeFeedbackType(feedbackTypeInfo);
            }

        });

        // Click to request focus and show IME.
        findViewById(R.id.v_feedback_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContentEditText.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null){
                    imm.showSoftInput(mContentEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        // Image area
        mAttachImagesLayout = findViewById(R.id.v_attach_images);

        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitButtonClicked();
            }
        });

        // When the extra is absent, the content is set to null, which leaves the box empty.
        Intent intent = getIntent();
        if (intent != null) {
            String content = intent.getStringExtra(INTENT_KEY_CONTENT);
            mContentEditText.setText(content);
        }
    }

    private void initAttachImages() {
        showAttachImages(null);
    }

    /**
     * Rebuilds the whole row on each call: one tile per file, with a preview click and a remove
     * button, then a trailing add tile while fewer than MAX_IMAGES_COUNT images are present. For
     * example, 3 files give 3 image tiles plus the add tile, and 4 files give 4 tiles with no add
     * tile. A null list counts as zero images.
     */
    @Override
    public void showAttachImages(List<File> imageFiles) {
        mAttachImagesLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        int imageCount = 0;
        if(imageFiles != null) {
            imageCount = imageFiles.size();
            for(final File file : imageFiles) {

                View imageView = inflater.inflate(R.layout.grid_item_image_attachment, mAttachImagesLayout, false);

                // The file is stored as the view tag so the click handler reads it back from the
                // clicked view rather than from the loop variable.
                imageView.setTag(file);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        File file = (File)view.getTag();
                        if(file != null) {
                            previewImageFile(file);
                        }
                    }
                });

                ImageView ivAttachImage = imageView.findViewById(R.id.iv_attachment_image);
                ImageView ivRemove = imageView.findViewById(R.id.iv_remove);
                ivRemove.setTag(file);
                ivRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        File file = (File)view.getTag();
                        if(file != null) {
                            removeImageFile(file);
                        }
                    }
                });

                mAttachImagesLayout.addView(imageView);

                Uri imageUri = Uri.fromFile(file);
                // The tile is added to the layout first, and the image is then loaded into it
                // asynchronously by the controller.
                FeedbackController.getInstance(this).loadAttachmentImage(this, imageUri, ivAttachImage);
            }
        }

        if(imageCount < MAX_IMAGES_COUNT) {
            View addImageView = inflater.inflate(R.layout.grid_item_image_attachment, mAttachImagesLayout, false);

            ImageView ivAttachment = addImageView.findViewById(R.id.iv_attachment_image);
            ImageView ivRemove = addImageView.findViewById(R.id.iv_remove);
            // The add tile reuses the attachment layout, so its remove button is hidden.
            ivRemove.setVisibility(View.GONE);

            mAttachImagesLayout.addView(addImageView);

            ivAttachment.setImageResource(R.drawable.btn_add_app_select);
            ivAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openImageFileChooser();
                }
            });
        }
    }

    @Override
    public void showFeedbackTypes(List<FeedbackTypeInfo> feedbackTypeInfoList, int selectedIndex) {
        mFeedbackTypeOptionsList.setFeedbackTypesList(feedbackTypeInfoList, selectedIndex);
    }

    /**
     * Checks run in order and stop at the first failure with a toast: content length, a non-empty
     * contact, a contact matching the email or phone pattern, then a selected type. submit is
     * called only after all of them pass, together with the log checkbox state.
     */
    private void onSubmitButtonClicked() {
        String content = mContentEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content) || content.length() < MIN_CONTENT_COUNT) {
            showToast(getString(R.string.toast_too_less_feedback_content, MIN_CONTENT_COUNT));
            return;
        }

        String contactMethod = mContactMethodEditText.getText().toString().trim();

        if (TextUtils.isEmpty(contactMethod)) {
            showToast(getString(R.string.toast_empty_contact_method));
            return;
        }

        // A contact passes if it matches either pattern, an email address or a phone number; any
        // other text is rejected.
        if (!(Patterns.EMAIL_ADDRESS.matcher(contactMethod).matches()) &&
                !(Patterns.PHONE.matcher(contactMethod).matches())) {
            showToast(getString(R.string.toast_incorrect_contact_method));
            return;
        }

        // A selection is required only when type options exist; a null or empty option list skips
        // this check.
        if (mFeedbackTypeOptionsList.getFeedbackTypeInfos() != null
                && mFeedbackTypeOptionsList.getFeedbackTypeInfos().size() > 0
                && mFeedbackTypeOptionsList.getSelectedFeedbackTypeInfo() == null) {
            showToast(getString(R.string.toast_no_feedback_type_selected));
            return;
        }

        getPresenter().submit(content, contactMethod, mUploadLogsCheckBox.isChecked());
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showNetworkUnavailable() {
        Toast.makeText(this, R.string.msg_network_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showFeedbackStart(String taskId) {
        // The dialog cannot be cancelled by the user and is tied to taskId; showFeedbackComplete
        // finds it again by the fixed tag.
        new ProgressDialogFragment.Builder(this)
                .setMessage(R.string.please_wait)
                .setCancelable(false)
                .create(taskId)
                .show(getSupportFragmentManager(), FEEDBACK_PROGRESS_DIALOG_TAG);
    }

    @Override
    public void showFeedbackComplete(boolean success) {
        // The dialog is dismissed by tag before either outcome is reported.
        ThinkUiUtils.dismissDialogFragment(this, FEEDBACK_PROGRESS_DIALOG_TAG);

        if (success) {
            // The fields are cleared before finish(), so the following onStop caches empty strings
            // and a reopened screen does not bring back the sent text.
            mContentEditText.setText(null);
            mContactMethodEditText.setText(null);
            showToast(getString(R.string.toast_success_to_feedback));

            finish();

        } else {
            showToast(getString(R.string.toast_fail_to_feedback));
        }
    }

    private void openImageFileChooser() {
        String[] permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };

        // With read-storage permission held, the chooser starts at once. Otherwise the permission
        // is requested, and when every requested permission is granted this method runs again and
        // takes this branch.
        if(mRuntimePermissionHelper.hasRuntimePermissions(permissions)) {

            Intent intent = FileChooserUtils.createGetImageContentIntent();
            try {
                startActivityForResult(intent, REQUEST_SELECT_IMAGE);
            } catch (ActivityNotFoundException e) {
                // If no app can handle the chooser intent, the error is logged and nothing else
                // happens.
                gDebug.e("Activity not found when choosing lock screen", e);
            }

        } else {
            mRuntimePermissionHelper.requestRuntimePermissions(permissions, new RuntimePermissionHelper.onRuntimePermissionsRequestCallback() {
                @Override
                public void onPermissionsRequestResults(List<String> grantedPermissions, List<String> deniedPermissions, boolean isAllPermissionGranted) {
                    if(isAllPermissionGranted) {
                        openImageFileChooser();
                    }
                }
            }, false, true);
        }
    }

    private void onSelectImageSucceeded(Uri imageUri) {
        File imageFile = FileChooserUtils.getFile(this, imageUri);
        // A Uri that cannot be resolved to a File is dropped without telling the user.
        if (imageFile != null) {
            getPresenter().addImageAttachmentFile(imageFile);
        }
    }

    public void previewImageFile(File imageFile) {

        // The file is shared through a Uri from AndroidUtils.getFileUri with read permission
        // granted, so an outside viewer app can open it.
        Intent galleryIntent = new Intent(Intent.ACTION_VIEW);
        galleryIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri photoUri = AndroidUtils.getFileUri(FeedbackActivity.this, imageFile);
        galleryIntent.setDataAndType(photoUri, "image/*");
        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(galleryIntent);
        } catch (ActivityNotFoundException e) {
            gDebug.e("Activity not found when previewing image", e);
        }
    }

    private void removeImageFile(File imageFile) {
        if(imageFile != null) {
            getPresenter().removeImageAttachmentFile(imageFile);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the image request is handled here, and a cancelled pick is ignored; other request
        // codes go to the base class.
        if (requestCode == REQUEST_SELECT_IMAGE) {
            if (resultCode == RESULT_OK) {
                onSelectImageSucceeded(data.getData());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Context getContext() {
        // Returns the activity itself, which showAttachImages uses to get its LayoutInflater.
        return this;
    }
}
