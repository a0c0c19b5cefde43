package com.braritor.bicyclegame

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

class HttpRequests {
    companion object {
        /**
         * Отправляет параметры POST-запросом в фоновом потоке и передаёт в callback ответ,
         * разобранный из JSON-объекта, или null, если запрос или разбор не удался
         */
        fun makeRequestAndParseJson (
            url: String,
            params: Map<String, String>,
            callback: (Map<String, String>?) -> Unit
        ) {
            // The callback runs on this background thread, not the main thread, so a caller that
            // touches views has to post back to the main thread itself.
            thread {
                val result = try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.outputStream.use { stream ->
                        stream.write(params.entries.joinToString("&") {
                            // Keys and values are both URL-encoded, so an "&" or "=" inside a
                            // value cannot split a pair. For example, "a&b" is sent as "a%26b".
                            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                        }.toByteArray())
                    }

                    val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    // A null value is left out, so it reads as a missing key
                    json.keys().asSequence().filterNot(json::isNull).associateWith(json::getString)
                } catch (e: Exception) {
                    // Any failure gives null. That covers no connection, a body that is not JSON,
                    // and an HTTP error status, because inputStream throws on 4xx and 5xx.
                    null
                }

                callback(result)
            }
        }
    }
}
