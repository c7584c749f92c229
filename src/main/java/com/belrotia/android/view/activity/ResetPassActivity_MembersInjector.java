/*
 * Injects ResetPassActivity's presenter field with an AuthPresenter from the kept provider,
 * following Dagger's MembersInjector contract; create is a static factory equivalent to the
 * constructor.
 */
package com.belrotia.android.view.activity;

import com.belrotia.android.presentation.AuthPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ResetPassActivity_MembersInjector implements MembersInjector<ResetPassActivity> {
    private final Provider<AuthPresenter> presenterProvider;

    public ResetPassActivity_MembersInjector(Provider<AuthPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<ResetPassActivity> create(Provider<AuthPresenter> presenterProvider) {
        return new ResetPassActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(ResetPassActivity instance) {
        // Each call makes a fresh get(), so what the activity receives depends on how the
        // provider's binding is scoped.
        instance.presenter = this.presenterProvider.get();
    }
}
