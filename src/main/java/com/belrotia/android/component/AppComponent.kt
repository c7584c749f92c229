/*
 * Dagger component that fills the @Inject fields of the listed screens, the base fragment and one
 * registration task from AppModule's providers. BelrotiaApplication builds the one instance in
 * onCreate and keeps it in its static app field. Each target calls inject on it before using its
 * fields, as LoginActivity does in onCreate before its buttons reach the presenter.
 */
package com.belrotia.android.component

import com.belrotia.android.module.AppModule
import com.belrotia.android.view.activity.EditProfileActivity
import com.belrotia.android.view.activity.EditProfilePhotoActivity
import com.belrotia.android.view.activity.LoginActivity
import com.belrotia.android.view.activity.MainActivity
import com.belrotia.android.view.activity.ProfileViewsActivity
import com.belrotia.android.view.activity.RegistrationActivity
import com.belrotia.android.view.activity.ResetPassActivity
import com.belrotia.android.view.activity.registration.Registration1StepActivity
import com.belrotia.android.view.activity.registration.Registration2StepActivity
import com.belrotia.android.view.activity.registration.Registration3StepActivity
import com.belrotia.android.view.activity.registration.Registration4StepActivity
import com.belrotia.android.view.activity.registration.Registration5StepActivity
import com.belrotia.android.view.activity.registration.Registration6StepActivity
import com.belrotia.android.view.fragment.BaseFragment
import dagger.Component
import javax.inject.Singleton

/**
 * The app's Dagger component; DaggerAppComponent (generated, checked in) implements it.
 */
@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {
    fun inject(baseFragment: BaseFragment)
    fun inject(bitmapLowProcessTask: RegistrationActivity.BitmapLowProcessTask)
    /**
     * The component returns none of these types, so each object is created elsewhere and handed in
     * here.
     */
    fun inject(editProfileActivity: EditProfileActivity)
    fun inject(profileViewsActivity: ProfileViewsActivity)
    fun inject(editProfilePhotoActivity: EditProfilePhotoActivity)
    fun inject(loginActivity: LoginActivity)
    fun inject(resetPassActivity: ResetPassActivity)
    fun inject(mainActivity: MainActivity)
    fun inject(registration1StepActivity: Registration1StepActivity)
    fun inject(registration2StepActivity: Registration2StepActivity)
    fun inject(registration3StepActivity: Registration3StepActivity)
    fun inject(registration4StepActivity: Registration4StepActivity)
    fun inject(registration5StepActivity: Registration5StepActivity)
    fun inject(registration6StepActivity: Registration6StepActivity)
    fun inject(registrationActivity: RegistrationActivity)
}
