/*
 * Holds an AuthPresenter provider and hands its result to Registration3StepActivity's presenter
 * field whenever injectMembers is invoked; create is a factory that takes the same provider.
 */
package com.belrotia.android.view.activity.registration;

import com.belrotia.android.presentation.AuthPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Registration3StepActivity_MembersInjector implements MembersInjector<Registration3StepActivity> {
    private final Provider<AuthPresenter> presenterProvider;

    public Registration3StepActivity_MembersInjector(Provider<AuthPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<Registration3StepActivity> create(Provider<AuthPresenter> presenterProvider) {
        return new Registration3StepActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(Registration3StepActivity instance) {
        // The provider is asked once per call, and its value is written straight into the field,
        // replacing any previous one.
        instance.presenter = this.presenterProvider.get();
    }
}
