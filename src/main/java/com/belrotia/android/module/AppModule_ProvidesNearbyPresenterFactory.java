/*
 * Wraps the module's providesNearbyPresenter as a Factory; every get calls the module again and
 * passes through a non-null check.
 */
package com.belrotia.android.module;

import com.belrotia.android.presentation.NearbyPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesNearbyPresenterFactory implements Factory<NearbyPresenter> {
    private final AppModule module;

    public AppModule_ProvidesNearbyPresenterFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public NearbyPresenter get() {
        // A null result throws here, so callers of get never see null.
        return Preconditions.checkNotNull(this.module.providesNearbyPresenter(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<NearbyPresenter> create(AppModule module) {
        return new AppModule_ProvidesNearbyPresenterFactory(module);
    }
}
