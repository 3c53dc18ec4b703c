/*
 * Shared helpers for the Robolectric tests. serve() starts a stub content server on a temp file of
 * recipes. The remaining helpers reach the app's preferences through AppHost, collect the texts in
 * a view tree, pop started intents and resolve string resources.
 */
package com.welsabex.dessertrecipes

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welsabex.dessertrecipes.host.AppHost
import com.welsabex.dessertrecipes.stubs.ContentServer
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tests' own recipes, served by the content-server stand-in. */
const val TEST_DATA = """{
  "banners": [{"img": "https://img.test/b.jpg", "idstring": "b1", "title": "Test Banner", "region": ""}],
  "categories": [
    {"key": "cat1", "title": "Cat One", "image": "https://img.test/1.jpg"},
    {"key": "cat2", "title": "Cat Two", "image": "https://img.test/2.jpg"},
    {"key": "cat3", "title": "Cat Three", "image": "https://img.test/3.jpg"},
    {"key": "cat4", "title": "Cat Four", "image": "https://img.test/4.jpg"},
    {"key": "cat5", "title": "Cat Five", "image": "https://img.test/5.jpg"}],
  "recipes": [
    {"id": "7", "title": "Test Tart", "image": "https://img.test/7.jpg", "duration": "9 min", "category": "cat1", "featured": true, "added": "2026-01-01", "directions": "Bake it."},
    {"id": "8", "title": "Test Mousse", "image": "https://img.test/8.jpg", "duration": "5 min", "category": "cat2", "added": "2026-02-01", "directions": "Whip it."}],
  "stories": [
    {"kind": "video", "storyurl": "https://img.test/v1.mp4", "storyimgurl": "https://img.test/v1.jpg", "storytitle": "Video One", "storydesc": "d", "auther": "Vera", "autherimg": "https://img.test/a.jpg"},
    {"kind": "kitchen", "storyurl": "https://img.test/k1.mp4", "storyimgurl": "https://img.test/k1.jpg", "storytitle": "Kitchen One", "storydesc": "d", "auther": "Kai", "autherimg": "https://img.test/a.jpg"},
    {"kind": "kitchen", "storyurl": "https://img.test/k2.mp4", "storyimgurl": "https://img.test/k2.jpg", "storytitle": "Kitchen Two", "storydesc": "d", "auther": "Kai", "autherimg": "https://img.test/a.jpg"}],
  "userphotos": [{"recipeid": "7", "imageurl": "https://img.test/p7.jpg", "username": "Pia", "userphoto": "https://img.test/pia.jpg"}],
  "userrecipes": [{"id": "u9", "name": "Pia's Pudding", "username": "Pia", "userid": "device9", "photourl": "https://img.test/pia.jpg",
    "imageurl": "https://img.test/u9.jpg", "duration": "3 min", "directions": "Stir it."}]
}"""

fun serve(data: String = TEST_DATA): ContentServer {
    val file = File.createTempFile("recipes", ".json")
    file.deleteOnExit()
    file.writeText(data)
    return ContentServer(file).start()
}

/**
 * Preferences reached through AppHost. Tests write flags such as premiumuser here before starting
 * a screen.
 */
fun prefs() = AppHost.prefs()

/** Every text that a view tree shows. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Removes and returns the next queued started intent, or null when none is left, so each call
 * consumes one intent.
 */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/**
 * Resolves a string resource in the test application, so tests can compare it with on-screen text.
 */
fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)
