package com.sina.push.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES for the values PreferenceUtil stores encrypted (gsid, aid): the key is the first eight bytes
 * of the text given, the stored form is Base64. An empty value stays empty.
 */
public class DesCipher {
    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
    private final SecretKeySpec key;

    public DesCipher(String keyText) {
        key = new SecretKeySpec(Arrays.copyOf(keyText.getBytes(StandardCharsets.UTF_8), 8), "DES");
    }

    public String encrypt(String plain) throws Exception {
        if (TextUtils.isEmpty(plain)) {
            return "";
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public String decrypt(String encrypted) throws Exception {
        if (TextUtils.isEmpty(encrypted)) {
            return "";
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
