/*
 * Tests the AssistantActivity chat screen under Robolectric, with no content server and a database
 * tree read from a temp JSON file of gkai and gkaip entries. Each test starts from preferences in
 * which the first-run sheet is done and both keys are set. Tests change only what they check:
 * names, daily use counts, premium status or cleared keys. start() waits for the opening chat
 * entry, and send() types a message and waits for a reply entry, so assertions run on settled
 * chatData.
 */
package com.welsabex.dessertrecipes.aiassistant

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.welsabex.dessertrecipes.HomeActivity
import com.welsabex.dessertrecipes.PurchaseActivity
import com.welsabex.dessertrecipes.R
import com.welsabex.dessertrecipes.host.AppHost
import com.welsabex.dessertrecipes.nextStarted
import com.welsabex.dessertrecipes.prefs
import com.welsabex.dessertrecipes.serve
import com.welsabex.dessertrecipes.string
import com.welsabex.dessertrecipes.texts
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AssistantActivityTest {

    /**
     * Day stamp of year*1000 plus day of year: day 45 of year Y gives Y*1000+45. The day part
     * stays under 1000, so every day of the next year has a larger stamp.
     */
    val today = Calendar.getInstance().let { it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR) }

    @Before
    fun boot() {
        val tree = File.createTempFile("database", ".json")
        tree.writeText("""{"gkai": {"key1": "ZnJlZTE=", "key2": "ZnJlZTI=", "key3": "ZnJlZTM=", "key4": "ZnJlZTQ=", "key5": "ZnJlZTU="},
            "gkaip": {"key1": "cGFpZDE="}}""")
        // null means no content server; the temp file serves as the database tree.
        AppHost.boot(null, tree)
        // The stored keys equal the first gkai entry and the only gkaip entry of the database.
        prefs().edit().putBoolean("theAssistantShown", true).putString("gkai", "ZnJlZTE=").putString("gkaip", "cGFpZDE=").commit()
    }

    fun start(): AssistantActivity {
        val assistant = Robolectric.buildActivity(AssistantActivity::class.java).setup().get()
        // The intro is the first chat entry, so a non-empty list means the screen is ready. Tests
        // that expect no intro simply let this wait time out.
        AppHost.idleUntil(3000) { assistant.chatData.isNotEmpty() }
        return assistant
    }

    fun send(assistant: AssistantActivity, message: String) {
        assistant.findViewById<EditText>(R.id.composeMessageEdittext).setText(message)
        assistant.findViewById<View>(R.id.sendButtonImageview).performClick()
        // roleFlag 1 marks assistant entries and 0 marks user entries, as the later assertions
        // show. The wait ends on an assistant entry whose text differs from the message that was
        // sent.
        AppHost.idleUntil(3000) { assistant.chatData.last().roleFlag == 1 && assistant.chatData.last().chatText != message }
    }

    /**
     * Texts in the window of the most recent dialog, used for the limit, privacy and confirm
     * dialogs.
     */
    fun latestTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun startStoresAiKeyFromTheDatabase() {
        val server = serve()
        // Cleared keys make the home screen fetch a gkai key for a free user, and contentServer
        // points it at the stub server.
        prefs().edit().putString("gkai", "").putString("gkaip", "").putInt("premiumuser", 0).putInt("firstinstall", 1).commit()
        AppHost.prefs().edit().putString("contentServer", server.url).commit()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(AppHost.idleUntil { prefs().getString("gkai", "") != "" })
        // The pattern matches each of the five gkai entries, so any of them passes.
        assertTrue(prefs().getString("gkai", "")!!.matches(Regex("ZnJlZT[E-U]=")))
        prefs().edit().putInt("premiumuser", 1).commit()
        // As a premium user, a new home start stores the single gkaip entry.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(AppHost.idleUntil { prefs().getString("gkaip", "") == "cGFpZDE=" })
        // Stopped here because this class has no @After.
        server.stop()
    }

    @Test
    fun firstOpenAsksForNamesThenChats() {
        // First run: the names sheet appears first, and no intro is added.
        prefs().edit().putBoolean("theAssistantShown", false).commit()
        val assistant = start()
        assertTrue(assistant.chatData.isEmpty())
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.theAssistantName).setText("Coco")
        sheet.findViewById<EditText>(R.id.theUserName).setText("Ben")
        sheet.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals("Coco", prefs().getString("theAssistantName", ""))
        assertEquals("Ben", prefs().getString("theUserName", ""))
        // Waits out the timeout so the delayed save, finish and self-restart can run.
        AppHost.idleUntil(500) { false }
        assertTrue(prefs().getBoolean("theAssistantShown", false))
        assertTrue(assistant.isFinishing)
        assertTrue(assistant.chatData.isEmpty())
        assertEquals(AssistantActivity::class.java.name, nextStarted()!!.component!!.className)
        // The restarted chat introduces itself by the saved assistant name, and that intro counts
        // as the day's first use.
        assertTrue(start().chatData[0].chatText.startsWith("I am Coco"))
        assertEquals(1, prefs().getInt("aiChatUseCount", 0))
    }

    @Test
    fun dismissingTheFirstSheetReopensTheScreen() {
        prefs().edit().putBoolean("theAssistantShown", false).commit()
        val assistant = start()
        // Dismissing the sheet without saving also finishes and restarts the screen.
        ShadowDialog.getLatestDialog().dismiss()
        AppHost.idleUntil(500) { false }
        assertTrue(assistant.isFinishing)
        assertEquals(AssistantActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun introThenMessageAndSuggestionGetReplies() {
        prefs().edit().putString("theAssistantName", "Coco").commit()
        val assistant = start()
        assertTrue(assistant.chatData[0].chatText.startsWith("I am Coco"))
        send(assistant, "How long do I bake a chocolate cake?")
        // The intro, then the user message at index 1 with roleFlag 0, then the reply at index 2.
        assertEquals(3, assistant.chatData.size)
        assertEquals(0, assistant.chatData[1].roleFlag)
        assertTrue(assistant.chatData[2].chatText.contains("chocolate cake"))
        assertEquals(string(R.string.online), assistant.findViewById<TextView>(R.id.assistantStatusTextview).text.toString())
        val suggestions = assistant.findViewById<RecyclerView>(R.id.recyclerViewAiSuggestion)
        val suggestion = suggestions.findViewHolderForAdapterPosition(0)!!.itemView as TextView
        // Tapping a suggestion sends its own text, adding user entry 3 and reply entry 4.
        suggestion.performClick()
        AppHost.idleUntil(3000) { assistant.chatData.size == 5 }
        assertEquals(suggestion.text.toString(), assistant.chatData[3].chatText)
        assertEquals(1, assistant.chatData[4].roleFlag)
    }

    @Test
    fun dailyLimitForFreeUserOffersPremium() {
        // Three uses already recorded today block a free user before any intro appears. The
        // premium button in the limit dialog opens the purchase screen.
        prefs().edit().putInt("aiChatLastUseDay", today).putInt("aiChatUseCount", 3).commit()
        val assistant = start()
        assertTrue(assistant.chatData.isEmpty())
        assertTrue(latestTexts().contains(string(R.string.reached_daily_free_limit)))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.premiumButton).performClick()
        assertEquals(PurchaseActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun dailyLimitForPremiumUserClosesChat() {
        // A premium user over the limit still gets the intro, but sending adds nothing. Here the
        // premium button in the limit dialog closes the chat instead.
        prefs().edit().putInt("premiumuser", 1).putInt("aiChatLastUseDay", today).putInt("aiChatUseCount", 99).commit()
        val assistant = start()
        assertEquals(1, assistant.chatData.size)
        send(assistant, "Cream?")
        assertEquals(1, assistant.chatData.size)
        assertTrue(latestTexts().contains(string(R.string.reached_daily_limit)))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.premiumButton).performClick()
        assertTrue(assistant.isFinishing)
    }

    @Test
    fun blankMessageAsksForTextAndSendsNothing() {
        val assistant = start()
        // Whitespace only: nothing is appended, and write_something appears on the screen.
        send(assistant, "   ")
        assertEquals(1, assistant.chatData.size)
        assertTrue(texts(assistant.window.decorView).contains(string(R.string.write_something)))
    }

    @Test
    fun failedRequestToastsUpgradeForFreeAndErrorForPremium() {
        // Empty keys make the request fail. A free user is told to upgrade and the message is not
        // kept, so only the intro remains; a premium user sees a general error instead.
        prefs().edit().putString("gkai", "").putString("gkaip", "").commit()
        val free = start()
        send(free, "Apple?")
        assertEquals(string(R.string.upgrade_for_full_ai_access), ShadowToast.getTextOfLatestToast())
        assertEquals(1, free.chatData.size)
        prefs().edit().putInt("premiumuser", 1).commit()
        send(start(), "Apple?")
        assertEquals(string(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuShowsPrivacyAndSettingsSavedAgainOffersReopen() {
        val assistant = start()
        val menu = assistant.findViewById<Toolbar>(R.id.toolbar).menu
        // performIdentifierAction runs the menu item as if the user chose it.
        menu.performIdentifierAction(R.id.privacy, 0)
        assertTrue(latestTexts().contains(string(R.string.ai_privacy_info)))
        menu.performIdentifierAction(R.id.settings, 0)
        // Saving from the menu shows saved_reopen and keeps the screen open, unlike saving the
        // first-run sheet.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.saveButton).performClick()
        AppHost.idleUntil(1000) { false }
        assertTrue(texts(assistant.window.decorView).contains(string(R.string.saved_reopen)))
        assertFalse(assistant.isFinishing)
    }

    @Test
    fun backAsksAndExitCloses() {
        val assistant = start()
        // Back asks for confirmation first; only the positive button finishes the screen.
        assistant.onBackPressedDispatcher.onBackPressed()
        assertFalse(assistant.isFinishing)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(latestTexts().contains(string(R.string.sure_to_end_chat)))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idled so that any work queued by the click runs before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(assistant.isFinishing)
    }

    @Test
    fun tappingAiReplyReportsIt() {
        val assistant = start()
        val bubble = assistant.findViewById<RecyclerView>(R.id.chatRecyclerview).findViewHolderForAdapterPosition(0)!!.itemView
        // Tapping an assistant bubble opens a confirm dialog, and confirming shows the reported
        // toast.
        bubble.findViewById<View>(R.id.itemcard).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(string(R.string.reported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bannerForFreeUserGoneForPremium() {
        val free = start().findViewById<FrameLayout>(R.id.ad_frame)
        assertEquals(View.VISIBLE, free.visibility)
        // For a free user the banner is the one view inside ad_frame; premium hides the frame.
        assertEquals(1, free.childCount)
        prefs().edit().putInt("premiumuser", 1).commit()
        assertEquals(View.GONE, start().findViewById<View>(R.id.ad_frame).visibility)
    }

    @Test
    fun aiChatAllowedStartsEachDayAfresh() {
        val assistant = start()
        // Set after start(), so aiChatAllowed reads these values directly. Yesterday's stamp
        // resets the count to 0, stores today and allows the chat. Setting three uses for today
        // then blocks it.
        prefs().edit().putInt("aiChatLastUseDay", today - 1).putInt("aiChatUseCount", 3).commit()
        assertTrue(assistant.aiChatAllowed())
        assertEquals(0, prefs().getInt("aiChatUseCount", -1))
        assertEquals(today, prefs().getInt("aiChatLastUseDay", 0))
        prefs().edit().putInt("aiChatUseCount", 3).commit()
        assertFalse(assistant.aiChatAllowed())
    }
}
