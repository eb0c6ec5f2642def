/*
 * Creates, reads, deletes and uses one AndroidKeyStore signing pair per cType, found by getAlias.
 * keyPair makes the pair and returns its public key, and loadKey reads that key back from the
 * certificate the key store keeps. The getKey methods all go through sign, which feeds their
 * strings into one signature in argument order, so a verifier must feed the same strings in the
 * same order. A pair must exist before anything is signed; otherwise sign returns null. getOID,
 * setOID and setLog pass straight through to PrefsUtil and LogUtil.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import common.LogUtil;
import common.PrefsUtil;

import crypto.SignatureVerifier;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

/**
 * One signing key pair per cType in AndroidKeyStore under getAlias(cType), apart from
 * KeyStoreHelper's AES keys. Keys and signatures are Base64 without line breaks; failures give
 * null.
 */
public class KeyManager {
    private static final String TAG = "KeyManager";

    /**
     * keyPair, loadKey, sign and deleteKey all build the alias here, so creation, lookup and
     * deletion agree; e.g. cType "PINCODE" gives "teltevio_key_PINCODE".
     */
    public static String getAlias(String type) {
        return "teltevio_key_" + type;
    }

    public static String getOID(Context context, String oid) {
        // Gives "" rather than null when nothing was set, as PrefsUtil.get does.
        return PrefsUtil.get(context, oid);
    }

    public static String setOID(Context context, String oid, String flag) {
        PrefsUtil.put(context, oid, flag);

        // Returns flag unchanged, so the call can stand inside an expression.
        return flag;
    }

    public static String setLog(Context context, String type, String msg) {
        LogUtil.log(type, msg);

        return msg;
    }

    /**
     * Base64 SHA-256 of s.
     */
    public static String convert(String s) {
        try {
            // UAFClient uses this as the keyID. It hashes the Base64 public key text, not the raw
            // key bytes, so the same Base64 string always gives the same keyID.
            return SignatureVerifier.uid(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.d(TAG, "[convert][e] " + e.getMessage());
            return null;
        }
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

        // AndroidKeyStore needs load(null) before any lookup; there is no file or password to
        // read.
        keyStore.load(null);

        return keyStore;
    }

    /**
     * The Base64 public key of cType's pair, or null when there is none.
     */
    public static String loadKey(String cType, int keyType) {
        try {
            // The public key is taken from the certificate the key store keeps with the pair, and
            // no certificate under the alias means no pair.
            Certificate certificate = keyStore().getCertificate(getAlias(cType));

            if (certificate == null) return null;

            return Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d(TAG, "[loadKey][e] " + e.getMessage());
            return null;
        }
    }

    /**
     * Makes a new pair when isNew or none exists: keyType 1 EC P-256, else RSA 2048. Returns the
     * Base64 public key.
     */
    public static String keyPair(String cType, boolean isNew, Context context, int keyType) {
        // With isNew false an existing pair is reused. UAFClient's Reg passes true, so each
        // registration makes a fresh pair under the same alias.
        if (!isNew) {
            String publicKey = loadKey(cType, keyType);

            if (publicKey != null) return publicKey;
        }

        try {
            // The pair may only sign and verify, and only with SHA-256, which matches the two
            // algorithms sign picks.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(getAlias(cType), KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);

            builder.setDigests(KeyProperties.DIGEST_SHA256);

            KeyPairGenerator generator;

            // keyType 1 is what UAFClient always passes, so its keys are EC; FidoTest reads them
            // with an EC KeyFactory and SHA256withECDSA.
            if (keyType == 1) {
                builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
                generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            } else {
                builder.setKeySize(2048);
                // PKCS#1 padding has to be declared for the key store to allow SHA256withRSA
                // signing with this key.
                builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
                generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            }

            generator.initialize(builder.build());

            // getEncoded on a public key gives the X.509 SubjectPublicKeyInfo bytes, which
            // FidoTest feeds to X509EncodedKeySpec.
            return Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d(TAG, "[keyPair][e] " + e.getMessage());
            return null;
        }
    }

    public static void deleteKey(String cType) {
        KeyStoreHelper.deleteKey(getAlias(cType));
    }

    /**
     * The key's signature over its own public key.
     */
    public static String getSignature(String cType, int alg) {
        // Without a pair, both loadKey and sign give null.
        return sign(null, cType, loadKey(cType, alg));
    }

    /**
     * Reg signs fcParams alone, and FidoTest verifies it with that single string.
     */
    public static String getKeyR01(Provider provider, String cType, String hUAFConec) {
        return sign(provider, cType, hUAFConec);
    }

    public static String getKeyR02(Provider provider, String cType, String rArr, String hUAFConec) {
        return sign(provider, cType, rArr, hUAFConec);
    }

    public static String getKeyR03(Provider provider, String cType, String hHash, String rArr, String hUAFConec, String hUAFAuthenticatorAuthorizationInfo) {
        return sign(provider, cType, hHash, rArr, hUAFConec, hUAFAuthenticatorAuthorizationInfo);
    }

    public static String getKeyI01(Provider provider, String cType, String UAFId) {
        return sign(provider, cType, UAFId);
    }

    /**
     * Auth signs fcParams followed by keyID, so verification must update in that order, as
     * FidoTest's verifies does.
     */
    public static String getKeyI02(Provider provider, String cType, String hHash, String UAFId) {
        return sign(provider, cType, hHash, UAFId);
    }

    /**
     * Signs the UTF-8 bytes of data in order with cType's private key, SHA256withECDSA or
     * SHA256withRSA as the key is, from provider or the platform's when it is null.
     */
    private static String sign(Provider provider, String cType, String... data) {
        try {
            // A missing alias gives a null key; calling getAlgorithm on it throws, the catch takes
            // over and the result is null.
            PrivateKey key = (PrivateKey) keyStore().getKey(getAlias(cType), null);

            // Any key that is not EC is treated as RSA, matching the two kinds keyPair can make.
            String algorithm = KeyProperties.KEY_ALGORITHM_EC.equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";

            Signature signature = (provider == null) ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);

            signature.initSign(key);

            // The parts are joined with no separator, so ("ab", "c") and ("a", "bc") sign the same
            // bytes.
            for (String part : data) {
                signature.update(part.getBytes(StandardCharsets.UTF_8));
            }

            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d(TAG, "[sign][e] " + e.getMessage());
            return null;
        }
    }
}
