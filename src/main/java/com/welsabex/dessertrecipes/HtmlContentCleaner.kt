package com.welsabex.dessertrecipes

import androidx.core.text.HtmlCompat
import java.util.TimeZone

class HtmlContentCleaner {

    /**
     * The device's time zone id, with "/" as "_" since topic names allow no slash (Europe/Paris gives
     * Europe_Paris).
     */
    val currentTimeZoneString: String
        get() = TimeZone.getDefault().id.replace('/', '_')

    /**
     * HTML text, as the server sends titles and times, to plain text: tags dropped, entities decoded.
     */
    fun htmlcontentclearer(text: String): String {
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
    }
}
