/*
 * Fetches a short ad-kind code from one of two ad servers, picked at random, on a background
 * thread and stores it with the fetch time in default shared preferences. onCreate must run first,
 * because it sets defaultPrefs and registers a broadcast receiver. onStartCommand starts the
 * worker, which reads the stored kind, requests a URL built from the app kind and device country
 * through downloadPage, and saves only valid replies. onDestroy stops the loop and unregisters the
 * receiver.
 */
package com.evlavan.SmartCalculator.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.IBinder
import android.preference.PreferenceManager
import android.text.TextUtils
import com.evlavan.SmartCalculator.util.AppPrefs
import com.evlavan.SmartCalculator.util.Logger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

class AdServerServiceV2 : Service() {

    lateinit var defaultPrefs: SharedPreferences
    private var worker: Thread? = null
    /**
     * Holds the latest outcome of a pass: first the stored kind, then the server reply, a fixed
     * override or the default kind.
     */
    var adCode: String? = null
    var adUpdatedTime: Long = 0
    var adKind: String? = null
    private val updateInterval = 1000 * 60L // 60초 간격.

    private lateinit var receiver: DataReceiver

    /**
     * Set true before a worker starts and cleared at the end of each pass, so the do-while body
     * runs once for each started worker.
     */
    private var running = true

    override fun onBind(intent: Intent): IBinder? {
        Logger.log(logTag, logCategory, "onBind()")
        return null
    }

    override fun onCreate() {
        Logger.log(logTag, logCategory, "onCreate()")
        super.onCreate()

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Activity에서 오는 데이터를 받기위해 등록.
        val filter = IntentFilter(broadcastAction)
        receiver = DataReceiver()
        this.registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        Logger.log(logTag, logCategory, "onDestroy()")

        super.onDestroy()
        // Cleared before the interrupt so the loop condition fails once the current pass ends.
        running = false
        worker!!.interrupt()

        // 등록된 Receiver 해제.
        this.unregisterReceiver(receiver)
    }

    override fun onRebind(intent: Intent) {
        Logger.log(logTag, logCategory, "onRebind()")
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Logger.log(logTag, logCategory, "onStartCommand()")
        try {
            // A start command launches a new worker thread only when no earlier one is still
            // running.
            if (worker?.isAlive != true) {
                running = true
                worker = Thread(updateTask)
                worker!!.start()
            }
        } catch (e: Exception) {
        }
        // The system does not recreate this service after killing it unless start intents are
        // still pending.
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent): Boolean {
        Logger.log(logTag, logCategory, "onUnbind()")
        // Returning false means onRebind is not called for later binds.
        return false
    }

    // Activity에서 데이터를 받아오기 위한 Class.
    inner class DataReceiver : BroadcastReceiver() {
        /**
         * Only logs the event; the intent's extras are not read.
         */
        override fun onReceive(context: Context, intent: Intent) {
            Logger.log(logTag, logCategory, "receive data from activity >>>>>")
        }
    }

    private val updateTask = Runnable {
        do {
            val current = System.currentTimeMillis()

            // 이전에 확인된 ID 값 가져오기.
            adKind = defaultPrefs.getString(AppPrefs.adKindKey(), AppPrefs.defaultAdKind())
            adUpdatedTime = defaultPrefs.getLong(AppPrefs.adUpdatedTimeKey(), AppPrefs.defaultAdUpdatedTime())

            // Seeds adCode so it already has a value if the request throws before adCode is
            // reassigned.
            adCode = adKind

            Logger.log(logTag, logCategory, "preferenceAdKind : ${adKind!!}")
            Logger.log(logTag, logCategory, "preferenceAdUpdatedTime : $adUpdatedTime")


            try {
                val configuration = resources.configuration
                val locale = configuration.locale

                // The country code, such as "KR", is sent as the lang parameter, not the language.
                val usedLanguage = locale.country
                Logger.log(logTag, logCategory, "usedLanguage : $usedLanguage")

                // The primary or backup URL is chosen with equal chance. For example, an index of
                // 1 and the country "KR" give the backup URL + "?kind=" + appKind + "&lang=KR",
                // with no URL encoding.
                val m_sConnectUrl = arrayOf(AppPrefs.adServerUrl(), AppPrefs.backupAdServerUrl()
                ).let { it[Random().nextInt(it.size)] + "?kind=" + AppPrefs.appKind() + "&lang=" + usedLanguage }

                Logger.log(logTag, logCategory, "m_sConnectUrl:$m_sConnectUrl")
                val temp = downloadPage(m_sConnectUrl)

                // Strips leading and trailing characters at or below the space character, which
                // covers whitespace and control codes.
                adCode = temp.trim { it <= ' ' }
                Logger.log(logTag, logCategory, "selectedAdCode : ${adCode!!}")

                // A non-empty fixed code replaces the reply, but the request is still made and its
                // failure still leads to the catch block.
                if(!TextUtils.isEmpty(AppPrefs.fixedAdCode())){
                    adCode = AppPrefs.fixedAdCode()
                }

                // A reply of "0" or "" gives the default kind, and so does "123". A reply of "7"
                // or "12" is stored together with the time taken at the start of the pass.
                if (adCode == "0" || adCode!!.isEmpty()) {
                    Logger.log(logTag, logCategory, "Site not connected!!")
                    adCode = AppPrefs.defaultAdKind()
                } else if (adCode!!.length > 2) {
                    adCode = AppPrefs.defaultAdKind()
                } else {
                    Logger.log(logTag, logCategory, "Server AD kind data is:[$adCode]")
                    val ed = defaultPrefs.edit()
                    ed.putString(AppPrefs.adKindKey(), adCode)
                    ed.putLong(AppPrefs.adUpdatedTimeKey(), current)
                    ed.commit()
                }
            } catch (e: Exception) {
                // Download errors rethrown by downloadPage end here and leave the stored
                // preferences unchanged.
                adCode = AppPrefs.defaultAdKind()
                Logger.log(logTag, logCategory, "Server connection Exception!!")
            }
            running = false
        } while (running)
    }

    /**
     * Returns the UTF-8 body with the lines joined without separators, so "a\nb" becomes "ab".
     * Exceptions are logged and rethrown after the finally block runs.
     */
    fun downloadPage(pUrl: String): String {
        var conn: HttpURLConnection? = null
        var reader: BufferedReader? = null
        val sb = StringBuffer()

        try {
            val url = URL(pUrl)
            conn = url.openConnection() as HttpURLConnection
            // 읽어온 페이지를 sb버퍼에 저장합니다.
            val response = conn.inputStream
            reader = BufferedReader(InputStreamReader(response, "UTF-8"))
            var line: String? = null
            while (reader.readLine().also { line = it } != null) {
                Logger.log(logTag, logCategory, "line:$line")
                sb.append(line)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            // An IOException from close is logged and swallowed, and disconnect is skipped in that
            // case.
            try {
                reader?.close()
                conn?.disconnect()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
        }
        return sb.toString()
    }

    companion object {
        private val logTag = "AdServerServiceV2"
        private val logCategory = AppPrefs.logCategory()

        private val broadcastAction = "com.smartwho.SmartQuickSettings.action.CC_A_TO_S_BROADCAST"
    }
}
