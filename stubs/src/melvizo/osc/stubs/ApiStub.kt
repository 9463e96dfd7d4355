package melvizo.osc.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the login, area and IP APIs, which can't be reached here: one HTTPS server on port
 * 443 of this machine (stubs/hosts points their host names at it), answering from accounts.json
 * and areas.json with the stub certificate of stub.p12.
 */
object ApiStub {
    private val dir = File(System.getProperty("stubs.dir", "stubs"))
    private const val PASSWORD = "stubpass"
    private var server: HttpsServer? = null

    fun read(name: String): JsonObject = Gson().fromJson(File(dir, name).readText(), JsonObject::class.java)

    fun sslContext(): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(dir, "stub.p12").inputStream().use { keyStore.load(it, PASSWORD.toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    @Synchronized
    fun start() {
        if (server != null) return
        val https = HttpsServer.create(InetSocketAddress(443), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.createContext("/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val answer = when (exchange.requestURI.path) {
                "/api/clientCheck" -> login(query["user"] ?: "", query["passwd"] ?: "")
                "/client/areas" -> areas(query["type"], query["user"] ?: "")
                "/api/getip.php" -> JsonObject().apply {
                    addProperty("ip", exchange.remoteAddress.address.hostAddress)
                    addProperty("location", "本机")
                }
                else -> null
            }
            val bytes = (answer ?: "").toString().toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        https.start()
        server = https
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun status(status: Int, info: String) = JsonObject().apply {
        addProperty("status", status)
        addProperty("info", info)
    }

    private fun login(user: String, password: String): JsonObject {
        val account = read("accounts.json").getAsJsonObject(user) ?: return status(404, "账号不存在")
        if (account.get("disabled")?.asBoolean == true) return status(401, "账号已停用")
        if (account.get("password").asString != password) return status(403, "密码错误")
        return status(200, "登录成功").apply {
            add("data", JsonObject().apply {
                add("conn_max", account.get("conn_max"))
                add("end_time", account.get("end_time"))
            })
        }
    }

    private fun areas(type: String?, user: String): JsonObject {
        val areas = read("areas.json")
        val lines: JsonArray = (if (type == "1") areas.getAsJsonObject("static").getAsJsonArray(user)
        else areas.getAsJsonArray("dynamic")) ?: return status(403, "该账号没有静态线路")
        return status(200, "").apply { add("data", lines) }
    }
}
