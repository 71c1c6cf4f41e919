/*
 * Sends support feedback by email through an installed mail app. Builder collects the recipient,
 * subject, body, app name and attachment into an EmailParam. Builder.mail passes it to emailUs,
 * which rewrites the subject and body in place, adding build, device, license and order details.
 * email then keeps only mail-like handlers and branches on how many were found: with none it shows
 * a toast, with one it opens a chooser, and with several it shows EmailListDialogFragment, which
 * rebuilds the intent from its arguments. ChooseFeedbackTypeDialogFragment is the entry screen: it
 * turns a chosen FeedbackType and an optional log package into a Builder call.
 */
package com.melbenex.feature.main.business;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.melbenex.R;
import com.melbenex.data.local.sp.UserConfigController;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos;
import com.melbenex.feature.purchase.payment.ThinkLicenseController;
import com.melbenex.util.StorageHelper;
import com.welvelix.common.ThLog;
import com.welvelix.common.remoteconfig.AppRemoteConfigController;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.feedback.business.FeedbackController;
import com.welvelix.feedback.business.ThLogCollector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class EmailFeedbackHelper {

    private static final ThLog gDebug = ThLog.fromClass(EmailFeedbackHelper.class);

    /**
     * Mutates param in place. With appName "X", version "1.2", remote config version "7" and
     * subject "FileLost", the subject becomes "[X][1.2][7][formatted time][FileLost]".
     */
    private static void emailUs(FragmentActivity activity, EmailParam param) {
        // If the package lookup fails, the version stays empty and the subject carries "[]" in its
        // place.
        String versionName = "";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.getDefault());
        Date curDate = new Date();

        String remoteConfigVersion = AppRemoteConfigController.getInstance().getVersion();

        // 邮件标题格式： [应用名][版本号][远程配置版本][时间][附加信息]
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(param.appName).append("]");
        builder.append("[").append(versionName).append("]");
        builder.append("[").append(remoteConfigVersion).append("]");
        builder.append("[").append(formatter.format(curDate)).append("]");
        String prefixInSubject = builder.toString();
        // A null subject leaves only the four bracketed prefix parts.
        if (param.subject != null) {
            param.subject = prefixInSubject + "[" + param.subject + "]";
        } else {
            param.subject = prefixInSubject;
        }

        // 邮件内容信息：系统版本、机型、语言、是否有 SD 卡、恢复邮箱，以及许可证和订单信息
        builder = new StringBuilder();
        builder.append("=======================\n");
        // Produces a line such as "11@ModelName, en_US, WithSDCard".
        builder.append("Model: ").append(Build.VERSION.RELEASE).append("@").append(Build.MODEL).append(", ");
        builder.append(Locale.getDefault().getLanguage()).append("_").append(Locale.getDefault().getCountry()).append(", ");
        // SD card presence is judged only by whether a secondary external storage path is
        // non-empty.
        builder.append(TextUtils.isEmpty(StorageHelper.getSecondaryExternalStoragePath()) ? "WithoutSDCard" : "WithSDCard");
        builder.append("\nEmail: ").append(UserConfigController.INSTANCE.getRecoveryEmail());
        String emailBody = builder.toString();
        // The license line is added only when a cached license info object is returned.
        LicenseInfos.ThinkLicenseInfo licenseInfo = ThinkLicenseController.getInstance(activity).getCachedLicenseInfo();
        if (licenseInfo != null) {
            emailBody += "\nLicense Type: " + licenseInfo.getLicenseType();
        }

        // 记录备份的 inhouse 订阅订单信息
        String backupInhouseIapOrderInfo = ThinkPurchaseController.getInstance(activity).getBackupInhouseProSubsOrderInfo();
        if (backupInhouseIapOrderInfo != null) {
            emailBody += "\nInhouseProSubs Order Info: " + backupInhouseIapOrderInfo;
        }

        // 记录备份的 Google Play 订阅订单信息
        String backupPlayProSubsOrderInfo = ThinkPurchaseController.getInstance(activity).getBackupProSubsOrderInfo();
        if (backupPlayProSubsOrderInfo != null) {
            emailBody += "\nPlayProSubs Order Info: " + backupPlayProSubsOrderInfo;
        }

        // 记录备份的 Google Play 应用内购买订单信息
        String backProductInAppOrderInfo = ThinkPurchaseController.getInstance(activity).getBackupProInAppOrderInfo();

        if (backProductInAppOrderInfo != null) {
            emailBody += "\nPlayProInApp Order Info: " + backProductInAppOrderInfo;
        }

        emailBody += "\n=======================\n";
        // The caller's own text follows the diagnostic block, with a trailing newline added.
        if (param.content == null) {
            param.content = emailBody;
        } else {
            param.content = emailBody + param.content + "\n";
        }
        email(activity, param.toAddress, param.subject, param.content, param.attachment);
    }

    /**
     * The message/rfc822 type steers resolution toward email-capable activities. EXTRA_EMAIL must
     * be a String array, so the single address is wrapped in one.
     */
    private static Intent getEmailIntent(String toAddress, String subject, String content) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toAddress});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        return emailIntent;
    }

    /**
     * Builds the intent, keeps only mail-like handlers without duplicates, and then branches on
     * how many remain.
     */
    private static void email(FragmentActivity activity, String toAddress, String subject, String content, File attachment) {
        Intent emailIntent = getEmailIntent(toAddress, subject, content);
        PackageManager pm = activity.getPackageManager();
        // MATCH_DEFAULT_ONLY restricts the results to activities that can handle an implicit
        // intent.
        List<ResolveInfo> emailApps = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
        ArrayList<ActivityInfo> activityInfoList = new ArrayList<>();
        HashSet<String> foundActivitySet = new HashSet<>();
        for (ResolveInfo info : emailApps) {
            if (info.activityInfo == null) {
                continue;
            }

            // A handler is kept when its package name contains "mail" (case-sensitive) or its
            // class name contains "mail" in any case. For example, a class named
            // "ShareMailActivity" passes through the lowercase check.
            if ((info.activityInfo.packageName != null && info.activityInfo.packageName.contains("mail")) || (info.activityInfo.name != null && info.activityInfo.name.toLowerCase().contains("mail"))) {
                // Duplicates are judged by activity class name alone, so a second package with the
                // same class name is dropped.
                if (!foundActivitySet.contains(info.activityInfo.name)) {
                    foundActivitySet.add(info.activityInfo.name);
                    activityInfoList.add(info.activityInfo);
                }
            }
        }

        // A missing or null file is silently skipped, and the mail goes out without it.
        if (attachment != null && attachment.exists()) {
            addAttachmentToIntent(activity, emailIntent, attachment);
        }

        if (activityInfoList.size() == 0) {
            Toast.makeText(activity, activity.getString(R.string.no_email_app), Toast.LENGTH_LONG).show();
        } else if (activityInfoList.size() == 1) {
            ActivityInfo activityInfo = activityInfoList.get(0);
            emailIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
            // The intent is pinned to the single handler but still wrapped in a chooser titled
            // with the email string.
            emailIntent.setPackage(activityInfoList.get(0).packageName);
            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.email)));
        } else {
            // The intent built above is not passed on. The dialog gets plain strings and the
            // attachment path, because its arguments live in a Bundle, and it rebuilds the intent
            // when an item is clicked.
            EmailListDialogFragment.newInstance(activityInfoList, toAddress, subject, content, attachment == null ? null : attachment.getAbsolutePath()).showSafely(activity, "EmailListDialogFragment");
        }
    }

    private static void addAttachmentToIntent(Context context, Intent emailIntent, File attachment) {
        gDebug.d("Zip path:" + attachment.toString());
        // The read-grant flag lets the receiving mail app open the Uri returned by
        // AndroidUtils.getFileUri.
        emailIntent.putExtra(Intent.EXTRA_STREAM, AndroidUtils.getFileUri(context, attachment));
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Fluent setters fill one EmailParam; mail() sends it. The recipient defaults to the one set
     * by the EmailParam constructor unless toAddress is called.
     */
    static public class Builder {
        private EmailParam mEmailParam;
        private FragmentActivity mFragmentActivity;

        public Builder(FragmentActivity activity) {
            mFragmentActivity = activity;
            mEmailParam = new EmailParam();
        }

        public Builder toAddress(String toAddress) {
            mEmailParam.toAddress = toAddress;
            return this;
        }

        public Builder subject(String subject) {
            mEmailParam.subject = subject;
            return this;
        }

        public Builder content(String content) {
            mEmailParam.content = content;
            return this;
        }

        public Builder appName(String appName) {
            mEmailParam.appName = appName;
            return this;
        }

        public Builder attachment(File file) {
            mEmailParam.attachment = file;
            return this;
        }

        public void mail() {
            // An empty or null app name falls back to the internal_app_name string resource.
            if (TextUtils.isEmpty(mEmailParam.appName)) {
                mEmailParam.appName = mFragmentActivity.getResources().getString(R.string.internal_app_name);
            }

            emailUs(mFragmentActivity, mEmailParam);
        }
    }

    /**
     * Lets the user pick among several mail apps. All inputs travel in the arguments Bundle, so a
     * recreated fragment can rebuild the list and the intent.
     */
    static public class EmailListDialogFragment extends ThinkDialogFragment {
        private static final String KEY_ACTIVITY_INFOS = "activity_infos";
        private static final String KEY_TO_ADDRESS = "to_address";
        private static final String KEY_SUBJECT = "subject";
        private static final String KEY_CONTENT = "content";
        private static final String KEY_ATTACHMENT = "attachment";

        public static EmailListDialogFragment newInstance(
                ArrayList<ActivityInfo> activityInfos, String toAddress, String subject, String content, String attachment) {
            EmailListDialogFragment fragment = new EmailListDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(KEY_ACTIVITY_INFOS, activityInfos);
            bundle.putString(KEY_TO_ADDRESS, toAddress);
            bundle.putString(KEY_SUBJECT, subject);
            bundle.putString(KEY_CONTENT, content);
            bundle.putString(KEY_ATTACHMENT, attachment);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A missing activity, missing arguments or a missing handler list each produce an
            // empty dialog that dismisses itself.
            if (getActivity() == null) {
                return emptyDialogAndDismiss();
            }

            Bundle bundle = getArguments();
            if (bundle == null) {
                return emptyDialogAndDismiss();
            }

            final ArrayList<ActivityInfo> activityInfos = bundle.getParcelableArrayList(KEY_ACTIVITY_INFOS);
            if (activityInfos == null) {
                return emptyDialogAndDismiss();
            }

            PackageManager pm = getActivity().getApplicationContext().getPackageManager();

            ArrayList<ListItemData> items = new ArrayList<>();

            // Items are added in the same order as activityInfos, so the clicked index `which`
            // maps straight back to the matching ActivityInfo.
            for (ActivityInfo info : activityInfos) {
                ListItemData item = new ListItemData();
                item.icon = info.loadIcon(pm);
                item.name = info.loadLabel(pm);
                items.add(item);
            }

            ThinkDialogFragment.Builder builder = new ThinkDialogFragment.Builder(getActivity());
            builder.setTitle(getString(R.string.email)).setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The recipient, subject and body are reread from the arguments at click time
                    // rather than captured when the dialog is built.
                    Intent emailIntent = getEmailIntent(getArguments().getString(KEY_TO_ADDRESS), getArguments().getString(KEY_SUBJECT), getArguments().getString(KEY_CONTENT));
                    emailIntent.setComponent(new ComponentName(activityInfos.get(which).packageName, activityInfos.get(which).name));
                    String attachment = getArguments().getString(KEY_ATTACHMENT);
                    if (!TextUtils.isEmpty(attachment)) {
                        File file = new File(attachment);
                        // The attachment is added only if the file still exists when the click
                        // happens.
                        if (file.exists()) {
                            addAttachmentToIntent(getActivity(), emailIntent, file);
                        }
                    }
                    // The activity is started directly, without a chooser, because the user has
                    // already chosen the app.
                    startActivity(emailIntent);
                }
            });

            return builder.create();

        }
    }

    /**
     * Carrier for one email, with package-private fields. Builder fills it, and emailUs then
     * overwrites subject and content with their decorated forms.
     */
    private static class EmailParam {
        String toAddress;
        String subject;
        String content;
        String appName;

        File attachment;

        public EmailParam() {
            toAddress = "feedback@support.example";
        }
    }

    /**
     * Shows the feedback types as a list, with a checkbox for attaching logs. Tapping a type sends
     * the email and closes the dialog.
     */
    public static class ChooseFeedbackTypeDialogFragment extends ThinkDialogFragment {


        public static ChooseFeedbackTypeDialogFragment newInstance() {
            return new ChooseFeedbackTypeDialogFragment();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.dialog_choose_feedback_type, container);
            ListView typeListView = viewGroup.findViewById(R.id.lv_app_list);
            CheckBox cbAttachLog = viewGroup.findViewById(R.id.cb_attach_log);
            // Logs are attached by default unless the user unchecks the box.
            cbAttachLog.setChecked(true);

            final FeedbackTypeListAdapter adapter = new FeedbackTypeListAdapter(getActivity());

            typeListView.setAdapter(adapter);
            typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    FeedbackType feedbackType = (FeedbackType) adapter.getItem(position);

                    // The subject is the type's short description, such as "FileLost", which ends
                    // the final subject as "[FileLost]".
                    EmailFeedbackHelper.Builder builder = new EmailFeedbackHelper.Builder(getActivity()).subject(feedbackType.getShortDesc());
                    // The checked box attaches the zipped log folders, as the Freshdesk feedback sends them.
                    if (cbAttachLog.isChecked()) {
                        ThLogCollector logCollector = FeedbackController.getInstance(getActivity()).getAppLogCollector();
                        // printExtraInfo runs before packageLogs, so whatever it writes is already
                        // written when the logs are packed.
                        logCollector.printExtraInfo();
                        builder.attachment(logCollector.packageLogs());
                    }
                    // The mail flow starts before dismiss, while getActivity() is still available
                    // to the builder.
                    builder.mail();

                    // 关闭对话框
                    ChooseFeedbackTypeDialogFragment.this.dismiss();

                }
            });

            return viewGroup;
        }
    }

    /**
     * Backs the type list with a fixed array. Row position, item and id all come from that array's
     * index.
     */
    private static class FeedbackTypeListAdapter extends BaseAdapter {

        private Context mContext;

        private FeedbackTypeListAdapter(Context context) {
            mContext = context;
        }

        /**
         * The row order follows this array. Suggestion is an enum constant but is not part of it.
         */
        private FeedbackType[] mFeedbackTypes = new FeedbackType[]{
                FeedbackType.FileLost,
                FeedbackType.DialerProblem,
                FeedbackType.AppCrash,
                FeedbackType.OtherIssue
        };

        @Override
        public int getCount() {
            return mFeedbackTypes.length;
        }

        @Override
        public Object getItem(int position) {
            return mFeedbackTypes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row view is inflated only when none is recycled. Its holder is stored as the tag,
            // so reused rows skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //inflate the Layout
                convertView = inflater.inflate(R.layout.list_item_feedback_type, parent, false);
                TextView textView = convertView.findViewById(R.id.tv_name);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.tvName = textView;
                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            FeedbackType feedbackType = mFeedbackTypes[position];
            viewHolder.tvName.setText(feedbackType.getTextRes());

            return convertView;
        }
    }

    /**
     * Each type pairs a string resource shown in the list with an ASCII short description used in
     * the email subject.
     */
    private enum FeedbackType {

        Suggestion(R.string.suggestion, "Suggestion"),
        FileLost(R.string.file_lost, "FileLost"),
        DialerProblem(R.string.feedback_type_dialer_not_work, "DialerIssue"),
        AppCrash(R.string.app_crash, "AppCrash"),
        OtherIssue(R.string.other_issue, "OtherIssue");

        private int mResText;
        private String mShortDesc;

        FeedbackType(int resText, String shortDesc) {
            this.mResText = resText;
            this.mShortDesc = shortDesc;
        }

        public int getTextRes() {
            return mResText;
        }

        public String getShortDesc() {
            return mShortDesc;
        }
    }

    private static class ViewHolder {
        TextView tvName;
    }

}
