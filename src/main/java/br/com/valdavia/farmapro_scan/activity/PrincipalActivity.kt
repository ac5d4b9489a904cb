/*
 * The main screen starts the barcode scanner once camera permission is granted. It reads the text
 * the scanner returns and pulls a 44-character key from it. That key is passed to
 * CameraPreviewActivity as the "chave" extra. Two text formats are accepted: an https link with
 * the key after "=", or plain text whose 45th character is "|". Any other text only shows a toast.
 */
package br.com.valdavia.farmapro_scan.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import br.com.valdavia.farmapro_scan.R
import br.com.valdavia.farmapro_scan.databinding.ActivityPrincipalBinding
import br.com.valdavia.farmapro_scan.helper.Mensagens

class PrincipalActivity : AppCompatActivity() {

    private val binding: ActivityPrincipalBinding by lazy {
        ActivityPrincipalBinding.inflate(layoutInflater)
    }

    /**
     * This request code links the permission request to the check in onRequestPermissionsResult.
     */
    private val REQUEST_CAMERA_PERMISSION = 201

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        binding.btnQrCodePrincipal.setOnClickListener {
            // With permission already granted, the scanner opens at once. Otherwise the scanner is
            // opened from the permission callback.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(this, ScannerActivity::class.java )
                scanBarcodeLauncher.launch(intent)

            } else {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA),
                    REQUEST_CAMERA_PERMISSION)
            }

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // grantResults can be empty if the request is interrupted. That case, like a denial, shows
        // a dialog whose action closes the task.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(this, ScannerActivity::class.java )
            scanBarcodeLauncher.launch(intent)
        } else {
            Mensagens.alertDialog(
                this,
                "ATENÇÃO",
                "Permissão necessaria para uso do aplicativo.",
                R.drawable.atencao,
                { finishAndRemoveTask()}
            )
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * This is registered as a field initializer, so registration happens while the activity is
     * being constructed, before it starts, as the Activity Result API requires.
     */
    private val scanBarcodeLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The scanner must return the "intentData" extra. Without it, or without
                // RESULT_OK, nothing happens and no toast appears.
                if (result.data != null && result.data!!.hasExtra("intentData")) {
                    val intentData = result.data!!.getStringExtra("intentData")
                    if (intentData != null) {

                        val intent = Intent(this, CameraPreviewActivity::class.java)

                        if ( intentData.startsWith("https") ) {

                            // The split is on every "=", so qrcode[1] is only the text between the
                            // first and second "=". For example, "…?p=KEY|2|1" gives ["…?p",
                            // "KEY|2|1"].
                            val qrcode = intentData.split("=")

                            // Only the two listed prefixes are accepted, with at least 44 characters
                            // after the first "="; any other https link is rejected.
                            if (!qrcode[0].equals("https://www.homologacao.nfce.fazenda.sp.gov.br/qrcode?p") &&
                                !qrcode[0].equals("https://www.nfce.fazenda.sp.gov.br/qrcode?p") ||
                                qrcode.size < 2 || qrcode[1].length < 44) {
                                Toast.makeText(this@PrincipalActivity,
                                   "QRCode Inválido.",
                                    Toast.LENGTH_SHORT
                                ).show()

                            } else {
                                // The key is the first 44 characters after the first "=". Anything
                                // after them, such as the "|"-separated fields, is dropped.
                                val chave = qrcode[1].substring(0,44)
                                intent.putExtra("chave", chave)
                                startActivity(intent)
                                // Calling finish removes this screen, so going back from the
                                // preview does not return here.
                                finish()
                            }
                        } else if ( intentData.length > 44 && intentData.substring(44,45).equals("|") ) {
                            // This branch runs when the text has more than 44 characters and the
                            // character at index 44 is "|". For example, 44 characters followed by
                            // "|3|1" yields those 44 characters as the key.
                            val chave = intentData.substring(0,44)
                            intent.putExtra("chave", chave)
                            startActivity(intent)
                            finish()
                        } else {
                            // Everything else reaches this toast, including http links and text
                            // too short for either format. The user stays on this screen.
                            Toast.makeText(this@PrincipalActivity,
                                "QRCode Inválido.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }

}
