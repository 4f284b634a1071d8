/*
 * Encrypts and decrypts byte arrays with an AES key that lives in the Android Keystore under the
 * given alias. Both seal and open call key() first, so the first call of either one creates the
 * key. seal stores the IV the cipher chose in front of its output, and open reads that IV back
 * from the same position.
 */
package com.dranevex.app.plugins

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore sealer: AES-256-GCM with a keystore-held key, created on first use.
 * Wire format: iv(12) || ciphertext || tag.
 */
class KeystoreSealer(private val alias: String) : Sealer {

    private fun key(): SecretKey {
        // The keystore must be loaded before it can be queried; AndroidKeyStore takes null because
        // it needs no stream or password.
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(alias, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        // The key is limited to GCM with no padding, so it only works with a cipher that uses
        // TRANSFORMATION.
        gen.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return gen.generateKey()
    }

    override fun seal(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No parameters are passed, so the cipher generates a fresh IV on each seal; IV_BYTES
        // assumes the 12-byte GCM default.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // doFinal appends the 16-byte tag (TAG_BITS / 8), so a 10-byte input gives 12 + 10 + 16 =
        // 38 bytes.
        return cipher.iv + cipher.doFinal(plain)
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    override fun open(sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first IV_BYTES of the input become the IV, and the tag length must equal the one
        // used when sealing.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        // For a 38-byte input, the 26 bytes after the IV go to doFinal, which checks the tag and
        // returns 10 bytes; a tag mismatch throws a BadPaddingException subtype.
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
