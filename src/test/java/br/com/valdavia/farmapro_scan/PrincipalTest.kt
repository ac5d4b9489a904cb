/*
 * Robolectric tests of PrincipalActivity's QR button. lerQrCode hands the activity a scanned text,
 * and the test checks which of two things follows: CameraPreviewActivity is started with the key
 * as the "chave" extra, or a QRCode Inválido toast is shown and nothing starts. The camera
 * permission is granted before each test, and cameraRecusada denies it first.
 */
package br.com.valdavia.farmapro_scan

import android.Manifest.permission.CAMERA
import br.com.valdavia.farmapro_scan.activity.CameraPreviewActivity
import br.com.valdavia.farmapro_scan.activity.PrincipalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Principal takes the NFC-e key from the scanned QR code and opens CameraPreview with it. */
@RunWith(RobolectricTestRunner::class)
class PrincipalTest {

    /**
     * A 44-digit NFC-e access key. The accepted texts put it first, followed by |-separated
     * fields, either bare or after p= in a São Paulo QR URL.
     */
    private val chave = "35240112345678000190650010000000011000000019"
    private fun principal() = Robolectric.buildActivity(PrincipalActivity::class.java).setup().get()

    @Before
    fun camera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)

    @Test
    fun chaveAbreCameraPreview() {
        // The production URL, the homologação URL and the bare text must all give the same key.
        // The assertion message names the text that failed.
        for (texto in listOf("https://www.nfce.fazenda.sp.gov.br/qrcode?p=$chave|2|1|1|ABC",
                "https://www.homologacao.nfce.fazenda.sp.gov.br/qrcode?p=$chave|2|1|1|ABC", "$chave|2|1|1|ABC")) {
            val activity = principal()
            lerQrCode(activity, R.id.btnQrCodePrincipal, texto)
            val proxima = shadowOf(activity).nextStartedActivity
            assertEquals(CameraPreviewActivity::class.java.name, proxima.component?.className)
            assertEquals(texto, chave, proxima.getStringExtra("chave"))
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun outroTextoDaAviso() {
        // These are rejected: an RJ host, fields split by ';', a key cut to four digits, and a p
        // with no value.
        for (texto in listOf("https://www.nfce.fazenda.rj.gov.br/qrcode?p=$chave|2|1", "$chave;2;1",
                "https://www.nfce.fazenda.sp.gov.br/qrcode?p=3524|2|1", "https://www.nfce.fazenda.sp.gov.br/qrcode?p")) {
            val activity = principal()
            lerQrCode(activity, R.id.btnQrCodePrincipal, texto)
            assertEquals("QRCode Inválido.", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)
            // Clears the latest toast so that the next text's check cannot see this one's.
            ShadowToast.reset()
        }
    }

    @Test
    fun cameraRecusada() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA)
        recusarCamera(principal(), R.id.btnQrCodePrincipal)
    }
}
