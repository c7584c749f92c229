/*
 * Runs a level counter that puts a Google Mobile Ads interstitial between levels. onCreate wires
 * the views and starts the first ad load with the next-level button disabled, and the ad listener
 * re-enables the button once loading succeeds or fails. A tap shows the ad when it is loaded, and
 * closing the ad advances the level; otherwise the level advances at once. Each advance creates
 * and loads a fresh interstitial for the level after it.
 */
package com.belrotia.android.view.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.belrotia.android.R

class AdsActivity : AppCompatActivity() {


    /**
     * Current level number; it starts at START_LEVEL and only goToNextLevel raises it.
     */
    private var mLevel: Int = 0

    private var mNextLevelButton: Button? = null

    private var mLevelTextView: TextView? = null

    private var mInterstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ads)

        mNextLevelButton = findViewById<View>(R.id.next_level_button) as Button
        // The button stays disabled until the listener reports the outcome of the first load, so
        // no tap reaches showInterstitial before then.
        mNextLevelButton!!.setEnabled(false)
        mNextLevelButton!!.setOnClickListener { showInterstitial() }

        mLevelTextView = findViewById<View>(R.id.level) as TextView
        mLevel = START_LEVEL

        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = newInterstitialAd()

        // This must come after the button lookup and the ad creation, since loadInterstitial
        // dereferences both with !!.
        loadInterstitial()

        // Toasts the test ad message on the screen. Remove this after defining your own ad unit ID.
        Toast.makeText(this, TOAST_TEXT, Toast.LENGTH_LONG).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_ads, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Creates a new [InterstitialAd].
     */
    private fun newInterstitialAd(): InterstitialAd {
        val interstitialAd = InterstitialAd(this)
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id))
        // Both load outcomes enable the button, so a failed load never blocks progress; from a
        // shown ad, only closing it moves the user on.
        interstitialAd.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                mNextLevelButton!!.setEnabled(true)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // Let the user move on to the next level.
                mNextLevelButton!!.setEnabled(true)
            }

            override fun onAdClosed() {
                // Proceed to the next level.
                goToNextLevel()
            }
        })
        return interstitialAd
    }

    /**
     * Shows the interstitial.
     */
    private fun showInterstitial() {
        // Show the ad if it's ready. Otherwise toast and reload the ad.
        if (mInterstitialAd != null && mInterstitialAd!!.isLoaded()) {
            mInterstitialAd?.show()
        } else {
            // Without a loaded ad the level still advances, so progress never waits on the ad.
            Toast.makeText(this, "Ad did not load", Toast.LENGTH_SHORT).show()
            goToNextLevel()
        }
    }

    /**
     * Loads the interstitial.
     */
    private fun loadInterstitial() {
        // Disable the next level button and load the ad.
        mNextLevelButton!!.setEnabled(false)
        val adRequest = AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build()
        // The result arrives later through the listener set in newInterstitialAd, which enables
        // the button again.
        mInterstitialAd!!.loadAd(adRequest)
    }

    /**
     * The pre-increment runs before the label is built, so with mLevel at 1 the text becomes
     * "Level 2" and mLevel stores 2. The ad is then replaced by a new instance and loaded, which
     * disables the button again.
     */
    private fun goToNextLevel() {
        // Show the next level and reload the ad to prepare for the level after.
        mLevelTextView!!.setText("Level " + ++mLevel)
        mInterstitialAd = newInterstitialAd()
        loadInterstitial()
    }

    companion object {
        private var TOAST_TEXT = "Test ads are being shown. " + "To show live ads, replace the ad unit ID in res/values/strings.xml " + "with your own ad unit ID."
        private var START_LEVEL = 1
    }

}
