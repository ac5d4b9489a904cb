package br.com.valdavia.farmapro_scan

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Context
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import br.com.valdavia.farmapro_scan.activity.ScannerActivity
import java.nio.file.Files
import java.sql.DriverManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** What the app's job tests play: the stand-in on the app's port, the saved settings, the wait, the dialogs. */
class StandIn : ExternalResource() {
    private lateinit var servidor: StandInServer
    override fun before() {
        // Port 6262 must match the URL in sql and the port the app connects to. A fresh temp
        // directory per test keeps data from carrying over between tests.
        servidor = StandInServer(6262, Files.createTempDirectory("standin"), "adssys", "YOUR_PASSWORD").start()
    }
    override fun after() = servidor.stop()

    fun <T> sql(acao: (java.sql.Connection) -> T): T {
        Class.forName("com.torvilin.jdbc.advantage.ADSDriver")
        // use closes the connection even when acao throws.
        return DriverManager.getConnection("jdbc:torvilin:advantage://127.0.0.1:6262;catalog=C:\\dados\\scan_farmapro.add",
            "adssys", "YOUR_PASSWORD").use(acao)
    }
}

fun configurar(ip: String = "127.0.0.1", caminho: String = "C:\\dados") {
    // commit, not apply, so the values are written before the activity under test reads them.
    RuntimeEnvironment.getApplication().getSharedPreferences("ScanFarmaPro", Context.MODE_PRIVATE).edit()
        .putString("IpServer", ip).putString("Path", caminho).commit()
}

/** Runs the main looper until [valor] gives something (the app's DB work runs on another thread), at most 10 s. */
fun <T : Any> esperar(valor: () -> T?): T {
    // The deadline is checked only after a try, so valor always runs at least once.
    val fim = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling first runs posted main-thread work before valor checks for a result.
        shadowOf(Looper.getMainLooper()).idle()
        valor()?.let { return it }
        check(System.currentTimeMillis() < fim) { "nothing within 10 s" }
        Thread.sleep(20)
    }
}

/**
 * Only a dialog that is still showing counts, so an earlier dismissed dialog is not returned.
 */
fun dialogo(): AlertDialog = esperar { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }

val AlertDialog.titulo get() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
val AlertDialog.mensagem get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun AlertDialog.clicar(botao: Int) {
    getButton(botao).performClick()
    // Idling here lets the click's main-looper follow-up run before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Plays the scanner: the QR button opens it for a result, which comes back holding [texto]. */
fun lerQrCode(activity: Activity, botao: Int, texto: String) {
    activity.requireViewById<View>(botao).performClick()
    // The scanner must be started for a result. The reply is RESULT_OK with the text under
    // "intentData".
    val pedido = shadowOf(activity).nextStartedActivity
    assertEquals(ScannerActivity::class.java.name, pedido.component?.className)
    shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, Intent().putExtra("intentData", texto))
}

/** Plays the system refusing the camera permission the QR button asks for; the dialog's Ok ends the task. */
fun recusarCamera(activity: Activity, botao: Int) {
    activity.requireViewById<View>(botao).performClick()
    val pedido = shadowOf(activity).lastRequestedPermission
    assertEquals(CAMERA, pedido.requestedPermissions.single())
    // The activity's handler is called directly. No system permission dialog runs here.
    activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PERMISSION_DENIED))
    val dialogo = dialogo()
    assertEquals("Permissão necessaria para uso do aplicativo.", dialogo.mensagem)
    dialogo.clicar(BUTTON_NEUTRAL)
    assertTrue(activity.isFinishing)
}
