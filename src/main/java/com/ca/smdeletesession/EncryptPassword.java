/*
 * A command-line tool that either encrypts a password with DataEncryptor and prints it as a
 * ready-to-paste ldapUserPasswordEnc property line, or decrypts the stored ldapUserPasswordEnc
 * value and reports whether it equals a given password. main builds an instance and runMain
 * dispatches on the first argument, ignoring case; any other word does nothing.
 */
package com.ca.smdeletesession;

import com.sf.smutils.util.DataEncryptor;
import com.sf.smutils.util.RuntimeProperties;

public class EncryptPassword {

	public static void main(String[] argv) {
		EncryptPassword main = new EncryptPassword();
		main.runMain(argv);
	}

	public void runMain(String[] argv) {
		try {
			if (argv.length != 2) {
				System.out.println("Usage is 'EncryptPassword [Check|Generate] <Password>'");
				return;
			}

			String cmd = argv[0].toLowerCase();
			String pwd = argv[1];
			if (cmd.equals("check")) {
				doCheck(pwd);
			} else if (cmd.equals("generate")) {
				doGenerate(pwd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	DataEncryptor encryptor = new DataEncryptor();
	String fileName = "policyStoreConnect.properties";

	/**
	 * Loads properties through a SessionStore_LdapDelete2 instance, decrypts with the same
	 * encryptor that doGenerate uses, and compares exact strings.
	 */
	void doCheck(String pwd) {
		SessionStore_LdapDelete2 delete = new SessionStore_LdapDelete2();
		System.out.println("Comparing Password to one in : " + fileName);
		RuntimeProperties props = delete.getPolicyStoreConnectProperties();
		String encValue = props.getProperty("ldapUserPasswordEnc");
		String decPassword = encryptor.decryptString(encValue);
		if (decPassword.equals(pwd)) {
			System.out.println("the password matches the one stored in " + fileName);
		} else {
			System.out.println("the password does NOT match the one stored in " + fileName);
		}
	}

	void doGenerate(String pwd) {
		String encryptedPassword = encryptor.encryptString(pwd);
		System.out.println("ldapUserPasswordEnc=" + encryptedPassword);
		System.out.println("");
		System.out.println("Please update the entry in : " + fileName);
	}

}
