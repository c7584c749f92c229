/*
 * Dagger MembersInjector for Registration4StepActivity that keeps a Provider of AuthPresenter and,
 * in injectMembers, writes one provided presenter into the activity's presenter field.
 */
package com.belrotia.android.view.activity.registration;

import com.belrotia.android.presentation.AuthPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Registration4StepActivity_MembersInjector implements MembersInjector<Registration4StepActivity> {
    private final Provider<AuthPresenter> presenterProvider;

    public Registration4StepActivity_MembersInjector(Provider<AuthPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<Registration4StepActivity> create(Provider<AuthPresenter> presenterProvider) {
        return new Registration4StepActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(Registration4StepActivity instance) {
        // The field is written from outside the activity's class, so presenter must not be
        // private; a second injection fetches and stores another provided value.
        instance.presenter = this.presenterProvider.get();
    }
}
