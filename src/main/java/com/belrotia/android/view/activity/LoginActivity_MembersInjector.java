/*
 * Fills a LoginActivity's presenter from a Provider of AuthPresenter under Dagger's
 * MembersInjector contract; create and the constructor only keep the provider.
 */
package com.belrotia.android.view.activity;

import com.belrotia.android.presentation.AuthPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
    private final Provider<AuthPresenter> presenterProvider;

    public LoginActivity_MembersInjector(Provider<AuthPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<LoginActivity> create(Provider<AuthPresenter> presenterProvider) {
        return new LoginActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(LoginActivity instance) {
        // The field is assigned directly, so presenter must be a non-private field of the
        // activity.
        instance.presenter = this.presenterProvider.get();
    }
}
