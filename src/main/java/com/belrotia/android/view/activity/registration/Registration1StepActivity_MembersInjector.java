/*
 * Dagger MembersInjector for the first registration step screen: it holds an AuthPresenter
 * provider, and injectMembers stores the provider's result in the activity's presenter field.
 */
package com.belrotia.android.view.activity.registration;

import com.belrotia.android.presentation.AuthPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Registration1StepActivity_MembersInjector implements MembersInjector<Registration1StepActivity> {
    private final Provider<AuthPresenter> presenterProvider;

    public Registration1StepActivity_MembersInjector(Provider<AuthPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<Registration1StepActivity> create(Provider<AuthPresenter> presenterProvider) {
        return new Registration1StepActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(Registration1StepActivity instance) {
        // The field is written from outside the activity's class, so it cannot be private; until
        // this runs, presenter holds whatever it was initialised with.
        instance.presenter = this.presenterProvider.get();
    }
}
