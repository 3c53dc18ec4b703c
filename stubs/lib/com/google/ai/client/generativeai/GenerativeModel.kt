// Stand-in for the Gemini client and its service, which can't be reached here. A reply is computed locally from
// the request: the persona that the system instruction sets, the message, and what the chat said before.
// A request without an API key fails, as the service refuses it.
package com.google.ai.client.generativeai

import com.google.ai.client.generativeai.type.Content
import com.google.ai.client.generativeai.type.GenerateContentResponse
import com.google.ai.client.generativeai.type.GenerationConfig
import com.google.ai.client.generativeai.type.SafetySetting
import com.google.ai.client.generativeai.type.content

/**
 * Temperature, topK, topP, responseMimeType and the safety settings are kept in this stub but
 * never read, unlike the Gemini service, which applies them to the reply.
 */
class GenerativeModel(
    val modelName: String,
    val apiKey: String,
    val generationConfig: GenerationConfig? = null,
    val safetySettings: List<SafetySetting>? = null,
    val systemInstruction: Content? = null
) {
    fun startChat() = Chat(this, mutableListOf())

    internal fun generate(history: List<Content>): GenerateContentResponse {
        if (apiKey.isBlank()) throw IllegalStateException("API key not valid. Please pass a valid API key.")
        val persona = systemInstruction?.text?.substringBefore('.')?.replace("You are", "I am")
        val message = history.last().text.trim().trimEnd('?', '.', '!')
        val earlier = history.count { it.role == "user" } - 1
        val reply = buildString {
            if (earlier == 0 && persona != null) append("$persona. ")
            append("About \"$message\": ")
            append(TIPS.entries.firstOrNull { message.contains(it.key, ignoreCase = true) }?.value
                ?: "start from a simple base, taste as you go and bake until golden.")
            if (earlier > 0) append(" (That is answer ${earlier + 1} in this chat.)")
        }
        // This stub applies maxOutputTokens as a count of space-separated words, whereas the
        // service counts tokens.
        val limit = generationConfig?.maxOutputTokens ?: Int.MAX_VALUE
        return GenerateContentResponse(reply.split(' ').take(limit).joinToString(" "))
    }

    private companion object {
        val TIPS = linkedMapOf(
            "chocolate" to "melt chocolate gently over simmering water and never let water touch it.",
            "apple" to "slice apples thin, toss them with cinnamon and sugar and bake them under a crumble.",
            "banana" to "use very ripe bananas: they make banana bread moist and sweet.",
            "cheesecake" to "bake cheesecake in a water bath and let it cool in the oven to stop cracks.",
            "cream" to "whip cold cream with a little sugar and stop at soft peaks.",
            "egg" to "replace each egg with three spoons of apple sauce.",
            "introduce" to "ask me about cakes, cookies, puddings or any sweet idea."
        )
    }
}

class Chat(private val model: GenerativeModel, val history: MutableList<Content>) {
    suspend fun sendMessage(prompt: String): GenerateContentResponse {
        val request = content("user") { addText(prompt) }
        val response = model.generate(history + request)
        history += request
        history += content("model") { addText(response.text ?: "") }
        return response
    }
}
