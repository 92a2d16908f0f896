/*
 * Encrypting with no key file in the working directory must create .client_encrypt_key.txt. A
 * separate DataEncryptor instance, reading that file, must decrypt the result back to the original
 * text.
 */
package com.sf.smutils.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class DataEncryptorTest
{
    @Test
    public void roundTripThroughTheKeyFileItWritesAndReadsBack()
    {
        File keyFile = new File(".client_encrypt_key.txt");
        keyFile.delete();
        String encrypted = new DataEncryptor().encryptString("secret");
        assertTrue(keyFile.exists());
        assertNotEquals("secret", encrypted);
        assertEquals("secret", new DataEncryptor().decryptString(encrypted));
    }
}
