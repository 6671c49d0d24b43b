/*
 * Compose UI tests of the signed-in app's Traffic, Domains, request detail and Bypass list
 * screens, run under Robolectric at a fixed phone size. Each test seeds InterceptorRepository
 * through req, launches the app signed in and checks the texts the screens show. setUp empties the
 * shared repositories and starts a local geo-IP service, whose URL goes into the sentryx.geoip.url
 * property. tearDown closes the activity and stops that service, so no composition or server
 * outlives its test.
 */
package com.evratro.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evratro.MainActivity
import com.evratro.launchApp
import com.evratro.launchSignedIn
import com.evratro.model.GeoResult
import com.evratro.model.InterceptedRequest
import com.evratro.model.InterceptedResponse
import com.evratro.model.countryCodeToFlag
import com.evratro.repository.GeoIpRepository
import com.evratro.repository.InterceptorRepository
import com.evratro.stubs.geoip.GeoIpService
import com.evratro.vpn.BypassList
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreensTest {
    /**
     * An empty rule is used because the activity is started through launchSignedIn or launchApp,
     * not by the rule itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var geoIp: HttpServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        InterceptorRepository.clear()
        InterceptorRepository.loadBypass(emptySet())
        GeoIpRepository.clear()
        // start returns the server and its URL as a pair. The property is set before any launch so
        // that geo lookups go to this server.
        GeoIpService.start().let { (server, url) -> geoIp = server; System.setProperty("sentryx.geoip.url", url) }
    }

    // Closing the app ends its compositions, so none outlives its test to hold up the next one.
    @After fun tearDown() {
        scenario.close()
        geoIp.stop(0)
    }

    private fun req(id: String, host: String, path: String, port: Int = 80, method: String = "GET",
                    type: String? = null, app: String? = null) = InterceptorRepository.addRequest(
        InterceptedRequest(id, method, "http://$host$path", host, port, path, "HTTP/1.1", mapOf("Accept" to "*/*"),
            null, System.currentTimeMillis(), appName = app, packageName = app?.let { "com.$it" },
            response = type?.let { InterceptedResponse(200, "OK", mapOf("content-type" to it), "<body $id>", 42) }))

    private fun start() { scenario = compose.launchSignedIn() }
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    @Test fun trafficRowOpensRequestWithResponseOrInFlight() {
        start()
        req("1", "localhost", "/done", type = "application/json", app = "Shop")
        req("2", "localhost", "/pending")
        click("×")
        click("/done")
        // Every text traces back to req("1"): the app "Shop", the package "com.Shop", status and
        // message, "42 ms", the response header, the body, and the Accept request header.
        listOf("Shop", "com.Shop", "200", "OK", "42 ms", "content-type", "<body 1>", "Accept").forEach(::shows)
        back()
        click("/pending")
        // Request 2 was added without a type, so it has no response yet.
        shows("Waiting for response…")
        // The answer shows on the open detail as it arrives.
        InterceptorRepository.updateResponse("2", InterceptedResponse(200, "OK", emptyMap(), "<late>", 7))
        // The detail observes the repository, so the response added by id "2" appears without
        // reopening the screen.
        shows("<late>")
    }

    @Test fun tunnelsToggleShowsAndHidesTunnelEntries() {
        start()
        req("p", "localhost", "/plain", type = "text/plain")
        // A CONNECT with an empty path on port 443 is the tunnel entry, and the default view hides
        // it.
        req("c", "tunnel.sample.invalid", "", 443, method = "CONNECT")
        click("×")
        compose.onNodeWithText("tunnel.sample.invalid").assertDoesNotExist()
        click("Tunnels")
        shows("tunnel.sample.invalid")
        shows("TUNNEL")
        // Switching back to Decrypted hides the TUNNEL entries again while the plain request
        // stays.
        click("Decrypted")
        compose.onNodeWithText("TUNNEL").assertDoesNotExist()
        shows("/plain")
    }

    @Test fun domainsAreGroupedClassifiedAndOpenTheirRequests() {
        start()
        req("a1", "127.0.0.1", "/users", 8080, type = "application/json")
        req("a2", "127.0.0.1", "/users", 8080, method = "POST", type = "application/json; charset=utf-8")
        req("w1", "localhost", "/index.html", type = "text/html", app = "Browser")
        req("w2", "localhost", "/about.html")
        req("t", "cdn.sample.invalid", "", 443, method = "CONNECT")
        req("d", "api.sentryx-test.de", "/")
        click("Domains")
        listOf("4 domains · 6 requests", "JSON responses", "HTML responses", "Tunnel only", "API-like host name",
            "Germany", "ports 8080 · GET POST").forEach(::shows)
        // A geo result reshapes its row: let the local hosts' lookups land before tapping.
        compose.waitUntil(10_000) { GeoIpRepository.has("localhost") && GeoIpRepository.has("127.0.0.1") }
        // The host's detail opens with its two requests, w1 and w2.
        click("localhost")
        // w1 named the app Browser, so the host's detail carries an app rather than "Unknown app".
        compose.onNodeWithText("Unknown app").assertDoesNotExist() // the host's app came along
        shows("REQUESTS (2)")
        // The detail is only scrolled once no "Checking…" text is left, so the list does not shift
        // under the scroll.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Checking…").fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("/about.html"))
        click("/about.html")
        // w2 was added without a type, so its detail waits for a response.
        shows("Waiting for response…")
        back()
        shows("REQUESTS (2)")
        // Two backs walk from the request detail through the host detail to the domain list.
        back()
        shows("4 domains · 6 requests")
    }

    @Test fun geoLookupAsksTheServiceOnceForEachUnknownHost() {
        GeoIpRepository.put("127.0.0.3", GeoResult("127.0.0.3", "Preset", "FR", countryCodeToFlag("FR"), "Kept"))
        start()
        req("g1", "127.0.0.2", "/")
        req("g2", "127.0.0.3", "/")
        click("Domains")
        compose.waitUntil(10_000) { GeoIpRepository.has("127.0.0.2") }
        assertEquals(GeoResult("127.0.0.2", "Netherlands", "NL", countryCodeToFlag("NL"), "Loopback Net"),
            GeoIpRepository.cache.value["127.0.0.2"])
        // The preset row keeps its own values, "Preset" and "Kept", which no lookup replaced.
        listOf("Netherlands", "Loopback Net", "Preset", "Kept").forEach(::shows)
    }

    @Test fun bypassListOpensFromMainAppAndKeepsItsPackages() {
        start()
        compose.onNodeWithContentDescription("Bypass list").performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("   ")
        // Submitting only blanks adds nothing, so the count stays at "0 excluded".
        field.performImeAction()
        shows("0 excluded")
        field.performTextClearance()
        field.performTextInput("  org.sample.tool  ")
        // The surrounding spaces are trimmed, so the list shows "org.sample.tool" and counts 1.
        field.performImeAction()
        shows("1 excluded")
        shows("org.sample.tool")
        back()
        // Back leaves the Bypass list for the main app, whose Traffic screen shows.
        shows("Traffic")

        // A restart starts from an empty memory and loads the saved list again.
        scenario.close()
        // The activity is closed first, then memory is emptied, and BypassList.init reloads the
        // saved list from storage before the new launch.
        InterceptorRepository.loadBypass(emptySet())
        BypassList.init(ApplicationProvider.getApplicationContext())
        scenario = launchApp()
        compose.onNodeWithContentDescription("Bypass list").performClick()
        shows("org.sample.tool")
        // Removing the only package brings the count back to 0.
        click("Remove")
        shows("0 excluded")
    }
}
