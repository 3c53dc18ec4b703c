/*
 * Settings screen: hands its layout and toolbar title to ScreenActivity.
 */
package com.welsabex.dessertrecipes

class SettingsActivity : ScreenActivity(R.layout.activity_settings, R.string.settings)
