/*
 * Login screen that skips itself when a token is already saved under "user-token" in the default
 * SharedPreferences. Otherwise the button sends the typed login and password to
 * ApiParser.getToken. On success it stores the returned "data" value as the token and opens
 * MapsActivity. If the user is not found, it registers the same credentials and presses the button
 * again so the login path runs once more. All other outcomes show a toast.
 */
package com.braritor.bicyclegame

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class AuthActivity : AppCompatActivity() {
    /**
     * These are assigned only when no token is stored, so nothing may read them after the early
     * return.
     */
    lateinit var txtLogin: EditText
    lateinit var txtPassword: EditText
    lateinit var btnLogin: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        
        // Names the activity for the preference and toast calls made inside the nested callbacks.
        val context = this

        // Узнать, есть ли у пользователя токен
        if (PreferenceManager.getDefaultSharedPreferences(context).getString("user-token", null) != null) {
            // Finishing before the start keeps the login screen off the back stack, and the return
            // skips the view setup below.
            finish()
            startActivity(Intent(this, MapsActivity::class.java))
            return
        }
        
        txtLogin = findViewById(R.id.auth_txtLogin)
        txtPassword = findViewById(R.id.auth_txtPassword)
        btnLogin = findViewById(R.id.auth_btnAuth)

        btnLogin.setOnClickListener {
            // Если введены логин и пароль
            if (!(txtLogin.text.isEmpty() || txtPassword.text.isEmpty())) {
                // Получить токен
                ApiParser.getToken(this, txtLogin.text.toString(), txtPassword.text.toString()) { code, res ->
                    if (code == ApiParser.Companion.ReturnCode.SUCCESS && res != null) {
                        // Если получен успешный ответ -> записать в SharedPreferences токен
                        runOnUiThread {
                            // Writing the preference and switching screens are wrapped in
                            // runOnUiThread so they run on the main thread, whatever thread the
                            // callback arrives on.
                            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()

                            editor.putString("user-token", res["data"])
                            // apply updates the in-memory preferences at once, so the token check
                            // at the top sees the value on the next launch.
                            editor.apply()

                            finish()

                            startActivity(Intent(this, MapsActivity::class.java))
                        }
                    } else if (code == ApiParser.Companion.ReturnCode.ERR_USER_NOT_FOUND) {
                        // Если пользователь не найден -> создать аккаунт
                        ApiParser.register(this, txtLogin.text.toString(), txtPassword.text.toString()) { rCode, rRes ->
                            if (rCode == ApiParser.Companion.ReturnCode.SUCCESS && rRes != null) { // Успешно зарегистрировались
                                // Re-running the click listener repeats getToken with the
                                // credentials that were just registered, which leads to the
                                // success branch that saves the token.
                                btnLogin.callOnClick()
                            } else {
                                runOnUiThread {
                                    Toast.makeText(this, "Произошла неизвестная ошибка", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    } else {
                        runOnUiThread {
                            // Only ERR_WRONG_PASSWORD gets its own message, and NULL,
                            // ERR_BAD_API_KEY and every other code share the generic one.
                            Toast.makeText(context, when (code) {
                                ApiParser.Companion.ReturnCode.ERR_WRONG_PASSWORD -> { "Неверный пароль" }
                                else -> { "Произошла неизвестная ошибка" }
                            }, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                // If either field is empty, no request is sent.
                Toast.makeText(this, "Введите логин и пароль", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
