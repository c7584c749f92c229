/*
 * Turns the module's providesMessagesPresenter into a Factory for MessagesPresenterImpl; get makes
 * a new call to the module each time and never returns null.
 */
package com.belrotia.android.module;

import com.belrotia.android.presentation.MessagesPresenterImpl;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesMessagesPresenterFactory implements Factory<MessagesPresenterImpl> {
    private final AppModule module;

    public AppModule_ProvidesMessagesPresenterFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public MessagesPresenterImpl get() {
        // Throws a NullPointerException with the given message if the module method yields null.
        return Preconditions.checkNotNull(this.module.providesMessagesPresenter(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<MessagesPresenterImpl> create(AppModule module) {
        return new AppModule_ProvidesMessagesPresenterFactory(module);
    }
}
