/*
 * Encrypts and decrypts strings and byte arrays with one AES key, which the constructor reads from
 * a Base64 key file in the working directory or creates there. The string path is encryptString →
 * encryptWithSalt, which prepends random bytes, → encryptBin, then Base64. decryptString runs the
 * same steps in reverse and drops the leading bytes. A single Cipher per instance is
 * re-initialised by every encryptBin and decryptBin call, so concurrent calls on one instance
 * share that cipher state.
 */
package com.sf.smutils.util;

import net.iharder.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DataEncryptor {

    SecretKeySpec secretKeySpec;
    
    Cipher cipher;
    
    /**
     * Any failure while getting the key or the cipher is rethrown as an unchecked
     * RuntimeException, so construction either fully succeeds or throws.
     */
    public DataEncryptor() {
        try {
            byte[] raw = generateKey();
            secretKeySpec = new SecretKeySpec(raw, "AES");
            
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        }
        catch ( Exception e ) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Resolved against ".", the process working directory, so processes started in different
     * directories use different keys.
     */
    String keyFileName = ".client_encrypt_key.txt";
    
    /**
     * Reads the key from the key file in the working directory, or generates a new one and stores it there.
     */
    byte[] generateKey() throws Exception {
        
        File appDir = new File (".");
        
        File file = new File(appDir, keyFileName );
        
        // An existing file is decoded and used as the key, so every instance created in the same
        // directory after the first reuses the key that the first one wrote.
        if ( file.exists() ) {
            return Base64.decodeFromFile(file.getAbsolutePath());
        }
   
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // A 128-bit key gives 16 raw bytes, stored Base64-encoded in the key file.
        keyGen.init(128);
        SecretKey secretKey = keyGen.generateKey();
        byte[] raw = secretKey.getEncoded();
        Base64.encodeToFile(raw, file.getAbsolutePath());
        return raw;
    }
    
    byte[] genRandom(int num){
        byte[] data = new byte[num];
        SecureRandom random = new SecureRandom();
        random.nextBytes(data);
        
        return data;
    }

    public String encryptString(String input) {
        try {
            // getBytes and the new String in decryptString both use the platform default charset,
            // so a round trip reproduces the text only when both sides run with the same default.
            byte[] encData = encryptWithSalt(input.getBytes());
            return Base64.encodeBytes(encData);
        }
        catch ( InvalidKeyException e ) {
            throw new RuntimeException(e);
        }
        catch ( IOException e ) {
            throw new RuntimeException(e);
        }
    }
    
    public String decryptString(String input) {
        try {
            byte[] encData = Base64.decode(input);
            byte[] rawData = decryptWithSalt(encData);
            // decryptWithSalt yields null when the decrypted data is shorter than the salt, and
            // that null is passed on to the caller.
            if ( rawData == null ) return null;
            return new String(rawData);
        }
        catch ( InvalidKeyException e ) {
            throw new RuntimeException(e);
        }
        catch ( IOException e ) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * encryptWithSalt and decryptWithSalt must agree on this length. Example: the 15-byte "Example
     * message" becomes 19 bytes, PKCS5 padding brings it to 32 bytes of ciphertext, and that is 44
     * Base64 characters.
     */
    int saltLen = 4;

    public byte[] encryptWithSalt(byte[] input) throws InvalidKeyException, IOException {
        // The layout is the salt at offsets 0–3 followed by the input, and decryptWithSalt cuts at
        // the same offset.
        byte[] newData = new byte[input.length+saltLen];
        byte[] salt = genRandom(saltLen);
        System.arraycopy(salt, 0, newData, 0, salt.length);
        System.arraycopy(input, 0, newData, saltLen, input.length);
        return encryptBin(newData);
    }

    /**
     * Returns null if the decrypted data is shorter than the salt.
     */
    public byte[] decryptWithSalt(byte[] input) throws InvalidKeyException, IOException {
        byte[] rawData = decryptBin(input);
        int origLen = rawData.length - saltLen;
        if ( origLen < 0 ) {
            return null;
        }
        byte[] origData = new byte[origLen];
        System.arraycopy(rawData, saltLen, origData, 0, origData.length);
        return origData;
    }
    
    public  byte[] encryptBin(byte[] rawData) throws InvalidKeyException, IOException {
        // ECB mode takes no IV, so re-initialising with only the key resets the shared cipher
        // before each use.
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

        ByteArrayInputStream bIn = new ByteArrayInputStream(rawData);
        CipherInputStream cIn = new CipherInputStream(bIn, cipher);
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        int ch;
        // read() returns a byte as 0–255 or -1 at the end, and the cipher's final padded block
        // arrives before the -1.
        while ((ch = cIn.read()) >= 0) {
            bOut.write(ch);
        }
        return bOut.toByteArray();
    }

    public  byte[] decryptBin(byte[] encData) throws InvalidKeyException, IOException {
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        CipherOutputStream cOut = new CipherOutputStream(bOut, cipher);
        cOut.write(encData);
        // Closing finishes the cipher and strips the padding; without it the last block would
        // never reach bOut.
        cOut.close();
        return bOut.toByteArray();
    }

    /**
     * A round-trip demonstration that creates the key file in the working directory if it is
     * absent.
     */
    public static void main(String[] args) throws Exception {

        DataEncryptor se = new DataEncryptor();

        String plainText = "Example message";
        String encrypted = se.encryptString(plainText);
        String backAgain = se.decryptString(encrypted);
        System.out.println(backAgain);

    }

}
