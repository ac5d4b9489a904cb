/*
 * Drives CameraPreviewActivity under Robolectric against the database server that the StandIn rule
 * starts, with the camera replaced by Mockito mocks. fotografar injects a mock ImageCapture into
 * the activity and presses the shutter, after which each test saves, goes back or checks the
 * layout. Saved rows are read back through StandIn.sql, and dialogs through the shared dialogo,
 * titulo, mensagem and clicar helpers.
 */
package br.com.valdavia.farmapro_scan

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import br.com.valdavia.farmapro_scan.activity.CameraPreviewActivity
import br.com.valdavia.farmapro_scan.activity.PrincipalActivity
import com.canhub.cropper.CropImageView
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.any
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The captured photo, cropped, is stored with the key in the scanner table. */
@RunWith(RobolectricTestRunner::class)
class CameraPreviewTest {

    /**
     * Started before each test and stopped after it, so every test begins with the server's files
     * in a fresh temporary directory.
     */
    @get:Rule val standIn = StandIn()
    /**
     * Passed to the activity as the "chave" extra and expected back unchanged in the scanner
     * table.
     */
    private val chave = "35240112345678000190650010000000011000000019"

    private fun tela(): CameraPreviewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CameraPreviewActivity::class.java).putExtra("chave", chave)
        return Robolectric.buildActivity(CameraPreviewActivity::class.java, intent).setup().get()
    }
    private fun CameraPreviewActivity.visibilidade(id: Int) = requireViewById<View>(id).visibility
    private fun CameraPreviewActivity.clicar(botao: Int) = requireViewById<View>(botao).performClick()
    /** Of the views that fill the camera area, the visible one drawn last (on top). */
    private fun CameraPreviewActivity.naFrente(): Int {
        // The three views share one parent, and a later child is drawn over the earlier ones.
        val tela = requireViewById<View>(R.id.cameraPreview).parent as ViewGroup
        return (0 until tela.childCount).map(tela::getChildAt).last {
            it.visibility == View.VISIBLE && it.id in listOf(R.id.cameraPreview, R.id.cropImageView, R.id.imagePreview)
        }.id
    }
    private fun CameraPreviewActivity.proximaTela() = shadowOf(this).nextStartedActivity?.component?.className

    /** Plays the camera: takePicture hands the app's callback, on the app's executor, an image of 60x40, which the app closes. */
    private fun fotografar(activity: CameraPreviewActivity = tela()): CameraPreviewActivity {
        val imagem = mock(ImageProxy::class.java)
        doAnswer { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888) }.`when`(imagem).toBitmap()
        val camera = mock(ImageCapture::class.java)
        doAnswer { chamada ->
            chamada.getArgument<Executor>(0).execute { chamada.getArgument<ImageCapture.OnImageCapturedCallback>(1).onCaptureSuccess(imagem) }
        }.`when`(camera).takePicture(any(Executor::class.java), any(ImageCapture.OnImageCapturedCallback::class.java))
        // The activity keeps its ImageCapture in a private field, which reflection swaps for the
        // mock before the shutter is pressed.
        CameraPreviewActivity::class.java.getDeclaredField("imageCapture").apply { isAccessible = true }.set(activity, camera)
        activity.clicar(R.id.btnTirarFoto)
        // The callback runs on the app's executor, so the test idles the main looper until the
        // crop view shows the photo.
        esperar { activity.takeIf { it.visibilidade(R.id.cropImageView) == View.VISIBLE } }
        verify(imagem).close()
        return activity
    }

    @Test
    fun fotoSalvaComAChave() {
        configurar()
        val activity = fotografar()
        // The test expects the photo in the crop view to be already turned by 90 degrees.
        assertEquals(90, activity.requireViewById<CropImageView>(R.id.cropImageView).rotatedDegrees)
        activity.clicar(R.id.btnSalvar)
        val dialogo = dialogo()
        assertEquals("SUCESSO", dialogo.titulo)
        standIn.sql {
            val linha = it.createStatement().executeQuery("SELECT chave, binary FROM scanner")
            assertTrue(linha.next())
            assertEquals(chave, linha.getString(1))
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the stored bytes are a JPEG rather
            // than raw pixels.
            assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), linha.getBytes(2).take(2))
        }
        dialogo.clicar(BUTTON_NEUTRAL)
        // After the success dialog closes, the live preview is on top again and the previous photo
        // is hidden.
        assertEquals(R.id.cameraPreview, activity.naFrente())
        assertEquals(View.GONE, activity.visibilidade(R.id.imagePreview))
        fotografar(activity)
        assertEquals(R.id.cropImageView, activity.naFrente())
        val corte = activity.requireViewById<View>(R.id.cropImageView)
        val girar = activity.requireViewById<View>(R.id.btnRotation)
        // 16 dp in pixels for this display: 16 at density 1, 32 at density 2.
        val margem = (16 * activity.resources.displayMetrics.density).toInt()
        // The rotate button's right and bottom edges sit one margin inside the crop view's edges.
        assertEquals(listOf(corte.right - margem, corte.bottom - margem), listOf(girar.right, girar.bottom))
    }

    @Test
    fun servidorForaDoArEncerra() {
        // The test expects no server to be reachable at this address, so saving must fail to
        // connect.
        configurar(ip = "127.0.0.2")
        val activity = fotografar()
        activity.clicar(R.id.btnSalvar)
        val dialogo = dialogo()
        assertEquals("ERRO AO CONECTAR SERVIDOR", dialogo.titulo)
        // Confirming the connection error finishes the activity.
        dialogo.clicar(BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun erroDoServidorVoltaAPrincipal() {
        configurar()
        // Dropping the table makes the app's save fail, so the server's error names SCANNER.
        standIn.sql { it.createStatement().executeUpdate("DROP TABLE scanner") }
        val activity = fotografar()
        activity.clicar(R.id.btnSalvar)
        val dialogo = dialogo()
        assertEquals("ATENÇÃO", dialogo.titulo)
        assertTrue(dialogo.mensagem, dialogo.mensagem.contains("SCANNER"))
        dialogo.clicar(BUTTON_NEUTRAL)
        assertEquals(PrincipalActivity::class.java.name, activity.proximaTela())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun voltarComFotoVoltaACameraSemFotoAPrincipal() {
        // Runs the same checks once with the screen's back button and once with the system back.
        for (voltar in listOf<CameraPreviewActivity.() -> Unit>({ clicar(R.id.btnVoltar) }, { onBackPressed() })) {
            val comFoto = fotografar().apply(voltar)
            assertEquals(View.VISIBLE, comFoto.visibilidade(R.id.cameraPreview))
            assertEquals(View.GONE, comFoto.visibilidade(R.id.cropImageView))
            assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.btnTirarFoto, R.id.btnRotation).map { comFoto.visibilidade(it) })
            assertNull(comFoto.proximaTela())
            // A second back, with no photo shown, leaves for PrincipalActivity.
            comFoto.apply(voltar)
            assertEquals(PrincipalActivity::class.java.name, comFoto.proximaTela())
            // A fresh screen that never took a photo goes straight back and finishes.
            val semFoto = tela().apply(voltar)
            assertEquals(PrincipalActivity::class.java.name, semFoto.proximaTela())
            assertTrue(semFoto.isFinishing)
        }
    }
}
