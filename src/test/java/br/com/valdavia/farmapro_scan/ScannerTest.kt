/*
 * One Robolectric test of ScannerActivity that needs no camera. Through reflection it reads the
 * activity's barcodeDetector field, then the Processor stored in the Detector's one field of that
 * type. It feeds that processor a detection directly and checks the activity's result.
 */
package br.com.valdavia.farmapro_scan

import android.app.Activity
import android.util.SparseArray
import br.com.valdavia.farmapro_scan.activity.ScannerActivity
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A QR code the detector finds goes back to the caller as intentData. */
@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    @Suppress("UNCHECKED_CAST")
    @Test
    fun deteccaoVoltaComoIntentData() {
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        // The test plays the detector: it hands a detection to the processor the activity set on it.
        val detector = ScannerActivity::class.java.getDeclaredField("barcodeDetector").apply { isAccessible = true }.get(activity)
        // single() throws if Detector declares no field of type Processor, or more than one, so a
        // change in the library's field layout breaks the test here.
        val processador = Detector::class.java.declaredFields.single { it.type == Detector.Processor::class.java }
            .apply { isAccessible = true }.get(detector) as Detector.Processor<Barcode>
        // The text has the form name;IP;path, and it must come back unchanged, backslash included.
        val codigo = Barcode().apply { displayValue = "fastwork;127.0.0.1;C:\\dados" }
        // The SparseArray holds the one barcode at key 0. The final true is the Detections flag
        // saying the detector is operational.
        processador.receiveDetections(Detector.Detections(SparseArray<Barcode>().apply { put(0, codigo) }, Frame.Metadata(), true))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("fastwork;127.0.0.1;C:\\dados", shadowOf(activity).resultIntent.getStringExtra("intentData"))
        assertTrue(activity.isFinishing)
    }
}
