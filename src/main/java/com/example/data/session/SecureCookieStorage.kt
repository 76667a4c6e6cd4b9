/*
 * Turns strings into tagged text and back using an AES-256-GCM key held in the Android Keystore.
 * Encryption creates the key on first use and emits "ENC:" plus Base64 IV, a colon, and Base64
 * ciphertext; if any step throws, it emits "B64:" plus the plain Base64 of the text. Decryption
 * branches on that prefix, returns null when anything fails, and hands back untagged input as it
 * is.
 */
package com.example.data.session

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object SecureCookieStorage {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "printbee_cookie_master"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_TAG_LENGTH = 128 // bits

    private const val PREFIX_B64 = "B64:"
    private const val PREFIX_ENC = "ENC:"

    fun encrypt(plainText: String): String {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            
            // Only encrypt creates the key; decrypt returns null if the alias is absent.
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
                val parameterSpec = KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
                keyGenerator.init(parameterSpec)
                keyGenerator.generateKey()
            }
            val masterKey = keyStore.getKey(KEY_ALIAS, null) as SecretKey

            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is supplied, so the provider generates a fresh random one for each call, which
            // must be stored for decryption.
            cipher.init(Cipher.ENCRYPT_MODE, masterKey)
            val iv = cipher.iv
            // In GCM, doFinal appends the 128-bit authentication tag to the ciphertext.
            val encryptedBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            
            // NO_WRAP keeps the output on one line, and since ":" is not a Base64 character the
            // colon separator splits back into exactly two parts.
            val ivBase64 = Base64.encodeToString(iv, Base64.NO_WRAP)
            val encryptedBase64 = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
            "$PREFIX_ENC$ivBase64:$encryptedBase64"
        } catch (e: Throwable) {
            // Fall back to plain Base64 when the keystore cannot be used
            "$PREFIX_B64${Base64.encodeToString(plainText.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)}"
        }
    }

    fun decrypt(cipherText: String): String? {
        if (cipherText.startsWith(PREFIX_ENC)) {
            return try {
                val parts = cipherText.removePrefix(PREFIX_ENC).split(":")
                // Any other count of colon-separated parts is malformed and gives null.
                if (parts.size != 2) return null
                
                val iv = Base64.decode(parts[0], Base64.NO_WRAP)
                val encryptedBytes = Base64.decode(parts[1], Base64.NO_WRAP)
                
                val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
                keyStore.load(null)
                // A missing key, such as after app data or keystore entries were wiped, returns
                // null instead of throwing.
                val masterKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey ?: return null
                
                val cipher = Cipher.getInstance(TRANSFORMATION)
                val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
                cipher.init(Cipher.DECRYPT_MODE, masterKey, spec)
                // A tampered or truncated value fails the tag check in doFinal, and the throw is
                // caught below as null.
                String(cipher.doFinal(encryptedBytes), Charsets.UTF_8)
            } catch (e: Throwable) {
                null
            }
        } else if (cipherText.startsWith(PREFIX_B64)) {
            return try {
                val base64Part = cipherText.removePrefix(PREFIX_B64)
                String(Base64.decode(base64Part, Base64.NO_WRAP), Charsets.UTF_8)
            } catch (e: Throwable) {
                null
            }
        } else {
            // Values without a known prefix are returned unchanged
            return cipherText
        }
    }
}
