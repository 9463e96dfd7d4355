/*
 * Helpers shared by the Robolectric tests. They start the stub servers, poll the paused main
 * looper until a condition holds, and fill in the login form the way a user would.
 */
package melvizo.osc

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import melvizo.osc.activity.ConnectionActivity
import melvizo.osc.activity.LoginActivity
import melvizo.osc.stubs.ApiStub
import melvizo.osc.stubs.SstpStub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Both start methods return at once when their server is already running, so calling this before
 * every test keeps a single server of each kind.
 */
fun startStubs() {
    ApiStub.start()
    SstpStub.start()
}

/** Runs the main looper, with the IO threads working between its turns, until [done] holds. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        // This is checked only after done() fails, so a condition that holds on the last turn
        // still passes; otherwise an IllegalStateException ends the test.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each turn moves the looper's clock 100 ms but costs about 20 ms of sleep plus work. A 3
        // s delay posted to the main looper therefore runs after 30 turns, well under 3 s of real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** The launcher activity, with the login form filled in as a user does and the button pressed. */
fun login(user: String, password: String, static: Boolean = false, remember: Boolean = false): ActivityController<LoginActivity> {
    val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
    with(controller.get().binding) {
        usernameInput.setText(user)
        passwordInput.setText(password)
        (if (static) radioStatic else radioDynamic).isChecked = true
        // Set explicitly so that the form's starting state does not decide it.
        rememberCheck.isChecked = remember
        loginButton.performClick()
    }
    return controller
}

/** Logs in and opens ConnectionActivity with the intent that LoginActivity started. */
fun openConnection(user: String = "alice", password: String = "alice123", static: Boolean = false): ConnectionActivity {
    val login = login(user, password, static).get()
    var next: Intent? = null
    // nextStartedActivity removes the intent it returns, so the intent is captured inside the
    // check; a refused login never starts one, and this times out after 10 seconds.
    waitFor { shadowOf(login).nextStartedActivity?.also { next = it } != null }
    return Robolectric.buildActivity(ConnectionActivity::class.java, next).setup().get()
}

/**
 * Reads the app's own R.id.dialog_message view, so it only fits dialogs built on that layout; if
 * that view is absent, !! throws.
 */
fun dialogMessage(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message)!!.text.toString()

fun ConnectionActivity.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()
