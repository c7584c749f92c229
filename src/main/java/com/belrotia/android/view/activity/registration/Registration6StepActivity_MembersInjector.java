/*
 * Sets Registration6StepActivity's presenter from a stored Provider of AuthPresenter each time
 * injectMembers runs, matching Dagger's MembersInjector contract; create is a static shortcut for
 * the constructor.
 */
package com.belrotia.android.view.activity.registration;

import com.belrotia.android.presentation.AuthPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Registration6StepActivity_MembersInjector implements MembersInjector<Registration6StepActivity> {
    private final Provider<AuthPresenter> presenterProvider;

    public Registration6StepActivity_MembersInjector(Provider<AuthPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<Registration6StepActivity> create(Provider<AuthPresenter> presenterProvider) {
        return new Registration6StepActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(Registration6StepActivity instance) {
        // The presenter is fetched here, once per call, and assigned straight to the activity's
        // field.
        instance.presenter = this.presenterProvider.get();
    }
}
