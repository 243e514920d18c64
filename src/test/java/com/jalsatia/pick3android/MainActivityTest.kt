/*
 * Drives MainActivity under Robolectric, faking connectivity through the shadowed
 * ConnectivityManager and the clock through ShadowSystemClock. The tests call the activity's
 * WebView clients directly to simulate progress, errors, finished pages and link clicks. They then
 * assert which of the loading, error and web views show, along with retry tints, snackbars and
 * toasts. Posted work runs only when a test drives the main looper, so the helpers run its tasks
 * before asserting.
 */
package com.jalsatia.pick3android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.design.R.id.snackbar_text
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(instrumentedPackages = ["com.jalsatia.pick3android"])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Connected installs a Wi-Fi NetworkInfo in CONNECTED state. Disconnected clears the active
     * network to null, so a null-safe isConnected check reads false.
     */
    private fun setNetwork(connected: Boolean) = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(if (connected) ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)

    /**
     * The network must be set before setup(), because the activity already chooses between loading
     * and the error view while it is created.
     */
    private fun start(connected: Boolean = true): MainActivity {
        setNetwork(connected)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private val MainActivity.web get() = shadowOf(webView)
    /**
     * Calls the four-argument onReceivedError overload with error code 0 and null description and
     * URL.
     */
    private fun MainActivity.loadError() = web.webViewClient.onReceivedError(webView, 0, null, null)
    /**
     * Gives null when the retry button has no tint list.
     */
    private fun MainActivity.retryTint() = tryAgainButton.backgroundTintList?.defaultColor
    /**
     * Moves the system clock forward before the click, so the activity's retry throttle sees that
     * much elapsed time.
     */
    private fun MainActivity.retryAfter(seconds: Long) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        tryAgainButton.performClick()
    }
    private fun MainActivity.snackbarText(): CharSequence? {
        // The snackbar's text view only appears once posted tasks run, so main-looper tasks run
        // one at a time until it is found or the queue is idle. If it never appears, the result is
        // null.
        while (findViewById<TextView>(snackbar_text) == null && !looper.isIdle) looper.runOneTask()
        return findViewById<TextView>(snackbar_text)?.text
    }
    private fun changeConnectivity(connected: Boolean) {
        setNetwork(connected)
        // The broadcast is delivered through the main looper, so its tasks must run before the
        // tint can be checked.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        looper.runToEndOfTasks()
    }

    @Test
    fun startLoadsBaseUrlUnderSpinningLoadingView() = with(start()) {
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The expected agent is a fresh WebView's default string with " Pick3Android/1.0"
        // appended.
        assertEquals(WebView(app).settings.userAgentString + " Pick3Android/1.0", webView.settings.userAgentString)
        assertEquals(Config.BASE_URL, web.lastLoadedUrl)
        assertTrue(loadingView.isShown && !errorView.isShown)
        // After 500 ms of idle looper time, a rotationY above zero shows the loading icon's
        // animation is running.
        looper.idleFor(Duration.ofMillis(500))
        assertTrue(loadingIcon.rotationY > 0f)
    }

    @Test
    fun progressFrom90PercentShowsThePageUnlessAnErrorCame() = with(start()) {
        web.webChromeClient.onProgressChanged(webView, 89)
        assertTrue(loadingView.isShown)
        web.webChromeClient.onProgressChanged(webView, 90)
        assertTrue(webView.isShown && !loadingView.isShown && !errorView.isShown)
        // After an error, even 100 percent progress must leave the error view in place.
        loadError()
        web.webChromeClient.onProgressChanged(webView, 100)
        assertTrue(errorView.isShown && !webView.isShown)
    }

    @Test
    fun retryReloadsTheLastFinishedPageOrElseTheBaseUrl() = with(start()) {
        web.webViewClient.onPageFinished(webView, "https://numbers-app.example/draws")
        loadError()
        retryAfter(6)
        assertEquals("https://numbers-app.example/draws", web.lastLoadedUrl)
        assertTrue(loadingView.isShown && !errorView.isShown)
        // A null finished URL makes the next retry fall back to Config.BASE_URL.
        web.webViewClient.onPageFinished(webView, null)
        retryAfter(6)
        assertEquals(Config.BASE_URL, web.lastLoadedUrl)
    }

    @Test
    fun loadErrorShowsRetryGreenWithNetworkAndGreyWithout() = with(start()) {
        loadError()
        assertTrue(errorView.isShown && !webView.isShown)
        assertEquals(app.getColor(R.color.colorGreen), retryTint())
        setNetwork(false)
        // Uses the three-argument overload with a null request and error, and this time the
        // network is gone.
        web.webViewClient.onReceivedError(webView, null, null)
        assertEquals(app.getColor(R.color.colorGrey), retryTint())
    }

    @Test
    fun withoutNetworkStartShowsErrorAndLoadsNothingAndRetrySaysSo() = with(start(connected = false)) {
        assertTrue(errorView.isShown && !loadingView.isShown)
        assertNull(web.lastLoadedUrl)
        retryAfter(6)
        assertEquals(app.getString(R.string.error_no_network), snackbarText())
        assertNull(web.lastLoadedUrl)
    }

    @Test
    fun retriesAreOnePerFiveSeconds() = with(start()) {
        // Timeline: the retry at 6 s is accepted. The one 3 s later is refused with the
        // too-many-attempts snackbar. Two more seconds make 5 s since the accepted retry, so the
        // next one reloads and hides the error view.
        retryAfter(6)
        loadError()
        retryAfter(3)
        assertEquals(app.getString(R.string.error_too_many_attempts), snackbarText())
        retryAfter(2)
        assertFalse(errorView.isShown)
    }

    @Test
    fun connectivityChangeRecoloursRetryOnlyWhileErrorShows() = with(start()) {
        // Losing the network while the page shows leaves the tint green. After the error, the now
        // grey button turns green again when the network returns.
        changeConnectivity(false)
        assertEquals(app.getColor(R.color.colorGreen), retryTint())
        loadError()
        changeConnectivity(true)
        assertEquals(app.getColor(R.color.colorGreen), retryTint())
    }

    @Test
    fun mailLinksGoToAnEmailAppAndOtherUrlsLoadInPlace() = with(start()) {
        // With no mail app installed, the URL is still consumed but only a toast appears.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"))
        assertEquals("Sorry. No email app detected on this device.", ShadowToast.getTextOfLatestToast())
        val mailApp = ComponentName("com.example.mail", "com.example.mail.Compose")
        shadowOf(packageManager).addActivityIfNotPresent(mailApp)
        // Needs ACTION_SENDTO, the default category and the mailto scheme together, so the intent
        // resolves to the fake app.
        shadowOf(packageManager).addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("mailto")
        })
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"))
        val sent = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("mailto:someone@example.com", sent.dataString)
        // A plain https link returns false, which leaves loading to the WebView itself.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, "https://numbers-app.example/about"))
    }

    @Test
    fun pageWithInvalidCertificateIsCancelled() = with(start()) {
        var cancelled = false
        // Passes a handler that only records cancel(), with a null SslError.
        web.webViewClient.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
    }

    @Test
    fun backGoesBackInHistoryOnlyWhileThePageShows() = with(start()) {
        web.setCanGoBack(true)
        onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(isFinishing)
        // Once the error view shows, back finishes the activity even though history exists, so the
        // goBack count stays at 1.
        loadError()
        onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(isFinishing)
    }

    @Test
    fun destroyUnregistersTheConnectivityReceiver() {
        // Uses the default network state. Counts receivers registered on the application: one
        // after setup, none after destroy.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, shadowOf(app).registeredReceivers.size)
        controller.destroy()
        assertEquals(0, shadowOf(app).registeredReceivers.size)
    }
}
