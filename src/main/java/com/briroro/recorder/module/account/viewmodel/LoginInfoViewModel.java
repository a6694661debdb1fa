/*
 * Exposes two account login states from an AccountLoginRepository as LiveData. Each is fetched
 * from the repository on the first observe call, and the same LiveData is reused for every later
 * observer. The first comes from getYouTubeLoginState and the second from
 * getTwitchLoginState(false). refresh calls getTwitchLoginState(true) and drops the returned
 * value. Instances are built only through LoginInfoFactory, since the constructor is private.
 */
package com.briroro.recorder.module.account.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.LiveData;

import com.briroro.recorder.AccountInfo;
import com.briroro.recorder.AccountLoginRepository;
import com.briroro.recorder.BaseTask;
import android.arch.lifecycle.ViewModelProvider;

public class LoginInfoViewModel extends BaseTask {

    private LiveData<AccountInfo> accountInfoLiveData;
    private LiveData<AccountInfo> refreshedInfoLiveData;
    private AccountLoginRepository repository;

    private LoginInfoViewModel(AccountLoginRepository repository) {
        this.repository = repository;
    }

    public void observeAccountInfo(LifecycleOwner lifecycleHolder, Observer<AccountInfo> observer) {
        loadAccountInfo();
        accountInfoLiveData.observe(lifecycleHolder, observer);
    }

    private void loadAccountInfo() {
        if (accountInfoLiveData == null) {
            accountInfoLiveData = repository.getYouTubeLoginState();
        }
    }

    public void observeRefreshedInfo(LifecycleOwner lifecycleHolder, Observer<AccountInfo> observer) {
        loadRefreshedInfo();
        refreshedInfoLiveData.observe(lifecycleHolder, observer);
    }

    private void loadRefreshedInfo() {
        if (refreshedInfoLiveData == null) {
            refreshedInfoLiveData = repository.getTwitchLoginState(false);
        }
    }

    public void refresh() {
        // Passes true where loadRefreshedInfo passes false; the returned value is discarded.
        repository.getTwitchLoginState(true);
    }

    public static class LoginInfoFactory extends ViewModelProvider.NewInstanceFactory {

        private final AccountLoginRepository repository;

        public LoginInfoFactory(AccountLoginRepository repository) {
            this.repository = repository;
        }

        /**
         * Ignores tClass and always builds a LoginInfoViewModel, so the unchecked cast holds only
         * when that class is requested.
         */
        @Override
        public <T extends android.arch.lifecycle.ViewModel> T create(Class<T> tClass) {
            return (T) new LoginInfoViewModel(repository);
        }
    }
}
