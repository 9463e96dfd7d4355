/*
 * Robolectric tests of ConnectionActivity against the local stub servers. Each test logs in
 * through LoginActivity with openConnection, builds ConnectionActivity from the intent that login
 * started, then clicks views and checks labels, toasts, dialogs and shared preferences. Area
 * loading and pings finish on background threads, so their results are polled with waitFor rather
 * than read at once. The area picker is tested by building AreaActivity from the captured
 * for-result intent and handing its result back with receiveResult, because Robolectric does not
 * carry results between activities that were built separately.
 */
package melvizo.osc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import melvizo.osc.activity.AreaActivity
import melvizo.osc.activity.ConnectionActivity
import melvizo.osc.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectionActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun stubs() = startStubs()

    /**
     * Reads the platform android.R.id.message view of the latest dialog, so it suits androidx
     * AlertDialogs with a plain message; if that view is absent, !! throws. The app's own dialogs
     * are read with dialogMessage instead.
     */
    private fun dialogText(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun areaListIsLoadedForTheLineTypeAndTheFirstAreaSelected() {
        // The label shows nothing or a loading text until the list arrives, so waiting for the
        // exact name checks that the dynamic list loaded and its first area was picked; the static
        // login then gets its own list.
        val dynamic = openConnection()
        waitFor { dynamic.text(R.id.tvSelectedArea) == "广东随机A" }
        val static = openConnection(static = true)
        waitFor { static.text(R.id.tvSelectedArea) == "上海静态A" }
    }

    @Test
    fun pickerListsAreasWithLatencyAndReturnsThePickedOne() {
        val activity = openConnection()
        waitFor { activity.text(R.id.tvSelectedArea) == "广东随机A" }
        activity.findViewById<android.view.View>(R.id.layoutSelectArea)!!.performClick()
        // The click starts AreaActivity for result, but Robolectric only records the intent, so
        // the test builds the picker from it.
        val request = shadowOf(activity).nextStartedActivityForResult.intent

        val picker = Robolectric.buildActivity(AreaActivity::class.java, request).setup().get()
        val list = picker.findViewById<ExpandableListView>(R.id.expandableListView)!!
        val adapter = list.expandableListAdapter
        assertEquals(2, adapter.groupCount)
        // Each call asks the adapter again, so every poll reads the ping labels as they currently
        // stand.
        fun child(group: Int, child: Int) = adapter.getChildView(group, child, false, null, list)
        fun ping(group: Int, child: Int) = child(group, child).findViewById<TextView>(R.id.tvPing)!!.text.toString()
        // One area must end with a time in ms and the second area of group 1 must show the timeout
        // text, so both outcomes of the latency check are covered.
        waitFor { ping(0, 0).endsWith("ms") && ping(1, 1) == "超时" }
        assertEquals("江苏混合1", child(1, 0).findViewById<TextView>(R.id.tvAreaName)!!.text.toString())

        // performItemClick takes a flat list position, so group 1 child 0 is packed and converted;
        // ExpandableListView turns that click into its child-click callback.
        val position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0))
        list.performItemClick(child(1, 0), position, 0)
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        assertEquals("js1.vpnhost.example", result.getStringExtra("result_area_address"))
        // The picked result reaches onActivityResult as if the system had delivered it; the label
        // is then checked as ConnectionActivity sets it, not as the row's text.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
        assertEquals("江苏随机A", activity.text(R.id.tvSelectedArea))

        val back = Robolectric.buildActivity(AreaActivity::class.java, request).setup().get()
        back.findViewById<android.view.View>(R.id.btnBack)!!.performClick()
        assertTrue(back.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
    }

    @Test
    fun failedAreaLoadIsReportedAndConnectAsksForAnArea() {
        // ApiStub answers status 403 when the account has no static entry, so the selected-area
        // label stays empty.
        val activity = openConnection("bob", "bob123", static = true)
        waitFor { activity.text(R.id.tvSelectedArea) == "" }
        // After the area row is tapped, the latest toast must carry the stub's refusal text behind
        // the load-failed prefix.
        activity.findViewById<android.view.View>(R.id.layoutSelectArea)!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "加载失败: 该账号没有静态线路" }
        // With no area chosen, connecting is refused with a toast asking for an area first.
        activity.findViewById<android.view.View>(R.id.btnConnect)!!.performClick()
        assertEquals("请先选择地区", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reconnectionSettingsAreSavedClamped() {
        val activity = openConnection()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val count = activity.findViewById<EditText>(R.id.etReconnectCount)!!
        val seconds = activity.findViewById<EditText>(R.id.etReconnectSeconds)!!
        assertEquals("3", count.text.toString())
        assertEquals("10", seconds.text.toString())
        activity.findViewById<Switch>(R.id.switchReconnect)!!.isChecked = true
        // Each value is saved when its field loses focus, so every requestFocus on the other field
        // commits the one before it.
        count.requestFocus()
        count.setText("25")
        seconds.requestFocus()
        seconds.setText("2")
        count.requestFocus()
        assertTrue(prefs.getBoolean("RECONNECTION_ENABLED", false))
        // Values are clamped: a count of 25 is stored as 10 and written back into the field, and
        // an interval of 2 is stored as 3.
        assertEquals(10, prefs.getInt("RECONNECTION_COUNT", 0))
        assertEquals(3, prefs.getInt("RECONNECTION_INTERVAL", 0))
        assertEquals("10", count.text.toString())
    }

    @Test
    fun accountInfoAndRenewalDialogs() {
        val activity = openConnection()
        activity.findViewById<android.view.View>(R.id.layoutAccountInfo)!!.performClick()
        val info = dialogText()
        // Only the start of the expiry is matched, so the rest of the date stays unchecked; the
        // message is passed so that a mismatch prints the full text.
        assertTrue(info, info.startsWith("账号：alice\n连接数：2\n到期时间：2030-06-2"))
        activity.findViewById<android.view.View>(R.id.layoutRenewal)!!.performClick()
        assertTrue(dialogText().contains("www.vpnshop.example"))
    }

    @Test
    fun logoutDisconnectsForgetsTheLoginAndReturnsToLogin() {
        val activity = openConnection()
        // Logout must send the disconnect action to the service, drop both the stored user and the
        // account data, and return to LoginActivity.
        activity.findViewById<android.view.View>(R.id.btnLogout)!!.performClick()
        assertEquals("melvizo.osc.disconnect", shadowOf(app).nextStartedService.action)
        val prefs = app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        assertFalse(prefs.contains("current_user") || prefs.contains("user_info"))
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
