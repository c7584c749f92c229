/*
 * Wires the app's activities to their dependencies: the builder fixes an AppModule, initialize
 * turns the module's auth presenter factory into one cached provider, and each members injector
 * receives that same provider. Every inject overload then either forwards to its matching injector
 * or does nothing, so the login, reset-password and registration screens all share one
 * AuthPresenter per component while the fragment, profile, main and bitmap-task targets get no
 * fields set. The component must be built through Builder or create, because the constructor is
 * private.
 */
package com.belrotia.android.component;

import com.belrotia.android.module.AppModule;
import com.belrotia.android.module.AppModule_ProvidesAuthPresenterFactory;
import com.belrotia.android.presentation.AuthPresenter;
import com.belrotia.android.view.activity.EditProfileActivity;
import com.belrotia.android.view.activity.EditProfilePhotoActivity;
import com.belrotia.android.view.activity.LoginActivity;
import com.belrotia.android.view.activity.LoginActivity_MembersInjector;
import com.belrotia.android.view.activity.MainActivity;
import com.belrotia.android.view.activity.ProfileViewsActivity;
import com.belrotia.android.view.activity.RegistrationActivity;
import com.belrotia.android.view.activity.RegistrationActivity_MembersInjector;
import com.belrotia.android.view.activity.ResetPassActivity;
import com.belrotia.android.view.activity.ResetPassActivity_MembersInjector;
import com.belrotia.android.view.activity.registration.Registration1StepActivity;
import com.belrotia.android.view.activity.registration.Registration1StepActivity_MembersInjector;
import com.belrotia.android.view.activity.registration.Registration2StepActivity;
import com.belrotia.android.view.activity.registration.Registration2StepActivity_MembersInjector;
import com.belrotia.android.view.activity.registration.Registration3StepActivity;
import com.belrotia.android.view.activity.registration.Registration3StepActivity_MembersInjector;
import com.belrotia.android.view.activity.registration.Registration4StepActivity;
import com.belrotia.android.view.activity.registration.Registration4StepActivity_MembersInjector;
import com.belrotia.android.view.activity.registration.Registration5StepActivity;
import com.belrotia.android.view.activity.registration.Registration5StepActivity_MembersInjector;
import com.belrotia.android.view.activity.registration.Registration6StepActivity;
import com.belrotia.android.view.activity.registration.Registration6StepActivity_MembersInjector;
import com.belrotia.android.view.fragment.BaseFragment;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
    /**
     * Injectors are built once in initialize and reused for every inject call; each holds the
     * shared AuthPresenter provider.
     */
    private MembersInjector<LoginActivity> loginActivityMembersInjector;
    /**
     * Wrapped in DoubleCheck, so the module method runs on the first get and later gets return
     * that same instance.
     */
    private Provider<AuthPresenter> providesAuthPresenterProvider;
    private MembersInjector<Registration1StepActivity> registration1StepActivityMembersInjector;
    private MembersInjector<Registration2StepActivity> registration2StepActivityMembersInjector;
    private MembersInjector<Registration3StepActivity> registration3StepActivityMembersInjector;
    private MembersInjector<Registration4StepActivity> registration4StepActivityMembersInjector;
    private MembersInjector<Registration5StepActivity> registration5StepActivityMembersInjector;
    private MembersInjector<Registration6StepActivity> registration6StepActivityMembersInjector;
    private MembersInjector<RegistrationActivity> registrationActivityMembersInjector;
    private MembersInjector<ResetPassActivity> resetPassActivityMembersInjector;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shortcut for a component that uses a default AppModule, since build creates one when none
     * was set.
     */
    public static AppComponent create() {
        return new Builder().build();
    }

    private DaggerAppComponent(Builder builder) {
        initialize(builder);
    }

    /**
     * The provider must be assigned before the injectors, because each injector's create takes it
     * as an argument and would otherwise hold null.
     */
    private void initialize(Builder builder) {
        // Caching happens here rather than in the factory, whose get calls the module method each
        // time.
        this.providesAuthPresenterProvider = DoubleCheck.provider(AppModule_ProvidesAuthPresenterFactory.create(builder.appModule));
        // All nine injectors share this one provider, so a LoginActivity and a
        // Registration3StepActivity injected by the same component receive the same AuthPresenter
        // object.
        this.loginActivityMembersInjector = LoginActivity_MembersInjector.create(this.providesAuthPresenterProvider);
        this.resetPassActivityMembersInjector = ResetPassActivity_MembersInjector.create(this.providesAuthPresenterProvider);
        this.registration1StepActivityMembersInjector = Registration1StepActivity_MembersInjector.create(this.providesAuthPresenterProvider);
        this.registration2StepActivityMembersInjector = Registration2StepActivity_MembersInjector.create(this.providesAuthPresenterProvider);
        this.registration3StepActivityMembersInjector = Registration3StepActivity_MembersInjector.create(this.providesAuthPresenterProvider);
        this.registration4StepActivityMembersInjector = Registration4StepActivity_MembersInjector.create(this.providesAuthPresenterProvider);
        this.registration5StepActivityMembersInjector = Registration5StepActivity_MembersInjector.create(this.providesAuthPresenterProvider);
        this.registration6StepActivityMembersInjector = Registration6StepActivity_MembersInjector.create(this.providesAuthPresenterProvider);
        this.registrationActivityMembersInjector = RegistrationActivity_MembersInjector.create(this.providesAuthPresenterProvider);
    }

    @Override
    public void inject(BaseFragment baseFragment) {
        // The no-op injector leaves the fragment untouched; this overload exists only so callers
        // can pass a BaseFragment without a compile error.
        MembersInjectors.noOp().injectMembers(baseFragment);
    }

    @Override
    public void inject(RegistrationActivity.BitmapLowProcessTask bitmapLowProcessTask) {
        // Nothing is injected into the bitmap task; the call has no effect.
        MembersInjectors.noOp().injectMembers(bitmapLowProcessTask);
    }

    @Override
    public void inject(EditProfileActivity editProfileActivity) {
        MembersInjectors.noOp().injectMembers(editProfileActivity);
    }

    @Override
    public void inject(ProfileViewsActivity profileViewsActivity) {
        MembersInjectors.noOp().injectMembers(profileViewsActivity);
    }

    @Override
    public void inject(EditProfilePhotoActivity editProfilePhotoActivity) {
        MembersInjectors.noOp().injectMembers(editProfilePhotoActivity);
    }

    @Override
    public void inject(LoginActivity loginActivity) {
        // Sets the activity's AuthPresenter from the shared cached provider.
        this.loginActivityMembersInjector.injectMembers(loginActivity);
    }

    @Override
    public void inject(ResetPassActivity resetPassActivity) {
        this.resetPassActivityMembersInjector.injectMembers(resetPassActivity);
    }

    @Override
    public void inject(MainActivity mainActivity) {
        MembersInjectors.noOp().injectMembers(mainActivity);
    }

    @Override
    public void inject(Registration1StepActivity registration1StepActivity) {
        this.registration1StepActivityMembersInjector.injectMembers(registration1StepActivity);
    }

    @Override
    public void inject(Registration2StepActivity registration2StepActivity) {
        this.registration2StepActivityMembersInjector.injectMembers(registration2StepActivity);
    }

    @Override
    public void inject(Registration3StepActivity registration3StepActivity) {
        this.registration3StepActivityMembersInjector.injectMembers(registration3StepActivity);
    }

    @Override
    public void inject(Registration4StepActivity registration4StepActivity) {
        this.registration4StepActivityMembersInjector.injectMembers(registration4StepActivity);
    }

    @Override
    public void inject(Registration5StepActivity registration5StepActivity) {
        this.registration5StepActivityMembersInjector.injectMembers(registration5StepActivity);
    }

    @Override
    public void inject(Registration6StepActivity registration6StepActivity) {
        this.registration6StepActivityMembersInjector.injectMembers(registration6StepActivity);
    }

    @Override
    public void inject(RegistrationActivity registrationActivity) {
        // Uses the same shared provider as the step activities, so the container activity and its
        // steps see one presenter instance.
        this.registrationActivityMembersInjector.injectMembers(registrationActivity);
    }

    /**
     * Collects the optional module before the component is created; appModule may be called any
     * number of times, and the last non-null value wins.
     */
    public static final class Builder {
        private AppModule appModule;

        private Builder() {
        }

        public Builder appModule(AppModule appModule) {
            // A null module is rejected at once with an exception rather than being replaced by a
            // default at build time.
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }

        public AppComponent build() {
            // Only when no module was supplied does build create a default AppModule; a module
            // passed earlier is kept as given.
            if (this.appModule == null) {
                this.appModule = new AppModule();
            }
            return new DaggerAppComponent(this);
        }
    }
}
