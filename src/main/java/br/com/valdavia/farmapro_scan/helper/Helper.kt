/*
 * Reports whether Wi-Fi is switched on, through the application context's WifiManager, not whether
 * a network is actually connected.
 */
package br.com.valdavia.farmapro_scan.helper

import android.content.Context
import android.net.wifi.WifiManager

class Helper {

    companion object {

        fun checkWifi(context: Context): Boolean {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            return wifiManager.isWifiEnabled
        }
    }
}
