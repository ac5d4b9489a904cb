/*
 * Checks ConfiguracoesActivity against the ScanFarmaPro preferences that configurar writes. The
 * fields show the saved values, saving writes them back and returns to InicialActivity, an empty
 * field blocks saving, and a QR code fills both fields.
 */
package br.com.valdavia.farmapro_scan

import android.Manifest.permission.CAMERA
import android.content.Context
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.view.View
import android.widget.EditText
import br.com.valdavia.farmapro_scan.activity.ConfiguracoesActivity
import br.com.valdavia.farmapro_scan.activity.InicialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Configurações shows, checks and saves the server and path, or takes them from a QR code. */
@RunWith(RobolectricTestRunner::class)
class ConfiguracoesTest {

    /**
     * Lazy, so the activity is created on first use; in mostraSalvaEVoltaAoInicio that happens
     * after configurar(), so the fields start with the values just saved.
     */
    private val activity by lazy { Robolectric.buildActivity(ConfiguracoesActivity::class.java).setup().get() }
    private val servidor get() = activity.requireViewById<EditText>(R.id.editServidorConfiguracao)
    private val caminho get() = activity.requireViewById<EditText>(R.id.editCaminhoConfiguracao)
    private fun salvar() = activity.requireViewById<View>(R.id.btnSalvarConfiguracao).performClick()

    @Test
    fun mostraSalvaEVoltaAoInicio() {
        configurar()
        assertEquals("127.0.0.1", servidor.text.toString())
        assertEquals("C:\\dados", caminho.text.toString())
        servidor.setText("127.0.0.3")
        caminho.setText("D:\\scan")
        salvar()
        val preferencias = activity.getSharedPreferences("ScanFarmaPro", Context.MODE_PRIVATE)
        assertEquals("127.0.0.3", preferencias.getString("IpServer", null))
        assertEquals("D:\\scan", preferencias.getString("Path", null))
        assertEquals(InicialActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun campoVazioRecusado() {
        // Empties each field in turn while the other holds text; both cases give the same dialog.
        for ((vazio, preenchido) in listOf(servidor to caminho, caminho to servidor)) {
            vazio.setText("")
            preenchido.setText("x")
            salvar()
            val dialogo = dialogo()
            assertEquals("IP Inválido", dialogo.mensagem)
            dialogo.clicar(BUTTON_NEUTRAL)
            // Closing the dialog leaves focus on the empty field.
            assertTrue(vazio.isFocused)
        }
        // Neither attempt navigated away.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun qrCodePreencheOsCampos() {
        // With the permission already granted, the QR button opens the scanner instead of asking
        // for the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)
        // Three fields split by semicolons; the second goes to the server field and the third to
        // the path field.
        lerQrCode(activity, R.id.btnQrCodeConfiguracao, "fastwork;127.0.0.3;D:\\scan")
        assertEquals("127.0.0.3", servidor.text.toString())
        assertEquals("D:\\scan", caminho.text.toString())
        // A code with two fields is refused with a toast, and the fields keep their previous
        // values.
        lerQrCode(activity, R.id.btnQrCodeConfiguracao, "fastwork;127.0.0.4")
        assertEquals("Qrcode inválido", ShadowToast.getTextOfLatestToast())
        assertEquals("127.0.0.3", servidor.text.toString())
    }

    @Test
    fun cameraRecusada() = recusarCamera(activity, R.id.btnQrCodeConfiguracao)
}
