/*
 * Shared state for the login screens: the QQ-derived address, the account text and whether that
 * account is an email, each held in LiveData. Observers of the activity-scoped instance see
 * changes. The setters use setValue, which must run on the main thread. Only the QQ getter returns
 * a read-only LiveData.
 */
package com.melbenex.feature.account.main.container;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CompositeLoginModel extends ViewModel {
    private final MutableLiveData<String> mQQNumber = new MutableLiveData<>();
    private final MutableLiveData<String> mAccount = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mIsEmail = new MutableLiveData<>();


    public LiveData<String> getQQNumber() {
        return mQQNumber;
    }

    public void setQQNumber(String qqNumber) {
        mQQNumber.setValue(qqNumber);
    }

    public MutableLiveData<String> getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount.setValue(account);
    }

    public MutableLiveData<Boolean> isEmail() {
        return mIsEmail;
    }

    public void setIsEmail(boolean isEmail) {
        mIsEmail.setValue(isEmail);
    }
}
