/*
 * Adapts the module's providesAuthPresenter method to a Factory whose get calls the module each
 * time and throws if the method returns null.
 */
package com.belrotia.android.module;

import com.belrotia.android.presentation.AuthPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesAuthPresenterFactory implements Factory<AuthPresenter> {
    private final AppModule module;

    public AppModule_ProvidesAuthPresenterFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public AuthPresenter get() {
        // This is the factory the component wraps in DoubleCheck, so within a component this
        // method runs once.
        return Preconditions.checkNotNull(this.module.providesAuthPresenter(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AuthPresenter> create(AppModule module) {
        return new AppModule_ProvidesAuthPresenterFactory(module);
    }
}
