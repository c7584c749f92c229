/*
 * Stands in for the Kotlin Android Extensions synthetic properties of layout activity_edit_profile_photo
 * (the plugin is not part of this build): each view is looked up by id with findViewById.
 */
package kotlinx.android.synthetic.main.activity_edit_profile_photo

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.belrotia.android.R

val Activity.rvPhotos: RecyclerView get() = findViewById(R.id.rvPhotos)
val Activity.imgAddPhoto: ImageView get() = findViewById(R.id.imgAddPhoto)
val Activity.tvEditPhotoTitle: TextView get() = findViewById(R.id.tvEditPhotoTitle)
val Activity.adView: AdView get() = findViewById(R.id.adView)
val Activity.screenTvTitle: TextView get() = findViewById(R.id.screenTvTitle)
