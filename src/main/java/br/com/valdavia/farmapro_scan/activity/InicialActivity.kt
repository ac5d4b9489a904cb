/*
 * A launch screen that waits three seconds and then decides where the app goes next. It first
 * reads the saved server settings, then checks Wi-Fi, then opens a database connection and runs a
 * test query on a background coroutine. A missing setting or a failed connection or query leads to
 * the settings screen, or to closing the app if the user declines. A successful query opens the
 * main screen. Every dialog and screen change runs on the main thread.
 */
package br.com.valdavia.farmapro_scan.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import br.com.valdavia.farmapro_scan.R
import br.com.valdavia.farmapro_scan.databinding.ActivityInicialBinding
import br.com.valdavia.farmapro_scan.helper.Connection
import br.com.valdavia.farmapro_scan.helper.Helper
import br.com.valdavia.farmapro_scan.helper.Mensagens
import com.torvilin.jdbc.advantage.ADSException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InicialActivity : AppCompatActivity() {

    /**
     * These are the shared-preferences file name and the two keys that must both exist before any
     * connection is tried.
     */
    private val CONFIGURACAO_SCAN   = "ScanFarmaPro"
    private val IP_SERVER           = "IpServer"
    private val PATH                = "Path"

    private val binding: ActivityInicialBinding by lazy {
        ActivityInicialBinding.inflate(layoutInflater)
    }

    /**
     * The 3000 ms countdown ticks every 1000 ms. Ticks do nothing, so the only effect is one
     * status check when the time runs out.
     */
    private val timer: CountDownTimer = object : CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
        }
        override fun onFinish() {
            verficaStatus()
        }
    }

    /**
     * This holds the connection job so onDestroy can cancel it, because the coroutine scope is not
     * tied to the activity's lifecycle.
     */
    private var tarefa: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Starting the timer here delays the whole status check by about three seconds after
        // creation.
        timer.start()
    }

    override fun onDestroy() {
        // The timer is cancelled so onFinish cannot start activities after this screen is
        // destroyed.
        timer.cancel()
        tarefa?.cancel()
        super.onDestroy()
    }

    private fun verficaStatus() {
        val configuracaoScan = getSharedPreferences(CONFIGURACAO_SCAN, MODE_PRIVATE)

        // If either key is missing, for example an IP is saved but no path, the settings screen
        // opens without any network attempt.
        if ( !(configuracaoScan.contains(IP_SERVER)) || !(configuracaoScan.contains(PATH)) ) {
            startActivity(
                Intent(this, ConfiguracoesActivity::class.java)
            )
            // Calling finish keeps this screen out of the back stack, and return stops the rest of
            // the check.
            finish()
            return
        }

        if ( Helper.checkWifi(this) ) {
            // The IO dispatcher is used because opening the connection and running the query block
            // the thread.
            tarefa = CoroutineScope(Dispatchers.IO).launch {
                val c = Connection(this@InicialActivity)

                // A null result means the connection failed. In that case the text in
                // c.msgServidor is shown to the user.
                val con = c.conn()

                if ( con == null ) {
                    // The dialog has to be built on the main thread, so the code switches back
                    // from IO first.
                    withContext(Dispatchers.Main ) {
                        Mensagens.alertConfirmacao(
                            this@InicialActivity,
                            titulo = "ERRO AO CONECTAR SERVIDOR",
                            mensagem = c.msgServidor + "\nDeseja configurar o servidor ?",
                            funPositive = {
                                // Sim
                                startActivity(
                                    Intent(
                                        this@InicialActivity,
                                        ConfiguracoesActivity::class.java
                                    )
                                )
                                finish()
                            },
                            funNegative = {
                                // Não
                                finishAndRemoveTask()
                            }
                        )
                    }
                    // This returns so that no statement is created on a null connection.
                    return@launch
                }

                try {
                    val stmt = con.createStatement()
                    // The result set is never read. The query only proves that the scanner table
                    // can be queried with these settings.
                    stmt.executeQuery(" SELECT * FROM scanner" )
                    // The connection is closed before navigating, since it was opened only for
                    // this check.
                    con.close()
                    withContext(Dispatchers.Main) {
                        startActivity(
                            Intent( this@InicialActivity, PrincipalActivity::class.java )
                        )
                        finish()
                    }
                } catch ( e: ADSException ) {
                    // Only ADSException is caught here. It closes the connection and offers the
                    // settings screen with the driver's message.
                    con.close()
                    withContext(Dispatchers.Main) {
                        Mensagens.alertConfirmacao(
                            this@InicialActivity,
                            titulo = "ATENÇÃO",
                            mensagem = e.message + "\nDeseja configurar o servidor ?",
                            funPositive = {
                                // Sim
                                startActivity(
                                    Intent(
                                        this@InicialActivity,
                                        ConfiguracoesActivity::class.java
                                    )
                                )
                                finish()
                            },
                            funNegative = {
                                // Não
                                finishAndRemoveTask()
                            }
                        )
                    }
                }
            }
        } else {
            // The dialog's only action opens the system Wi-Fi settings. This activity stays open
            // after that.
            Mensagens.alertDialog(
                this,
                "ATENÇÃO",
                "Sua conexão Wi-Fi está desativada",
                R.drawable.atencao,
                {
                    startActivity(
                        Intent(Settings.ACTION_WIFI_SETTINGS)
                    )
                }
            )
        }
    }
}
