/*
 * Runs the VPN connect screen. It loads the area list from a server and picks the first usable
 * address by default. When the user connects, it writes the chosen host and the stored login into
 * the default preferences and sends connect or disconnect intents to SstpVpnService. Progress and
 * results come back through a change listener on those preferences, which watches ROOT_STATE,
 * CONNECTION_STEP and ERROR_MESSAGE. Four state flags are shared between the button handlers and
 * that listener, and the listener reads their earlier values to choose its message. Network work
 * runs in a main-thread coroutine scope, with blocking I/O on the IO dispatcher, and both the
 * scope and the listener are torn down in onDestroy.
 */
package melvizo.osc.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import melvizo.osc.R
import melvizo.osc.databinding.ActivityConnectionBinding
import melvizo.osc.preference.OscPrefKey
import melvizo.osc.preference.accessor.getBooleanPrefValue
import melvizo.osc.preference.accessor.getIntPrefValue
import melvizo.osc.preference.accessor.resetReconnectionLife
import melvizo.osc.preference.accessor.setIntPrefValue
import melvizo.osc.preference.accessor.setStringPrefValue
import melvizo.osc.service.SstpVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity keeps no connection object of its own: the flags below plus the preference keys
 * written by connectVPN are the only link to the service.
 */
class ConnectionActivity : AppCompatActivity() {
    /**
     * Holds the login data ("current_user", "current_pass", "user_info"), kept apart from the VPN
     * settings in vpnPrefs.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Default preferences that hold the reconnection settings and the connection parameters, and
     * carry the status keys the listener reacts to.
     */
    private lateinit var vpnPrefs: SharedPreferences
    private lateinit var binding: ActivityConnectionBinding

    /**
     * Children start on the main thread, so flag and view writes after a withContext(IO) block
     * happen on the UI thread; SupervisorJob keeps one failed request from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Set by either area loader when the server answers with status 200. While it is null, a tap
     * on the area row triggers a fresh load instead of opening AreaActivity.
     */
    private var cachedAreas: JsonArray? = null
    /**
     * Guards loadAreasAndShow against overlapping requests. preloadAreas does not set it.
     */
    private var isLoadingAreas = false
    /**
     * The flags cover four cases: both isConnecting and isConnected false means idle; at most one
     * of them is set at a time by the code below; isCancelling is only ever cleared here;
     * userDisconnected stays true from cancelConnect until the next connectVPN or a successful
     * connection.
     */
    private var isConnecting = false
    private var isConnected = false
    private var isCancelling = false  // 正在取消连接的标志
    private var userDisconnected = false  // 用户主动断开连接标志（区分异常断开）

    // 步骤文本
    private val stepTexts = arrayOf(
        "", "连接终端...", "SSL握手...", "启动管理器...", "SSTP请求...", "启动PPP...",
        "LCP协商...", "身份验证...", "发送连接...", "IPCP协商...", "初始化IP...", "启动出站...", "监控连接..."
    )

    // 接收VPN状态更新 - 使用SharedPreferences监听
    private lateinit var connectionListener: SharedPreferences.OnSharedPreferenceChangeListener

    /**
     * Area type passed to AreaActivity and used in the area query. Type "1" also sends the
     * URL-encoded username, and any other value sends the fixed type=3 query.
     */
    private var selectedType: String = ""
    /**
     * Non-null once an area is chosen, either by the user or by the default pick in preloadAreas.
     * The connect button refuses to start while it is null.
     */
    private var selectedAreaAddress: String? = null
    private var selectedAreaName: String? = null

    companion object {
        /**
         * Intent extra for the area type. When the extra is absent, onCreate falls back to "3".
         */
        const val EXTRA_TYPE = "extra_type"
    }

    // Activity Result API
    private lateinit var areaSelectionLauncher: ActivityResultLauncher<Intent>
    /**
     * Handles the system VPN consent screen that connectVPN launches when VpnService.prepare
     * returns an intent.
     */
    private lateinit var vpnPreparationLauncher: ActivityResultLauncher<Intent>

