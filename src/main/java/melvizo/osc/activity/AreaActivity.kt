/*
 * Shows a two-level list of provinces and their areas, taken either from JSON text in the starting
 * intent or from a server request, and returns the tapped area's address and name as the activity
 * result. The adapter reads provinces on every call, so replacing that array and calling
 * notifyDataSetChanged is the only way the list refreshes. Once a list is shown, every area with
 * an address gets a TCP connect probe on an IO thread. Each result is stored in pings by address
 * and redraws the list; until then the row shows a placeholder.
 */
package melvizo.osc.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import melvizo.osc.databinding.ActivityAreaBinding
import melvizo.osc.databinding.ItemAreaChildBinding
import melvizo.osc.databinding.ItemAreaParentBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder

/** Lists the provinces and their areas with each area's latency; a tap returns that area. */
class AreaActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAreaBinding
    /**
     * Main dispatcher, so code after each withContext touches views and pings on the UI thread.
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Expected shape: an array of objects with name and an areas array, whose objects have name
     * and address. The adapter reads it by position.
     */
    private var provinces = JsonArray()
    /**
     * Latency text keyed by area address. It is written only on the main thread after a probe
     * returns, so it needs no lock; areas that share an address share an entry.
     */
    private val pings = HashMap<String, String>()
    private val adapter = AreaAdapter()

    companion object {
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_USERNAME = "extra_username"
        private const val EXTRA_AREAS = "extra_areas"
        // The SSTP port that ConnectionActivity connects to
        private const val SSTP_PORT = 4432

        // Passing null areas makes onCreate fetch the list; otherwise the array travels as its
        // JSON text and is parsed back there.
        fun createIntent(context: Context, type: String, username: String, areas: JsonArray?): Intent =
            Intent(context, AreaActivity::class.java)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_USERNAME, username)
                .putExtra(EXTRA_AREAS, areas?.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAreaBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.expandableListView.setAdapter(adapter)
        binding.expandableListView.setOnChildClickListener { _, _, group, child, _ ->
            val area = areaAt(group, child)
            // A missing address or name field puts a null extra; returning true marks the click as
            // handled.
            setResult(RESULT_OK, Intent()
                .putExtra("result_area_address", area.get("address")?.asString)
                .putExtra("result_area_name", area.get("name")?.asString))
            finish()
            true
        }

        val areas = intent.getStringExtra(EXTRA_AREAS)
        if (areas != null) showAreas(Gson().fromJson(areas, JsonArray::class.java)) else loadAreas()
    }

    private fun loadAreas() {
        // Without the extra the request falls back to type 3. Only type 1 sends the username,
        // URL-encoded so spaces or symbols stay one query value.
        val type = intent.getStringExtra(EXTRA_TYPE) ?: "3"
        val username = intent.getStringExtra(EXTRA_USERNAME) ?: ""
        scope.launch {
            try {
                val urlString =
                    if (type == "1") "https://manager.vpnhost.example/client/areas?type=1&user=" + URLEncoder.encode(username, "UTF-8")
                    else "https://manager.vpnhost.example/client/areas?type=3"
                // Only the blocking read leaves the main thread; parsing and toasts run back on
                // it.
                val response = withContext(Dispatchers.IO) { URL(urlString).readText() }
                val json = Gson().fromJson(response, JsonObject::class.java)
                // A reply without status or info fails inside asInt or asString and lands in the
                // catch below as a load error.
                if (json.get("status").asInt == 200) {
                    showAreas(json.getAsJsonArray("data"))
                } else {
                    Toast.makeText(this@AreaActivity, "加载失败: ${json.get("info").asString}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // After onDestroy cancels the scope, withContext throws CancellationException,
                // which this catch would also take. ensureActive rethrows it, so no toast is shown
                // for a destroyed activity.
                ensureActive()
                Toast.makeText(this@AreaActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showAreas(areas: JsonArray) {
        provinces = areas
        // Notified before expanding, so the list already knows the new group count when
        // expandGroup is called.
        adapter.notifyDataSetChanged()
        for (group in 0 until adapter.groupCount) {
            binding.expandableListView.expandGroup(group)
            for (child in 0 until adapter.getChildrenCount(group)) {
                // Areas without an address are never probed and keep the placeholder text.
                val address = areaAt(group, child).get("address")?.asString ?: continue
                // One coroutine per area, so the probes run at once on IO and finish in any order;
                // each result refreshes the whole list.
                scope.launch {
                    pings[address] = withContext(Dispatchers.IO) { ping(address) }
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /** The time to open a TCP connection to the area's SSTP port, from this device. */
    private fun ping(address: String): String = try {
        val start = System.nanoTime()
        // The 3000 ms limit bounds a dead host. The host name is resolved inside the timed span,
        // and any failure, name lookup included, yields the timeout text. Example: 42,000,000 ns
        // elapsed becomes 42ms.
        Socket().use { it.connect(InetSocketAddress(address, SSTP_PORT), 3000) }
        "${(System.nanoTime() - start) / 1_000_000}ms"
    } catch (e: Exception) {
        "超时"
    }

    private fun areasOf(group: Int): JsonArray =
        provinces.get(group).asJsonObject.getAsJsonArray("areas") ?: JsonArray()

    private fun areaAt(group: Int, child: Int): JsonObject = areasOf(group).get(child).asJsonObject

    private inner class AreaAdapter : BaseExpandableListAdapter() {
        override fun getGroupCount() = provinces.size()
        override fun getChildrenCount(group: Int) = areasOf(group).size()
        override fun getGroup(group: Int): Any = provinces.get(group)
        override fun getChild(group: Int, child: Int): Any = areaAt(group, child)
        /**
         * Ids are only positions, and hasStableIds is false, because showAreas replaces the whole
         * list.
         */
        override fun getGroupId(group: Int) = group.toLong()
        override fun getChildId(group: Int, child: Int) = child.toLong()
        override fun hasStableIds() = false
        override fun isChildSelectable(group: Int, child: Int) = true

        override fun getGroupView(group: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            val item = if (convertView == null) ItemAreaParentBinding.inflate(layoutInflater, parent, false)
            else ItemAreaParentBinding.bind(convertView)
            item.tvProvinceName.text = provinces.get(group).asJsonObject.get("name")?.asString ?: ""
            item.ivExpand.rotation = if (isExpanded) 90f else 0f
            return item.root
        }

        override fun getChildView(group: Int, child: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            val item = if (convertView == null) ItemAreaChildBinding.inflate(layoutInflater, parent, false)
            else ItemAreaChildBinding.bind(convertView)
            val area = areaAt(group, child)
            item.tvAreaName.text = area.get("name")?.asString ?: ""
            // The placeholder stays until that address's probe stores a result.
            item.tvPing.text = pings[area.get("address")?.asString] ?: "测速中..."
            return item.root
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops the load and pending probes. A probe already blocked in connect runs to
        // its timeout, but its coroutine resumes cancelled and stores nothing.
        scope.cancel()
    }
}
