// Stand-in for the Gemini client's request and response types (see GenerativeModel.kt).
package com.google.ai.client.generativeai.type

class Content(val role: String, val text: String) {
    class Builder {
        private val parts = StringBuilder()

        /**
         * Each addText call in this stub appends to one string, whereas the client's builder adds
         * a separate text part for each call.
         */
        fun addText(text: String): Builder {
            parts.append(text)
            return this
        }

        fun build(role: String) = Content(role, parts.toString())
    }
}

fun content(role: String = "user", init: Content.Builder.() -> Unit) = Content.Builder().apply(init).build(role)

class GenerateContentResponse(val text: String?)

class GenerationConfig(val temperature: Float?, val topK: Int?, val topP: Float?, val maxOutputTokens: Int?,
                       val responseMimeType: String?) {
    class Builder {
        var temperature: Float? = null
        var topK: Int? = null
        var topP: Float? = null
        var maxOutputTokens: Int? = null
        var responseMimeType: String? = null

        fun build() = GenerationConfig(temperature, topK, topP, maxOutputTokens, responseMimeType)
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit) = GenerationConfig.Builder().apply(init).build()

enum class HarmCategory { HARASSMENT, HATE_SPEECH, SEXUALLY_EXPLICIT, DANGEROUS_CONTENT }

enum class BlockThreshold { ONLY_HIGH }

class SafetySetting(val harmCategory: HarmCategory, val threshold: BlockThreshold)
