package com.belrotia.android;

import android.app.Application;

import com.belrotia.android.component.AppComponent;
import com.belrotia.android.component.DaggerAppComponent;
import com.belrotia.android.module.AppModule;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import org.solovyev.android.checkout.Billing;

/**
 * The Application: sets up Parse, Facebook, billing and the Dagger component, and holds the
 * app-wide state. Its static members are public fields with getters, so Kotlin callers can use
 * either form (BelrotiaApplication.currentUser and BelrotiaApplication.getCurrentUser()).
 */
public class BelrotiaApplication extends Application {
    public static BelrotiaApplication instance;
    public static AppComponent app;
    public static ParseUser currentUser;
    public static int badgeCount;
    public static boolean tutorialMessage = true;
    public static boolean tutorialProfile = true;

    public Billing billing;
    /** Profile visits counted towards the next interstitial, which shows at 5. */
    public int adsClickItem;

    public static BelrotiaApplication getInstance() {
        return instance;
    }

    public static AppComponent getApp() {
        return app;
    }

    public static ParseUser getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(ParseUser user) {
        currentUser = user;
    }

    public static int getBadgeCount() {
        return badgeCount;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());
        ParseFacebookUtils.initialize(this);
        currentUser = ParseUser.getCurrentUser();
        billing = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                // The store's licence key is not part of the project: no purchase verifies here.
                return "PLAY_LICENCE_KEY";
            }
        });
        app = DaggerAppComponent.builder().appModule(new AppModule()).build();
    }

    /**
     * True unless the current user is premium: ads, upgrade offers and the free-user limits apply.
     */
    public boolean loadAd() {
        return currentUser == null || !currentUser.getBoolean("premium");
    }

    /** True while the current user's verification selfie waits for review. */
    public boolean underReview() {
        return currentUser != null && currentUser.getBoolean("underReview");
    }

    public void addAdsClickCount() {
        adsClickItem++;
    }

    public void resetAdsClickCount() {
        adsClickItem = 0;
    }
}
