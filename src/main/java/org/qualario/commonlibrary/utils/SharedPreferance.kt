package org.qualario.commonlibrary.utils

import android.content.Context
import android.content.SharedPreferences

import org.qualario.commonlibrary.BaseApplication

/**
 * Key/value store in one app-wide preferences file. Values keep their type: String, Boolean,
 * Float, Int and Long are stored as such, anything else as its toString().
 */
class SharedPreferance {

    companion object {

        private fun preferences(): SharedPreferences {
            val app = BaseApplication.getInstance()
            return app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
        }

        fun setValue(key: String, value: Any) {
            val editor = preferences().edit()
            when (value) {
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Float -> editor.putFloat(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                else -> editor.putString(key, value.toString())
            }
            editor.apply()
        }

        /**
         * Returns the stored value read with the type of `defaultValue`, or `defaultValue` itself
         * when the key is absent.
         */
        fun getValue(key: String, defaultValue: Any): Any {
            val preferences = preferences()
            return when (defaultValue) {
                is String -> preferences.getString(key, defaultValue) ?: defaultValue
                is Boolean -> preferences.getBoolean(key, defaultValue)
                is Float -> preferences.getFloat(key, defaultValue)
                is Int -> preferences.getInt(key, defaultValue)
                is Long -> preferences.getLong(key, defaultValue)
                else -> preferences.all[key] ?: defaultValue
            }
        }

        fun deletePreference(key: String) {
            preferences().edit().remove(key).apply()
        }
    }
}
