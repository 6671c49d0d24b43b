/*
 * Drives the capture controls on the signed-in main screen together with the CaptureVpnService,
 * which Robolectric builds from the intents the app starts. One test walks through start, VPN
 * consent, capturing on port 8888 and stop. The other checks the install intent that the guide
 * button sends for the app's CA. The repository is reset before each test, and whatever activity
 * and service a test made are torn down after it.
 */
package com.evratro.vpn

import android.app.Activity
import android.app.Application
import android.security.KeyChain
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evratro.MainActivity
import com.evratro.launchSignedIn
import com.evratro.repository.InterceptorRepository
import java.net.ConnectException
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CaptureScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Nullable, because only the start test builds a service for stopService to destroy.
     */
    private var service: ServiceController<CaptureVpnService>? = null

    @Before fun reset() {
        InterceptorRepository.clear()
        InterceptorRepository.setMitmEnabled(false)
        InterceptorRepository.loadBypass(emptySet())
    }

    /**
     * Set by signedIn, so stopService can close the activity whichever test launched it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stopService() {
        scenario?.close()
        service?.destroy()
    }

    private fun signedIn() = compose.launchSignedIn().also { scenario = it }

    @Test fun startAsksConsentThenCapturesAndStopEndsIt() {
        val scenario = signedIn()
        compose.onNodeWithText("● Start").performClick()
        // The user allows the VPN on the consent screen; the host then starts the service.
        scenario.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null) } }
        // Robolectric does not run started services by itself, so the service is built from the
        // intent the activity sent.
        service = Robolectric.buildService(CaptureVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        compose.onNodeWithText("● Capturing on :8888").assertIsDisplayed()
        assertTrue(InterceptorRepository.isCapturing.value)
        // Connecting proves the proxy is listening on 8888 while capturing.
        Socket("127.0.0.1", 8888).close()

        compose.onNodeWithText("■ Stop").performClick()
        // The stop intent is delivered by hand with startId 2, just as the start intent was.
        service!!.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        compose.onNodeWithText("● Start").assertIsDisplayed()
        assertFalse(InterceptorRepository.isCapturing.value)
        // isStoppedBySelf shows the service called stopSelf in response to the stop intent.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        // After stop, nothing listens on 8888 any more.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 8888) }
    }

    @Test fun openGuideStartsTheInstallWithTheKeptCa() {
        val scenario = signedIn()
        compose.onNodeWithText("Open guide").performClick()
        scenario.onActivity { activity ->
            val intent = shadowOf(activity).nextStartedActivity
            // The action opens the platform's credential installer.
            assertEquals("android.credentials.INSTALL", intent.action)
            // The certificate is offered through the app's FileProvider under
            // certs/sentryx-ca.crt.
            assertEquals("content://com.evratro.fileprovider/certs/sentryx-ca.crt", intent.data.toString())
            // Loading again reads the CA back from the app's files, as a restarted app does.
            assertArrayEquals(CertAuthority.load(activity).cert.encoded, intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE))
        }
    }
}
