/*
 * Hosts a web portal inside a WebView and bridges it to native Android features. onCreate requests
 * permissions, configures the WebView and its two clients, loads the login page, registers
 * WebAppInterface under the JavaScript name "Android", and starts a background version check. The
 * chrome client hands file-picker and geolocation requests to native flows. Their callbacks are
 * parked in fields and completed later in onActivityResult and onRequestPermissionsResult. Page
 * scripts call the interface methods to share files, start location tracking after login, and
 * print through PrinterManager on worker threads.
 */
package com.quanetec.prestamistapp2

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.quanetec.prestamistapp2.impl.DialogSelectPrint
import com.quanetec.prestamistapp2.impl.PrinterManager
import com.quanetec.prestamistapp2.impl.RequestHandler
import com.quanetec.prestamistapp2.impl.ShareFunctions
import com.quanetec.prestamistapp2.services.LocationServices
import com.quanetec.prestamistapp2.utils.Functions
import com.zebra.sdk.comm.ConnectionException

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Holds the WebView's pending file-chooser callback from onShowFileChooser until
     * onActivityResult, which clears it so one result answers one request.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The geolocation callback and origin are saved while the permission request with code 1001 is
     * open, and onRequestPermissionsResult answers through them.
     */
    var mGeoLocationCallback: GeolocationPermissions.Callback? = null
    var mGeoLocationRequestOrigin: String? = null
    private val TAG = "MainActivity"
    /**
     * The start page, which onBackPressed also compares history entries against to decide when
     * back should leave the activity.
     */
    private val url = "https://app.portal.example/login"
    /**
     * The request code shared by startActivityForResult in the chrome client and by the check in
     * onActivityResult.
     */
    private val FILECHOOSER_RESULTCODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // The permission request is asynchronous, so setup and the page load below go ahead
        // without waiting for the user's answer.
        requestPhonePermissions()

        setupWebview()

        setWebClient()

        loadUrl(this.url)

        // The spinner shows and the WebView stays hidden until onPageFinished swaps them.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE

        // Page scripts reach the bridge through this name, for example by calling
        // Android.printAPP(json).
        findViewById<WebView>(R.id.webView).addJavascriptInterface(
            WebAppInterface(this, findViewById(R.id.webView)),
            "Android"
        )

        VersionValidate()
    }

    private fun VersionValidate() {
        // The request runs on a plain thread so network access stays off the main thread, and the
        // dialog is posted back through runOnUiThread.
        Thread(Runnable {

            try {
                // The response body is expected to be a bare numeric version string.
                val PublishedVersion = RequestHandler.GET(CONSTANTS.URL_BASE_API + "/Comunes/GetAppVersion?os=android")


                var pInfo = packageManager.getPackageInfo(packageName, 0)

                var LocalVersionApp = pInfo.versionName

                // Both strings are parsed as doubles, so a published "2.1" against an installed
                // "2.0" shows the dialog. Equal values show nothing, and a non-numeric string
                // throws NumberFormatException, which is caught below.
                if (PublishedVersion.toDouble() > LocalVersionApp.toDouble()) {
                    runOnUiThread {
                        val builder = AlertDialog.Builder(this)
                        builder.setIcon(R.mipmap.ic_launcher)
                        builder.setTitle("Actualización Disponible")
                        builder
                            .setMessage("Mantener actualizada esta aplicación te permite tener acceso a las últimas funciones y evitarás problemas de seguridad.")
                            .setCancelable(true)
                            .setPositiveButton(
                                "¡Actualizar Ahora!",
                                DialogInterface.OnClickListener { dialog, id ->
                                    try {
                                        // This first tries the store app through the market:
                                        // scheme, and if no activity handles it the catch opens
                                        // the store's web page instead.
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=$packageName")
                                            )
                                        )
                                    } catch (e: Exception) {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                                            )
                                        )
                                    }
                                }
                            )

                        builder.create().show()
                    }
                }

            } catch (e: Exception) {
                // Any failure, whether network, parsing or package lookup, is only logged, and the
                // app continues without a prompt.
                Log.e(TAG, e.message.toString())
            }


        }).start()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // parseResult yields null for a cancelled pick, which tells the WebView that no file was
        // chosen; clearing the field afterwards keeps a stale callback from being answered twice.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            mFilePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            mFilePathCallback = null
        }
    }

    override fun onBackPressed() {
            if (findViewById<WebView>(R.id.webView).canGoBack()) {
                val webBackForwardList = findViewById<WebView>(R.id.webView).copyBackForwardList()
                if (webBackForwardList.size > 0) {
                    // Looks at the entry one step behind the current one, where goBack would land.
                    // With history [login, home, detail] and current index 2, this gives index 1
                    // (home), so goBack proceeds. On home it gives index 0 (login), so back leaves
                    // the app instead.
                    val item = webBackForwardList.currentIndex - 1
                    val webHistoryItem = webBackForwardList.getItemAtIndex(item)
                    var url = webHistoryItem.url
                    // Going back to the login page leaves the app instead
                    if (url == this.url) {
                        super.onBackPressed()
                        return
                    }else if(url.endsWith("entrar")){
                        super.onBackPressed()
                        return
                    }

                }
                // This is reached only when the previous entry is neither the login page nor an
                // "entrar" page.
                findViewById<WebView>(R.id.webView).goBack()
            }else{
                super.onBackPressed()
            }
    }


    private fun setupWebview() {

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE

        // JavaScript must be on for the portal and for the "Android" bridge to be callable, and
        // DOM storage and the database keep page state between loads.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).settings.databaseEnabled = true
        findViewById<WebView>(R.id.webView).settings.setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.webView).settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_DEFAULT
        findViewById<WebView>(R.id.webView).settings.pluginState = WebSettings.PluginState.ON
        findViewById<WebView>(R.id.webView).settings.setGeolocationEnabled(true)

        // This client keeps navigation within the portal inside the WebView and sends every other
        // URL to an outside app.
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {


            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {

                // The base implementation cancels the load, so pages with certificate errors are
                // not shown.
                super.onReceivedSslError(view, handler, error)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A URL without a host, such as a mailto: link, yields "" and so always takes the
                // external branch.
                val host = Uri.parse(url).host ?: ""
                // For example, a page on a portal subdomain loads in place, but a URL on that same
                // host that contains "/reports" is handed to an outside app, such as a browser or
                // PDF viewer.
                if ((host == "portal.example" || host.endsWith(".portal.example")) && !url.contains("/reports"))
                    view.loadUrl(url)
                else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        // ActivityNotFoundException means no installed app handles the URL; it is
                        // only logged, and the link simply does nothing.
                        view.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Log.e("Abrir enlace", e.message.toString())
                    }
                }
                // Every branch returns true, so the WebView never navigates on its own; in-portal
                // pages load only through the explicit loadUrl above.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // This fires for every finished page, not only the first, and leaves the WebView
                // visible afterwards.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
            }

        }



    }

    private fun setWebClient() {

        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {

                // The callback is kept so onActivityResult can deliver the picked file, or null,
                // back to the page.
                mFilePathCallback = filePathCallback


                // The chooser offers only images, whatever accept types the page put in
                // fileChooserParams.
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.type = "image/*"
                startActivityForResult(
                    Intent.createChooser(i, "Image Browser"),
                    FILECHOOSER_RESULTCODE
                )

                // Returning true tells the WebView that the app takes charge of answering the
                // callback.
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback
            ) {

                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this@MainActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    ) {
                        // When a rationale is due, the callback is stored and permission requested
                        // only after the user taps OK on this dialog.
                        AlertDialog.Builder(this@MainActivity)
                            .setMessage("Please turn ON the GPS to make app work smoothly")
                            .setNeutralButton(android.R.string.ok,
                                DialogInterface.OnClickListener { dialog, which ->
                                    mGeoLocationCallback = callback
                                    mGeoLocationRequestOrigin = origin
                                    ActivityCompat.requestPermissions(
                                        this@MainActivity,
                                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                        1001
                                    )

                                }).show()
                    } else {
                        // No explanation needed, we can request the permission.
                        mGeoLocationCallback = callback
                        mGeoLocationRequestOrigin = origin
                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            1001
                        )
                    }

                } else {
                    // The arguments are the origin, allow=true and retain=true, so the WebView
                    // remembers the grant for this origin.
                    callback.invoke(origin, true, true)
                }

            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // WebView progress runs from 0 to 100 and is mirrored straight into the bar.
                findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
            }

        }


    }

    private fun loadUrl(url: String) {
        findViewById<WebView>(R.id.webView).loadUrl(url)

    }

    private fun requestPhonePermissions() {
        // Request code 0 is not handled in onRequestPermissionsResult, so these answers take
        // effect only through later permission checks.
        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.ACCESS_NOTIFICATION_POLICY,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ), 0
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only geolocation requests made from the chrome client use 1001. grantResults is empty
        // when the request is interrupted, so that case goes to the denial branch.
        if (requestCode == 1001) {
            // Check if the only required permission has been granted
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Geolocation permission has been granted, GeoLocation can be used.
                if (mGeoLocationCallback != null)
                // Call the original callback passed to the WebChromeClient and notify it that
                // Geolocation permission has been granted.
                    mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, true, true)
            } else {
                // A denial passes allow=false and retain=false, so the page receives the refusal
                // and the WebView does not store it.
                if (mGeoLocationCallback != null)
                // Call the original callback passed to the WebChromeClient and notify it that
                // Geolocation permission has not been granted.
                    mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, false, false)
            }
        }
    }


    class WebAppInterface(private val mContext: Activity, private val webView: WebView) {

        @JavascriptInterface
        fun shareLink(
            link: String
        ) {
            // The share call runs directly on the bridge thread.
            ShareFunctions(mContext).ShareLink(link)
        }

        @JavascriptInterface
        fun downloadFromBase64(
            base64: String,
            name: String
        ) {

            try {
                // The try covers only posting the block; ShareBase64 itself runs later on the UI
                // thread, outside this try.
                mContext.runOnUiThread {
                    ShareFunctions(mContext).ShareBase64(base64, name)
                }
            } catch (e: Exception) {
                Log.e("Error, Exportando", e.message.toString())
            }

        }

        @JavascriptInterface
        fun shareFromBase64(
            base64: String,
            filename: String
        ) {

            // This makes the same ShareBase64 call as downloadFromBase64, so both entry points
            // share one behaviour.
            mContext.runOnUiThread {
                ShareFunctions(mContext).ShareBase64(base64, filename)
            }

        }

        @JavascriptInterface
        @Throws(PackageManager.NameNotFoundException::class)
        fun getAppVersion(
        ): String {
            // This lets the page read the installed versionName, the same value VersionValidate
            // compares.
            val pInfo = mContext.packageManager.getPackageInfo(mContext.packageName, 0)
            return pInfo.versionName
        }

        @JavascriptInterface
        fun logged(
            token: String
        ) {

            // An empty token is ignored, so a page call with "" starts nothing.
            if(token.length > 0){


                try {
                    var _serviceIntent: Intent = Intent(mContext, LocationServices::class.java)
                    // Quote characters are stripped for the service extra, so "\"abc\"" becomes
                    // "abc", while the two Functions calls below receive the token unchanged.
                    _serviceIntent.putExtra("__token", token.replace("\"", ""))


                    // The service start and the token and location saves run on a new thread, so
                    // exceptions thrown there are not caught by the surrounding try.
                    Thread(java.lang.Runnable {
                        mContext.startService(_serviceIntent)
                        Functions.saveTokenFireBase(mContext, token)
                        Functions.saveLocation(mContext, token)
                    }).start()

                } catch (e: Exception) {
                    Log.e("logged", e.message.toString())
                }

            }
        }

        @JavascriptInterface
        fun printTextAPP(
            data: String
        ) {
            try {

                // Empty text returns before any dialog or printer is created.
                if (data == "") {
                    Log.e("No Data", "Datos no recibidos.-")
                    return
                }

                // This non-cancelable loading dialog blocks the screen until the finally block
                // dismisses it, whatever the print outcome.
                val builder = AlertDialog.Builder(mContext)
                builder.setCancelable(false)
                builder.setView(R.layout.layout_loading_dialog)
                val _dialog = builder.create()
                _dialog.show()

                val _printer = PrinterManager(mContext)


                Thread(java.lang.Runnable {


                    try {

                        _printer.ImprimirTexto(data.replace("\u00a0", " "))

                    } catch (e: Exception) {

                        // A connection failure offers either choosing another printer or retrying,
                        // and any other error shows a long toast with its message.
                        when (e) {
                            is ConnectionException -> {
                                mContext.runOnUiThread {

                                    AlertDialog.Builder(mContext)
                                        .setTitle("Error Conexión")
                                        .setMessage("Se produjo un error al intentar conectar con la impresora por defecto. \n\n¿Deseas configurar otra impresora?")
                                        .setPositiveButton(
                                            "Configurar"
                                        ) { dialog, whichButton ->

                                            DialogSelectPrint(mContext).show()

                                        }.setNegativeButton(
                                            "Imprimir"
                                        ) { dialog, whichButton ->

                                            try {
                                                // Retrying re-enters printTextAPP with the same
                                                // text, which opens a new loading dialog and a new
                                                // print thread.
                                                printTextAPP(data)
                                            } catch (e1: Exception) {
                                                e1.printStackTrace()
                                            }
                                        }.show()
                                }
                            }
                            else -> mContext.runOnUiThread {
                                Toast.makeText(mContext, "Error Interno: " + e.message.toString(), Toast.LENGTH_LONG).show()
                            }
                        }

                    } finally {
                        // The finally runs on the worker thread, after both success and failure.
                        _dialog.dismiss()
                    }
                }).start()

            } catch (e: JSONException) {
                Log.e("Imprimir Contrato", e.message.toString())
                Toast.makeText(mContext, "Error Interno: "+e.message.toString(), Toast.LENGTH_LONG).show()
            }
        }


        @JavascriptInterface
        fun printAPP(
            strJSonData: String
        ) {

            try {

                if (strJSonData == "") {
                    Log.e("No Data", "Datos no recibidos.-")
                    return
                }

                // Parsing happens before the dialog opens, so malformed JSON throws a
                // JSONException that the catch below logs and shows as a toast, with no dialog
                // left open.
                val data = JSONObject(strJSonData.replace("\u00a0", " "))

                val builder = AlertDialog.Builder(mContext)
                builder.setCancelable(false)
                builder.setView(R.layout.layout_loading_dialog)
                val _dialog = builder.create()
                _dialog.show()

                val _printer = PrinterManager(mContext)


                Thread(java.lang.Runnable {


                    try {

                        // The parsed object goes to the formatted print routine, which builds its
                        // own layout from it.
                        _printer.ImprimirFormato3(data)

                    } catch (e: Exception) {

                        when (e) {
                            is ConnectionException -> {
                                mContext.runOnUiThread {

                                    AlertDialog.Builder(mContext)
                                        .setTitle("Error Conexión")
                                        .setMessage("Se produjo un error al intentar conectar con la impresora por defecto. \n\n¿Deseas configurar otra impresora?")
                                        .setPositiveButton(
                                            "Configurar"
                                        ) { dialog, whichButton ->

                                            DialogSelectPrint(mContext).show()

                                        }.setNegativeButton(
                                            "Imprimir"
                                        ) { dialog, whichButton ->

                                            try {
                                                // The retry serializes the already cleaned object
                                                // back to a string, so printAPP parses it again and
                                                // repeats the whole flow.
                                                printAPP(data.toString())
                                            } catch (e1: Exception) {
                                                e1.printStackTrace()
                                            }
                                        }.show()
                                }
                            }
                            else -> mContext.runOnUiThread {
                                Toast.makeText(mContext, "Error Interno: " + e.message.toString(), Toast.LENGTH_LONG).show()
                            }
                        }

                    } finally {
                        // The loading dialog is dismissed whether or not printing succeeded.
                        _dialog.dismiss()
                    }
                }).start()

            } catch (e: JSONException) {
                // The log tag here differs from the one in printTextAPP, which helps tell the two
                // print paths apart in logs.
                Log.e("Imprimir Pago", e.message.toString())
                Toast.makeText(mContext, "Error Interno: "+e.message.toString(), Toast.LENGTH_LONG).show()
            }
        }

    }


}
