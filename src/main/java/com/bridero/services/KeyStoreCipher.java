/*
 * Encrypts and decrypts short strings with an RSA key pair held in the Android KeyStore under a
 * given alias, with the ciphertext carried as Base64 text. Both static methods open the keystore
 * themselves, so they need no instance; an instance only holds an opened keystore and, after
 * loadAliases, its alias names. Errors are logged and turned into an empty string, so an empty
 * result stands for both empty input and failure.
 */
package com.bridero.services;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

final class KeyStoreCipher {
    KeyStore keyStore;
    final Context context;
    private List<String> aliases;

    public KeyStoreCipher(Context context) {
        this.context = context;
        try {
            // If getting or loading the keystore fails, keyStore stays null and loadAliases later
            // catches the resulting exception, leaving aliases empty.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception e) {e.printStackTrace();}
    }

    final void loadAliases() {
        aliases = new ArrayList<>();
        try {
            // The loop variable shadows the field, so this.aliases is needed to add to the list.
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                this.aliases.add(aliases.nextElement());
            }
        } catch (Exception ignored) { }
    }

    public static String encryptWithAlias(String alias, String value){
        String encrypted = "";
        try {
            if (!value.isEmpty()) {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
                // PKCS#1 v1.5 padding caps the plaintext at the key size in bytes minus 11, e.g.
                // 245 bytes for a 2048-bit key.
                Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                input.init(Cipher.ENCRYPT_MODE, publicKey);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
                cipherOutputStream.write(value.getBytes("UTF-8"));
                // Closing the stream runs the final cipher step, so the ciphertext is only in
                // outputStream after this call.
                cipherOutputStream.close();
                byte[] vals = outputStream.toByteArray();
                // Base64.DEFAULT adds line breaks; decryptWithAlias decodes with the same flag.
                encrypted = Base64.encodeToString(vals, Base64.DEFAULT);
            }
        } catch (Exception e){
            Log.e("Exception ", e.getMessage());
            Log.e( "KeyStore", Log.getStackTraceString(e));
        }
        return encrypted;
    }

    public static String decryptWithAlias(String alias, String cipherText) {
        String decrypted = "";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // The Android KeyStore takes no key password, so null is passed.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKey);
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output
            );
            // The decrypted length is unknown ahead, so bytes are collected one at a time and then
            // copied into an array.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }
            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
            // UTF-8 matches the encoding used when encrypting.
            decrypted = new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            Log.e("KeyStore", Log.getStackTraceString(e));
        }
        return decrypted;

    }
}
