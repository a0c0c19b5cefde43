/*
 * Wraps the game's remote API for login, registration and statistics, with one companion function
 * per endpoint and a shared response-code enum. Each call builds a string parameter map that
 * always includes the api_key resource, appends an endpoint path to the api_url resource and
 * passes both to HttpRequests.makeRequestAndParseJson. When a parsed map comes back, its "code"
 * entry is turned into a ReturnCode and handed to the caller's callback together with the whole
 * map. A null response is reported as NULL with a null map, while setStatistics drops the response
 * entirely.
 */
package com.braritor.bicyclegame

import android.content.Context

class ApiParser {
    /**
     * Companion members let callers use these functions without an instance, as
     * ApiParser.getToken(...).
     */
    companion object {
        /**
         * Получает токен пользователя
         */
        fun getToken (
            context: Context,
            login: String,
            password: String,
            callback: (ReturnCode, Map<String, String>?) -> Unit
        ) {
            // Credentials travel as plain map values next to the API key, the same shape register
            // uses.
            val params = mapOf(
                "login" to login,
                "password" to password,
                "api_key" to context.getString(R.string.api_key)
            )
            HttpRequests.makeRequestAndParseJson(
                context.getString(R.string.api_url) + "get-token/",
                params
            ) {
                if (it != null) {
                    // A missing "code" entry yields null, which getByCode maps to NULL, and so
                    // does any number not listed in ReturnCode.
                    callback(ReturnCode.getByCode(it["code"]?.toInt()), it)
                } else {
                    // A null parse result is reported the same way, but with a null map, so
                    // callers can only tell it apart from a missing code by checking the map.
                    callback(ReturnCode.NULL, null)
                }
            }
        }

        /**
         * Получает логин пользователя по его токену
         */
        fun getLogin (
            context: Context,
            token: String,
            callback: (ReturnCode, Map<String, String>?) -> Unit
        ) {
            // The token alone identifies the user, and getStatistics sends the same two
            // parameters.
            val params = mapOf(
                "token" to token,
                "api_key" to context.getString(R.string.api_key)
            )
            HttpRequests.makeRequestAndParseJson(
                context.getString(R.string.api_url) + "get-login/",
                params
            ) {
                if (it != null) {
                    callback(ReturnCode.getByCode(it["code"]?.toInt()), it)
                } else {
                    callback(ReturnCode.NULL, null)
                }
            }
        }

        /**
         * Регистрирует нового пользователя
         */
        fun register (
            context: Context,
            login: String,
            password: String,
            callback: (ReturnCode, Map<String, String>?) -> Unit
        ) {
            val params = mapOf(
                "login" to login,
                "password" to password,
                "api_key" to context.getString(R.string.api_key)
            )
            HttpRequests.makeRequestAndParseJson(
                context.getString(R.string.api_url) + "register/",
                params
            ) {
                if (it != null) {
                    callback(ReturnCode.getByCode(it["code"]?.toInt()), it)
                } else {
                    callback(ReturnCode.NULL, null)
                }
            }
        }

        /**
         * Получает статистику пользователя по его токену
         */
        fun getStatistics (
            context: Context,
            token: String,
            callback: (ReturnCode, Map<String, String>?) -> Unit
        ) {
            val params = mapOf(
                "token" to token,
                "api_key" to context.getString(R.string.api_key)
            )
            HttpRequests.makeRequestAndParseJson(
                context.getString(R.string.api_url) + "get-statistics/",
                params
            ) {
                if (it != null) {
                    callback(ReturnCode.getByCode(it["code"]?.toInt()), it)
                } else {
                    callback(ReturnCode.NULL, null)
                }
            }
        }

        /**
         * Задаёт статистику для пользователя по его токену
         */
        fun setStatistics (
            context: Context,
            token: String,
            pointCount: Int,
            sumDistance: Double
        ) {
            // Numbers are sent as their Kotlin string forms, for example pointCount 7 becomes "7"
            // and sumDistance 12.5 becomes "12.5".
            val params = mapOf(
                "token" to token,
                "point_count" to pointCount.toString(),
                "sum_distance" to sumDistance.toString(),
                "api_key" to context.getString(R.string.api_key)
            )
            // The empty callback discards the response, so the caller never learns whether the
            // save succeeded.
            HttpRequests.makeRequestAndParseJson(
                context.getString(R.string.api_url) + "set-statistics/",
                params
            ) {}
        }

        /**
         * Код ответа API
         */
        enum class ReturnCode (val code: Int?) {
            SUCCESS(0),
            ERR_BAD_API_KEY(-1),
            ERR_WRONG_ARGS(1),
            ERR_WRONG_PASSWORD(2),
            ERR_USER_NOT_FOUND(3),
            ERR_USER_ALREADY_EXISTS(4),
            ERR_UNKNOWN(1000),
            NULL(null);

            companion object {
                /**
                 * Scans the values in declaration order and returns the first whose code equals
                 * the argument. For example, 3 gives ERR_USER_NOT_FOUND, 5 matches nothing and
                 * falls through to NULL, and null matches the NULL entry itself.
                 */
                fun getByCode (code: Int?): ReturnCode {
                    ReturnCode.values().forEach {
                        if (it.code == code) {
                            return it
                        }
                    }
                    return NULL
                }
            }
        }
    }
}
