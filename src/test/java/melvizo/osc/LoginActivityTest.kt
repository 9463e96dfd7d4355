/*
 * Robolectric tests of LoginActivity against ApiStub: a full login with and without remembering,
 * every refusal message, a screen destroyed while its request is pending, and the password eye
 * button. Each test drives the real form through login() or by setting the binding's fields. It
 * then waits for the login button to be enabled again, which marks a request as finished.
 */
package melvizo.osc

import android.content.Context
import android.os.Looper
import android.text.InputType
import melvizo.osc.activity.ConnectionActivity
import melvizo.osc.activity.LoginActivity
import melvizo.osc.stubs.ApiStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * This is the login_prefs file that LoginActivity writes, read directly to see what a login
     * stored.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", Context.MODE_PRIVATE)

    @Before
    fun stubs() = startStubs()

    @Test
    fun loginStoresTheAccountOpensConnectionAndRemembersOnlyWhenTicked() {
        val activity = login("alice", "alice123", remember = true).get()
        lateinit var next: android.content.Intent
        waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        assertEquals(ConnectionActivity::class.java.name, next.component!!.className)
        // A dynamic login (static defaults to false) must pass type "3" to ConnectionActivity.
        assertEquals("3", next.getStringExtra("extra_type"))
        assertEquals("alice", prefs.getString("current_user", null))
        assertEquals("alice123", prefs.getString("current_pass", null))
        assertTrue(prefs.getString("user_info", "")!!.contains("\"conn_max\":2"))

        // A new screen fills the form from the remembered account.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("alice", again.binding.usernameInput.text.toString())
        assertEquals("alice123", again.binding.passwordInput.text.toString())

        // A static login with remember unticked leaves the next form's username empty, yet the
        // static radio stays checked, so the line type is kept even when the account is not.
        val unticked = login("alice", "alice123", static = true).get()
        waitFor { shadowOf(unticked).nextStartedActivity != null }
        val third = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("", third.binding.usernameInput.text.toString())
        assertTrue(third.binding.radioStatic.isChecked)
    }

    @Test
    fun refusalsShowTheirMessages() {
        // An empty username is refused at once, with no wait for the server.
        val activity = login("", "x").get()
        assertEquals("账号密码不能为空", dialogMessage())

        fun attempt(user: String, password: String): String {
            activity.binding.usernameInput.setText(user)
            activity.binding.passwordInput.setText(password)
            activity.binding.loginButton.performClick()
            // The button is enabled again once the request has ended, so its return marks the
            // answer as handled.
            waitFor { activity.binding.loginButton.isEnabled }
            return dialogMessage()
        }
        assertEquals("密码错误", attempt("alice", "wrong"))
        assertEquals("账号不存在", attempt("nobody", "x"))
        // A disabled account (status 401 from ApiStub) shows the server's info behind a
        // login-failed prefix, unlike the two plain messages above.
        assertEquals("登录失败: 账号已停用", attempt("carol", "carol123"))
        // With ApiStub stopped, port 443 refuses connections, which gives the network message;
        // finally restarts the stub for the tests that follow.
        ApiStub.stop()
        try {
            assertEquals("请检查网络连接", attempt("alice", "alice123"))
            // A screen left while the server has not yet answered shows no dialog afterwards.
            val shown = ShadowDialog.getLatestDialog()
            // A plain ServerSocket holds port 443. Connections are queued but never answered, so
            // the login hangs until use closes the socket after the activity has been destroyed,
            // and that failure then reaches a dead screen.
            val leaving = ServerSocket(443).use {
                login("alice", "alice123").also {
                    // Runs the click's queued main-thread work so that the request is under way
                    // before the screen is paused, stopped and destroyed.
                    shadowOf(Looper.getMainLooper()).idle()
                    it.pause().stop().destroy()
                }
            }
            waitFor { leaving.get().binding.loginButton.isEnabled }
            // The latest dialog must still be the one from the network failure.
            assertSame(shown, ShadowDialog.getLatestDialog())
        } finally {
            ApiStub.start()
        }
    }

    @Test
    fun eyeButtonShowsAndHidesThePassword() {
        val binding = Robolectric.buildActivity(LoginActivity::class.java).setup().get().binding
        binding.btnTogglePassword.performClick()
        // Masking with TYPE_MASK_VARIATION keeps only the variation bits and drops the text class
        // bits, so each click is checked for the flip alone.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, binding.passwordInput.inputType and InputType.TYPE_MASK_VARIATION)
        binding.btnTogglePassword.performClick()
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, binding.passwordInput.inputType and InputType.TYPE_MASK_VARIATION)
    }
}
