/*
 * Typed reads and writes of the OscPrefKey entries, using the enum name as the stored key and the
 * enum default when nothing is stored. Each getter casts the default to its own type, so pairing a
 * key with the wrong getter, such as getIntPrefValue with SSL_PORT, throws ClassCastException.
 * Writes go through apply, which returns before the value reaches disk.
 */
package melvizo.osc.preference.accessor

import android.content.SharedPreferences
import melvizo.osc.preference.OscPrefKey

fun getBooleanPrefValue(key: OscPrefKey, prefs: SharedPreferences): Boolean =
    prefs.getBoolean(key.name, key.defaultValue as Boolean)

fun getIntPrefValue(key: OscPrefKey, prefs: SharedPreferences): Int =
    prefs.getInt(key.name, key.defaultValue as Int)

fun getStringPrefValue(key: OscPrefKey, prefs: SharedPreferences): String =
    prefs.getString(key.name, key.defaultValue as String) ?: ""

@Suppress("UNCHECKED_CAST")
fun getSetPrefValue(key: OscPrefKey, prefs: SharedPreferences): Set<String> =
    prefs.getStringSet(key.name, key.defaultValue as Set<String>) ?: emptySet()

fun setBooleanPrefValue(value: Boolean, key: OscPrefKey, prefs: SharedPreferences) =
    prefs.edit().putBoolean(key.name, value).apply()

fun setIntPrefValue(value: Int, key: OscPrefKey, prefs: SharedPreferences) =
    prefs.edit().putInt(key.name, value).apply()

fun setStringPrefValue(value: String, key: OscPrefKey, prefs: SharedPreferences) =
    prefs.edit().putString(key.name, value).apply()

/** The tries left after a drop start again from the configured count. */
fun resetReconnectionLife(prefs: SharedPreferences) =
    setIntPrefValue(getIntPrefValue(OscPrefKey.RECONNECTION_COUNT, prefs), OscPrefKey.RECONNECTION_LIFE, prefs)
