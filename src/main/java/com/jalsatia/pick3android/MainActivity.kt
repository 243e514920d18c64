/*
 * Hosts a web view that shows the remote site and swaps between a loading screen, the page and an
 * error screen with a retry button. Startup registers a connectivity receiver, configures the web
 * view and makes the first load. Web view errors and a missing network set serverState to
 * DISCONNECTED and show the error view. Page progress of 90 or more hides the loading and error
 * views unless that state is DISCONNECTED. Retries reload the last finished page URL, at most one
 * every five seconds, and connectivity broadcasts recolour the retry button.
 */
package com.jalsatia.pick3android

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.jalsatia.pick3android.utilities.isNetworkAvailable

import io.fabric.sdk.android.Fabric

import kotlinx.android.synthetic.main.activity_main.*

import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
    /**
     * Created on first use by showLoadingView and shared, so a later call with animate false can
     * end the spinner that an earlier call started.
     */
    private val animations: AnimatorSet by lazy { AnimatorSet() }
    /**
     * After startup only CONNECTED or DISCONNECTED are assigned; onProgressChanged reads it to
     * decide whether progress may hide the error view, and the setter logs every change.
     */
    private var serverState = NetworkInfo.State.UNKNOWN
        set(value) {
            field = value
            Log.d("Pick3", "Connection new state: $value")
        }
    /**
     * Handles every connectivity broadcast from its registration in onCreate until onDestroy.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onNetworkStateChanged()
        }
    }
    /**
     * Starts at the base address and is replaced by each finished page's URL, so loads and retries
     * reopen the page last shown.
     */
    private var lastPageUrl: String = Config.BASE_URL
    /**
     * Time in milliseconds of the last accepted retry; starting at zero lets the first retry
     * through at once.
     */
    private var lastRetryTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_main)
        // Registered before the first load so a network change during it can still recolour the
        // retry button if the error view is up.
        registerConnectivityReceiver()
        setupWebView()
        initiateConnection()
        tryAgainButton.setOnClickListener { onRetryClicked() }
    }

    override fun onDestroy() {
        unregisterConnectivityReceiver()
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            // The configured tag is appended to the default user agent rather than replacing it.
            userAgentString += " ${Config.USER_AGENT}"
        }
        webView.webChromeClient = object: WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Example: a failed load sets the state to DISCONNECTED, so later progress reports
                // of 90 or 100 leave the error view showing until a retry sets the state back to
                // CONNECTED.
                if (newProgress >= 90 && serverState != NetworkInfo.State.DISCONNECTED) {
                    showLoadingView(false)
                    showErrorView(false)
                }
            }
        }
        @Suppress("OverridingDeprecatedMember")
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Refuse to load pages with invalid certificates.
                handler?.cancel()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val mailto = "mailto:"
                if (url != null && url.startsWith(mailto)) {
                    openEmailIntent(url.substringAfter(mailto))
                    return true
                }
                return false
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d("Pick3", "onPageFinished: $url")
                // A null URL falls back to the base address so a retry always has a page to load.
                lastPageUrl = url ?: Config.BASE_URL
                super.onPageFinished(view, url)
            }
            // Both the older and newer error callbacks route to onErrorReceived, which switches to
            // the error view.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                onErrorReceived()
            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                onErrorReceived()
            }
        }
    }

    private fun initiateConnection() {
        // With a network the state is set to CONNECTED before loading so progress can hide the
        // loading view; without one only the error view is shown and nothing is loaded.
        if (isNetworkAvailable(this)) {
            serverState = NetworkInfo.State.CONNECTED
            loadLatestUrl()
            showLoadingView(true, true)
            showErrorView(false)
        } else {
            serverState = NetworkInfo.State.DISCONNECTED
            showErrorView()
        }
    }

    private fun loadLatestUrl() {
        Log.d("Pick3", "Loading URL: $lastPageUrl")
        webView.loadUrl(lastPageUrl)
    }

    @Suppress("SameParameterValue")
    private fun showLoadingView(show: Boolean, animate: Boolean = false) {
        // The loading view and web view are shown alternately, and whenever animate is false the
        // shared animation is ended, whether show is true or false.
        loadingView.visibility = if (show) View.VISIBLE else View.GONE
        webView.visibility = if (show) View.GONE else View.VISIBLE
        if (animate) {
            animations.playTogether(
                    ObjectAnimator.ofFloat(loadingIcon, "rotationY", 0f, 360f).apply {
                        duration = 1750
                        repeatCount = ObjectAnimator.INFINITE
                        interpolator = AccelerateDecelerateInterpolator()
                    })
            animations.start()
        } else {
            animations.end()
        }

    }

    private fun openEmailIntent(mail: String){
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:$mail")
        // resolveActivity checks that some app can take the mailto intent, because startActivity
        // throws when none can.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this, "Sorry. No email app detected on this device.", Toast.LENGTH_SHORT).show()
        }
    }

    @Suppress("SameParameterValue")
    private fun showErrorView(show: Boolean = true) {
        errorView.visibility = if (show) View.VISIBLE else View.GONE
        webView.visibility = if (show) View.GONE else View.VISIBLE
        // The retry button is tinted green when a network is available and grey otherwise, the
        // same rule onNetworkStateChanged applies.
        val colorId = if (isNetworkAvailable(this)) R.color.colorGreen else R.color.colorGrey
        ViewCompat.setBackgroundTintList(tryAgainButton, ColorStateList.valueOf(ContextCompat.getColor(this, colorId)))
    }

    private fun onRetryClicked() {
        // If a valid connection, reload the last page.
        // If not a valid connection, show a snackbar to communicate it to the user
        if (isNetworkAvailable(this)) {
               // Check how long last retry has been and only allow next one if enough time has elapsed.
               val timeElapsed = System.currentTimeMillis() - lastRetryTime
               // Example: a tap 3000 ms after the last accepted retry is refused with a snackbar
               // and leaves lastRetryTime unchanged, so the five-second window still counts from
               // the accepted retry.
               if (timeElapsed < TimeUnit.SECONDS.toMillis(5)) {
                   Snackbar.make(errorView, R.string.error_too_many_attempts, Snackbar.LENGTH_SHORT).show()
               } else {
                   lastRetryTime = System.currentTimeMillis()
                   serverState = NetworkInfo.State.CONNECTED
                   loadLatestUrl()
                   showLoadingView(true, true)
                   showErrorView(false)
               }
        } else {
            // The error view stays up, and marking DISCONNECTED keeps progress updates from hiding
            // it.
            serverState = NetworkInfo.State.DISCONNECTED
            Snackbar.make(errorView, R.string.error_no_network, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun onErrorReceived() {
        Log.d("Pick3", "Received error")
        // Marking DISCONNECTED keeps onProgressChanged from hiding the error view when the failed
        // load reaches 90 percent.
        serverState = NetworkInfo.State.DISCONNECTED
        showErrorView()
    }

    /**
     * While the error view is visible, back leaves the activity instead of stepping through the
     * web history.
     */
    override fun onBackPressed() {
        // Scenario: User presses back while on the error screen.
        if (errorView.visibility != View.VISIBLE && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun registerConnectivityReceiver() {
        // Unregistering first keeps the receiver from being registered twice.
        unregisterConnectivityReceiver()
        registerReceiver(
                connectivityReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }
    private fun unregisterConnectivityReceiver() {
        try {
            unregisterReceiver(connectivityReceiver)
        } catch (e: IllegalArgumentException) {
            // Do nothing - wasn't registered.
        }
    }

    // Called on network state change - whether app is showing error view or not.
    private fun onNetworkStateChanged() {
        // If app is showing error view, will update tryAgainButton color.
        if (errorView.visibility == View.VISIBLE) {
            val colorId = if (isNetworkAvailable(this)) R.color.colorGreen else R.color.colorGrey
            ViewCompat.setBackgroundTintList(tryAgainButton, ColorStateList.valueOf(ContextCompat.getColor(this, colorId)))
        }
        // Otherwise do nothing.
    }

}
