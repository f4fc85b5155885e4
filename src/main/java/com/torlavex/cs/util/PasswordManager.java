/*
 * Encrypts and decrypts strings with password-based encryption through the JCE, using the
 * PBEWithMD5AndDES algorithm. The key comes from a passphrase field and an 8-byte salt, with an
 * iteration count of 20. Both fields have constant initializers, so text encrypted by one instance
 * can be decrypted by any other. Each call builds its own factory, key and cipher, and nothing the
 * methods change is kept between calls. Every checked JCE exception is rethrown as
 * ChangeRuntimeException, some with the cause attached and some with only the message.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.ChangeRuntimeException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/* The class encrypts/decrypts the password.
 * The passphrase and salt need to be the same in order to will be
 * encrypt/decrypt it.
 * *
 */

public class PasswordManager
{
    // fixed 8-byte salt for the PBE key derivation
    byte[] salt = {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00         
    };

    /**
     * This passphrase and the salt must be the same for encryption and decryption. Changing either
     * one leaves text encrypted earlier unreadable.
     */
    char[] passPhrase = "PASSPHRASE_PLACEHOLDER".toCharArray();  
           
    /** 
     * Encrypts the message 
     * 
     * @param m the message to encrypt 
     * @return the encrypted message 
     */ 
    public String encrypt(String m) throws ChangeRuntimeException { 
        Cipher c = null; 
        SecretKeyFactory kf = null; 
        KeySpec spec = null; 
        AlgorithmParameterSpec aps = null; 
        SecretKey key = null; 
        
        // The salt and the iteration count of 20 must match the values in decrypt.
        aps = new PBEParameterSpec(salt,20);
        try {
            kf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        } catch (NoSuchAlgorithmException e) {
            throw new ChangeRuntimeException(e.toString(),e);
        }

        try {
            spec = new PBEKeySpec(passPhrase);
            key = kf.generateSecret(spec);
        } catch (InvalidKeySpecException e) {
            throw new ChangeRuntimeException(e.toString());
        }

        try {
            // The cipher name adds CBC mode and PKCS5 padding to the same algorithm used for key
            // derivation.
            c = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
        } catch ( NoSuchAlgorithmException e ) {
            throw new ChangeRuntimeException(e.toString(),e);
        } catch ( NoSuchPaddingException e ) {
            throw new ChangeRuntimeException(e.toString(),e);
        }
        
        try {
            c.init(Cipher.ENCRYPT_MODE, key, aps);
        } catch (InvalidKeyException e) {
            throw new ChangeRuntimeException(e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            throw new ChangeRuntimeException(e.toString());
        }

        try {
            // The message is encoded as UTF-8 before encryption, and the ciphertext bytes are
            // returned as Base64 text.
            byte[] encUtf8 = c.doFinal(m.getBytes("UTF-8"));
            return String.valueOf(Base64.encodeBytes(encUtf8));
        } catch (IllegalBlockSizeException e) {
            throw new ChangeRuntimeException(e.toString());
        } catch (BadPaddingException e) {
            throw new ChangeRuntimeException(e.toString(),e);
        } catch (UnsupportedEncodingException e) {
            throw new ChangeRuntimeException(e.toString(),e);
        } 
    } 
    
    /** 
     * Decrypts the message 
     * 
     * @param em the message to decrypt 
     * @return the decrypted message 
     */ 
    public String decrypt(String em) throws ChangeRuntimeException { 
        Cipher c = null; 
        SecretKeyFactory kf = null; 
        KeySpec spec = null; 
        AlgorithmParameterSpec aps = null; 
        SecretKey key = null; 
        byte[] dec = null;
        
        aps = new PBEParameterSpec(salt,20);
        try {
            kf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        } catch (NoSuchAlgorithmException e) {
            throw new ChangeRuntimeException(e.toString(),e);
        }

        try {
            spec = new PBEKeySpec(passPhrase);
            key = kf.generateSecret(spec);
        } catch (InvalidKeySpecException e) {
            throw new ChangeRuntimeException(e.toString());
        }

        try {
            c = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
        } catch ( NoSuchAlgorithmException e ) {
            throw new ChangeRuntimeException(e.toString(),e);
        } catch ( NoSuchPaddingException e ) {
            throw new ChangeRuntimeException(e.toString(),e);
        }

        try {
			c.init(Cipher.DECRYPT_MODE, key, aps);
		} catch (InvalidKeyException e) {
			throw new ChangeRuntimeException(e.toString());
		} catch (InvalidAlgorithmParameterException e) {
			throw new ChangeRuntimeException(e.toString(),e);
		}

        try {
            // The input must be Base64 text produced by encrypt. Ciphertext made with another key,
            // or damaged ciphertext, usually fails the padding check and ends up as
            // ChangeRuntimeException.
            dec = c.doFinal(Base64.decode(em));
        } catch (IllegalBlockSizeException e) {
            throw new ChangeRuntimeException(e.toString());
        } catch (BadPaddingException e) {
            throw new ChangeRuntimeException(e.toString(),e);
        } 
        
        try {
            // The plaintext bytes are decoded as UTF-8, matching the encoding used in encrypt.
            return new String(dec,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ChangeRuntimeException(e.toString(),e);
        } 
    } 
}
