/*
 * Runs the login screen. It restores remembered credentials and the login type from the
 * "login_prefs" preferences, checks the input, and sends a GET request whose JSON reply carries
 * "status" and "info". If the status is 200, it saves the credentials and session data to the same
 * preferences and opens ConnectionActivity with the type. Any other reply or failure shows an
 * error dialog. Requests run in a Main-dispatcher scope that onDestroy cancels.
 */
package melvizo.osc.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import melvizo.osc.R
import melvizo.osc.databinding.ActivityLoginBinding
import melvizo.osc.databinding.DialogErrorBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URL
import java.net.URLEncoder

class LoginActivity : AppCompatActivity() {
    lateinit var binding: ActivityLoginBinding
    lateinit var prefs: SharedPreferences
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later logins. The Main
     * dispatcher lets the coroutine body touch the binding directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    companion object {
        const val APP_ID = "YOUR_APP_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // performLogin writes to this same file. It stores "username", "password", "remember" and
        // "type" for restoring the form, plus the session keys "user_info", "current_user" and
        // "current_pass".
        prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        loadSavedCredentials()
        setupLoginButton()
        setupPasswordToggle()
    }

    private fun loadSavedCredentials() {
        val savedUser = prefs.getString("username", "")
        val savedPass = prefs.getString("password", "")
        val savedRemember = prefs.getBoolean("remember", false)
        // getString returns a nullable value, hence the elvis. A missing type reads as "3", which
        // selects dynamic, and only "1" selects static.
        val savedType = prefs.getString("type", "3") ?: "3"

        if (savedRemember) {
            binding.usernameInput.setText(savedUser)
            binding.passwordInput.setText(savedPass)
            binding.rememberCheck.isChecked = true
        }

        // The type is restored even when remember is off, because a successful login always
        // rewrites "type" in its session block.
        if (savedType == "1") {
            binding.radioStatic.isChecked = true
        } else {
            binding.radioDynamic.isChecked = true
        }
    }

    private fun setupLoginButton() {
        binding.loginButton.setOnClickListener {
            // Both fields are trimmed, so whitespace-only input counts as empty. The trimmed
            // password is what gets sent and stored.
            val username = binding.usernameInput.text.toString().trim()
            val password = binding.passwordInput.text.toString().trim()

            if (username.isNotEmpty() && password.isNotEmpty()) {
                // This mapping must stay in step with loadSavedCredentials: dynamic is "3" and
                // anything else is "1".
                val type = if (binding.radioDynamic.isChecked) "3" else "1"
                performLogin(username, password, type)
            } else {
                showErrorDialog("账号密码不能为空")
            }
        }
    }

    private fun setupPasswordToggle() {
        // The toggle state lives only in this closure, so it starts hidden again whenever the
        // activity is recreated.
        var isPasswordVisible = false
        binding.btnTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                binding.passwordInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                binding.btnTogglePassword.setImageResource(R.drawable.ic_visibility_off)
            } else {
                binding.passwordInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                binding.btnTogglePassword.setImageResource(R.drawable.ic_visibility)
            }
            // This places the cursor after the last character once the input type changes. The
            // elvis gives 0 when the text is null.
            binding.passwordInput.setSelection(binding.passwordInput.text?.length ?: 0)
        }
    }

    private fun showErrorDialog(message: String) {
        // Each call inflates a fresh dialog, and its own button dismisses it.
        val dialogBinding = DialogErrorBinding.inflate(LayoutInflater.from(this))
        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .create()

        dialogBinding.dialogMessage.text = message
        dialogBinding.dialogButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun performLogin(user: String, pass: String, type: String) {
        // Disabling the button blocks repeat taps until the finally block re-enables it.
        binding.loginButton.isEnabled = false
        binding.loginButton.text = "登录中..."

        // The button pulses between 100% and 105% scale around its centre. Each 500 ms half
        // reverses, so one grow-and-shrink takes 1 s, and it repeats until clearAnimation.
        val animation = ScaleAnimation(
            1.0f, 1.05f, 1.0f, 1.05f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 500
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }
        binding.loginButton.startAnimation(animation)

        scope.launch {
            // User and password are URL-encoded as UTF-8, so characters such as "&" or spaces
            // cannot split the query. The type and APP_ID are inserted unencoded.
            val url = "https://www.vpnportal.example/api/clientCheck?appid=$APP_ID" +
                "&user=${URLEncoder.encode(user, "UTF-8")}" +
                "&passwd=${URLEncoder.encode(pass, "UTF-8")}&type=$type"
            try {
                val response = withContext(Dispatchers.IO) {
                    // This blocking read runs on the IO pool, and the coroutine resumes on Main
                    // afterwards.
                    URL(url).readText()
                }

                // Malformed JSON, or a missing "status" or "info" field, throws here and lands in
                // the generic catch branch.
                val json = Gson().fromJson(response, JsonObject::class.java)
                val status = json.get("status").asInt
                val info = json.get("info").asString

                // The animation is stopped and the label reset before branching, so every status
                // outcome leaves the button restored.
                binding.loginButton.clearAnimation()
                binding.loginButton.text = "登 录"

                when (status) {
                    200 -> {
                        if (binding.rememberCheck.isChecked) {
                            prefs.edit().apply {
                                putString("username", user)
                                putString("password", pass)
                                putBoolean("remember", true)
                                putString("type", type)
                            }.apply()
                        } else {
                            // With remember unchecked, all saved form values are cleared, but
                            // "type" is written again just below.
                            prefs.edit().remove("username").remove("password").remove("remember").remove("type").apply()
                        }
                        val data = json.getAsJsonObject("data")
                        prefs.edit().apply {
                            putString("user_info", data.toString())
                            putString("current_user", user)
                            putString("current_pass", pass)
                            putString("type", type)
                        }.apply()

                        // 登录成功跳转
                        val intent = Intent(this@LoginActivity, ConnectionActivity::class.java)
                        intent.putExtra(ConnectionActivity.EXTRA_TYPE, type)
                        startActivity(intent)
                        // Finishing removes the login screen, so Back from ConnectionActivity does
                        // not return here.
                        finish()
                    }
                    // These codes come from the JSON "status" field. The server's "info" text is
                    // shown unchanged, while other codes get a prefix.
                    403, 404 -> {
                        showErrorDialog(info)
                    }
                    else -> {
                        showErrorDialog("登录失败: $info")
                    }
                }
            } catch (e: Exception) {
                // 页面已销毁时请求被取消，不再更新界面
                ensureActive()
                binding.loginButton.clearAnimation()
                binding.loginButton.text = "登 录"
                // HTTP error responses make readText throw an IOException too, so they show the
                // network message rather than the server's text.
                showErrorDialog(if (e is IOException) "请检查网络连接" else "登录失败: ${e.message}")
            } finally {
                binding.loginButton.isEnabled = true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here cancels any in-flight login request.
        scope.cancel()
    }
}
