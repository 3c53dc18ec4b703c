package com.welsabex.dessertrecipes

import android.app.Dialog
import android.content.SharedPreferences
import android.view.View
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.net.URL
import kotlinx.coroutines.Deferred
import org.json.JSONObject

/**
 * The text at url, or null when it can't be read. Callers run it off the main thread.
 */
fun homeResult(url: URL?): String? {
    return try {
        url!!.readText()
    } catch (e: Exception) {
        null
    }
}

fun storiesResult(url: URL?): String? = homeResult(url)

/**
 * A feed answer that parses is stored under homeUrl for the next start, then shown. Without an answer and
 * without a cached one, the user is told there is no network.
 */
suspend fun homeUpdate(deferred: Deferred<String?>, activity: HomeActivity, homeUrl: String, parentview: View) {
    val data = deferred.await()
    val good = try {
        JSONObject(data ?: "").has("data")
    } catch (e: Exception) {
        false
    }
    if (good) {
        activity.db.addResponseOfflinestore(homeUrl, data!!)
        // jsonProcess appends recommended items, so the ones shown from the cache go first.
        activity.itemHomePersonalList.clear()
        activity.jsonProcess(data)
        activity.showResult()
        activity.findViewById<View>(R.id.progressBar).visibility = View.GONE
        activity.findViewById<View>(R.id.containerLinearlayout).visibility = View.VISIBLE
    } else if (activity.db.responseCountOfflinestore(homeUrl) == 0) {
        activity.findViewById<View>(R.id.progressBar).visibility = View.GONE
        Snackbar.make(parentview, activity.getString(R.string.no_network), Snackbar.LENGTH_LONG).show()
    }
}

suspend fun storiesUpdate(deferred: Deferred<String?>, activity: HomeActivity) {
    val data = deferred.await() ?: return
    // jsonProcess2 appends, and every showResult loads the stories again.
    activity.itemHomeVideoFeedList.clear()
    activity.itemHomeKitchenStoriesList.clear()
    activity.itemHomeUserPhotosStoriesList.clear()
    activity.itemHomeUserRecipesStoriesList.clear()
    activity.jsonProcess2(data)
    activity.showResult2()
}

fun showResultCallback1(activity: HomeActivity, dialog: Dialog) = cardAdCallback(activity, dialog, R.id.card0) { activity.card0() }

fun showResultCallback2(activity: HomeActivity, dialog: Dialog) = cardAdCallback(activity, dialog, R.id.card1) { activity.card1() }

/**
 * The wait dialog covers the interstitial; when it closes or fails to show, the card's page opens, the card
 * takes clicks again and the next ad loads.
 */
private fun cardAdCallback(activity: HomeActivity, dialog: Dialog, cardId: Int, openCard: () -> Unit): FullScreenContentCallback {
    return object : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            dialog.show()
        }

        override fun onAdDismissedFullScreenContent() {
            done()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            done()
        }

        fun done() {
            activity.mInterstitialAd = null
            openCard()
            activity.findViewById<CardView>(cardId).isClickable = true
            dialog.dismiss()
            activity.loadAd()
        }
    }
}

/**
 * Stores the AI key that the database answers in gkaip (premium) or gkai (free).
 */
fun gkaiListener(premium: Boolean, editor: SharedPreferences.Editor): ValueEventListener {
    return object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            val key = snapshot.value as? String ?: return
            editor.putString(if (premium) "gkaip" else "gkai", key)
            editor.commit()
        }

        override fun onCancelled(error: DatabaseError) {
        }
    }
}