    /**
     * Both launchers are registered here because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConnectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Login data is read from the private "login_prefs" file, while VPN settings and status
        // use the default preferences.
        prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        vpnPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        // 通过 SharedPreferences 监听 VPN 状态变化
        connectionListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "ROOT_STATE" -> {
                    // The value is read from vpnPrefs instead of the callback's prefs argument,
                    // which is the same object since only vpnPrefs has this listener.
                    val rootState = vpnPrefs.getBoolean("ROOT_STATE", false)
                    writeLog(">>> ROOT_STATE 监听器触发 rootState=$rootState")
                    runOnUiThread {
                        writeLog(">>> ROOT_STATE 监听器 runOnUiThread")
                        // True means the tunnel is up. Success clears every other flag, including
                        // userDisconnected, so a later drop is not mistaken for a user action.
                        if (rootState) {
                            // VPN 连接成功
                            isConnecting = false
                            // Setting isConnected before updateConnectionUI matters, because that
                            // method shows the connected layout only when the flag is true and
                            // otherwise resets the UI.
                            isConnected = true
                            isCancelling = false
                            userDisconnected = false
                            writeLog("VPN 连接成功")
                            updateConnectionUI()
                            fetchIpInfo()
                            // 重置重连次数
                            resetReconnectionLife(vpnPrefs)
                        } else {
                            // VPN 断开连接
                            val wasConnecting = isConnecting
                            // The old flag values are captured before the reset below, since the
                            // message chosen afterwards depends on what state the drop
                            // interrupted.
                            val wasConnected = isConnected
                            val wasCancelling = isCancelling

                            writeLog(">>> ROOT_STATE=false wasConnecting=$wasConnecting wasConnected=$wasConnected wasCancelling=$wasCancelling")

                            isConnecting = false
                            isConnected = false
                            isCancelling = false

                            // The UI is reset for every false ROOT_STATE, whatever the cause,
                            // before any message is chosen.
                            resetConnectionUI()

                            // Order of checks: cancelling first, then a user disconnect, then a
                            // failed attempt, then an unexpected drop. If none of the flags was
                            // set, no toast is shown.
                            if (wasCancelling) {
                                writeLog("取消连接完成")
                                Toast.makeText(this, "已取消连接", Toast.LENGTH_SHORT).show()
                            } else if (userDisconnected) {
                                writeLog("用户主动断开")
                                Toast.makeText(this, "VPN 已断开", Toast.LENGTH_SHORT).show()
                            } else if (wasConnecting) {
                                writeLog("连接失败")
                                Toast.makeText(this, "连接失败", Toast.LENGTH_SHORT).show()
                            } else if (wasConnected) {
                                writeLog("VPN 意外断开")
                                Toast.makeText(this, "VPN 已断开", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                "CONNECTION_STEP" -> {
                    // Maps the step number to its label. Only steps 1 to 12 have non-empty labels,
                    // so step 0, which connectVPN writes at start, and any out-of-range number
                    // leave the status text unchanged. The label is shown only while a connection
                    // attempt is running.
                    val stepText = getStepText(getIntPrefValue(OscPrefKey.CONNECTION_STEP, vpnPrefs))
                    runOnUiThread {
                        if (isConnecting && stepText.isNotEmpty()) binding.tvConnectionStatus.text = stepText
                    }
                }
                "ERROR_MESSAGE" -> {
                    // An empty message is ignored, so the reset to "" in connectVPN does not
                    // trigger this branch.
                    val errorMsg = vpnPrefs.getString("ERROR_MESSAGE", "") ?: ""
                    if (errorMsg.isNotEmpty()) {
                        runOnUiThread {
                            binding.tvIpInfo.text = errorMsg
                            binding.tvIpInfo.setTextColor(getColor(android.R.color.holo_red_dark))
                            binding.tvConnectionStatus.text = "未连接"
                            binding.tvConnectionStatus.setTextColor(getColor(R.color.disconnected))
                            binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot)
                            binding.btnConnect.text = "一键换IP"
                            binding.btnConnect.setBackgroundResource(R.drawable.bg_connect_button_new)
                            binding.logoImage.clearAnimation()
                            // This branch clears only the two main flags; isCancelling and
                            // userDisconnected keep their values.
                            isConnecting = false
                            isConnected = false
                        }
                    }
                }
            }
        }
        // The listener lives in a field because SharedPreferences keeps registered listeners only
        // weakly, and a lambda with no strong reference could be collected and stop firing.
        vpnPrefs.registerOnSharedPreferenceChangeListener(connectionListener)

        // Any value other than "1" makes both area loaders use the type=3 query.
        selectedType = intent.getStringExtra(EXTRA_TYPE) ?: "3"

        // 初始化地区选择返回处理
        areaSelectionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // The selection is applied only when AreaActivity returns RESULT_OK with both
                // extras present. Otherwise the current selection stays.
                val address = result.data?.getStringExtra("result_area_address")
                val name = result.data?.getStringExtra("result_area_name")
                if (address != null && name != null) {
                    selectedAreaAddress = address
                    // The name is rewritten by transformAreaName before it is shown, so it is
                    // displayed the same way as the default pick made in preloadAreas.
                    selectedAreaName = transformAreaName(name)
                    binding.tvSelectedArea.text = selectedAreaName
                    binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
                }
            }
        }

        // If the user grants VPN consent, the service is started. If consent is denied, only a
        // toast is shown.
        vpnPreparationLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                startVpnService()
            } else {
                Toast.makeText(this, "VPN 权限被拒绝", Toast.LENGTH_SHORT).show()
            }
        }

        // setupUI runs first so the reconnection fields and click handlers exist before
        // preloadAreas starts its request and changes the area label.
        setupUI()
        preloadAreas()
    }

    /**
     * Bounds-checked lookup into stepTexts, which has 13 entries for steps 0 to 12; anything
     * outside that range gives "".
     */
    private fun getStepText(step: Int): String {
        return if (step >= 0 && step < stepTexts.size) stepTexts[step] else ""
    }

