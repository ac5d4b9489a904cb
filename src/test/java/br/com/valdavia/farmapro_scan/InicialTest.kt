/*
 * Robolectric tests of InicialActivity, the splash. Each test builds the activity and advances the
 * main looper's virtual clock past its three-second wait. It then checks which screen was started
 * or which dialog is shown. The cases are: a working setup opens PrincipalActivity, Wi-Fi off
 * offers the Wi-Fi settings, a refused server asks whether to configure it, a missing scanner
 * table shows a server error, and closing the splash early opens nothing.
 */
package br.com.valdavia.farmapro_scan

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import br.com.valdavia.farmapro_scan.activity.ConfiguracoesActivity
import br.com.valdavia.farmapro_scan.activity.InicialActivity
import br.com.valdavia.farmapro_scan.activity.PrincipalActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The splash routes by settings, Wi-Fi, connection and the scanner table (no settings: TelasTest). */
@RunWith(RobolectricTestRunner::class)
class InicialTest {

    @get:Rule val standIn = StandIn()

    /**
     * setup() runs create, start and resume. Idling the main looper for 3 s of virtual time then
     * runs the work posted for that span, so the splash has had the time it waits before the
     * caller checks what it did.
     */
    private fun splash(): InicialActivity {
        val activity = Robolectric.buildActivity(InicialActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return activity
    }

    @Test
    fun consultaOkAbrePrincipal() {
        configurar()
        val activity = splash()
        // The lookup of the next started activity is passed to esperar instead of being read once.
        // The splash must also be finishing, so that back does not return to it.
        assertEquals(PrincipalActivity::class.java.name, esperar { shadowOf(activity).nextStartedActivity }.component?.className)
        assertTrue(activity.isFinishing)
    }

    /** Closed before it routes, within the 3 s (no settings) or while it connects, the splash opens nothing. */
    @Test
    fun splashFechadoNaoAbreOutraTela() {
        // There are two rounds. At 0 s, without configurar, the splash is still in its 3 s wait.
        // At 3 s, with configurar, it has passed the wait. Each round destroys the activity before
        // any routing is checked.
        for (segundos in listOf(0L, 3L)) {
            if (segundos > 0) configurar()
            val tela = Robolectric.buildActivity(InicialActivity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos))
            tela.destroy()
            // A real 2 s sleep lets work running off the main thread end, and 3 more seconds of
            // looper time run anything it posted. The assertion requires that a destroyed splash
            // starts nothing even then.
            Thread.sleep(2000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertNull(shadowOf(tela.get()).nextStartedActivity)
        }
    }

    @Test
    fun wifiDesligadoAbreConfiguracaoDoWifi() {
        configurar()
        // Wi-Fi is turned off through the shadowed WifiManager before the splash is built, so the
        // splash must see it disabled.
        RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)!!.isWifiEnabled = false
        val activity = splash()
        val dialogo = dialogo()
        assertEquals("Sua conexão Wi-Fi está desativada", dialogo.mensagem)
        // The neutral button is the one expected to open the system Wi-Fi settings, which is
        // checked by the started intent's action.
        dialogo.clicar(BUTTON_NEUTRAL)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun servidorForaDoArPerguntaSeConfigura() {
        configurar(ip = "127.0.0.2")
        // Positive must open ConfiguracoesActivity, and negative must open nothing (a null class
        // name). The splash finishes either way, and both rounds share the one configuration.
        for ((botao, proxima) in listOf(BUTTON_POSITIVE to ConfiguracoesActivity::class.java.name, BUTTON_NEGATIVE to null)) {
            val activity = splash()
            val dialogo = dialogo()
            assertEquals("ERRO AO CONECTAR SERVIDOR", dialogo.titulo)
            assertEquals("Connection refused\nDeseja configurar o servidor ?", dialogo.mensagem)
            dialogo.clicar(botao)
            assertEquals(proxima, shadowOf(activity).nextStartedActivity?.component?.className)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun semTabelaScannerMostraErroDoServidor() {
        configurar()
        // The scanner table is dropped after configurar. The test only requires the dialog to be
        // titled ATENÇÃO and to mention SCANNER somewhere in its message.
        standIn.sql { it.createStatement().executeUpdate("DROP TABLE scanner") }
        splash()
        val dialogo = dialogo()
        assertEquals("ATENÇÃO", dialogo.titulo)
        assertTrue(dialogo.mensagem, dialogo.mensagem.contains("SCANNER"))
    }
}
