package com.priralio.yangchentuner

import android.content.Context
import android.content.SharedPreferences
import kotlin.random.Random

/**
 * Offline per-device license (no backend).
 *
 * - DeviceID is auto-generated on first launch and stored locally.
 * - License key is computed from DeviceID + LICENSE_SECRET (kept inside the app).
 *
 * NOTE: This is a lightweight gate. It is readable by reverse engineering.
 */
object License {
    private const val PREFS_NAME = "yangchen_license"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_ACTIVATED = "activated"

    private const val LICENSE_SECRET = "LICENSE_SECRET_PLACEHOLDER"

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getOrCreateDeviceId(context: Context): String {
        val p = prefs(context)
        val existing = p.getString(KEY_DEVICE_ID, null)
        if (existing != null) return existing

        val created = randomDeviceId()
        p.edit().putString(KEY_DEVICE_ID, created).apply()
        return created
    }

    fun isActivated(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_ACTIVATED, false)
    }

    /** Returns true if activation succeeded. */
    fun activate(context: Context, enteredKey: String): Boolean {
        val deviceId = getOrCreateDeviceId(context)
        val ok = isValidLicenseKey(deviceId, enteredKey)
        if (ok) {
            prefs(context).edit().putBoolean(KEY_ACTIVATED, true).apply()
        }
        return ok
    }

    /** Clears the stored activation flag. */
    fun deactivate(context: Context) {
        prefs(context).edit().putBoolean(KEY_ACTIVATED, false).apply()
    }

    private fun randomDeviceId(): String {
        fun part(): String = Random.nextInt(0, 0x10000).toString(16).uppercase().padStart(4, '0')
        // Looks like: ABCDEF01-23456789
        return part() + part() + "-" + part() + part()
    }

    /** Stable 32-bit FNV-1a hash. */
    private fun fnv1a(input: String): Int {
        var hash = 0x811C9DC5.toInt()
        for (i in input.indices) {
            hash = hash xor input[i].code
            hash = hash * 0x01000193
        }
        return hash
    }

    private fun toHex8(n: Int): String {
        return Integer.toHexString(n).uppercase().padStart(8, '0')
    }

    /** Compute the correct key (format XXXX-XXXX) for a given DeviceID. */
    fun computeLicenseKey(deviceId: String): String {
        val normalizedDev = deviceId.trim().uppercase()
        val payload = "$LICENSE_SECRET:$normalizedDev:${LICENSE_SECRET.reversed()}"
        val h = toHex8(fnv1a(payload))
        return h.substring(0, 4) + "-" + h.substring(4, 8)
    }

    private fun normalizeKey(key: String): String {
        val clean = key.trim().uppercase()
        return clean.replace(Regex("[^A-Z0-9]"), "")
    }

    private fun isValidLicenseKey(deviceId: String, enteredKey: String): Boolean {
        val expected = normalizeKey(computeLicenseKey(deviceId))
        val entered = normalizeKey(enteredKey)
        return entered == expected
    }
}
