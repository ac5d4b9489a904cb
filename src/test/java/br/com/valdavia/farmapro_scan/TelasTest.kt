/*
 * Smoke tests of the app's five activities under Robolectric. With no configuration set, the
 * splash must move to ConfiguracoesActivity after its 3 s wait and finish. Every screen must build
 * and place one view in its content frame.
 */
package br.com.valdavia.farmapro_scan

import android.os.Looper
import android.view.ViewGroup
import br.com.valdavia.farmapro_scan.activity.CameraPreviewActivity
import br.com.valdavia.farmapro_scan.activity.ConfiguracoesActivity
import br.com.valdavia.farmapro_scan.activity.InicialActivity
import br.com.valdavia.farmapro_scan.activity.PrincipalActivity
import br.com.valdavia.farmapro_scan.activity.ScannerActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelasTest {

    @Test
    fun inicialSemConfiguracaoAbreConfiguracoes() {
        // No configurar is called here, so the splash has no settings, and 3 s of looper time
        // covers its wait.
        val activity = Robolectric.buildActivity(InicialActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ConfiguracoesActivity::class.java.name, next.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cincoTelasAbrem() {
        for (tela in listOf(InicialActivity::class.java, ConfiguracoesActivity::class.java,
                PrincipalActivity::class.java, ScannerActivity::class.java, CameraPreviewActivity::class.java)) {
            val activity = Robolectric.buildActivity(tela).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            // android.R.id.content is the frame that setContentView fills, so one child means a
            // layout was set. The screen's simple name labels a failure, and a missing content
            // view gives null, which fails too.
            assertEquals(tela.simpleName, 1, content?.childCount)
        }
    }
}