    /**
     * The name first gets fixed word replacements. Then a single trailing digit from 1 to 9
     * becomes a letter from A to I, computed as digit plus 64.
     */
    private fun transformAreaName(name: String): String {
        val result = name
            .replace("混合", "随机")
            .replace("大宽带", "自营")
            .replace("大带宽", "自营")
            .replace("大宽度", "自营")
        // 数字后缀转字母
        val regex = Regex("(\\d)$")
        // Only the last character is matched. For example, "Node2" becomes "NodeB" (2 + 64 = 66,
        // which is 'B'), "Node12" becomes "Node1B", and "Node10" stays the same because 0 is
        // outside 1..9.
        return regex.replace(result) { match ->
            val num = match.value.toIntOrNull() ?: 0
            if (num in 1..9) (num + 64).toChar().toString() else match.value
        }
    }

    /**
     * Wires every button and loads the three reconnection settings into their views. The edit
     * fields are saved only when they lose focus, so a value that is still being typed is not
     * stored.
     */
    private fun setupUI() {
        // 退出按钮
        binding.btnLogout.setOnClickListener {
            // 关闭可能存在的 VPN 连接
            val disconnectIntent = Intent(this, SstpVpnService::class.java)
                .setAction(SstpVpnService.ACTION_VPN_DISCONNECT)
            // Logout sends a disconnect in every case, even when no tunnel is up, so a running
            // connection cannot outlive the cleared credentials.
            startService(disconnectIntent)

            // 清除登录缓存（user_info、current_user、current_pass）
            prefs.edit()
                .remove("user_info")
                .remove("current_user")
                .remove("current_pass")
                .apply()

            // 跳转到登录页面
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }

        // 选择地区
        binding.layoutSelectArea.setOnClickListener {
            // There are three cases: cached areas open the picker at once; with no cache and no
            // load running, a new load starts and opens the picker when it finishes; while a load
            // is running, only a toast is shown.
            val areas = cachedAreas
            if (areas != null) {
                val username = prefs.getString("current_user", "") ?: ""
                val intent = AreaActivity.createIntent(this, selectedType, username, areas)
                areaSelectionLauncher.launch(intent)
            } else if (!isLoadingAreas) {
                binding.tvSelectedArea.text = "加载中..."
                binding.tvSelectedArea.setTextColor(getColor(android.R.color.darker_gray))
                loadAreasAndShow()
            } else {
                Toast.makeText(this, "正在加载地区...", Toast.LENGTH_SHORT).show()
            }
        }

        // 连接/取消按钮
        binding.btnConnect.setOnClickListener {
            // One button serves as both connect and cancel. The label it shows is set by
            // connectVPN, updateConnectionUI and the reset paths.
            if (isConnecting || isConnected) {
                // 取消连接或断开连接
                cancelConnect()
            } else {
                if (selectedAreaAddress == null) {
                    Toast.makeText(this, "请先选择地区", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                connectVPN()
            }
        }

        // 账号信息
        binding.layoutAccountInfo.setOnClickListener {
            showAccountInfoDialog()
        }

        // 账号续费
        binding.layoutRenewal.setOnClickListener {
            showRenewalDialog()
        }

        // 初始化断网重连设置 UI
        binding.switchReconnect.isChecked = getBooleanPrefValue(OscPrefKey.RECONNECTION_ENABLED, vpnPrefs)
        // The switch and the two fields start from the stored preference values, so they show the
        // same settings that the handlers below save.
        binding.etReconnectCount.setText(getIntPrefValue(OscPrefKey.RECONNECTION_COUNT, vpnPrefs).toString())
        binding.etReconnectSeconds.setText(getIntPrefValue(OscPrefKey.RECONNECTION_INTERVAL, vpnPrefs).toString())

        // 开关变化时保存
        binding.switchReconnect.setOnCheckedChangeListener { _, isChecked ->
            vpnPrefs.edit().putBoolean("RECONNECTION_ENABLED", isChecked).apply()
        }

        // 次数失去焦点时保存 (1-10范围)
        binding.etReconnectCount.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Anything that is not a number saves 3, and other values are clamped. For
                // example, "0" becomes 1 and "25" becomes 10. The field is rewritten with the
                // stored value.
                val value = binding.etReconnectCount.text.toString().toIntOrNull() ?: 3
                val clamped = value.coerceIn(1, 10)
                vpnPrefs.edit().putInt("RECONNECTION_COUNT", clamped).apply()
                // 恢复修正后的值
                binding.etReconnectCount.setText(clamped.toString())
            }
        }

        // 间隔失去焦点时保存 (3-60范围)
        binding.etReconnectSeconds.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Same rule as the count field, with a range of 3 to 60 seconds and a fallback of
                // 10. For example, "1" becomes 3 and "abc" becomes 10.
                val value = binding.etReconnectSeconds.text.toString().toIntOrNull() ?: 10
                val clamped = value.coerceIn(3, 60)
                vpnPrefs.edit().putInt("RECONNECTION_INTERVAL", clamped).apply()
                // 恢复修正后的值
                binding.etReconnectSeconds.setText(clamped.toString())
            }
        }
    }

    /**
     * Handles both cancelling an attempt that is in progress and disconnecting a live tunnel. It
     * resets the flags and the visible state at once, without waiting for ROOT_STATE to arrive.
     */
    private fun cancelConnect() {
        writeLog(">>> cancelConnect() 开始")
        writeLog(">>>   isConnecting=$isConnecting isConnected=$isConnected isCancelling=$isCancelling")

        // 标记用户主动断开，ROOT_STATE 监听器会统一处理 UI 更新
        val wasConnected = isConnected
        // wasConnected is captured before the flags are cleared. It decides whether this method
        // shows the cancel toast itself or leaves the message to the ROOT_STATE listener, which
        // sees userDisconnected set to true.
        userDisconnected = true
        isConnecting = false
        isCancelling = false
        isConnected = false

        binding.logoImage.clearAnimation()
        binding.btnConnect.text = "一键换IP"
        binding.btnConnect.setBackgroundResource(R.drawable.bg_connect_button_new)
        binding.tvConnectionStatus.text = "未连接"
        binding.tvConnectionStatus.setTextColor(getColor(R.color.disconnected))
        binding.layoutSelectArea.isClickable = true
        binding.layoutSelectArea.isEnabled = true
        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))

        writeLog(">>> 发送 ACTION_VPN_DISCONNECT")
        val intent = Intent(this, SstpVpnService::class.java)
            .setAction(SstpVpnService.ACTION_VPN_DISCONNECT)
        startService(intent)

        // 取消连接时显示 Toast；断开已建立的连接时由 ROOT_STATE 监听器提示并统一重置 UI
        if (!wasConnected) Toast.makeText(this, "已取消连接", Toast.LENGTH_SHORT).show()
        writeLog(">>> 取消完成，状态已重置")
    }

    /**
     * Reads the cached "user_info" JSON. Any parse or type error shows unknown for both fields
     * instead of failing.
     */
    private fun showAccountInfoDialog() {
        val username = prefs.getString("current_user", "") ?: ""
        val userInfoJson = prefs.getString("user_info", null)

        var connMax = "未知"
        var endTime = "未知"

        if (userInfoJson != null) {
            try {
                val data = Gson().fromJson(userInfoJson, JsonObject::class.java)
                // A missing "conn_max" gives unknown, but a value that is not numeric throws and
                // falls through to the catch.
                connMax = data.get("conn_max")?.asInt?.toString() ?: "未知"
                val expTime = data.get("end_time")?.asLong ?: 0L
                // end_time is in epoch seconds, so it is multiplied by 1000 for Date. A missing
                // value or a value of 0 or less is shown as unlimited.
                endTime = if (expTime > 0) {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    sdf.format(Date(expTime * 1000))
                } else {
                    "无限期"
                }
            } catch (e: Exception) {
                // 解析失败时均显示未知
                connMax = "未知"
                endTime = "未知"
            }
        }

        val message = "账号：$username\n连接数：$connMax\n到期时间：$endTime"

        AlertDialog.Builder(this)
            .setTitle("账号信息")
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show()
    }

    /**
     * Shows a fixed information dialog with no network or state access.
     */
    private fun showRenewalDialog() {
        val message = "续费请到官网\nwww.vpnshop.example"

        AlertDialog.Builder(this)
            .setTitle("账号续费")
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show()
    }

    /**
     * Runs once from onCreate. It fills cachedAreas and, if nothing is selected yet, picks a
     * default area without opening the picker.
     */
    private fun preloadAreas() {
        // 预加载地区数据
        binding.tvSelectedArea.text = "加载中..."
        binding.tvSelectedArea.setTextColor(getColor(android.R.color.darker_gray))

        scope.launch {
            try {
                val username = prefs.getString("current_user", "") ?: ""
                // Built the same way in loadAreasAndShow: only type "1" adds the encoded username
                // to the query.
                val urlString =
                    if (selectedType == "1") "https://manager.vpnhost.example/client/areas?type=1&user=" + URLEncoder.encode(username, "UTF-8")
                    else "https://manager.vpnhost.example/client/areas?type=3"

                // The blocking HTTP GET runs on the IO dispatcher with 15-second connect and read
                // timeouts. A failure in connecting or reading throws into the catch below.
                val response = withContext(Dispatchers.IO) {
                    val url = URL(urlString)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000
                    try {
                        // The stream is decoded with the platform default charset, unlike the
                        // explicit UTF-8 used in fetchIpInfo.
                        BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                    } finally {
                        conn.disconnect()
                    }
                }

                val json = Gson().fromJson(response, JsonObject::class.java)
                // A status other than 200 leaves cachedAreas unchanged and shows no message; the
                // label is still restored below.
                val status = json.get("status").asInt
                if (status == 200) {
                    cachedAreas = json.getAsJsonArray("data")

                    // 默认选中第一个可用节点
                    if (selectedAreaAddress == null && cachedAreas != null) {
                        // Scans provinces in order and, within each province, its "areas" array.
                        // The first entry with a non-null, non-empty address wins. Provinces
                        // without "areas" are skipped.
                        for (i in 0 until cachedAreas!!.size()) {
                            val provinceObj = cachedAreas!!.get(i).asJsonObject
                            val provinceAreas = provinceObj.getAsJsonArray("areas") ?: continue

                            for (j in 0 until provinceAreas.size()) {
                                val area = provinceAreas.get(j).asJsonObject
                                if (area.has("address") && !area.get("address").isJsonNull) {
                                    val addr = area.get("address").asString
                                    if (addr.isNotEmpty()) {
                                        selectedAreaAddress = addr
                                        selectedAreaName = transformAreaName(area.get("name")?.asString ?: "")
                                        break
                                    }
                                }
                            }
                            // The inner break leaves only the area loop, so this check is needed
                            // to stop scanning the remaining provinces.
                            if (selectedAreaAddress != null) break
                        }
                    }
                }

                // Restores the label that was replaced with the loading text. An empty label means
                // no area was found.
                withContext(Dispatchers.Main) {
                    // 恢复UI：显示已选择的地区名称
                    if (selectedAreaName != null) {
                        binding.tvSelectedArea.text = selectedAreaName
                        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
                    } else {
                        binding.tvSelectedArea.text = ""
                        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
                    }
                    binding.layoutSelectArea.isClickable = true
                    binding.layoutSelectArea.isEnabled = true
                }
            } catch (e: Exception) {
                // Network or parse errors reset the label to the choose-area prompt and leave
                // cachedAreas as it was.
                withContext(Dispatchers.Main) {
                    binding.tvSelectedArea.text = "选择地区"
                    binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
                }
            }
        }
    }

    /**
     * The on-demand loader for taps made when no cache exists. Unlike preloadAreas, it reports
     * errors and opens AreaActivity on success, but it does not pick a default area.
     */
    private fun loadAreasAndShow() {
        // 如果已在加载中，跳过
        if (isLoadingAreas) return
        // Cleared in the finally block, so the flag is also released after errors and after
        // cancellation.
        isLoadingAreas = true

        scope.launch {
            try {
                val username = prefs.getString("current_user", "") ?: ""
                val urlString =
                    if (selectedType == "1") "https://manager.vpnhost.example/client/areas?type=1&user=" + URLEncoder.encode(username, "UTF-8")
                    else "https://manager.vpnhost.example/client/areas?type=3"

                val response = withContext(Dispatchers.IO) {
                    val url = URL(urlString)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000
                    try {
                        BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                    } finally {
                        conn.disconnect()
                    }
                }

                val json = Gson().fromJson(response, JsonObject::class.java)
                val status = json.get("status").asInt
                if (status == 200) {
                    cachedAreas = json.getAsJsonArray("data")

                    // The picker is launched only after cachedAreas has been set, so AreaActivity
                    // gets the list that was just loaded.
                    withContext(Dispatchers.Main) {
                        // 恢复UI
                        if (selectedAreaName != null) {
                            binding.tvSelectedArea.text = selectedAreaName
                            binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
                        } else {
                            binding.tvSelectedArea.text = ""
                            binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
                        }

                        val currentUser = prefs.getString("current_user", "") ?: ""
                        val intent = AreaActivity.createIntent(this@ConnectionActivity, selectedType, currentUser, cachedAreas)
                        areaSelectionLauncher.launch(intent)
                    }
                } else {
                    // A non-200 reply must carry an "info" string. If it does not, the catch below
                    // shows the exception message instead.
                    val info = json.get("info").asString
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@ConnectionActivity, "加载失败: $info", Toast.LENGTH_SHORT).show()
                        // 恢复UI
                        binding.tvSelectedArea.text = selectedAreaName ?: ""
                        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ConnectionActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    // 恢复UI
                    binding.tvSelectedArea.text = selectedAreaName ?: ""
                    binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
                }
            } finally {
                // Runs on the main dispatcher of the scope, the same thread that reads the flag in
                // the click handler.
                isLoadingAreas = false
            }
        }
    }

    /**
     * Sets the connecting state and writes the connection parameters to the default preferences.
     * It then either asks for VPN consent or starts the service directly.
     */
    private fun connectVPN() {
        try {
            writeLog(">>> connectVPN() 开始")

            // 更新UI
            binding.tvConnectionStatus.text = "连接中..."
            binding.tvConnectionStatus.setTextColor(getColor(R.color.disconnected))
            binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot)
            binding.tvIpInfo.text = "获取地理位置中..."
            binding.tvIpInfo.setTextColor(getColor(R.color.disconnected))
            binding.tvIpInfo.visibility = View.VISIBLE
            // userDisconnected is cleared so that a failure during this attempt is reported as a
            // failed connection instead of a user disconnect.
            userDisconnected = false

            // 开始连接流程
            isConnecting = true
            isCancelling = false
            binding.btnConnect.text = "连接中..."

            // 开始呼吸动画
            val breatheAnim = AnimationUtils.loadAnimation(this, R.anim.breathe)
            binding.logoImage.startAnimation(breatheAnim)

            // Next, the step is reset to 0 and the error is cleared, so the listener does not show
            // a stale label or error left over from an earlier attempt.
            writeLog(">>> 连接开始 isConnecting=$isConnecting 按钮保持 enabled")

            // 重置连接状态为初始步骤
            setIntPrefValue(0, OscPrefKey.CONNECTION_STEP, vpnPrefs)
            // 清除之前的错误消息
            setStringPrefValue("", OscPrefKey.ERROR_MESSAGE, vpnPrefs)

            // 写入 SharedPreferences
            vpnPrefs.edit().apply {
                // The host, the login copied from login_prefs, the port and the auth protocol are
                // stored before the service is started, so they are in the in-memory preferences
                // by the time the connect intent is sent.
                putString("HOME_HOSTNAME", selectedAreaAddress)
                putString("HOME_USERNAME", prefs.getString("current_user", ""))
                putString("HOME_PASSWORD", prefs.getString("current_pass", ""))
                putString("SSL_PORT", "4432")
                putStringSet("PPP_AUTH_PROTOCOLS", setOf("MSCHAPv2"))
                apply()
            }

            // 请求 VPN 权限
            val intent = VpnService.prepare(this)
            // VpnService.prepare returns null when consent was already given. Otherwise, its
            // intent opens the system consent screen, whose result arrives in
            // vpnPreparationLauncher.
            if (intent != null) {
                writeLog(">>> 需要 VPN 权限")
                vpnPreparationLauncher.launch(intent)
            } else {
                writeLog(">>> 不需要 VPN 权限，直接启动")
                startVpnService()
            }
        } catch (e: Exception) {
            // Any exception is logged and shown as a long toast. The flags and animation set above
            // are not reset here.
            writeLog(">>> connectVPN() 异常: ${e.message}")
            Toast.makeText(this, "连接异常: ${e.message}", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    /**
     * On Android O and later, the service must be started with startForegroundService, and the
     * service then has to call startForeground within the system time limit.
     */
    private fun startVpnService() {
        val intent = Intent(this, SstpVpnService::class.java)
            .setAction(SstpVpnService.ACTION_VPN_CONNECT)

        // Before O, a plain startService is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * When connected, area selection is disabled so the host cannot change under a live tunnel.
     * When not connected, this delegates to resetConnectionUI.
     */
    private fun updateConnectionUI() {
        binding.logoImage.clearAnimation()
        if (isConnected) {
            binding.btnConnect.text = "断开连接"
            binding.btnConnect.setBackgroundResource(R.drawable.bg_connected_button_new)
            binding.tvConnectionStatus.text = "已连接"
            binding.tvConnectionStatus.setTextColor(getColor(R.color.connected))
            binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot_connected)
            // The area row is turned back on by resetConnectionUI and cancelConnect.
            binding.layoutSelectArea.isClickable = false
            binding.layoutSelectArea.isEnabled = false
            binding.tvSelectedArea.setTextColor(getColor(R.color.disconnected))
        } else {
            resetConnectionUI()
        }
    }

    /**
     * Returns every view this screen changes to its idle state, including the IP line placeholder
     * and the area row enable flags.
     */
    private fun resetConnectionUI() {
        binding.logoImage.clearAnimation()
        binding.btnConnect.text = "一键换IP"
        binding.btnConnect.setBackgroundResource(R.drawable.bg_connect_button_new)
        binding.tvConnectionStatus.text = "未连接"
        binding.tvConnectionStatus.setTextColor(getColor(R.color.disconnected))
        binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot)
        binding.tvIpInfo.text = "参考IP地址"
        binding.tvIpInfo.setTextColor(getColor(R.color.disconnected))
        binding.tvIpInfo.visibility = View.VISIBLE
        binding.layoutSelectArea.isClickable = true
        binding.layoutSelectArea.isEnabled = true
        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
    }

    /**
     * Called after each successful connection. The result is shown in tvIpInfo, or a failure text
     * if the request fails.
     */
    private fun fetchIpInfo() {
        binding.tvIpInfo.text = "正在获取IP信息..."
        binding.tvIpInfo.visibility = View.VISIBLE

        scope.launch {
            try {
                // 等待2秒让VPN隧道稳定后再调用外部API
                delay(2000)

                // The request runs on IO with 30-second timeouts and the body is decoded as UTF-8;
                // any exception ends in the failure text below.
                val response = withContext(Dispatchers.IO) {
                    val url = URL("https://api.vpnshop.example/api/getip.php")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 30000
                    conn.readTimeout = 30000
                    // Asks for an uncompressed body so that readText gets plain text.
                    conn.setRequestProperty("Accept-Encoding", "identity")
                    conn.setRequestProperty("Accept-Charset", "UTF-8")
                    try {
                        BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use { it.readText() }
                    } finally {
                        conn.disconnect()
                    }
                }

                writeLog("IP Info API Response: $response")

                // Parsing runs on the main thread because parseAndDisplayIpInfo writes views
                // directly.
                withContext(Dispatchers.Main) {
                    parseAndDisplayIpInfo(response)
                }
            } catch (e: Exception) {
                writeLog("获取IP信息失败: ${e.message}")
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    binding.tvIpInfo.text = "获取IP失败"
                    binding.tvIpInfo.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Turns the IP service reply into one line, "IP: <ip> | <location>". JSON replies are read by
     * field names, other text is scanned line by line, and short raw text is the last fallback.
     */
    private fun parseAndDisplayIpInfo(response: String) {
        try {
            val trimmedResponse = response.trim()

            // 空响应处理
            if (trimmedResponse.isEmpty()) {
                binding.tvIpInfo.text = "IP信息为空"
                binding.tvIpInfo.visibility = View.VISIBLE
                return
            }

            // 尝试解析JSON
            val displayText = if (trimmedResponse.startsWith("{") || trimmedResponse.startsWith("[")) {
                // A reply starting with "[" also comes here. Parsing it as a JsonObject throws,
                // and the catch then shows the raw text if it is shorter than 100 characters.
                val json = Gson().fromJson(trimmedResponse, JsonObject::class.java)
                // 尝试多种字段名格式
                val ip = json.get("ip")?.asString
                    ?: json.get("data")?.asJsonObject?.get("ip")?.asString
                    ?: ""
                // Four sources are tried in order: top-level "location", top-level "addr", then
                // both keys under "data". If all are empty, the next step builds the location from
                // country, province and city.
                val location = json.get("location")?.asString
                    ?: json.get("addr")?.asString
                    ?: json.get("data")?.asJsonObject?.get("location")?.asString
                    ?: json.get("data")?.asJsonObject?.get("addr")?.asString
                    ?: ""
                // 也尝试拼接国家省市信息
                val country = json.get("country")?.asString ?: ""
                val province = json.get("province")?.asString ?: ""
                val city = json.get("city")?.asString ?: ""

                if (ip.isNotEmpty()) {
                    // Empty parts are dropped. For example, country "CN", an empty province and
                    // city "X" give "IP: <ip> | CN X". With no location at all, the " | " part is
                    // left out.
                    val loc = location.ifEmpty { listOf(country, province, city).filter { it.isNotEmpty() }.joinToString(" ") }
                    "IP: $ip${if (loc.isNotEmpty()) " | $loc" else ""}"
                } else {
                    "IP信息解析失败"
                }
            } else {
                // 不是JSON，尝试提取有用信息
                val lines = trimmedResponse.split("\n")
                // Only the first matching line fills each value. A line containing "ip" is always
                // taken as the IP line, even if it also contains a location keyword.
                var foundIp = ""
                var foundLocation = ""
                for (line in lines) {
                    val lowerLine = line.lowercase()
                    if (lowerLine.contains("ip") && foundIp.isEmpty()) {
                        // Every case-insensitive "ip" followed by optional colons and spaces is
                        // removed. For example, "IP: x" becomes "x".
                        foundIp = line.replace(Regex("(?i)ip[：:]*\\s*"), "").trim()
                    } else if ((lowerLine.contains("地址") || lowerLine.contains("location") || lowerLine.contains("addr")) && foundLocation.isEmpty()) {
                        foundLocation = line.replace(Regex("(?i)(地址|location|addr)[：:]*\\s*"), "").trim()
                    }
                }
                // Without an IP, raw text under 100 characters is shown as is; longer text gets a
                // generic success label.
                if (foundIp.isNotEmpty()) {
                    "IP: $foundIp${if (foundLocation.isNotEmpty()) " | $foundLocation" else ""}"
                } else {
                    // 如果实在解析不出，较短时直接显示原文
                    if (trimmedResponse.length < 100) {
                        trimmedResponse
                    } else {
                        "IP信息获取成功"
                    }
                }
            }

            binding.tvIpInfo.text = displayText
            binding.tvIpInfo.setTextColor(getColor(R.color.primary))
            binding.tvIpInfo.visibility = View.VISIBLE
        } catch (e: Exception) {
            // Parse errors such as wrong field types end here. The same 100-character rule decides
            // between the raw text and a failure label.
            writeLog("解析IP信息失败: ${e.message}")
            // 解析失败时，原始返回的文本较短则直接显示
            val displayText = response.trim()
            if (displayText.length < 100) {
                binding.tvIpInfo.text = displayText
            } else {
                binding.tvIpInfo.text = "IP信息解析失败"
            }
            binding.tvIpInfo.visibility = View.VISIBLE
        }
    }

    /**
     * Appends a timestamped line to logs/connection_log.txt in the cache directory, creating the
     * folder if needed. The write is synchronous on the calling thread, and any I/O error is only
     * printed, so the caller never fails because of logging.
     */
    private fun writeLog(message: String) {
        try {
            val logDir = File(cacheDir, "logs")
            if (!logDir.exists()) {
                logDir.mkdirs()
            }

            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(Date())
            val logFile = File(logDir, "connection_log.txt")
            // appendText opens and closes the file on each call, so every line is flushed as soon
            // as it is written.
            logFile.appendText("[$timestamp] $message\n")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Tears down the two things that outlive views: the preference listener and the coroutine
     * scope.
     */
    override fun onDestroy() {
        super.onDestroy()
        writeLog("Activity onDestroy")
        // After this, ROOT_STATE changes no longer reach this activity, so no callback touches the
        // views of a destroyed activity.
        vpnPrefs.unregisterOnSharedPreferenceChangeListener(connectionListener)
        // Cancelling the scope stops pending area loads and the IP request, including the 2-second
        // delay, before they can write to the binding.
        scope.cancel()
    }
}
