/*
 * Drives HomeActivity under Robolectric against a stub content server loaded with the shared test
 * recipes. It checks the feed, its offline cache, the screen each control opens, and the
 * first-start, rating and notification paths. Each test boots a fresh server and AppHost, then
 * starts the screen through start(), which blocks until both feed lists are filled. Opened screens
 * are read back from the application's queue of started intents through nextStarted(), so each
 * check consumes the intent it inspects. Writing premiumuser to preferences and calling start()
 * again shows the other user's variant of the same screen.
 */
package com.welsabex.dessertrecipes

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welsabex.dessertrecipes.aiassistant.AssistantActivity
import com.welsabex.dessertrecipes.host.AppHost
import com.welsabex.dessertrecipes.stubs.ContentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    lateinit var server: ContentServer

    @Before
    fun boot() {
        server = serve()
        // device9 is also the userid on the only user recipe in the test data, which story5 and
        // the profile screen depend on.
        AppHost.boot(server, deviceId = "device9")
        // Past the first start, with no rating asked, so no dialog covers the screen.
        prefs().edit().putInt("firstinstall", 1).putInt("ratevar", 0).putInt("premiumuser", 1).commit()
    }

    /**
     * Runs after every test, including tests that already stopped the server themselves.
     */
    @After
    fun stop() = server.stop()

    /**
     * setup() drives the activity through creation to a resumed, visible state. The wait then
     * lasts until both itemHomeDataList and itemHomeUserRecipesStoriesList hold data. The result
     * of idleUntil is ignored, so a fetch that never lands shows up only in later assertions.
     */
    fun start(intent: Intent? = null): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        AppHost.idleUntil { home.itemHomeDataList.isNotEmpty() && home.itemHomeUserRecipesStoriesList.isNotEmpty() }
        return home
    }

    /**
     * premiumuser 0 marks a free user, which brings the ad cell and the offer button into any test
     * that calls this before start().
     */
    fun free() = prefs().edit().putInt("premiumuser", 0).commit()

    /**
     * Reads the lang field of each grid entry, in adapter order; in this test data that field
     * holds the category title.
     */
    fun gridTitles(home: HomeActivity) = home.findViewById<RecyclerView>(R.id.recyclerhome).let { grid ->
        (0 until grid.adapter!!.itemCount).map { (grid.adapter as RecyclerHomeAdapter).list[it].lang }
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and the !!
     * then fails the test instead of clicking nothing.
     */
    fun clickItem(home: HomeActivity, list: Int, position: Int) {
        home.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun themeSelectionDarkIsStoredAndApplied() {
        // theme_selection 2 must store DarkTheme in the theme preference and set themeflag to 1.
        prefs().edit().putInt("theme_selection", 2).commit()
        val home = start()
        assertEquals(R.style.DarkTheme, prefs().getInt("theme", 0))
        assertEquals(1, home.themeflag)
    }

    @Test
    fun feedFromServerWithAdCellForFreeUserOnly() {
        free()
        val home = start()
        assertEquals("Test Banner", home.findViewById<TextView>(R.id.textview0).text.toString())
        assertEquals(listOf("Test Tart", "Test Mousse"), home.itemHomePersonalList.map { it.ptitle })
        // For a free user the five categories become six grid entries, with the "-" ad cell at
        // index 4, right after Cat Four.
        assertEquals(listOf("Cat One", "Cat Two", "Cat Three", "Cat Four", "-", "Cat Five"), gridTitles(home))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.containerLinearlayout).visibility)

        prefs().edit().putInt("premiumuser", 1).commit()
        // The new start reads premiumuser 1, so the same five categories appear with no ad cell.
        assertEquals(listOf("Cat One", "Cat Two", "Cat Three", "Cat Four", "Cat Five"), gridTitles(start()))
    }

    @Test
    fun secondStartShowsCachedFeedWhenServerIsDown() {
        // The first start fills the cache that the second start reads.
        start()
        server.stop()
        // Built without start(), because the feed lists may never be refilled with the server
        // down. The banner must already show when setup returns, so it has to come from the cache.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals("Test Banner", home.findViewById<TextView>(R.id.textview0).text.toString())
        // The condition is never true, so this waits out the full timeout and lets the failing
        // fetch finish. Afterward the five cached categories must remain (premium user, so no ad
        // cell) and no no_network text may appear.
        AppHost.idleUntil(1500) { false }
        assertEquals(5, home.itemHomeDataList.size)
        assertFalse(texts(home.window.decorView).contains(string(R.string.no_network)))
    }

    @Test
    fun failedFetchWithoutCacheSaysNoNetwork() {
        server.stop()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // With no cache, the failed fetch must put no_network text on screen and hide the feed
        // container.
        assertTrue(AppHost.idleUntil { texts(home.window.decorView).contains(string(R.string.no_network)) })
        assertEquals(View.GONE, home.findViewById<View>(R.id.containerLinearlayout).visibility)
    }

    @Test
    fun cardsOpenNotificationAndNewArrivalGrids() {
        val home = start()
        // card0 opens the notification grid, titled with the banner's title; card1 opens the
        // new-arrivals grid.
        home.findViewById<View>(R.id.card0).performClick()
        val grid0 = nextStarted()!!
        assertEquals(GridActivity::class.java.name, grid0.component!!.className)
        assertTrue(grid0.getStringExtra("url")!!.contains("/commoncodes/notification.php"))
        assertEquals("Test Banner", grid0.getStringExtra("pageTitle"))
        home.findViewById<View>(R.id.card1).performClick()
        assertTrue(nextStarted()!!.getStringExtra("url")!!.contains("/commoncodes/newarrivals2.php"))
    }

    @Test
    fun interstitialCallbackOpensCardAfterTheAd() {
        val home = start()
        val card1 = home.findViewById<CardView>(R.id.card1)
        // card1 is made unclickable first, so the later check shows that the dismiss callback
        // re-enabled it.
        card1.isClickable = false
        val dialog = Dialog(home)
        // showResultCallback2 yields the interstitial callback. Showing the ad shows the wait
        // dialog. Dismissing the ad closes that dialog and opens the new-arrivals grid that card1
        // leads to.
        val callback = showResultCallback2(home, dialog)
        callback.onAdShowedFullScreenContent()
        assertTrue(dialog.isShowing)
        callback.onAdDismissedFullScreenContent()
        assertTrue(nextStarted()!!.getStringExtra("url")!!.contains("newarrivals2.php"))
        assertTrue(card1.isClickable)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun recommendedItemAndMoreOpenTheirScreens() {
        val home = start()
        // Position 1 of the recommended list is Test Mousse, id 8, and its detail url carries the
        // same id.
        clickItem(home, R.id.reciperecommendRecyclerview, 1)
        val detail = nextStarted()!!
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("8", detail.getStringExtra("id"))
        assertTrue(detail.getStringExtra("url")!!.contains("searchdetails4.php?id=8"))
        home.findViewById<View>(R.id.recommendmoreTextview).performClick()
        // The More link opens a grid under the hbrecipesvideos path.
        assertTrue(nextStarted()!!.getStringExtra("url")!!.contains("hbrecipesvideos/recommendgrid3.php"))
    }

    @Test
    fun gridCellOpensItsCategory() {
        val home = start()
        // Position 1 is Cat Two. The ad cell of a free user sits at index 4, so this index would
        // match for a free user too.
        clickItem(home, R.id.recyclerhome, 1)
        val grid = nextStarted()!!
        assertEquals(GridActivity::class.java.name, grid.component!!.className)
        assertTrue(grid.getStringExtra("url")!!.contains("category=cat2"))
        assertEquals("Cat Two", grid.getStringExtra("pageTitle"))
    }

    @Test
    fun storiesOpenPreviewsMarkSeenAndOpenScreens() {
        val home = start()
        // Reads the drawable resource that a story view's background was built from: circle_border
        // when unseen, circle_border_seen when seen.
        val ring = { story: Int -> shadowOf(home.findViewById<View>(story).background).createdFromResId }
        val stories = listOf(R.id.story2, R.id.story3, R.id.story4, R.id.story5)
        assertEquals(List(4) { R.drawable.circle_border }, stories.map(ring))
        // story2 holds the two kitchen stories, and viewright steps to the next one.
        home.findViewById<View>(R.id.story2).performClick()
        var preview = ShadowDialog.getLatestDialog()
        assertEquals("Kitchen One", preview.findViewById<TextView>(R.id.videotitleTextview).text.toString())
        preview.findViewById<View>(R.id.viewright).performClick()
        assertEquals("Kitchen Two", preview.findViewById<TextView>(R.id.videotitleTextview).text.toString())
        // Watching plays the story shown at that moment, Kitchen Two, in VideoPreviewActivity.
        preview.findViewById<View>(R.id.watchvideoButton).performClick()
        val video = nextStarted()!!
        assertEquals(VideoPreviewActivity::class.java.name, video.component!!.className)
        assertEquals("https://img.test/k2.mp4", video.getStringExtra("storyurl"))
        // Stepping past the last kitchen story closes the preview. It stores the first kitchen
        // story's url as seen and switches only the ring of story2.
        preview.findViewById<View>(R.id.viewright).performClick()
        assertFalse(preview.isShowing)
        assertEquals("https://img.test/k1.mp4", prefs().getString("kitchenstoryseen", ""))
        assertEquals(listOf(R.drawable.circle_border_seen, R.drawable.circle_border), stories.take(2).map(ring))

        // story3 holds the video story, which the close button dismisses.
        home.findViewById<View>(R.id.story3).performClick()
        preview = ShadowDialog.getLatestDialog()
        assertEquals("Video One", preview.findViewById<TextView>(R.id.videotitleTextview).text.toString())
        preview.findViewById<View>(R.id.closebuttonImageview).performClick()
        assertFalse(preview.isShowing)

        // story4 shows a user photo, and watching it opens the recipe the photo belongs to, id 7.
        home.findViewById<View>(R.id.story4).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.watchvideoButton).performClick()
        assertEquals("7", nextStarted()!!.getStringExtra("id"))

        // story5 opens the user recipe u9 in MyRecipeDetailActivity; story1 then opens the user's
        // profile.
        home.findViewById<View>(R.id.story5).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.watchvideoButton).performClick()
        val mine = nextStarted()!!
        assertEquals(MyRecipeDetailActivity::class.java.name, mine.component!!.className)
        assertTrue(mine.getStringExtra("url")!!.contains("myrecipedetail2.php?id=u9"))

        home.findViewById<View>(R.id.story1).performClick()
        assertEquals(UserProfileActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun buttonsAndBottomNavigationOpenTheirScreens() {
        // Free user, so offerbtn is visible and can be clicked.
        free()
        val home = start()
        val opened = mapOf(R.id.settingsbtn to SettingsActivity::class, R.id.searchbtn to SearchActivity::class,
            R.id.offerbtn to PurchaseActivity::class, R.id.aifab to AssistantActivity::class)
        // nextStarted() pops one intent per click, so each check sees only the screen that its own
        // button opened.
        for ((button, screen) in opened) {
            home.findViewById<View>(button).performClick()
            assertEquals(screen.java.name, nextStarted()!!.component!!.className)
        }
        val nav = home.findViewById<BottomNavigationView>(R.id.nav_view)
        val tabs = mapOf(R.id.videos to VideosActivity::class, R.id.favorites to FavoritesActivity::class,
            R.id.shopping_list to ShoppinglistActivity::class, R.id.recipe_finder to RecipeStoreActivity::class)
        for ((tab, screen) in tabs) {
            // Setting selectedItemId selects the tab the way a tap would, which fires the
            // navigation listener.
            nav.selectedItemId = tab
            assertEquals(screen.java.name, nextStarted()!!.component!!.className)
        }
        prefs().edit().putInt("premiumuser", 1).commit()
        // Premium users get no offer button.
        assertEquals(View.GONE, start().findViewById<View>(R.id.offerbtn).visibility)
    }

    @Test
    fun firstStartOffersPremiumLaterStartsAskForRating() {
        free()
        // firstinstall 0 brings up the premium offer; ratevar 1 is left for the next start.
        prefs().edit().putInt("firstinstall", 0).putInt("ratevar", 1).commit()
        start()
        // dialogb3 on the offer opens PurchaseActivity, and afterward firstinstall reads 1.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogb3).performClick()
        assertEquals(PurchaseActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals(1, prefs().getInt("firstinstall", 0))

        // The second start, now past first install with ratevar 1, asks for a rating. Pressing
        // Never sets ratevar to 0.
        start()
        val rating = ShadowDialog.getLatestDialog()
        assertEquals("Enjoyed using Dessert Recipes? Would you rate us?", rating.findViewById<TextView>(R.id.messageTextview).text.toString())
        rating.findViewById<View>(R.id.neverButton).performClick()
        assertEquals(0, prefs().getInt("ratevar", 1))

        // The third start, with ratevar 0, still finds a dialog that holds a dialogb2 view.
        start()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogb2) != null)
    }

    @Test
    fun notificationExtrasOpenRecipeOrPurchase() {
        // notificationContent "recipe,7" opens the recipe with id 7; "premium" opens the purchase
        // screen.
        start(Intent().putExtra("notificationContent", "recipe,7"))
        val detail = nextStarted()!!
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("7", detail.getStringExtra("id"))
        start(Intent().putExtra("notificationContent", "premium"))
        assertEquals(PurchaseActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun unpaidBillingLeavesFreeUserFreeAndAdsConsentMessagingRun() {
        free()
        // Billing finds no purchase, so the free user stays at premiumuser 0, no interstitial is
        // held, and the screen keeps running.
        val home = start()
        assertEquals(0, prefs().getInt("premiumuser", -1))
        assertNull(home.mInterstitialAd)
        assertFalse(home.isFinishing)
    }
}
