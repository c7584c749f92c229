/*
 * Injects an AuthPresenter into Registration5StepActivity's presenter under Dagger's
 * MembersInjector contract; the provider passed to create or the constructor is stored and only
 * read in injectMembers.
 */
package com.belrotia.android.view.activity.registration;

import com.belrotia.android.presentation.AuthPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Registration5StepActivity_MembersInjector implements MembersInjector<Registration5StepActivity> {
    private final Provider<AuthPresenter> presenterProvider;

    public Registration5StepActivity_MembersInjector(Provider<AuthPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<Registration5StepActivity> create(Provider<AuthPresenter> presenterProvider) {
        return new Registration5StepActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(Registration5StepActivity instance) {
        // get() is called at injection time, not at construction, so building the injector does
        // not create a presenter.
        instance.presenter = this.presenterProvider.get();
    }
}
