/*
 * Dagger module that builds the presenters. Only the auth presenter is scoped, so the component
 * keeps a single one; the others are built anew for each injection.
 */
package com.belrotia.android.module

import com.belrotia.android.presentation.AuthPresenter
import com.belrotia.android.presentation.AuthPresenterImpl
import com.belrotia.android.presentation.FavoritesPresenter
import com.belrotia.android.presentation.MessagesPresenterImpl
import com.belrotia.android.presentation.NearbyPresenter
import com.belrotia.android.presentation.ProfileViewsPresenterImpl
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * Provides the presenters. The auth presenter is one instance shared by all the auth screens.
 */
@Module
class AppModule {

    @Provides
    @Singleton
    fun providesAuthPresenter(): AuthPresenter = AuthPresenterImpl()

    /**
     * Unscoped: each screen injected gets its own FavoritesPresenter, so no state carries over
     * between screens.
     */
    @Provides
    fun providesFavoritesPresenter(): FavoritesPresenter = FavoritesPresenter()

    /**
     * Bound as the concrete type, so fields must ask for MessagesPresenterImpl.
     */
    @Provides
    fun providesMessagesPresenter(): MessagesPresenterImpl = MessagesPresenterImpl()

    @Provides
    fun providesNearbyPresenter(): NearbyPresenter = NearbyPresenter()

    @Provides
    fun profileViewsPresenter(): ProfileViewsPresenterImpl = ProfileViewsPresenterImpl()
}
