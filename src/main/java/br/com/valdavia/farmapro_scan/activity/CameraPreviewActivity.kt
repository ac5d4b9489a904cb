/*
 * Shows a camera screen that takes a photo with CameraX, lets the user crop and rotate it, and
 * stores it as a JPEG in a database table under the key passed in the intent. onCreate wires the
 * buttons and calls startCamera, which binds a preview and an ImageCapture to the activity
 * lifecycle. The shutter calls takeImage, whose callback swaps the live preview for the crop view.
 * Salvar hands the cropped bitmap to salvarImagem, which inserts it on the IO dispatcher and
 * reports the result in a dialog. The status flag, set by the shutter, decides whether Voltar or
 * back returns to the live preview or leaves for PrincipalActivity.
 */
package br.com.valdavia.farmapro_scan.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.Surface
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import br.com.valdavia.farmapro_scan.R
import br.com.valdavia.farmapro_scan.databinding.ActivityCameraPreviewBinding
import br.com.valdavia.farmapro_scan.helper.Connection
import br.com.valdavia.farmapro_scan.helper.Mensagens
import com.torvilin.jdbc.advantage.ADSException
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraPreviewActivity : AppCompatActivity() {
    val binding by lazy { ActivityCameraPreviewBinding.inflate(layoutInflater) }
    /**
     * Resolved asynchronously; startCamera reads it only inside a listener, so get() does not
     * block.
     */
    private lateinit var cameraProviderFuture :ListenableFuture<ProcessCameraProvider>
    private lateinit var cameraSelector : CameraSelector
    /**
     * Null until the provider listener first runs, so an early shutter tap makes takeImage do
     * nothing.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Single background thread on which CameraX delivers capture callbacks; it is shut down in
     * onDestroy.
     */
    private lateinit var imgCaptureExcutor :  ExecutorService
    /**
     * Database key for the inserted row, taken from the "chave" intent extra.
     */
    private var chave = ""
    /**
     * True from the shutter tap onward, until Voltar, back or a successful save clears it.
     */
    var status = false
    /**
     * Next angle the rotate button will apply; 180 matches the value takeImage resets it to.
     */
    private var rotacao = 180


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        val extras = intent.extras
        // When the extra is missing, the safe call yields null and toString turns it into the text
        // "null", so chave is never empty after this line.
        this.chave = extras?.getString("chave").toString()
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        imgCaptureExcutor = Executors.newSingleThreadExecutor()

        binding.btnSalvar.isEnabled = false
        binding.btnVoltar.isEnabled = true
        binding.btnTirarFoto.isEnabled = true
        binding.btnTirarFoto.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAccent, theme))
        binding.btnVoltar.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAccent, theme))

        binding.btnTirarFoto.setOnClickListener {
            status = true
            takeImage()
        }

        binding.btnSalvar.setOnClickListener {
            // The crop view returns the image with the user's crop and rotation applied, and the
            // same bitmap is both shown and saved.
            val bitmap = binding.cropImageView.getCroppedImage()
            binding.imagePreview.setImageBitmap(bitmap)
            binding.progressBar.visibility = View.VISIBLE
            binding.imagePreview.visibility = View.VISIBLE
            binding.cropImageView.visibility = View.GONE
            // Salvar stays disabled until the next capture, so a second tap cannot start another
            // insert while this one runs.
            binding.btnSalvar.isEnabled = false
            binding.btnSalvar.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAbas, theme))
            binding.btnTirarFoto.isEnabled = true
            binding.btnTirarFoto.visibility = View.VISIBLE
            binding.btnRotation.visibility = View.GONE
            salvarImagem(bitmap)
        }

        binding.btnVoltar.setOnClickListener {
            // With a photo taken, Voltar discards it and shows the live preview again; otherwise
            // it leaves for PrincipalActivity.
            if(status){
                status = false
                binding.btnTirarFoto.isEnabled = true
                binding.btnTirarFoto.visibility = View.VISIBLE
                binding.btnRotation.visibility = View.GONE
                binding.btnSalvar.isEnabled = false
                binding.btnSalvar.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAbas, theme))
                binding.imagePreview.visibility = View.GONE
                binding.cropImageView.visibility = View.GONE
                binding.cameraPreview.visibility = View.VISIBLE
            } else {
                startActivity(Intent(this, PrincipalActivity::class.java))
                finish()
            }
        }

        // Applies the current angle, then advances it in steps of 90 degrees
        binding.btnRotation.setOnClickListener {
            binding.cropImageView.rotatedDegrees = rotacao
            // Trace after a capture (view at 90, rotacao 180): the presses apply 180, 270, 0 and
            // 90, then the cycle repeats.
            if(rotacao == 270){rotacao = 0}
            else {rotacao+=90}
        }

        startCamera()
    }

    fun startCamera(){
        // The runnable runs on the main thread once the provider is ready, which binding to the
        // lifecycle and setting the surface provider need.
        cameraProviderFuture.addListener(Runnable {
                 // A new ImageCapture is built on every call, so after a save takeImage uses the
                 // one bound by the restart.
                 imageCapture = ImageCapture.Builder().build()
                val cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(binding.cameraPreview.surfaceProvider)
                preview.setTargetRotation(Surface.ROTATION_90);
                try {
                    // Unbinding first lets startCamera run again after a save without binding the
                    // use cases twice.
                    cameraProvider.unbindAll()
                    cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
                } catch (e: Exception) {
                }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takeImage() {
        imageCapture?.takePicture(
            imgCaptureExcutor,
            object : ImageCapture.OnImageCapturedCallback() {
                // Runs on imgCaptureExcutor, so all view changes are moved to the main dispatcher
                // below.
                override fun onCaptureSuccess(image: ImageProxy) {
                    super.onCaptureSuccess(image)
                    CoroutineScope(Dispatchers.Main).launch {
                        // use closes the ImageProxy after conversion, releasing the camera buffer
                        // even if toBitmap throws.
                        val imgData = image.use { it.toBitmap() }
                        // The matrix is left as identity, so createBitmap applies no rotation or
                        // scaling; orientation is handled by the crop view.
                        val matrix = Matrix()
                        val img = Bitmap.createBitmap(imgData, 0, 0, imgData.width, imgData.height, matrix, false)
                        binding.btnTirarFoto.isEnabled = false
                        binding.btnTirarFoto.visibility = View.INVISIBLE
                        binding.btnRotation.visibility = View.VISIBLE
                        binding.btnSalvar.isEnabled = true
                        binding.btnSalvar.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAccent, theme))
                        binding.btnVoltar.isEnabled = true
                        binding.btnVoltar.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAccent, theme))
                        binding.cameraPreview.visibility = View.GONE
                        binding.cropImageView.visibility = View.VISIBLE
                        binding.cropImageView.setImageBitmap(img)
                        // Every fresh capture starts the crop view at 90 degrees and the rotate
                        // button's counter at 180, the next angle.
                        binding.cropImageView.rotatedDegrees = 90
                        rotacao = 180
                    }
                }
            }
        )
    }

    private fun salvarImagem(imagem: Bitmap?){
        val baos = ByteArrayOutputStream()
        // JPEG at quality 80; with a null bitmap nothing is written and an empty byte array is
        // inserted.
        imagem?.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        var binary = baos.toByteArray()
        CoroutineScope(Dispatchers.IO).launch {
            val connection = Connection(this@CameraPreviewActivity)
            val conn = connection.conn()
            // With no connection, both dialog buttons close the whole task, and the message comes
            // from the connection helper.
            if (conn == null){
                withContext(Dispatchers.Main){
                    binding.progressBar.visibility = View.GONE
                    Mensagens.alertConfirmacao(
                        this@CameraPreviewActivity,
                        titulo = "ERRO AO CONECTAR SERVIDOR",
                        mensagem = connection.msgServidor + "\nDeseja configurar o servidor ?",
                        funPositive = { finishAndRemoveTask() },
                        funNegative = { finishAndRemoveTask() },
                    )
                }
            } else {
                try {
                    // The key and image bytes are bound as parameters rather than built into the
                    // SQL text.
                    val query = conn.prepareStatement("INSERT INTO scanner(chave, binary) VALUES (?, ?)")
                    query.setString(1, chave)
                    query.setBytes(2, binary)
                    query.executeUpdate()
                    // The connection closes before the dialog is shown.
                    conn.close()
                    withContext(Dispatchers.Main){
                        binding.progressBar.visibility = View.GONE
                        // The dialog's callback resets the screen to live capture and restarts the
                        // camera.
                        Mensagens.alertDialog(this@CameraPreviewActivity, titulo = "SUCESSO", mensagem = "Imagem sincronizada com sucesso", icone = R.drawable.icon_document){
                            status = false
                            startCamera()
                            binding.cameraPreview.visibility = View.VISIBLE
                            binding.imagePreview.visibility = View.GONE
                            binding.cropImageView.visibility = View.GONE
                            binding.btnTirarFoto.isEnabled = true
                            binding.btnTirarFoto.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAccent, theme))
                        }
                    }
                }
                catch (e: ADSException){
                    withContext(Dispatchers.Main){
                        binding.progressBar.visibility = View.GONE
                        Mensagens.alertDialog(this@CameraPreviewActivity, titulo = "ATENÇÃO", mensagem = "${e.message}\nErro ao sincronizar imagem, verifique sua conexão e tente novamente", icone = R.drawable.atencao){
                            // After a database error the dialog's callback leaves for
                            // PrincipalActivity and does not offer another attempt on this screen.
                            startActivity(Intent(this@CameraPreviewActivity, PrincipalActivity::class.java))
                            finish()
                        }
                    }
                    // Closed after the dialog has been shown on the main thread.
                    conn.close()
                }
            }
        }
    }

    /**
     * Mirrors the Voltar button.
     */
    override fun onBackPressed() {
        if(status){
            status = false
            binding.btnTirarFoto.isEnabled = true
            binding.btnTirarFoto.visibility = View.VISIBLE
            binding.btnRotation.visibility = View.GONE
            // Unlike the Voltar handler, this path also resets the shutter's tint.
            binding.btnTirarFoto.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAccent, theme))
            binding.btnSalvar.isEnabled = false
            binding.btnSalvar.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAbas, theme))
            binding.imagePreview.visibility = View.GONE
            binding.cropImageView.visibility = View.GONE
            binding.cameraPreview.visibility = View.VISIBLE
        } else {
            startActivity(Intent(this, PrincipalActivity::class.java))
            finish()
            super.onBackPressed()
        }

    }

    override fun onDestroy() {
        // shutdown stops new capture callbacks from being accepted but lets a queued one finish.
        imgCaptureExcutor.shutdown()
        super.onDestroy()
    }
}
