package com.belrotia.android

import android.graphics.Bitmap
import com.belrotia.android.util.CompressBitmapSize
import com.belrotia.android.util.Converter
import org.junit.Assert.assertEquals
import org.junit.Test

class UtilTest : AppTest() {
    @Test
    fun heightsAndPhotoSizesConvert() {
        assertEquals(5.9f, Converter.cmToFt(180), 0.01f)
        val shared = CompressBitmapSize.getResizedBitmap(Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888), 960, 640)
        assertEquals(listOf(960, 640), listOf(shared.width, shared.height))
    }
}
