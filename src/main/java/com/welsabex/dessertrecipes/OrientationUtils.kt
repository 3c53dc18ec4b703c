/*
 * Treats every orientation other than landscape, undefined included, as portrait.
 */
package com.welsabex.dessertrecipes

import android.content.Context
import android.content.res.Configuration

object OrientationUtils {
    fun isPortrait(context: Context): Boolean {
        return context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
    }
}
