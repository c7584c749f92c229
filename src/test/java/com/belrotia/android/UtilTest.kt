/*
 * Checks helpers that need no server: a height conversion and a bitmap resize, the heights two
 * square layouts take from a given width, and the clip the round profile picture keeps after being
 * redrawn at a new size.
 */
package com.belrotia.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import com.belrotia.android.util.CompressBitmapSize
import com.belrotia.android.util.Converter
import com.belrotia.android.view.layout.HalfSquareLayout
import com.belrotia.android.view.layout.LiveSquareLayout
import com.belrotia.android.view.layout.ProfileImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class UtilTest : AppTest() {
    @Test
    fun heightsAndPhotoSizesConvert() {
        // 180 cm must come to 5.9 ft, to within 0.01.
        assertEquals(5.9f, Converter.cmToFt(180), 0.01f)
        // A 1200 by 900 bitmap asked for 960 by 640 must come back at exactly that size, so its
        // aspect ratio isn't kept.
        val shared = CompressBitmapSize.getResizedBitmap(Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888), 960, 640)
        assertEquals(listOf(960, 640), listOf(shared.width, shared.height))
    }

    @Test
    fun squareLayoutsTakeTheirShareOfTheWidth() {
        val context = RuntimeEnvironment.getApplication()
        // With an exact width of 400, HalfSquareLayout must measure 200 high and LiveSquareLayout
        // 160, regardless of the exact 1000 height spec.
        for ((layout, height) in listOf(HalfSquareLayout(context, Robolectric.buildAttributeSet().build()) to 200, LiveSquareLayout(context, Robolectric.buildAttributeSet().build()) to 160)) {
            layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            assertEquals(height, layout.measuredHeight)
        }
    }

    @Test
    fun theRoundPictureClipsToItsCurrentSize() {
        val picture = ProfileImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
        val canvas = Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        // Laid out and drawn at 100, then at 50, so the clip has to follow the later size.
        for (size in listOf(100, 50)) {
            picture.layout(0, 0, size, size)
            picture.draw(canvas)
        }
        // The private path field is read by reflection and its exact bounds computed.
        val clip = RectF().also { (ProfileImageView::class.java.getDeclaredField("path").apply { isAccessible = true }.get(picture) as Path).computeBounds(it, true) }
        // Bounds of 50 by 50 show the path was rebuilt for the smaller size rather than kept from
        // the first draw.
        assertEquals(RectF(0f, 0f, 50f, 50f), clip)
    }
}
