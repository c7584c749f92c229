/*
 * Exposes the module's providesFavoritesPresenter as a Factory; each get asks the module again, so
 * any reuse of one presenter depends on a caching wrapper.
 */
package com.belrotia.android.module;

import com.belrotia.android.presentation.FavoritesPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesFavoritesPresenterFactory implements Factory<FavoritesPresenter> {
    private final AppModule module;

    public AppModule_ProvidesFavoritesPresenterFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public FavoritesPresenter get() {
        // A null presenter from the module fails here with a NullPointerException rather than
        // propagating.
        return Preconditions.checkNotNull(this.module.providesFavoritesPresenter(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<FavoritesPresenter> create(AppModule module) {
        return new AppModule_ProvidesFavoritesPresenterFactory(module);
    }
}
