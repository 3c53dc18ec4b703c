/*
 * Runs a chat screen where the user talks with a generative-text assistant, with a per-day reply
 * limit and ads for non-premium users. onCreate reads the theme, font, names and a decrypted key
 * from the "pref" SharedPreferences, then builds the GenerativeModel with a system instruction
 * that contains those names. Each send goes through adShowFunction, which may show an interstitial
 * first, and then through sendButtonClick. sendButtonClick checks aiChatAllowed, appends the
 * user's text to chatData, waits for the model's reply off the main thread and appends it.
 * aiChatAllowed and aiUsed share the "aiChatUseCount" and "aiChatLastUseDay" preferences to cap
 * use per calendar day.
 */
package com.welsabex.dessertrecipes.aiassistant

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.welsabex.dessertrecipes.AdsUtils.BannerAdsManager
import com.welsabex.dessertrecipes.AdsUtils.CryptoUtil
import com.welsabex.dessertrecipes.OrientationUtils
import com.welsabex.dessertrecipes.PurchaseActivity
import com.welsabex.dessertrecipes.R
import com.google.ai.client.generativeai.Chat
import com.google.ai.client.generativeai.GenerativeModel
import com.google.ai.client.generativeai.type.BlockThreshold
import com.google.ai.client.generativeai.type.GenerateContentResponse
import com.google.ai.client.generativeai.type.HarmCategory
import com.google.ai.client.generativeai.type.SafetySetting
import com.google.ai.client.generativeai.type.content
import com.google.ai.client.generativeai.type.generationConfig
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File
import java.util.Calendar
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The conversation lives only in chatData and is not written to preferences here. Each new
 * instance of the activity therefore begins with an empty list, and startChat fills it with a
 * fresh introduction.
 */
