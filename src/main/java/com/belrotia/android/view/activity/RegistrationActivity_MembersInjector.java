/*
 * Gives a RegistrationActivity its AuthPresenter as a Dagger MembersInjector; the provider is kept
 * from construction and asked for a presenter on every injectMembers call.
 */
package com.belrotia.android.view.activity;

import com.belrotia.android.presentation.AuthPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RegistrationActivity_MembersInjector implements MembersInjector<RegistrationActivity> {
    private final Provider<AuthPresenter> presenterProvider;

    public RegistrationActivity_MembersInjector(Provider<AuthPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<RegistrationActivity> create(Provider<AuthPresenter> presenterProvider) {
        return new RegistrationActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(RegistrationActivity instance) {
        // Direct field access means presenter has to be visible to this package; calling
        // injectMembers twice replaces the value.
        instance.presenter = this.presenterProvider.get();
    }
}
