package com.evratro

import android.content.ContentProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import ixvonor.composeapp.generated.resources.Res
import ixvonor.composeapp.generated.resources.allDrawableResources
import ixvonor.composeapp.generated.resources.compose_multiplatform
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchTest {
    @get:Rule val compose = appComposeRule()

    /** The README's start command runs this: launch from the icon, screenshot what shows. */
    @Test fun launchShowsLoginWithoutSession() {
        val app = launchApp()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Continue with Google").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Sentryx Monitor").assertIsDisplayed()
        compose.onNodeWithText("▸ Bypass login (debug)").assertDoesNotExist()
        assertTrue(app.screenshot("launch").length() > 0)
    }

    @Test fun resFindsItsDrawable() {
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(
            Class.forName("org.jetbrains.compose.resources.AndroidContextProvider") as Class<ContentProvider>)
        val res = Res.allDrawableResources["compose_multiplatform"]
        assertEquals(Res.drawable.compose_multiplatform, res)
        val bytes = runBlocking { Res.readBytes("drawable/compose-multiplatform.xml") }
        assertTrue(String(bytes).contains("<vector"))
    }
}
