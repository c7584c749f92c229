/*
 * Records a video with the device's camera app and hands back the file. It asks for the CAMERA
 * permission first if needed, then has the camera app write to a new VID_*.mp4 in the app's
 * external Pictures folder (shared through GenericFileProvider). On success it finishes with
 * RESULT_OK and the file's absolute path in the "path" extra; otherwise it finishes cancelled.
 */
package com.belrotia.android.util.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

import com.belrotia.android.util.GenericFileProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class CameraActivity : AppCompatActivity() {

    private var videoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set again after a recreation while the camera app was open.
        videoFile = savedInstanceState?.getString(EXTRA_PATH)?.let { File(it) }
        if (savedInstanceState == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                record()
            else
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) record() else finish()
    }

    private fun record() {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val file = File.createTempFile("VID_" + timeStamp, ".mp4", getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        videoFile = file
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, GenericFileProvider.getUriForFile(this, "com.belrotia.android.util", file))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, RECORD_VIDEO)
    }

    /**
     * Some camera apps ignore EXTRA_OUTPUT and return the video's own Uri instead; it is then
     * copied into the file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val file = videoFile
        val returned = data?.data
        if (requestCode == RECORD_VIDEO && resultCode == Activity.RESULT_OK && file != null) {
            if (file.length() == 0L && returned != null)
                contentResolver.openInputStream(returned)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PATH, file.absolutePath))
        }
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_PATH, videoFile?.absolutePath)
    }

    companion object {
        private const val EXTRA_PATH = "path"
        private const val RECORD_VIDEO = 1
        private const val PERMISSION_CAMERA = 2
    }
}
