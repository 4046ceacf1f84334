// Stand-in for the device keystore, provider "AndroidKeyStore": KeyStore and KeyGenerator "AES", keys in memory.
package ru.bravoro.urgent_alarm.stubs

import android.security.keystore.KeyGenParameterSpec
import java.security.Provider
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi

internal class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in for the device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : BcKeyStoreSpi.Std() {
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(random: SecureRandom?) = TODO()
        override fun engineInit(keysize: Int, random: SecureRandom?) = TODO()
        /**
         * Keys here are readable SecretKeySpec bytes and only the spec's alias is used, unlike the
         * Android keystore, which hides key material and enforces the key's purposes.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { keys[alias] = it }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()
    }
}
