package com.welsabex.dessertrecipes

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A screen that the home screen opens: the theme the home screen chose, its layout, and a toolbar with its
 * title and a way back. A screen given its layout and title here opens them itself.
 */
open class ScreenActivity(private val layout: Int = 0, private val titleId: Int = 0) : AppCompatActivity() {

    val prefs by lazy { getSharedPreferences("pref", Context.MODE_PRIVATE) }
    val contentServer: String by lazy { prefs.getString("contentServer", "https://recipes.example/") ?: "https://recipes.example/" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (layout != 0) openScreen(layout, getString(titleId))
    }

    fun openScreen(layout: Int, title: String?) {
        setTheme(prefs.getInt("theme", R.style.AppTheme))
        setContentView(layout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = title
        toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * Reads url off the main thread and hands its "data" array to show, without the last entry, which the
     * server adds after the items. Without an answer show gets nothing and the user is told there is no network.
     */
    fun loadData(url: String, show: (List<JSONObject>) -> Unit) {
        val progressBar = findViewById<View>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        val fetch = lifecycleScope.async(Dispatchers.IO) { homeResult(URL(url)) }
        lifecycleScope.launch(Dispatchers.Main) {
            val items = try {
                val data = JSONObject(fetch.await()!!)["data"] as JSONArray
                (0 until data.length() - 1).map { data.getJSONObject(it) }
            } catch (e: Exception) {
                null
            }
            progressBar.visibility = View.GONE
            if (items == null) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_network), Snackbar.LENGTH_LONG).show()
            } else {
                show(items)
            }
        }
    }
}
