/*
 * Keeps OkHttp cookies in a thread-safe in-memory map mirrored into a private SharedPreferences
 * file, where each cookie is stored as JSON run through SecureCookieStorage.encrypt. Construction
 * reloads and decrypts the stored entries, dropping unreadable or dead ones. Responses rewrite
 * cookies through normalizeCookie before they are stored, and requests read only from the map,
 * purging expired entries as they go. Map keys have the form name@domainpath, and the matching
 * preference key adds a "cookie_" prefix, so both stores stay aligned through every add and
 * remove.
 */
package com.example.data.session

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONObject

class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs = context.getSharedPreferences("printbee_cookies_prefs", Context.MODE_PRIVATE)
    private val memoryStore = ConcurrentHashMap<String, Cookie>()

    init {
        loadCookiesFromPrefs()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A cookie counts as dead when it is expired, has a blank value, or has the value
        // "deleted" in any case; the same test recurs in loadForRequest and loadCookiesFromPrefs.
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
        for (cookie in cookies) {
            val normalizedCookie = normalizeCookie(cookie, url)
            val storeKey = "${normalizedCookie.name}@${normalizedCookie.domain}${normalizedCookie.path}"
            // If cookie is expired or deleted
            if (normalizedCookie.expiresAt <= now || normalizedCookie.value.isBlank() || normalizedCookie.value.equals("deleted", ignoreCase = true)) {
                memoryStore.remove(storeKey)
                // Besides the exact key, every in-memory entry sharing this cookie name is
                // dropped, whatever its domain or path.
                memoryStore.keys.filter { it.startsWith("${normalizedCookie.name}@") }.forEach { memoryStore.remove(it) }
                editor.remove("cookie_$storeKey")
                // Remove any stale cookies with the same name regardless of domain/path
                prefs.all.keys.filter { it.startsWith("cookie_${normalizedCookie.name}@") }.forEach { editor.remove(it) }
            } else {
                memoryStore[storeKey] = normalizedCookie
                val serialized = serializeCookie(normalizedCookie)
                val encrypted = SecureCookieStorage.encrypt(serialized)
                editor.putString("cookie_$storeKey", encrypted)
            }
        }
        // One asynchronous apply commits all puts and removes from this response together.
        editor.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val requestCookies = mutableListOf<Cookie>()
        
        // Dead cookies are purged lazily here, from both the map and preferences, while the
        // request list is built in the same pass.
        val iter = memoryStore.iterator()
        var save = false
        val editor = prefs.edit()
        while (iter.hasNext()) {
            val entry = iter.next()
            val cookie = entry.value
            if (cookie.expiresAt <= now || cookie.value.isBlank() || cookie.value.equals("deleted", ignoreCase = true)) {
                iter.remove()
                editor.remove("cookie_${entry.key}")
                save = true
                continue
            }
            // Every cookie, the auth cookie included, goes only where its own domain, path and
            // secure flag allow.
            if (cookie.matches(url)) {
                requestCookies.add(cookie)
            }
        }
        // Preferences are written only when something was purged, so ordinary requests cause no
        // disk write.
        if (save) {
            editor.apply()
        }
        return requestCookies
    }

    fun hasAuthCookie(): Boolean {
        // True only when a live auth cookie with a non-blank value is in memory.
        return getAuthCookie()?.isNotBlank() == true
    }
    
    fun getAuthCookie(): String? {
        val now = System.currentTimeMillis()
        // When several domains or paths hold an auth cookie, whichever the map yields first is
        // returned.
        return memoryStore.values.firstOrNull { 
            it.name == "printbee_auth" && it.expiresAt > now && it.value.isNotBlank() && !it.value.equals("deleted", ignoreCase = true)
        }?.value
    }

    private fun normalizeCookie(cookie: Cookie, url: HttpUrl): Cookie {
        // Build a safe, normalized version of the cookie for persistence and matching
        val normalizedPath = if (cookie.name == "printbee_auth" && cookie.path != "/") "/" else cookie.path.ifBlank { "/" }
        val normalizedDomain = if (cookie.domain.isBlank()) url.host else cookie.domain
        
        // Auth cookies get a 30-day expiry unless they are persistent and expire within 35 days
        val isAuth = cookie.name == "printbee_auth"
        val now = System.currentTimeMillis()
        val defaultExtension = 30L * 24 * 60 * 60 * 1000 // 30 days in ms
        val extendedExpiresAt = if (isAuth) {
            // Worked cases: an auth cookie expiring in 10 days keeps that time; one expiring in 40
            // days, or a session cookie, gets now plus 30 days.
            if (!cookie.persistent || cookie.expiresAt > now + 35L * 24 * 60 * 60 * 1000) {
                now + defaultExtension
            } else {
                cookie.expiresAt
            }
        } else {
            cookie.expiresAt
        }

        // Setting expiresAt on the OkHttp builder marks the rebuilt cookie persistent.
        val builder = Cookie.Builder()
            .name(cookie.name)
            .value(cookie.value)
            .path(normalizedPath)
            .expiresAt(extendedExpiresAt)
            
        // Host-only status is carried over so a cookie set without a Domain attribute still won't
        // match subdomains.
        if (cookie.hostOnly) {
            builder.hostOnlyDomain(normalizedDomain)
        } else {
            builder.domain(normalizedDomain)
        }
        if (cookie.secure) builder.secure()
        if (cookie.httpOnly) builder.httpOnly()
        return builder.build()
    }

    private fun serializeCookie(cookie: Cookie): String {
        val json = JSONObject()
        json.put("name", cookie.name)
        json.put("value", cookie.value)
        json.put("domain", cookie.domain)
        json.put("path", cookie.path)
        json.put("expiresAt", cookie.expiresAt)
        json.put("secure", cookie.secure)
        json.put("httpOnly", cookie.httpOnly)
        json.put("hostOnly", cookie.hostOnly)
        json.put("persistent", cookie.persistent)
        return json.toString()
    }

    private fun deserializeCookie(serialized: String): Cookie? {
        return try {
            // Two stored layouts are read: JSON, or pipe-separated
            // name|value|domain|path|expiresAt|secure|httpOnly with an optional eighth hostOnly
            // field.
            if (serialized.trim().startsWith("{")) {
                val json = JSONObject(serialized)
                val builder = Cookie.Builder()
                    .name(json.getString("name"))
                    .value(json.getString("value"))
                    .path(json.optString("path", "/"))
                    .expiresAt(json.getLong("expiresAt"))
                val domain = json.getString("domain")
                if (json.optBoolean("hostOnly", false)) {
                    builder.hostOnlyDomain(domain)
                } else {
                    builder.domain(domain)
                }
                if (json.optBoolean("secure", false)) builder.secure()
                if (json.optBoolean("httpOnly", false)) builder.httpOnly()
                builder.build()
            } else {
                val parts = serialized.split("|")
                if (parts.size < 7) return null
                val builder = Cookie.Builder()
                    .name(parts[0])
                    .value(parts[1])
                    .path(parts[3])
                    .expiresAt(parts[4].toLong())
                val domain = parts[2]
                val hostOnly = parts.size >= 8 && parts[7].toBoolean()
                if (hostOnly) {
                    builder.hostOnlyDomain(domain)
                } else {
                    builder.domain(domain)
                }
                if (parts[5].toBoolean()) builder.secure()
                if (parts[6].toBoolean()) builder.httpOnly()
                builder.build()
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun loadCookiesFromPrefs() {
        val now = System.currentTimeMillis()
        val allEntries = prefs.all
        val editor = prefs.edit()
        var modified = false
        for ((key, value) in allEntries) {
            if (key.startsWith("cookie_") && value is String) {
                val decrypted = SecureCookieStorage.decrypt(value)
                val cookie = decrypted?.let { deserializeCookie(it) }
                // Entries that fail to decrypt or parse are deleted from preferences rather than
                // kept for a later retry.
                if (cookie == null || cookie.expiresAt <= now || cookie.value.isBlank() || cookie.value.equals("deleted", ignoreCase = true)) {
                    editor.remove(key)
                    modified = true
                } else {
                    // The map key is rebuilt from the cookie's own fields, matching the key
                    // saveFromResponse uses for normalized cookies.
                    val storeKey = "${cookie.name}@${cookie.domain}${cookie.path}"
                    memoryStore[storeKey] = cookie
                }
            }
        }
        if (modified) {
            editor.apply()
        }
    }

    @Synchronized
    fun clear() {
        memoryStore.clear()
        // Clears the whole preferences file, including anything else stored in it besides cookies.
        prefs.edit().clear().apply()
    }

    @Synchronized
    fun clearAuthCookies() {
        val iter = memoryStore.iterator()
        val editor = prefs.edit()
        while (iter.hasNext()) {
            val entry = iter.next()
            // Matches any name containing "auth" in any case, such as "OAuthState", not only the
            // exact auth cookie name.
            if (entry.value.name == "printbee_auth" || entry.value.name.contains("auth", ignoreCase = true)) {
                iter.remove()
                editor.remove("cookie_${entry.key}")
            }
        }
        editor.apply()
    }
}
