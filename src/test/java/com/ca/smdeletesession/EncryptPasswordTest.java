/*
 * Tests the password tool by calling runMain with argument arrays and reading what it prints.
 * Generate must print an ldapUserPasswordEnc= line whose value DataEncryptor decrypts back to the
 * password. Check compares its argument with the encrypted value in policyStoreConnect.properties
 * in the working directory. captureOutput swaps the process-wide System.out, so it relies on
 * nothing else printing during a capture.
 */
package com.ca.smdeletesession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sf.smutils.util.DataEncryptor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class EncryptPasswordTest
{
    /**
     * Sends System.out into a buffer while run executes and restores the original stream in
     * finally, so a throwing run still leaves stdout as it was. Autoflush makes each println reach
     * the buffer.
     */
    static String captureOutput(Runnable run)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try { run.run(); } finally { System.setOut(out); }
        return bytes.toString();
    }

    static String generate(String password)
    {
        String output = captureOutput(() -> new EncryptPassword().runMain(new String[] { "Generate", password }));
        // Keeps only the first line (\R matches any line break), which the test expects to be a
        // key=value pair ready for the properties file.
        return output.split("\\R")[0];
    }

    @Test
    public void generatePrintsAValueThatDecryptsToThePassword()
    {
        String line = generate("secret");
        assertTrue(line, line.startsWith("ldapUserPasswordEnc="));
        assertEquals("secret", new DataEncryptor().decryptString(line.substring("ldapUserPasswordEnc=".length())));
    }

    @Test
    public void checkComparesWithTheStoredPassword() throws Exception
    {
        // Overwrites the properties file with just the generated line, so Check has a stored
        // encrypted password to compare against.
        Files.write(Paths.get("policyStoreConnect.properties"), (generate("secret") + "\n").getBytes());
        assertTrue(captureOutput(() -> new EncryptPassword().runMain(new String[] { "Check", "secret" }))
                .contains("the password matches"));
        // Lower-case "check" must still select the check mode, and "Secret" differs only in case,
        // so the comparison is expected to be case-sensitive.
        assertTrue(captureOutput(() -> new EncryptPassword().runMain(new String[] { "check", "Secret" }))
                .contains("the password does NOT match"));
        assertTrue(captureOutput(() -> new EncryptPassword().runMain(new String[] { "Check" }))
                .startsWith("Usage is 'EncryptPassword [Check|Generate] <Password>'"));
    }
}
