package com.example

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.session.SessionManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/**
 * App Lock through MainActivity; Robolectric's biometric shadows are the device: the platform
 * BiometricManager answers canAuthenticate, and the platform prompt that androidx.biometric opens is
 * answered by ShadowBiometricPrompt.
 */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val session get() = SessionManager(context)
    private val userId get() = session.currentUser.value!!.id

    private fun device(canAuthenticate: Boolean) =
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(canAuthenticate)

    /** Waits with the main looper running (only checks on nodes run it by themselves). */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Answers the prompt the app opened, as the user's finger (or a cancel) would. */
    private fun answerPrompt(success: Boolean) {
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        if (success) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        compose.waitForIdle()
    }

    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    private fun waitForTag(tag: String, present: Boolean = true) = compose.waitUntil(15_000) { shown(tag) == present }

    /** Runs [action] and waits for the toast [text] it brings. */
    private fun expectToast(text: String, action: () -> Unit) {
        val before = ShadowToast.shownToastCount()
        action()
        waitFor { ShadowToast.shownToastCount() > before && ShadowToast.getTextOfLatestToast() == text }
    }

    /**
     * Robolectric gives each test a new Application, but ProcessLifecycleOwner (whose start the
     * lock watches) is a process-wide singleton that androidx.startup attaches once, to the first
     * test's Application, and whose counters still count the activity that test left started.
     * Here it is attached to this test's Application afresh.
     */
    private fun launch(): ActivityScenario<MainActivity> {
        val owner = ProcessLifecycleOwner.get()
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        // Only once the run's first launch has initialized it; that launch attaches it itself.
        if (AppInitializer.getInstance(context).isEagerlyInitialized(ProcessLifecycleInitializer::class.java)) {
            ProcessLifecycleInitializer().create(context)
        }
        return AppTestSupport.launch()
    }

    /** The app goes to the background for [seconds] and comes back. */
    private fun awayFor(scenario: ActivityScenario<MainActivity>, seconds: Long) {
        val process = ProcessLifecycleOwner.get().lifecycle
        scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        assertEquals(Lifecycle.State.CREATED, process.currentState)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(Lifecycle.State.RESUMED, process.currentState)
        compose.waitForIdle()
    }

    @Test
    fun offeredAfterSignInThenLocksOnReturnAndUnlocks() {
        device(canAuthenticate = true)
        val account = AppTestSupport.register(signedIn = true)
        val scenario = launch()
        waitForTag("app_lock_setup_dialog")
        expectToast("App Lock enabled successfully!") {
            compose.onNodeWithTag("app_lock_enable_button").performClick()
            answerPrompt(success = true)
        }
        waitForTag("app_lock_setup_dialog", present = false)
        assertTrue(session.isAppLockEnabledForUser(userId))
        compose.waitForText("Hello, ${account.name}", substring = true)

        // Back within the minute: still open. Back after a minute: locked, and the prompt opens.
        awayFor(scenario, seconds = 30)
        assertFalse(shown("app_lock_screen"))
        awayFor(scenario, seconds = 31)
        waitForTag("app_lock_screen")
        // A cancelled prompt leaves the lock screen, whose button asks again.
        answerPrompt(success = false)
        assertTrue(shown("app_lock_screen"))
        compose.onNodeWithTag("app_lock_retry_button").performClick()
        answerPrompt(success = true)
        waitForTag("app_lock_screen", present = false)
        compose.onNodeWithText("Hello, ${account.name}", substring = true).assertIsDisplayed()
    }

    @Test
    fun noOfferAndNoLockWhenTheDeviceCannotAuthenticate() {
        device(canAuthenticate = false)
        val account = AppTestSupport.register(signedIn = true)
        val scenario = launch()
        compose.waitForText("Hello, ${account.name}", substring = true)
        compose.waitForIdle()
        assertFalse(shown("app_lock_setup_dialog"))

        // Enabled earlier on a device that could: this one can't unlock it, so it doesn't lock.
        session.setAppLockEnabledForUser(userId, true)
        session.setAppLockSetupDoneForUser(userId, true)
        awayFor(scenario, seconds = 61)
        assertFalse(shown("app_lock_screen"))
        compose.onNodeWithText("Hello, ${account.name}", substring = true).assertIsDisplayed()
    }

    @Test
    fun aFailedCheckLeavesTheSettingAsItWas() {
        device(canAuthenticate = true)
        val account = AppTestSupport.register(signedIn = true)
        launch()
        compose.waitForText("Hello, ${account.name}", substring = true)
        waitForTag("app_lock_setup_dialog")
        expectToast("Authentication required to enable App Lock.") {
            compose.onNodeWithTag("app_lock_enable_button").performClick()
            answerPrompt(success = false)
        }
        assertTrue(shown("app_lock_setup_dialog"))
        assertFalse(session.isAppLockEnabledForUser(userId))
        compose.onNodeWithTag("app_lock_not_now_button").performClick()
        waitForTag("app_lock_setup_dialog", present = false)
        assertTrue(session.isAppLockSetupDoneForUser(userId))

        // The profile's switch, each way behind the same check.
        compose.onNodeWithTag("bottom_tab_profile").performClick()
        compose.waitForText("Profile & Settings")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("app_lock_switch"))
        val switch = compose.onNodeWithTag("app_lock_switch")
        expectToast("Authentication required to enable App Lock.") {
            switch.performClick()
            answerPrompt(success = false)
        }
        switch.assertIsOff()
        expectToast("App Lock enabled!") {
            switch.performClick()
            answerPrompt(success = true)
        }
        switch.assertIsOn()
        expectToast("Authentication required to disable App Lock.") {
            switch.performClick()
            answerPrompt(success = false)
        }
        switch.assertIsOn()
        assertTrue(session.isAppLockEnabledForUser(userId))
    }
}
