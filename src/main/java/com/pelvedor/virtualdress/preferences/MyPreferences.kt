package com.pelvedor.virtualdress.preferences

import android.content.Context
import android.content.SharedPreferences
import com.pelvedor.virtualdress.R

/**
 * Wraps one private SharedPreferences file. The save methods swallow every exception, while the
 * getters do not catch, so their errors reach the caller.
 */
class MyPreferences(pContext: Context) {
    private var pref: SharedPreferences? = null
    private var PrefName = ""
    private val context: Context?

    /**
     * Save string in preference.
     *
     * @param pRef  the key
     * @param value the value
     */
    fun saveStringInPrefrence(pRef: String, value: String) {
        try {
            val editor = pref!!.edit()
            editor.putString(pRef, value)
            // commit() writes synchronously and blocks the calling thread until done. Its boolean
            // result is ignored.
            editor.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Save boolean in preference.
     *
     * @param key   the key
     * @param value the value
     */
    fun saveBooleanFlagInPrefrence(key: String, value: Boolean) {
        try {
            val editor = pref!!.edit()
            editor.putBoolean(key, value)
            editor.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Get boolean from preference.
     *
     * @param key        the key
     * @param defaultVal the default value
     * @return the value
     */
    fun getBooleanFlagPrefrence(key: String, defaultVal: Boolean): Boolean {
        // If the key holds a value of another type, getBoolean throws ClassCastException to the
        // caller.
        return pref!!.getBoolean(key, defaultVal)
    }

    /**
     * Get string from preference.
     *
     * @param pRef         the key
     * @param defaultValue the default value
     * @return the value
     */
    fun getStringPrefrence(pRef: String, defaultValue: String): String? {
        return pref!!.getString(pRef, defaultValue)
    }

    /**
     * Save the integer in preference.
     *
     * @param pRef  the key
     * @param value the value
     */
    fun saveIntegerInPrefrence(pRef: String, value: Int) {
        try {
            val editor = pref!!.edit()
            editor.putInt(pRef, value)
            editor.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Get integer from preference.
     *
     * @param pRef         the key
     * @param defaultValue the default value
     * @return the value
     */
    fun getIntegerPrefrence(pRef: String, defaultValue: Int): Int {
        return pref!!.getInt(pRef, defaultValue)
    }

    /**
     * Save the long in preference.
     *
     * @param pRef  the key
     * @param value the value
     */
    fun saveIntegerLongPrefrence(pRef: String, value: Long) {
        try {
            val editor = pref!!.edit()
            editor.putLong(pRef, value)
            editor.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Get Long from preference.
     *
     * @param pRef         the key
     * @param defaultValue the default value
     * @return the value
     */
    fun getLongPrefrence(pRef: String, defaultValue: Long): Long {
        return pref!!.getLong(pRef, defaultValue)
    }

    /**
     * Save Set in preference.
     *
     * @param pRef         the key
     * @param values       the value
     */
    fun setKeySet(pRef: String, values: List<String>) {
        try {
            // A HashSet drops duplicates and order, so ["a", "a", "b"] is stored as {"a", "b"}.
            val mSet = HashSet<String>()
            mSet.addAll(values)
            val editor = pref!!.edit()
            editor.putStringSet(pRef, mSet)
            editor.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Get set from preference.
     *
     * @param pRef the key
     * @return the set saved in preference
     */
    fun getKeySet(pRef: String): Set<String?>? {
        // Returns null when the key is absent. The returned set belongs to SharedPreferences and
        // must not be modified.
        return pref!!.getStringSet(pRef, null)
    }

    /**
     * Instantiates a new My preferences.
     *
     * @param pContext the context
     */
    init {
        context = pContext
        // The file name comes from a string resource, so changing app_name moves every stored
        // value into a new, empty file.
        PrefName = context!!.resources.getString(R.string.app_name)
        pref = context!!.getSharedPreferences(PrefName, Context.MODE_PRIVATE)
    }
}
