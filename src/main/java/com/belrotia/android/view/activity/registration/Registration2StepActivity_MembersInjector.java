/*
 * Fills Registration2StepActivity's presenter from an AuthPresenter provider, per Dagger's
 * MembersInjector contract; the static create wraps the constructor, and the provider is the only
 * state.
 */
package com.belrotia.android.view.activity.registration;

import com.belrotia.android.presentation.AuthPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Registration2StepActivity_MembersInjector implements MembersInjector<Registration2StepActivity> {
    private final Provider<AuthPresenter> presenterProvider;

    public Registration2StepActivity_MembersInjector(Provider<AuthPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<Registration2StepActivity> create(Provider<AuthPresenter> presenterProvider) {
        return new Registration2StepActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(Registration2StepActivity instance) {
        // Each call invokes get() once and overwrites the field, so re-injection replaces any
        // earlier presenter.
        instance.presenter = this.presenterProvider.get();
    }
}