class AssistantActivity : AppCompatActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var chatRecyclerview: RecyclerView
    lateinit var composeMessageEdittext: EditText
    lateinit var chatAdapter: RecyclerAdapterAIChat
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var prefs: SharedPreferences
    lateinit var toolbar: Toolbar
    lateinit var typeface: Typeface
    lateinit var model: GenerativeModel
    /**
     * Assigned only in startChat, so sending a message relies on startChat having run first.
     */
    lateinit var chat: Chat
    lateinit var sendButtonImageview:ImageView
    lateinit var backgroundImage:ImageView
    lateinit var assistantNameTextview:TextView
    lateinit var assistantStatusTextview:TextView
    /**
     * 0 means a free user: ads are loaded and shown, and the "gkai" key is used. Any other value
     * selects the "gkaip" key and hides the banner. The 100-per-day limit in aiChatAllowed applies
     * only when the stored value is exactly 1.
     */
    var premiumuser = 0
    /**
     * Stays false until the settings sheet has been dismissed once. This flag drives the first-run
     * path in onCreate and in assistantSettings.
     */
    var theAssistantShown = false
    var uid = ""
    var fontresname= R.font.roboto
    var fontprogress= 16
    /**
     * The adapter holds this same list, so the code appends here and then calls
     * notifyDataSetChanged. Items use 0 as the second argument for the user's text and 1 for model
     * replies.
     */
    var chatData = arrayListOf<DataItemAIChat>()
    var themeint = R.style.DarkTheme
    /**
     * The decrypted key that is passed as apiKey when the model is built.
     */
    var gk = ""

    /**
     * Null while no interstitial is loaded and again after one has been used. loadAd refills it,
     * and adShowFunction sends directly whenever it is null.
     */
    var mInterstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs=getSharedPreferences("pref", MODE_PRIVATE)
        themeint= prefs.getInt("theme", R.style.DarkTheme)
        uid = prefs.getString("uid", "")!!
        val lowQualityImage = prefs.getString("backgroundurl", "") ?: ""
        premiumuser = prefs.getInt("premiumuser", 0)
        fontresname= prefs.getInt("fontname", R.font.roboto)
        fontprogress= prefs.getInt("font", 16)
        typeface = ResourcesCompat.getFont(this, fontresname)!!
        theAssistantShown= prefs.getBoolean("theAssistantShown", false)
        // Premium and free users read different stored entries, and both are decrypted through
        // CryptoUtil before use.
        gk = if (premiumuser!=0){
            CryptoUtil.decrypt(prefs.getString("gkaip",""))
        } else {
            CryptoUtil.decrypt(prefs.getString("gkai",""))
        }
        // The theme is set before setContentView so that the layout is inflated with the stored
        // theme.
        setTheme(themeint)

        setContentView(R.layout.activity_assistant)

        // The interstitial starts loading at once so that it may be ready by the first send.
        // loadAd does nothing for premium users.
        loadAd()

        toolbar = findViewById(R.id.toolbar)
        toolbar.navigationIcon?.setTint(Color.parseColor("#FFFFFF"))
        assistantNameTextview= findViewById(R.id.assistantNameTextview)
        assistantStatusTextview= findViewById(R.id.assistantStatusTextview)
        chatRecyclerview=findViewById(R.id.chatRecyclerview)
        composeMessageEdittext=findViewById(R.id.composeMessageEdittext)
        sendButtonImageview=findViewById(R.id.sendButtonImageview)
        backgroundImage=findViewById(R.id.backgroundImage)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerViewAiSuggestion)

        // Eight suggestion strings. They are shuffled when the adapter is built, so their order
        // changes on each launch.
        val suggestionList = listOf(getString(R.string.suggestion1), getString(R.string.suggestion2),
            getString(R.string.suggestion3), getString(R.string.suggestion4), getString(R.string.suggestion5),
            getString(R.string.suggestion6), getString(R.string.suggestion7), getString(R.string.suggestion8))


        // A value that contains "http", or an empty value, goes to Glide as it is. Any other value
        // means a local copy is read from cacheDir/images/background.jpg. Disk and memory caching
        // are off for that copy, so a replaced file is read again.
        if (lowQualityImage.contains("http") || lowQualityImage == "") {
            Glide.with(this).load(lowQualityImage).into(backgroundImage)
        } else {
            Glide.with(this).load(Uri.fromFile(File(application.cacheDir, "/images/background.jpg")))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).into(backgroundImage)
        }

        // An empty stored name falls back to R.string.assistant_name. The same name is shown in
        // the toolbar and placed in the system instruction.
        var assistantName = prefs.getString("theAssistantName", "")?:""
        if(assistantName==""){
            assistantName = getString(R.string.assistant_name)
        }
        assistantNameTextview.text= assistantName

        // The name falls back to "displayname". If both are empty, userInfoFeed stays empty and
        // the instruction is built without user information.
        var userName= prefs.getString("theUserName", "")?:""
        if(userName==""){
          userName = prefs.getString("displayname", "")?:""
        }
        var userInfoFeed = ""
        if(userName != ""){
            userInfoFeed= getString(R.string.userinfofeed, userName)
        }


        // Replies are capped at 256 output tokens and requested as plain text.
        val configPremium = generationConfig {
            temperature = 0.9f
            topK = 1
            topP = 1f
            maxOutputTokens = 256
            responseMimeType = "text/plain"
        }


        // Each of the four harm categories is blocked only at the high threshold.
        val safetySettings = listOf(
            SafetySetting(HarmCategory.HARASSMENT, BlockThreshold.ONLY_HIGH),
            SafetySetting(HarmCategory.HATE_SPEECH, BlockThreshold.ONLY_HIGH),
            SafetySetting(HarmCategory.SEXUALLY_EXPLICIT, BlockThreshold.ONLY_HIGH),
            SafetySetting(HarmCategory.DANGEROUS_CONTENT, BlockThreshold.ONLY_HIGH)
        )

        // The names are fixed into the model when it is built. Changing them later has no effect
        // until a new activity runs onCreate again.
        val systemInstructionContent = content {
            addText(getString(R.string.assistant_message1, assistantName, userInfoFeed))
        }

        model = GenerativeModel(modelName = "gemini-1.5-flash", apiKey = gk,
            generationConfig = configPremium, safetySettings=safetySettings,
            systemInstruction = systemInstructionContent)


        // The adapter receives chatData itself, not a copy, so later appends only need a notify
        // call and a scroll.
        linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        chatRecyclerview.layoutManager = linearLayoutManager
        chatAdapter = RecyclerAdapterAIChat(this@AssistantActivity,this, chatData)
        chatRecyclerview.scrollToPosition(chatData.size-1)
        chatRecyclerview.adapter= chatAdapter

        // On the first visit the settings sheet opens instead of the chat. Its dismiss listener
        // restarts the activity, and the new onCreate then takes the startChat branch.
        if(!theAssistantShown) {
            assistantSettings()
        } else {
            startChat()
        }

        // Input that is blank or only whitespace shows a snackbar and clears the field. Any other
        // input goes to adShowFunction, which reads the field's text itself when it finally sends.
        sendButtonImageview.setOnClickListener{
            if (!composeMessageEdittext.text.toString().isBlank()) {
                adShowFunction()
            }else{
                Snackbar.make(recyclerView, getString(R.string.write_something), Snackbar.LENGTH_LONG).setAnchorView(recyclerView).show()
                composeMessageEdittext.text.clear()
            }
        }

        // Scrolls to the last message 200 ms after the field is tapped, after the layout has had a
        // moment to change.
        composeMessageEdittext.setOnClickListener{
            Handler(Looper.getMainLooper()).postDelayed({
                chatRecyclerview.scrollToPosition(chatData.size - 1)
            }, 200)
        }


        // Only the privacy and settings items are handled. Any other item returns false and is
        // left for other handlers.
        toolbar.setOnMenuItemClickListener { it ->
            when (it.itemId) {
                R.id.privacy -> {
                    privacyPopup()
                    true
                }
                R.id.settings -> {
                    assistantSettings()
                    true
                }
                else -> false
            }
        }

        // The toolbar's navigation icon goes through the same back path as the system back action.
        toolbar.setNavigationOnClickListener{
            onBackPressedDispatcher.onBackPressed()
        }

        // The callback is created enabled, so every back press shows the exit confirmation instead
        // of closing the screen at once.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPressFunction()
            }
        }
        onBackPressedDispatcher.addCallback(callback)


        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // A tapped suggestion is sent directly through sendButtonClick. It skips both
        // adShowFunction and the blank check used by the send button.
        recyclerView.adapter = SuggestionAdapter(suggestionList.shuffled()) { suggestion ->
            sendButtonClick(suggestion)
        }

        val frameLayout: FrameLayout = findViewById(R.id.ad_frame)
        // The banner is loaded only for free users. Portrait orientation uses the portrait banner,
        // and landscape uses the leaderboard size. Premium users get the frame hidden.
        if (premiumuser==0) {
            if (OrientationUtils.isPortrait(this)) {
                BannerAdsManager(this, frameLayout).loadPortraitBanner(getString(R.string.banner_ad_unit_id))
            } else {
                BannerAdsManager(this, frameLayout).loadLandScapeBanner(getString(R.string.banner_ad_unit_id), AdSize.LEADERBOARD)
            }
        } else {
            frameLayout.visibility = View.GONE
        }

    }

    /**
     * Opens a new Chat session, which replaces any earlier one, and asks the model to introduce
     * itself. The reply becomes the first assistant bubble and counts as one use through aiUsed.
     * If the daily limit is reached, the limit popup opens instead, and the premium wording is
     * chosen only when premiumuser is exactly 1.
     */
    private fun startChat() {
        if (aiChatAllowed()) {
            chat = model.startChat()
            CoroutineScope(Dispatchers.Main).launch {
                var failed = false
                var response: GenerateContentResponse? = null
                try {
                    // The network call runs on Dispatchers.Default. After withContext returns,
                    // execution is back on Main, where the views are updated.
                    response = withContext(Dispatchers.Default) {
                        chat.sendMessage(getString(R.string.introduce_yourself))
                    }
                } catch (e: Exception) {
                    failed = true
                    // On failure only the exception message is logged. The status text is not
                    // changed to online and no bubble is added.
                    logAnalyticsEvent(e.message.toString())
                } finally {
                    // finally runs after both success and a caught exception. The failed flag
                    // limits the UI update to the success case.
                    if (!failed) {
                        chatData.add(DataItemAIChat(response?.text.toString().trim(), 1))
                        chatAdapter.notifyDataSetChanged()
                        chatRecyclerview.scrollToPosition(chatData.size - 1)
                        assistantStatusTextview.text = getString(R.string.online)
                        aiUsed()
                    }
                }

            }
        } else if (premiumuser == 1) {
            dailyLimitReachedPopup(true)
        } else {
            dailyLimitReachedPopup(false)
        }
    }

    /**
     * Decides whether an interstitial is shown before the typed message is sent. An ad is shown
     * only if one is loaded and more than 30 s have passed since the time stored in
     * "adintervaltracker". For example, a last show at 1,000,000 ms and a current time of
     * 1,020,000 ms gives a difference of 20,000, so the message is sent at once. At 1,040,000 the
     * difference is 40,000, so the ad is shown. abs makes a clock set backwards count the same
     * way.
     */
    fun adShowFunction() {
        if (mInterstitialAd != null) {
            val intervalTracker = prefs.getLong("adintervaltracker", 0)
            val c = Calendar.getInstance().timeInMillis
            val diff = abs(intervalTracker - c)

            if (diff > 30 * 1000L) {
                // The full-screen wait dialog uses a black or light system theme to match the dark
                // or light app theme.
                val dialog = if (themeint== R.style.DarkTheme){
                    Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                } else {
                    Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                }
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_please_wait)

                val editor = prefs.edit()
                // The timestamp is written with commit, which is synchronous, before the ad is
                // shown. This restarts the 30 s window even if the show fails.
                editor.putLong("adintervaltracker", c)
                editor.commit()

                mInterstitialAd?.show(this)
                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    // The message is sent only after the ad closes, reading the field's text at
                    // that moment. The used ad is dropped because an interstitial is shown once,
                    // and loadAd fetches the next one.
                    override fun onAdDismissedFullScreenContent() {
                        sendButtonClick(composeMessageEdittext.text.toString())
                        mInterstitialAd = null
                        dialog.dismiss()
                        loadAd()
                    }

                    // If showing fails, the message is still sent and a new ad is requested. The
                    // wait dialog was never shown in this case, so it is not dismissed here.
                    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                        sendButtonClick(composeMessageEdittext.text.toString())
                        mInterstitialAd = null
                        loadAd()
                    }

                    override fun onAdShowedFullScreenContent() {
                        dialog.show()
                    }
                }
            } else {
                sendButtonClick(composeMessageEdittext.text.toString())
            }
        } else {
            sendButtonClick(composeMessageEdittext.text.toString())
        }
    }
    /**
     * Sends one message and appends the model's reply. The daily limit is checked first. When the
     * limit is reached, the limit popup opens and the text is left in the field.
     */
    private fun sendButtonClick(composedString:String) {

        if (aiChatAllowed()) {
            // The field is cleared before the empty check. An empty string therefore only produces
            // the snackbar.
            composeMessageEdittext.text.clear()
            if(composedString!="") {
                // While a reply is pending, the suggestion row is hidden, the send button stops
                // taking clicks and the status shows typing. Both outcomes in finally make the
                // button clickable again.
                recyclerView.visibility= View.INVISIBLE
                sendButtonImageview.isClickable=false
                assistantStatusTextview.text= getString(R.string.typing)
                // The user's bubble is added before the request, so it stays in the list even if
                // the request fails.
                chatData.add(DataItemAIChat(composedString,0))
                chatAdapter.notifyDataSetChanged()
                chatRecyclerview.scrollToPosition(chatData.size-1)

                CoroutineScope(Dispatchers.Main).launch {
                    var failed = false
                    var response: GenerateContentResponse? = null
                    try {
                        response = withContext(Dispatchers.Default) { chat.sendMessage(composedString) }
                    } catch (e: Exception) {
                        if (premiumuser!=0){
                            Toast.makeText(this@AssistantActivity, getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                        }else{
                            Toast.makeText(this@AssistantActivity, getString(R.string.upgrade_for_full_ai_access), Toast.LENGTH_LONG).show()
                        }
                        failed = true
                        sendButtonImageview.isClickable=true
                        assistantStatusTextview.text= getString(R.string.online)
                        logAnalyticsEvent(e.message.toString())
                    } finally {
                        if (!failed) {
                            var result = response?.text.toString()
                            result = result.trim()

                            chatData.add(DataItemAIChat(result,1))
                            chatAdapter.notifyDataSetChanged()
                            chatRecyclerview.scrollToPosition(chatData.size-1)
                            sendButtonImageview.isClickable=true
                            assistantStatusTextview.text= getString(R.string.online)
                            // Only successful replies are logged and counted by aiUsed. A failed
                            // request does not use up the daily quota.
                            logAnalyticsEvent("Assistant_Reply")
                            aiUsed()
                        } else {
                            sendButtonImageview.isClickable=true
                            assistantStatusTextview.text= getString(R.string.online)
                        }
                    }
                }

            }
            else{
                Snackbar.make(recyclerView, getString(R.string.write_something), Snackbar.LENGTH_LONG).setAnchorView(recyclerView).show()
            }

        } else if (premiumuser == 1) {
            dailyLimitReachedPopup(true)
        } else {
            dailyLimitReachedPopup(false)
        }



    }



    private fun privacyPopup() {
        AiUtils.showPrivacyPopup(this)
    }

    /**
     * Shows a bottom sheet for editing the assistant's name and the user's name. The flag is read
     * again from preferences so that the listeners below see the stored value.
     */
    fun assistantSettings(){
        val sharedPreferences=getSharedPreferences("pref", MODE_PRIVATE)
        theAssistantShown= sharedPreferences.getBoolean("theAssistantShown", false)

        val view = LayoutInflater.from(this).inflate(R.layout.dialogbox_ai_assistant_settings, null)
        val dialogin = BottomSheetDialog(this)
        dialogin.setContentView(view)
        dialogin.setOnShowListener { d ->
            val bottomSheetDialog = d as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)

            if (bottomSheet != null) {
                val sheetBehavior = BottomSheetBehavior.from(bottomSheet)
                // Add a ViewTreeObserver to detect keyboard visibility changes
                bottomSheet.viewTreeObserver.addOnGlobalLayoutListener {
                    val rect = Rect()
                    bottomSheet.getWindowVisibleDisplayFrame(rect)
                    val screenHeight = bottomSheet.rootView.height

                    // Calculate the height difference to determine if the keyboard is visible
                    val keypadHeight = screenHeight - rect.bottom

                    // If the keyboard height is more than 15% of the screen height, it's considered visible
                    if (keypadHeight > screenHeight * 0.15) {
                        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED // Show full view when keyboard is visible
                    } else {
                        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED  // Collapse when keyboard is closed
                    }
                }
            }
        }
        // On the first run any dismissal, whether by saving or by swiping the sheet away, marks
        // the sheet as shown and restarts the activity.
        dialogin.setOnDismissListener {
            if(!theAssistantShown) {
                val sharedPreferencesin = getSharedPreferences("pref", MODE_PRIVATE)
                val editor = sharedPreferencesin.edit()
                editor.putBoolean("theAssistantShown", true).apply()
                val intent = Intent(this, AssistantActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
        dialogin.setContentView(view)

        val assistantNameEditText = view.findViewById<EditText>(R.id.theAssistantName)
        val userNameEditText = view.findViewById<EditText>(R.id.theUserName)
        val saveButton = view.findViewById<Button>(R.id.saveButton)

        val name= sharedPreferences.getString("theAssistantName","")
        // Each field is prefilled with the stored value. An empty stored value falls back to the
        // default assistant name or to "displayname".
        assistantNameEditText.setText(name.let { if(it=="") getString(R.string.assistant_name) else it })
        val userName= sharedPreferences.getString("theUserName","")
        userNameEditText.setText(userName.let { if(it=="") sharedPreferences.getString("displayname","") else it })

        saveButton.setOnClickListener {
            val sharedPreferencesin=getSharedPreferences("pref", MODE_PRIVATE)
            val editor = sharedPreferencesin.edit()
            // Both names are saved as typed, including empty ones. Empty values fall back to
            // defaults the next time onCreate runs.
            editor.putString("theAssistantName", assistantNameEditText.text.toString())
            editor.putString("theUserName", userNameEditText.text.toString())
            editor.apply()
            dialogin.dismiss()
            // On first run the dismiss listener restarts the activity, whose onCreate builds the
            // model with the saved names and starts the chat. Later saves only offer a reopen,
            // since the model was built in onCreate.
            if(!theAssistantShown) {
                editor.putBoolean("theAssistantShown", true).apply()
            } else {
                Snackbar.make(recyclerView, getString(R.string.saved_reopen), Snackbar.LENGTH_LONG).setAction(getString(R.string.reopen)){
                    val intent = Intent(this, AssistantActivity::class.java)
                    startActivity(intent)
                    finish()
                }.setAnchorView(recyclerView).show()
            }
        }

        dialogin.show()
    }

    /**
     * Shows each chip's icon only while that chip is checked. Every child is cast to Chip, so the
     * group must contain only chips.
     */
    private fun updateChipIcons(chipGroup: ChipGroup) {
        for (i in 0 until chipGroup.childCount) {
            val chip = chipGroup.getChildAt(i) as Chip
            chip.isChipIconVisible = chip.isChecked
        }
    }

    /**
     * Shows a non-cancelable dialog when the daily limit is reached. The premium wording has a
     * button that closes the activity. The free wording has a button that opens PurchaseActivity
     * and dismisses the dialog. The user then returns to the chat, where later sends show the
     * popup again while the limit holds.
     */
    @SuppressLint("InflateParams")
    private fun dailyLimitReachedPopup(premiumMember: Boolean) {
        val view = LayoutInflater.from(this)
            .inflate(R.layout.dialogbox_reached_free_limit, null)
        val builder = MaterialAlertDialogBuilder(this)
            .setCancelable(false)
            .setView(view)


        val alertDialog = builder.create()
        // The dim amount is set to 0.5 on the dialog's window, if there is one, before it is
        // shown.
        alertDialog.window?.setDimAmount(0.5f)

        val textbox1 = view.findViewById<TextView>(R.id.textbox1)
        val textbox2 = view.findViewById<TextView>(R.id.textbox2)
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        val premiumButton = view.findViewById<Button>(R.id.premiumButton)

        if (premiumMember) {
            textbox1.text = getString(R.string.reached_daily_limit)
            textbox2.text = getString(R.string.reached_daily_limit_message)
            premiumButton.text = getString(R.string.understood)
        } else {
            textbox1.text = getString(R.string.reached_daily_free_limit)
            textbox2.text = getString(R.string.reached_daily_free_limit_message)
            premiumButton.text = getString(R.string.get_premium)
        }

        imageView.setImageResource(R.drawable.chef_hat)

        premiumButton.setOnClickListener {
            if (premiumMember) {
                finish() // Just close this activity if already premium
            } else {
                val intent = Intent(this, PurchaseActivity::class.java)
                startActivity(intent)
                alertDialog.dismiss()
            }
        }

        alertDialog.show()
    }


    /**
     * For example, the message "Quota exceeded: try later" is logged as
     * "AI_Quota_exceeded__try_later", because the colon and both spaces each become "_". Both
     * screen parameters are fixed to this activity's name.
     */
    fun logAnalyticsEvent(event: String) {
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, "AssistantActivity")
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AssistantActivity")
            }
            // Every event name gets the "AI_" prefix; any other character than a letter, digit
            // or underscore becomes "_" and the name is cut to 40, as analytics requires. Any
            // exception from analytics is swallowed so logging never interrupts the chat.
            firebaseAnalytics.logEvent("AI_${event}".replace(Regex("\\W"), "_").take(40), bundle)
        } catch (w: Exception) {
        }
    }

    /**
     * Adds one to the stored daily count with a read-then-write through apply. It does not touch
     * the day key, so it relies on aiChatAllowed having reset the count earlier that day.
     */
    fun aiUsed() {
        val sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        val aiChatUseCount = sharedPreferences.getInt("aiChatUseCount", 0)
        val editor = sharedPreferences.edit()
        editor.putInt("aiChatUseCount", aiChatUseCount + 1)
        editor.apply()
    }


    /**
     * Returns whether another reply may be requested today, reading the premium status from
     * preferences rather than from the field. The first call on a new day stores that day, resets
     * the count to 0 and returns true without checking the limit. After that, a premium value of 1
     * allows counts 0 to 99 and any other value allows counts 0 to 2. For example, a free user
     * with a count of 2 is allowed, and with a count of 3 is refused.
     */
    fun aiChatAllowed(): Boolean {
        val sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        val premiumUser = sharedPreferences.getInt("premiumuser", 0)
        val aiChatLastUseDay = sharedPreferences.getInt("aiChatLastUseDay", 0)
        val aiChatUseCount = sharedPreferences.getInt("aiChatUseCount", 0)

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        // Year and day of year together, so the count resets once per calendar day
        val currentDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)

        if (aiChatLastUseDay != currentDay){
            val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
            editor.putInt("aiChatLastUseDay", currentDay)
            editor.putInt("aiChatUseCount", 0)
            editor.apply()
            return true
        }

        if (premiumUser == 1){
            return aiChatUseCount < 100
        } else {
            return aiChatUseCount < 3
        }
    }


    /**
     * Requests an interstitial for free users only. The result is stored in mInterstitialAd, or
     * the field is set to null on failure, so adShowFunction can fall back to a direct send.
     */
    fun loadAd() {
        if (premiumuser==0){
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this,getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(ad: LoadAdError) {
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item also goes to the exit confirmation, and super is still called afterwards.
        if (item.itemId == android.R.id.home) {
            backPressFunction()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Asks before leaving. Confirming finishes the activity, and the conversation is lost because
     * chatData is kept only in memory. Cancelling just closes the dialog.
     */
    private fun backPressFunction() {

        val dialog = MaterialAlertDialogBuilder(this)
            .setMessage(R.string.sure_to_end_chat)
            .setCancelable(true)
            .setPositiveButton(R.string.exit_chat) { _, _ ->
                finish()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                // Nothing to do, the dialog just closes
            }
            .create()

        dialog.show()
    }

}
