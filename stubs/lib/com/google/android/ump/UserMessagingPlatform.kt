// Stand-in for Google's User Messaging Platform (consent SDK), which no registry here serves. Consent counts
// as gathered: no form is shown, and ads may be requested.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor(val tagForUnderAgeOfConsent: Boolean) {
    class Builder {
        private var underAge = false

        fun setTagForUnderAgeOfConsent(underAge: Boolean): Builder {
            this.underAge = underAge
            return this
        }

        fun build() = ConsentRequestParameters(underAge)
    }
}

interface ConsentInformation {
    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }

    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }

    fun requestConsentInfoUpdate(activity: Activity, params: ConsentRequestParameters,
                                 success: OnConsentInfoUpdateSuccessListener, failure: OnConsentInfoUpdateFailureListener)

    fun canRequestAds(): Boolean
}

object UserMessagingPlatform {
    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }

    private val gathered = object : ConsentInformation {
        override fun requestConsentInfoUpdate(activity: Activity, params: ConsentRequestParameters,
                                              success: ConsentInformation.OnConsentInfoUpdateSuccessListener,
                                              failure: ConsentInformation.OnConsentInfoUpdateFailureListener) {
            // When called on the main thread, runOnUiThread runs the success listener at once,
            // inside this call, and the failure listener is never used; the SDK answers only after
            // its network request.
            activity.runOnUiThread { success.onConsentInfoUpdateSuccess() }
        }

        override fun canRequestAds() = true
    }

    fun getConsentInformation(context: Context): ConsentInformation = gathered

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }
}
