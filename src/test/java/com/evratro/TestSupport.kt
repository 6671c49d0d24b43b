package com.evratro

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evratro.auth.AuthRepository
import com.evratro.auth.AuthUiState
import com.evratro.auth.authUiState
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * A compose rule whose effects run on a standard test dispatcher, for the tests that sign in or out
 * while the app shows: authUiState then changes on Dispatchers.Default, and the default, unconfined
 * dispatcher would recompose on that thread, which the view system refuses; that failure ends
 * authUiState's collector for every test after. The other tests sign in before the app shows
 * (launchSignedIn) and keep the default, under which their scrolls and animations run in step.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule(): ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher())

/** Starts the app as a tap on its launcher icon does: the package's launch intent. */
fun launchApp(): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return ActivityScenario.launch(intent)
}

/**
 * Signs in with the debug bypass, then starts the app. authUiState follows AuthState on another
 * thread, so it may still hold the test before's state: let it reach this test's start (signed
 * out, no kept session), then the sign-in, before the app composes.
 */
fun ComposeTestRule.launchSignedIn(): ActivityScenario<MainActivity> {
    waitUntil(10_000) { authUiState.value == AuthUiState.NeedsLogin }
    AuthRepository.debugSignIn()
    waitUntil(10_000) { authUiState.value == AuthUiState.SignedIn }
    return launchApp()
}

/** Draws the Activity's window into target/screenshots/[name].png. */
fun ActivityScenario<MainActivity>.screenshot(name: String): File {
    val out = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
    onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return out
}

/** Closes the app and starts it again as a new process would: Application.onCreate, then the launcher. */
fun ActivityScenario<MainActivity>.relaunch(): ActivityScenario<MainActivity> {
    close()
    ApplicationProvider.getApplicationContext<SentryxMonitorApp>().onCreate()
    return launchApp()
}
