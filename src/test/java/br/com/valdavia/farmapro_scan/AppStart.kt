package br.com.valdavia.farmapro_scan

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as its launcher does, under Robolectric, with the settings pointing at the stand-in
 * running on 127.0.0.1:6262, and prints the screen it reaches. Not one of the tests; run it with
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun iniciar() {
        val app = RuntimeEnvironment.getApplication()
        configurar()
        // This is the same intent the launcher uses. A null intent ends the walk at once.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val telas = mutableListOf<String>()
        var activity: Activity? = null
        // The host's part: start each activity the app asks for, run its clock, wait for its work.
        while (intent != null) {
            val nome = intent.component?.className
            // An intent with no component is recorded by its action, and the walk ends there.
            if (nome == null) {
                telas += intent.action.toString()
                break
            }
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(nome) as Class<Activity>, intent).setup().get()
            telas += activity.javaClass.simpleName
            intent = null
            val fim = System.currentTimeMillis() + 10_000
            // The loop waits for the next activity, a showing dialog, or 10 s, whichever comes
            // first.
            while (intent == null && ShadowDialog.getLatestDialog()?.isShowing != true && System.currentTimeMillis() < fim) {
                // idleFor advances the looper clock, so delayed posts fire too.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                intent = shadowOf(activity).nextStartedActivity
                Thread.sleep(10)
            }
        }
        // Only a dialog that is still showing is reported.
        val dialogo = (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it.isShowing }
        println("Screen reached: " + telas.joinToString(" -> ") +
            (dialogo?.let { ", dialog \"${it.titulo}\": ${it.mensagem.replace('\n', ' ')}" } ?: "") +
            (if (activity?.isFinishing == true) " (finishing)" else ""))
    }
}
