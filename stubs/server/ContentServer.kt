// Stand-in for the app's content server (pref contentServer), which can't be reached here. A small HTTP server
// on a loopback port that answers each endpoint the app calls from a recipe data file, computed per request
// (lang, region, category, id, userid). Every array ends with one extra entry, as the app's loops skip the last.
package com.welsabex.dessertrecipes.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class ContentServer(private val dataFile: File) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL for the pref contentServer. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): ContentServer {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = try {
            respond(exchange.requestURI.path.substringAfterLast('/'), query, JSONObject(dataFile.readText()))
        } catch (e: Exception) {
            null
        }
        val bytes = (body?.toString() ?: "unknown request").toByteArray()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun respond(endpoint: String, q: Map<String, String>, data: JSONObject): JSONObject? {
        val lang = q["lang"].orEmpty().ifEmpty { "en" }
        val recipes = objects(data, "recipes").filter { it.optString("lang", "en") == lang }
        return when (endpoint) {
            "newcategories5.php" -> {
                val banners = objects(data, "banners")
                val banner = banners.firstOrNull { it.optString("region") == q["region"].orEmpty() } ?: banners.first()
                JSONObject()
                    .put("data", list(objects(data, "categories").filter { it.optString("lang", "en") == lang }) {
                        JSONObject().put("source", it["image"]).put("qsource", it["key"]).put("lang", it["title"])
                    })
                    .put("banner", list(listOf(banner)) { JSONObject().put("img", it["img"]).put("idstring", it["idstring"]).put("title", it["title"]) })
                    .put("personaldata", list(recipes, ::personal))
            }
            "storyviewdata.php" -> {
                val stories = objects(data, "stories")
                JSONObject()
                    .put("videofeed", list(stories.filter { it["kind"] == "video" }, ::story))
                    .put("kitchenstories", list(stories.filter { it["kind"] == "kitchen" }, ::story))
                    .put("userphotos", list(objects(data, "userphotos")) { it })
                    .put("userrecipes", list(objects(data, "userrecipes")) {
                        JSONObject().put("id", it["id"]).put("name", it["name"]).put("username", it["username"])
                            .put("photourl", it["photourl"]).put("imageurl", it["imageurl"])
                    })
            }
            "notification.php" -> JSONObject().put("data", list(recipes.filter { it.optBoolean("featured") }, ::personal))
            "newarrivals2.php" -> JSONObject().put("data", list(recipes.sortedByDescending { it.optString("added") }, ::personal))
            "recommendgrid3.php" -> JSONObject().put("data", list(recipes, ::personal))
            "categorygrid.php" -> JSONObject().put("data", list(recipes.filter { it["category"] == q["category"] }, ::personal))
            "searchdetails4.php" -> JSONObject().put("data", list(recipes.filter { it["id"] == q["id"] }, ::detail))
            "myrecipedetail2.php" -> JSONObject().put("data", list(objects(data, "userrecipes").filter { it["id"] == q["id"] }) {
                detail(JSONObject().put("image", it["imageurl"]).put("id", it["id"]).put("title", it["name"])
                    .put("duration", it["duration"]).put("directions", it["directions"]))
            })
            "myrecipes.php" -> JSONObject().put("data", list(objects(data, "userrecipes").filter { it["userid"] == q["userid"] }) {
                JSONObject().put("id", it["id"]).put("recipename", it["name"]).put("imgurl", it["imageurl"])
            })
            else -> null
        }
    }

    private fun objects(data: JSONObject, key: String): List<JSONObject> {
        val array = data.optJSONArray(key) ?: JSONArray()
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    /** The items, then the extra entry that the app's loops skip. */
    private fun list(items: List<JSONObject>, form: (JSONObject) -> JSONObject): JSONArray {
        val array = JSONArray()
        items.forEach { array.put(form(it)) }
        return array.put(JSONObject())
    }

    private fun personal(recipe: JSONObject) = JSONObject().put("source", recipe["image"]).put("qsource", recipe["id"])
        .put("lang", recipe["title"]).put("duration", recipe["duration"])

    private fun detail(recipe: JSONObject) = personal(recipe).put("directions", recipe["directions"])

    private fun story(story: JSONObject) = JSONObject().put("storyurl", story["storyurl"]).put("storyimgurl", story["storyimgurl"])
        .put("storytitle", story["storytitle"]).put("storydesc", story["storydesc"]).put("auther", story["auther"])
        .put("autherimg", story["autherimg"])
}
