/*
 * Holds the RSA and AES primitives for packet crypto: initRsa or initRsaFromCertificate sets up
 * signature checks and RSA encryption with one public key, and initAes or generateAesKey builds
 * both AES ciphers from one key. Each cipher field stays null until its init method has run. AES
 * runs without its own padding, so aesEncryptPadded pads through ByteUtils.padData and aesDecrypt
 * strips it again with unpadData.
 */
package com.alibaba.wukong.auth;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class PacketCipher {
    public Cipher rsaCipher;
    public Cipher aesEncryptCipher;
    public Cipher aesDecryptCipher;
    public Signature signature;
    private byte[] aesKey;

    public boolean verifySignature(byte[] values, byte[] signature) throws SignatureException {
        // Signature.verify resets the object to its initVerify state, so each call checks only the
        // values passed in that call.
        this.signature.update(values);
        return this.signature.verify(signature);
    }

    public byte[] rsaEncrypt(byte[] data) throws GeneralSecurityException {
        return rsaCipher.doFinal(data);
    }

    public byte[] aesEncrypt(byte[] data) throws GeneralSecurityException {
        return aesEncryptPadded(data, 0, data.length);
    }

    public byte[] aesEncryptPadded(byte[] data, int offset, int length) throws GeneralSecurityException {
        // padData makes the input a whole number of 16-byte blocks, which the unpadded cipher
        // requires.
        return aesEncryptCipher.doFinal(ByteUtils.padData(data, offset, length));
    }

    public byte[] aesDecrypt(byte[] data) throws GeneralSecurityException {
        // Input must be a whole number of 16-byte blocks, or doFinal throws a
        // GeneralSecurityException.
        byte[] deData = aesDecryptCipher.doFinal(data);

        return ByteUtils.unpadData(deData);
    }

    public void initAes(byte[] key) throws Exception {
        // The caller's array is kept as is and is what getAesKey later returns.
        aesKey = key;

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        aesDecryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
        aesDecryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

        aesEncryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
        aesEncryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
    }

    public void initRsa(PublicKey publicKey) throws GeneralSecurityException {
        signature = Signature.getInstance("MD5withRSA");
        signature.initVerify(publicKey);

        // Uses the same public key as the signature check, so only encryption to the key holder is
        // possible here.
        rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
    }

    public void initRsaFromCertificate(byte[] rsaPublicKeyData) throws GeneralSecurityException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
        Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(rsaPublicKeyData));
        PublicKey publicKey = certificate.getPublicKey();
        initRsa(publicKey);
    }

    public void generateAesKey() throws Exception {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // A 256-bit key is generated and both AES ciphers are then built from it through initAes.
        keyGen.init(256);

        SecretKey secretKey = keyGen.generateKey();
        aesKey = secretKey.getEncoded();
        initAes(aesKey);
    }

    public byte[] getAesKey() {
        return aesKey;
    }
}
