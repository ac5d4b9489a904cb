/*
 * Opens a JDBC connection to an Advantage database server whose address and folder path are read
 * from the "ScanFarmaPro" shared preferences. conn() first loads those settings and returns null
 * at once if either is missing. Otherwise it probes TCP port 6262 with a socket and loads the
 * driver and connects only if the probe succeeds. Any failure leaves the result null and stores
 * the exception text in msgServidor for the caller to show.
 */
package br.com.valdavia.farmapro_scan.helper

import android.content.Context
import android.os.StrictMode
import com.torvilin.jdbc.advantage.ADSException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.sql.DriverManager

class Connection(c: Context) {

    private var con: java.sql.Connection? = null
    private val context = c
    /**
     * Not reset at the start of conn(), so it can still hold the message from an earlier failed
     * call.
     */
    var msgServidor: String = ""

    private val port = 6262
    private val dicionario = "scan_farmapro.add"
    private val user = "adssys"
    private val password = "YOUR_PASSWORD"
    private var statusServer = true

    /**
     * Set only by getDadosFilal, which conn() calls before any use.
     */
    private lateinit var ip: String;
    private lateinit var caminho: String;

    private val CONFIGURACAO_SCAN = "ScanFarmaPro"
    private val IP_SERVER = "IpServer"
    private val PATH = "Path"


    fun conn(): java.sql.Connection? {

        // Cleared first so a previous connection is never returned when this attempt fails.
        con = null
        if (getDadosFilal(context)) {

            // Lets the socket probe and driver connection below run on the calling thread without
            // thread-policy checks.
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)


            val socketAddress: SocketAddress = InetSocketAddress(ip, port)

            val socket = Socket()

            // Checks that the server port is reachable before opening the database connection
            try {

                // Waits at most 5000 ms for the port to accept a connection.
                socket.connect(socketAddress, 5000)
                statusServer = true
            } catch (e: Exception) {
                msgServidor = e.message.toString()
                statusServer = false
            } finally {
                try {
                    socket.close()
                } catch (e: Exception) {
                    // A failure while closing the probe socket also marks the server unavailable,
                    // even after a successful connect.
                    msgServidor = e.message.toString()
                    statusServer = false
                }
            }

            // Skipping the driver when the probe failed leaves con null.
            if (statusServer) {
                try {
                    Class.forName("com.torvilin.jdbc.advantage.ADSDriver").newInstance()
                    // With a path of "D:\base", the catalog becomes "D:\base\scan_farmapro.add" on
                    // the same host and port as the probe.
                    con = DriverManager.getConnection(
                        "jdbc:torvilin:advantage://" + ip + ":" + port + "; catalog = " +
                                caminho + "\\" + dicionario, user, password
                    )
                } catch (e: ADSException) {
                    msgServidor = e.message.toString()
                    con = null
                } catch (e: ClassNotFoundException) {
                    msgServidor = e.message.toString()
                    con = null
                } catch (e: Exception) {
                    msgServidor = e.message.toString()
                    con = null
                }
            }

        }
        return con
    }


    private fun getDadosFilal(context: Context): Boolean {
        var status = false
        val sharedPreferences =
            context.getSharedPreferences(CONFIGURACAO_SCAN, Context.MODE_PRIVATE)
        this.ip = sharedPreferences.getString(IP_SERVER, "").toString()
        this.caminho = sharedPreferences.getString(PATH, "").toString()
        // Both keys default to an empty string, so the settings count as present only when IP and
        // path are both non-empty.
        if (this.ip.isNotEmpty()) if (this.caminho.isNotEmpty()) {
            status = true
        }
        return status

    }
}
