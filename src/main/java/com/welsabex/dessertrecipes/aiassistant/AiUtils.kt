/*
 * Shows a cancelable Material dialog with the AI privacy text; its single button only dismisses
 * the dialog.
 */
package com.welsabex.dessertrecipes.aiassistant

import android.content.Context

import com.welsabex.dessertrecipes.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object AiUtils {

    fun showPrivacyPopup(context: Context) {
        val builder = MaterialAlertDialogBuilder(context)
        builder.setMessage(R.string.ai_privacy_info)
            .setCancelable(true)
            .setPositiveButton(R.string.understood) { dialog, id ->
                dialog.dismiss()
            }


        var dialog = builder.create()
        dialog.show()
    }
}
