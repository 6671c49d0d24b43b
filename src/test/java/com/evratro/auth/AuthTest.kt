/*
 * Drives the sign-in screen of the launched app. Before each launch it sets the device's account
 * and the allow-list as JVM system properties, which GoogleSignInService reads. The tests cover
 * three cases: an allowed account that is kept across relaunches and cleared by sign-out, a
 * refused or missing account that shows a banner, and a debug bypass that appears once the app is
 * flagged debuggable.
 */
package com.evratro.auth

import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evratro.SentryxMonitorApp
import com.evratro.appComposeRule
import com.evratro.launchApp
import com.evratro.relaunch
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @get:Rule val compose = appComposeRule()

    /**
     * Sign-in results arrive asynchronously, so this polls for up to 5 seconds. Substring matching
     * lets "Bypass login (debug)" find the label that starts with "▸ ".
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A null account clears the property, so signIn throws "No Google account on this device". The
     * empty default allow-list splits into one empty entry, which matches no email.
     */
    private fun device(account: String?, allowed: String = "") {
        if (account == null) System.clearProperty("sentryx.signin.account")
        else System.setProperty("sentryx.signin.account", account)
        System.setProperty("sentryx.signin.allowlist", allowed)
    }

    /**
     * System properties are JVM-wide, so they are reset after each test to keep them from reaching
     * later tests.
     */
    @After fun clearSettings() = device(null)

    @Test fun allowedAccountSignsInKeepsSessionAndSignsOut() {
        device("ana@example.com", allowed = "bob@example.com, ana@example.com")
        var app = launchApp()
        waitFor("Continue with Google")
        compose.onNodeWithText("Continue with Google").performClick()
        waitFor("ana@example.com")

        // The relaunched app finds the account that signIn saved in SharedPreferences and goes
        // straight to the signed-in view.
        app = app.relaunch()
        waitFor("ana@example.com")

        compose.onNodeWithContentDescription("Sign out").performClick()
        waitFor("Continue with Google")
        // Sign-out removed the saved account, so this relaunch lands on the sign-in screen again.
        app.relaunch()
        waitFor("Continue with Google")
    }

    @Test fun refusedAccountAndFailureShowBanners() {
        device("eve@example.com", allowed = "ana@example.com")
        val app = launchApp()
        waitFor("Continue with Google")
        compose.onNodeWithText("Continue with Google").performClick()
        waitFor("Access denied")
        // The refused account leaves no session behind: after a relaunch the sign-in button is
        // shown again.
        app.relaunch()
        waitFor("Continue with Google")

        // With the account property cleared, signIn throws, and its message becomes the banner
        // text.
        device(null)
        compose.onNodeWithText("Continue with Google").performClick()
        waitFor("No Google account on this device")
    }

    @Test fun debugBypassReachesMainAppWhenDebuggable() {
        val info = ApplicationProvider.getApplicationContext<SentryxMonitorApp>().applicationInfo
        // The flag is set on the application's own info before launch, so the bypass link is
        // drawn.
        info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
        launchApp()
        waitFor("Bypass login (debug)")
        // Unlike waitFor, a click needs the exact label, including the "▸ " prefix.
        compose.onNodeWithText("▸ Bypass login (debug)").performClick()
        waitFor("Idle")
    }
}
