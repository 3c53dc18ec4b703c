/*
 * Turns a Base64 string back into text by XOR-ing its decoded bytes with a fixed key. The key is
 * assembled at compile time from six constant pieces.
 */
package com.welsabex.dessertrecipes.AdsUtils

import android.util.Base64

object CryptoUtil {
    private const val KEY1 = "qui"
    private const val KEY2 = "ck br"
    private const val KEY3 = "own fo"
    private const val KEY4 = "xs jum"
    private const val KEY5 = "ps ov"
    private const val KEY6 = "er dogs"
    private const val KEY = "${KEY1}${KEY2}${KEY3}${KEY4}${KEY5}${KEY6}"

    // Base64-decodes the input and XORs each byte with the repeating key
    fun decrypt(input: String): String {
        val data = Base64.decode(input, Base64.DEFAULT)
        val result = StringBuilder()
        for (i in data.indices) {
            // Byte i pairs with key character i modulo the key length, so the byte whose index
            // equals the key length reuses the first key character.
            result.append((data[i].toInt() xor KEY[i % KEY.length].code).toChar())
        }
        return result.toString()
    }
}
