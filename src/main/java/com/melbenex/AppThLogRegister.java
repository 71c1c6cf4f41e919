/*
 * Registers a fixed string for each of twenty-three app classes with ThLog through
 * addClassEncryptedTagNameMap, all in one static call. The classes span the login and verification
 * screens, WeChat payment and contract tasks, shared helpers, the main screen and the upgrade
 * screen. Each string is a literal of hex digits set against a class literal, so renaming a class
 * keeps its entry while its string stays unchanged. The class holds no state; all of its work
 * happens in register.
 */
package com.melbenex;

import com.melbenex.feature.account.main.container.CompositeLoginActivity;
import com.melbenex.feature.account.main.container.CompositeLoginPresenter;
import com.melbenex.feature.account.main.login.OtherWayLoginFragment;
import com.melbenex.feature.account.main.login.OtherWayLoginPresenter;
import com.melbenex.feature.account.main.verification.VerificationCodeFragment;
import com.melbenex.feature.account.main.verification.VerificationCodePresenter;
import com.melbenex.feature.license.asynctask.CancelWeChatContractPayAsyncTask;
import com.melbenex.feature.license.asynctask.GetWeChatPreEnTrustInfoAsyncTask;
import com.melbenex.feature.license.asynctask.GetWeChatPrePayInfoAsyncTask;
import com.melbenex.feature.license.asynctask.QueryWeChatContractPayResultAsyncTask;
import com.melbenex.feature.license.asynctask.QueryWeChatPayResultAsyncTask;
import com.melbenex.feature.main.MainActivity;
import com.melbenex.feature.main.MainProHelper;
import com.melbenex.feature.main.business.EmailFeedbackHelper;
import com.melbenex.feature.main.business.asynctask.OneClickLoginWithTokenAsyncTask;
import com.melbenex.feature.main.business.asynctask.SendVerificationPhoneNoAsyncTask;
import com.melbenex.feature.purchase.ProUpgradeActivity;
import com.melbenex.feature.purchase.ProUpgradeOptionAdapter;
import com.melbenex.feature.purchase.ProUpgradeViewModel;
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController;
import com.melbenex.util.ApiHelper;
import com.melbenex.util.CommonUtils;
import com.welvelix.common.ThLog;

import file.recovery.restore.undelete.photo.recover.lost.video.cn.wxapi.WXPayEntryActivity;

public final class AppThLogRegister {

    /**
     * Each call stands alone and none reads another's result, so the order of entries carries no
     * meaning within this method. What happens when a class is registered twice is decided inside
     * ThLog.
     */
    public static void register() {
        // The login container screen: an activity and its presenter.
        ThLog.addClassEncryptedTagNameMap(CompositeLoginActivity.class,
                "2400021430141F130A230B380E18260C1B0D290E021E");
        ThLog.addClassEncryptedTagNameMap(CompositeLoginPresenter.class,
                "2400021430141F130A230B380E18371D0A173A0902021D");

        // The OtherWayLogin fragment and presenter are registered as a pair, like the other view
        // and presenter groups in this method.
        ThLog.addClassEncryptedTagNameMap(OtherWayLoginFragment.class,
                "281B07012D30171E230003360930150E08093A0902");
        ThLog.addClassEncryptedTagNameMap(OtherWayLoginPresenter.class,
                "281B07012D30171E230003360926150A1C0131131315");

        // The VerificationCode fragment and presenter pair.
        ThLog.addClassEncryptedTagNameMap(VerificationCodeFragment.class,
                "310A1D0D390E15061B060B312419030A29163E001B02011B");
        ThLog.addClassEncryptedTagNameMap(VerificationCodePresenter.class,
                "310A1D0D390E15061B060B312419030A3F163A1413091B0A16");

        // The five WeChat tasks from feature.license.asynctask, one entry per task class.
        ThLog.addClassEncryptedTagNameMap(CancelWeChatContractPayAsyncTask.class,
                "240E01073A0B21022C07052B2419091B1D053C132606162E17260915330E1C0F");
        ThLog.addClassEncryptedTagNameMap(GetWeChatPreEnTrustInfoAsyncTask.class,
                "200A1B333A241E061B3F163A2218331D1A172B2E1801002E17260915330E1C0F");
        ThLog.addClassEncryptedTagNameMap(GetWeChatPrePayInfoAsyncTask.class,
                "200A1B333A241E061B3F163A37171E2601023026051E010C303E141D");
        ThLog.addClassEncryptedTagNameMap(QueryWeChatContractPayResultAsyncTask.class,
                "361A0A1626301324070E101C0818131D0E072B37171E3D0A172A0B02261C160A3C33171404");
        ThLog.addClassEncryptedTagNameMap(QueryWeChatPayResultAsyncTask.class,
                "361A0A1626301324070E100F060F350A1C11331337141601070B06050C");

        // The OneClickLoginWithToken and SendVerificationPhoneNo tasks from
        // feature.main.business.asynctask.
        ThLog.addClassEncryptedTagNameMap(OneClickLoginWithTokenAsyncTask.class,
                "28010A27330E150C2300033609210E1B0730300C13092E1C1D310422061C04");
        ThLog.addClassEncryptedTagNameMap(SendVerificationPhoneNoAsyncTask.class,
                "340A01000902040E0906073E131F08013F0C30091329002E17260915330E1C0F");

        // Two helper classes from feature.main and its business package.
        ThLog.addClassEncryptedTagNameMap(EmailFeedbackHelper.class,
                "22020E0D332113020B0D053C0C3E02031F012D");
        ThLog.addClassEncryptedTagNameMap(MainProHelper.class,
                "2A0E060A0F15192F0A03143A15");

        // The WeChat pay controller, followed by the two classes from com.melbenex.util.
        ThLog.addClassEncryptedTagNameMap(WeChatPayController.class,
                "300A0C0C3E132606162C0B311304080303012D");
        ThLog.addClassEncryptedTagNameMap(ApiHelper.class,
                "261F062C3A0B06021D");
        ThLog.addClassEncryptedTagNameMap(CommonUtils.class,
                "2400020930092313060317");

        // WXPayEntryActivity lives in the wxapi package under the application id rather than under
        // com.melbenex, so it is imported from that package.
        ThLog.addClassEncryptedTagNameMap(WXPayEntryActivity.class,
                "30373F05262218131D16253C131F11061B1D");

        // MainActivity is registered on its own, with no presenter entry beside it.
        ThLog.addClassEncryptedTagNameMap(MainActivity.class,
                "2A0E060A1E04020E19061026");

        // The three purchase classes: the activity, the option adapter and the view model.
        ThLog.addClassEncryptedTagNameMap(ProUpgradeActivity.class,
                "371D00312F0004060B0A253C131F11061B1D");
        ThLog.addClassEncryptedTagNameMap(ProUpgradeOptionAdapter.class,
                "371D00312F0004060B0A2B2F131F08012E003E1702021D");
        ThLog.addClassEncryptedTagNameMap(ProUpgradeViewModel.class,
                "371D00312F0004060B0A323602012A000B0133");
    }
}
