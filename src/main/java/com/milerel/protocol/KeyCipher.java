package com.milerel.protocol;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the reader's attack key with the pairing key: AES/ECB, the data zero-padded to whole
 * blocks of 16 and the key zero-padded or cut to 16 bytes.
 */
class KeyCipher {

    private final byte[] key;

    KeyCipher(List<Byte> key) {
        this.key = Arrays.copyOf(ByteUtil.toByteArray(key), 16);
    }

    byte[] encrypt(byte[] data) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(Arrays.copyOf(data, Math.max(16, (data.length + 15) / 16 * 16)));
        } catch (Exception e) {
            return new byte[0];
        }
    }
} // class KeyCipher
