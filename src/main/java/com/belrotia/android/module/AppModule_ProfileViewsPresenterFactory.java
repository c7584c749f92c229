/*
 * Adapts the module's profileViewsPresenter method to Dagger's Factory interface: every get calls
 * the module afresh and rejects a null result, so any caching has to come from a wrapping
 * provider.
 */
package com.belrotia.android.module;

import com.belrotia.android.presentation.ProfileViewsPresenterImpl;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProfileViewsPresenterFactory implements Factory<ProfileViewsPresenterImpl> {
    private final AppModule module;

    public AppModule_ProfileViewsPresenterFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public ProfileViewsPresenterImpl get() {
        // A null from the module throws a NullPointerException carrying this message instead of
        // reaching the caller.
        return Preconditions.checkNotNull(this.module.profileViewsPresenter(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<ProfileViewsPresenterImpl> create(AppModule module) {
        return new AppModule_ProfileViewsPresenterFactory(module);
    }
}
