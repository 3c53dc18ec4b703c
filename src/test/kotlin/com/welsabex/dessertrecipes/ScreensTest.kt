/*
 * Opens the secondary screens one at a time under Robolectric against the stub content server,
 * checking what each shows and what it opens. Every test boots a fresh server and AppHost as a
 * premium user, so ads appear only when a test sets premiumuser back to 0. open() builds a screen
 * from string extras and waits until its progress bar is gone or hidden before any assertion runs.
 * Started screens are read from the application's intent queue with nextStarted().
 */
package com.welsabex.dessertrecipes

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.welsabex.dessertrecipes.host.AppHost
import com.welsabex.dessertrecipes.stubs.ContentServer
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    lateinit var server: ContentServer
    /**
     * A getter, so it reads the url of the server booted for the current test, not one fixed when
     * the class is built.
     */
    val base get() = server.url + "hbrecipes/commoncodes/"

    @Before
    fun boot() {
        server = serve()
        AppHost.boot(server, deviceId = "device9")
        prefs().edit().putInt("premiumuser", 1).commit()
    }

    @After
    fun stop() = server.stop()

    /**
     * Reified so the function can build both the intent and the controller for the requested
     * class. Each pair becomes one string extra.
     */
    inline fun <reified T : ScreenActivity> open(vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        val screen = Robolectric.buildActivity(T::class.java, intent).setup().get()
        // findViewVisible returns null when the screen has no progressBar, so the != true check
        // also ends the wait for screens without one.
        AppHost.idleUntil { findViewVisible(screen, R.id.progressBar) != true }
        return screen
    }

    /**
     * null when no view has this id; otherwise true or false depending on visibility.
     */
    fun findViewVisible(screen: ScreenActivity, id: Int) = screen.findViewById<View>(id)?.let { it.visibility == View.VISIBLE }

    fun text(screen: ScreenActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun gridShowsTheRecipesOfItsUrl() {
        // cat2 holds only Test Mousse, and the toolbar takes its title from pageTitle.
        val grid = open<GridActivity>("url" to base + "categorygrid.php?category=cat2&lang=", "pageTitle" to "Cat Two")
        assertEquals(listOf("Test Mousse"), grid.itemList.map { it.ptitle })
        assertEquals("Cat Two", grid.findViewById<Toolbar>(R.id.toolbar).title)
        grid.findViewById<RecyclerView>(R.id.gridlist).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(DetailActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun gridWithUnreachableServerStaysEmptyAndSaysNoNetwork() {
        // Stopped before opening, so the fetch fails and the grid stays empty with no_network
        // shown.
        server.stop()
        val grid = open<GridActivity>("url" to base + "notification.php?lang=", "pageTitle" to "x")
        assertTrue(grid.itemList.isEmpty())
        assertTrue(texts(grid.window.decorView).contains(string(R.string.no_network)))
    }

    @Test
    fun detailShowsTheRecipeOrNoResult() {
        // pageTitle is empty here, so the toolbar must take the recipe name from the loaded data.
        val detail = open<DetailActivity>("url" to base + "searchdetails4.php?id=7&lang=", "id" to "7", "pageTitle" to "")
        assertEquals("Test Tart", text(detail, R.id.recipenameTextview))
        assertEquals("Test Tart", detail.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("9 min", text(detail, R.id.durationTextview))
        assertEquals("Bake it.", text(detail, R.id.directionsTextview))
        // id 404 matches no test recipe, so the name field shows no_result.
        val unknown = open<DetailActivity>("url" to base + "searchdetails4.php?id=404&lang=", "id" to "404", "pageTitle" to "")
        assertEquals(string(R.string.no_result), text(unknown, R.id.recipenameTextview))
    }

    @Test
    fun myRecipeDetailShowsTheUsersRecipe() {
        val mine = open<MyRecipeDetailActivity>("url" to base + "myrecipedetail2.php?id=u9", "id" to "u9", "pageTitle" to "Pia's Pudding", "frompage" to "home")
        assertEquals("Pia's Pudding", text(mine, R.id.recipenameTextview))
        assertEquals("Stir it.", text(mine, R.id.directionsTextview))
    }

    @Test
    fun videoPreviewShowsStoryAndPlaysItsVideo() {
        // The shadow VideoView exposes the uri that was set on it, and the check compares it with
        // storyurl.
        val video = open<VideoPreviewActivity>("storyurl" to "https://img.test/v1.mp4", "storyimgurl" to "https://img.test/v1.jpg",
            "auther" to "Vera", "autherimg" to "https://img.test/a.jpg", "storytitle" to "Video One")
        assertEquals("Video One", text(video, R.id.storytitleTextview))
        assertEquals("Vera", text(video, R.id.authernameTextview))
        assertEquals("https://img.test/v1.mp4", shadowOf(video.findViewById<VideoView>(R.id.playerview)).videoURIString)
    }

    @Test
    fun userProfileListsOwnRecipesAndTapOpensDetail() {
        // displayname is read from preferences for both the title and the name field.
        prefs().edit().putString("displayname", "Pia").commit()
        val profile = open<UserProfileActivity>()
        assertEquals("Pia", text(profile, R.id.nameTextview))
        assertEquals(listOf("Pia's Pudding"), profile.itemList.map { it.recipename })
        profile.findViewById<RecyclerView>(R.id.myrecipeslist).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = nextStarted()!!
        assertEquals(MyRecipeDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(base + "myrecipedetail2.php?id=u9", detail.getStringExtra("url"))
        // Opening the recipe also finishes the profile screen.
        assertTrue(profile.isFinishing)
    }

    @Test
    fun adBeforeOwnRecipeClosesItsWaitScreenWithTheProfile() {
        // Free user, so the grid adapter shows an interstitial before it opens the recipe.
        prefs().edit().putInt("premiumuser", 0).commit()
        val profile = open<UserProfileActivity>()
        val list = profile.findViewById<RecyclerView>(R.id.myrecipeslist)
        (list.adapter as RecyclerMyRecipesGridAdapter).mInterstitialAd = object : InterstitialAd() {
            // Keeps the callback that the adapter installs, so show() can fire it later.
            var callback: FullScreenContentCallback? = null
            override fun show(activity: Activity) {
                // Posted rather than called directly, so both callbacks run only when the main
                // looper is idled below, after the click has returned.
                Handler(Looper.getMainLooper()).post { callback!!.onAdShowedFullScreenContent(); callback!!.onAdDismissedFullScreenContent() }
            }
            override fun getFullScreenContentCallback() = callback
            override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) { this.callback = callback }
        }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MyRecipeDetailActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(profile.isFinishing)
        // The wait dialog shown for the ad must close along with the profile screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun purchaseGrantsNothingWhenBillingIsUnavailable() {
        prefs().edit().putInt("premiumuser", 0).commit()
        // Billing is unavailable, so the screen shows connection_error, disables the buy button
        // and leaves premiumuser at 0.
        val purchase = open<PurchaseActivity>()
        AppHost.idleUntil { text(purchase, R.id.msgTextview) == string(R.string.connection_error) }
        assertEquals(string(R.string.connection_error), text(purchase, R.id.msgTextview))
        assertFalse(purchase.findViewById<Button>(R.id.premiumButton).isEnabled)
        assertEquals(0, prefs().getInt("premiumuser", -1))
    }

    @Test
    fun plainScreensOpenWithTitleAndClose() {
        // All six screens are built before the loop. Each title resource must land on the screen's
        // toolbar.
        val screens = listOf(open<SettingsActivity>() to R.string.settings, open<SearchActivity>() to R.string.search_for_recipes,
            open<VideosActivity>() to R.string.videos, open<FavoritesActivity>() to R.string.favorites,
            open<ShoppinglistActivity>() to R.string.shopping_list, open<RecipeStoreActivity>() to R.string.recipe_finder)
        for ((screen, title) in screens) {
            val toolbar = screen.findViewById<Toolbar>(R.id.toolbar)
            assertEquals(string(title), toolbar.title)
            (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
            // The first ImageButton in the toolbar is its navigation button, and clicking it must
            // finish the screen.
            assertTrue(screen.isFinishing)
        }
    }
}
