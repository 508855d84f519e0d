package com.torlemex.musicbox.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.torlemex.musicbox.MusicBoxApplication;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA for the stored and transferred service passwords. This device's key pair is made on the
 * first init() and kept in the app's private preferences; clients encrypt with the public key
 * that getPublicKeyPem() hands out, and only this device can decrypt.
 */
public class RSAUtils
{
    private static final String PREFS = "RSAKeys";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static PublicKey publicKey;
    private static PrivateKey privateKey;

    public static synchronized void init()
    {
        if (privateKey != null)
            return;
        try
        {
            loadOrMakeKeys();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("no RSA key pair", e);
        }
    }

    private static void loadOrMakeKeys() throws Exception
    {
        SharedPreferences prefs = MusicBoxApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        String pub = prefs.getString("public", null);
        String priv = prefs.getString("private", null);
        if (pub == null || priv == null)
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            pub = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
            priv = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP);
            prefs.edit().putString("public", pub).putString("private", priv).commit();
        }
        publicKey = factory.generatePublic(new X509EncodedKeySpec(Base64.decode(pub, Base64.NO_WRAP)));
        privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(priv, Base64.NO_WRAP)));
    }

    public static String getPublicKeyPem()
    {
        init();
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n";
    }

    public static byte[] encrypt(String publicKeyPem, String text) throws Exception
    {
        String body = publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Decrypts with this device's private key. */
    public static String decryptLegacy(byte[] encrypted) throws Exception
    {
        init();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    /** A password stored under the old key, encrypted afresh for the current one; what can't be read gives an empty result. */
    public static byte[] reencrypt(byte[] encrypted)
    {
        try
        {
            return encrypt(getPublicKeyPem(), decryptLegacy(encrypted));
        }
        catch (Exception e)
        {
            return new byte[0];
        }
    }
}
