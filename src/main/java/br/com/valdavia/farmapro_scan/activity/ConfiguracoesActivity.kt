/*
 * Lets the user set a server address and a path, either by typing them or by scanning a QR code,
 * and saves them to a private SharedPreferences file before opening InicialActivity. On startup,
 * values already stored under both keys fill the two fields. The QR button checks the camera
 * permission and either starts ScannerActivity through scanBarcodeLauncher or asks for the
 * permission. The answer to that request comes back in onRequestPermissionsResult, which then
 * starts the scanner or closes the app.
 */
package br.com.valdavia.farmapro_scan.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import br.com.valdavia.farmapro_scan.R
import br.com.valdavia.farmapro_scan.databinding.ActivityConfiguracoesBinding
import br.com.valdavia.farmapro_scan.helper.Mensagens

class ConfiguracoesActivity : AppCompatActivity() {

    /**
     * Inflated on first access, which happens at setContentView in onCreate; every later access
     * returns that same binding.
     */
    private val binding: ActivityConfiguracoesBinding by lazy {
        ActivityConfiguracoesBinding.inflate(layoutInflater)
    }

    //Variaveis de permissao
    private val REQUEST_CAMERA_PERMISSION = 201

    //Variaveis de comunicação com outras Activitys
    private val scanBarcodeLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A scan result with no Intent or no "intentData" extra is dropped without any
            // message.
            result.data?.let { data ->
                if (data.hasExtra("intentData")) {
                    val codigo = data.getStringExtra("intentData")
                    codigo?.let {
                        // Formato esperado: "fastwork;<servidor>;<caminho>"
                        val dados = it.split(";")
                        if (dados.size > 2 && dados[0] == "fastwork") {
                            binding.editServidorConfiguracao.setText(dados[1])
                            binding.editCaminhoConfiguracao.setText(dados[2])
                        } else {
                            Toast.makeText(this, "Qrcode inválido", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    //Varrivaleis para arquivo SharedPreferences
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Name of the preferences file and the two keys read by verficaStatus and written by the save
     * button.
     */
    private val CONFIGURACAO_SCAN = "ScanFarmaPro"
    private val IP_SERVER = "IpServer"
    private val PATH = "Path"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        //Expecificando qual arquivo sera utilizado para o SharedPreferences
        // This must run before verficaStatus, which reads from this file; the keys written here
        // are the ones the rest of the app reads the server and path from.
        sharedPreferences = getSharedPreferences(CONFIGURACAO_SCAN, Context.MODE_PRIVATE)
        // Fields filled here can then be overwritten by a QR scan or by typing before the user
        // saves.
        verficaStatus()

        binding.btnSalvarConfiguracao.setOnClickListener {
            val servidor = binding.editServidorConfiguracao
            val caminho = binding.editCaminhoConfiguracao
            // Branches are checked in order, so only the first empty field gets an alert; nothing
            // is saved until both fields have text.
            when {
                servidor.text.isEmpty() -> {
                    Mensagens.alertDialog(
                        this,
                        "ATENÇÃO",
                        "IP Inválido",
                        R.drawable.atencao
                    ) {
                        servidor.text.clear()
                        servidor.requestFocus()
                    }
                }
                caminho.text.isEmpty() -> {
                    Mensagens.alertDialog(
                        this,
                        "ATENÇÃO",
                        "IP Inválido",
                        R.drawable.atencao
                    ) {
                        caminho.text.clear()
                        caminho.requestFocus()
                    }
                }
                else -> {
                    val editor = sharedPreferences.edit()
                    editor.putString(IP_SERVER, servidor.text.toString())
                    editor.putString(PATH, caminho.text.toString())
                    // commit writes synchronously, so the values are stored before the next
                    // activity starts.
                    editor.commit()
                    startActivity(Intent(this, InicialActivity::class.java))
                    // Finishing removes this screen from the back stack, so Back from
                    // InicialActivity does not return here.
                    finish()
                }
            }
        }

        binding.btnQrCodeConfiguracao.setOnClickListener {
            val permissaoCamera = ActivityCompat.checkSelfPermission(
                this@ConfiguracoesActivity,
                Manifest.permission.CAMERA
            )
            if (permissaoCamera == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(this@ConfiguracoesActivity, ScannerActivity::class.java)
                scanBarcodeLauncher.launch(intent)
            } else {
                // The user's answer arrives asynchronously in onRequestPermissionsResult under
                // request code 201, which launches the scanner if permission is granted.
                ActivityCompat.requestPermissions(
                    this@ConfiguracoesActivity,
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_CAMERA_PERMISSION
                )
            }
        }
    }

    /**
     * Fields are filled only when both keys exist; if only one was stored, both fields stay as
     * inflated.
     */
    private fun verficaStatus() {
        if (sharedPreferences.contains(IP_SERVER)) {
            if (sharedPreferences.contains(PATH)) {
                binding.editServidorConfiguracao.setText(sharedPreferences.getString(IP_SERVER, ""))
                binding.editCaminhoConfiguracao.setText(sharedPreferences.getString(PATH, ""))
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty grantResults, which happens when the request is interrupted, is handled the
        // same as a denial.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            val intent = Intent(this@ConfiguracoesActivity, ScannerActivity::class.java)
            scanBarcodeLauncher.launch(intent)
        } else {
            Mensagens.alertDialog(
                this,
                "ATENÇÃO",
                "Permissão necessaria para uso do aplicativo.",
                R.drawable.atencao
            ) {
                // A denial ends the whole task, not only this screen, once the alert is dismissed.
                finishAndRemoveTask()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
