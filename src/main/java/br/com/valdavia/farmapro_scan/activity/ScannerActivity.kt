/*
 * Opens the camera in portrait, feeds its frames to a detector limited to QR codes, and hands the
 * first decoded value back to the calling activity as the "intentData" extra with RESULT_OK before
 * closing. The detector and camera source are built in each onResume. The camera starts only once
 * the preview surface exists and stops when that surface is destroyed. The detector's processor
 * callback ends the screen on the first non-empty batch of detections.
 */
package br.com.valdavia.farmapro_scan.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import br.com.valdavia.farmapro_scan.databinding.ActivityScannerBinding
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.io.IOException

class ScannerActivity : AppCompatActivity() {

    private val binding by lazy {
        ActivityScannerBinding.inflate(layoutInflater)
    }

    private var barcodeDetector: BarcodeDetector? = null
    private var cameraSource: CameraSource? = null

    /**
     * Holds the last decoded text and is also what gets placed in the result intent.
     */
    var intentData = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private fun initialiseDetectorsAndSources() {
        // Only QR codes are reported; other barcode formats in view are ignored.
        barcodeDetector = BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build()

        // The camera source pushes each preview frame into barcodeDetector and asks for a 1280x720
        // preview with autofocus.
        cameraSource = CameraSource.Builder(this, barcodeDetector)
            .setRequestedPreviewSize(1280, 720).setAutoFocusEnabled(true).build()

        binding.surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    // Starting needs a live surface, so it waits for surfaceCreated; an
                    // IOException is only printed and leaves the preview blank.
                    cameraSource?.start(binding.surfaceView.holder)
                } catch (ioe: IOException) {
                    ioe.printStackTrace()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                cameraSource?.stop()
            }

        })

        barcodeDetector?.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {
                Toast.makeText(applicationContext, "Scan stopped", Toast.LENGTH_SHORT).show()
            }

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems
                // Empty batches are ignored so scanning keeps going; if one frame holds several
                // codes, only the one at index 0 is returned.
                if (barcodes.size() != 0) {
                    intentData = barcodes.valueAt(0).displayValue
                    val intent = Intent()
                    intent.putExtra("intentData", intentData)
                    // The caller reads the value from the "intentData" extra once finish() closes
                    // this screen.
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        })
    }

    override fun onResume() {
        initialiseDetectorsAndSources()
        super.onResume()
    }
}
