/*
 * Each test starts an in-memory LDAP server on a free port holding 25 expired and 10 live
 * sessions. It then writes policyStoreConnect.properties pointing at that server, runs a delete
 * program or the stats run, and counts what remains by searching the server directly. The settings
 * file, .keepAliveFile and the log directory are shared through the working directory, so tests
 * reset them before running. writeSettings needs the server started first because it reads the
 * listen port.
 */
package com.ca.smdeletesession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sf.smutils.util.DataEncryptor;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The delete runs and the stats run against the stand-in directory server: 25 expired sessions
 * and 10 live ones, of which sessions 0, 10 and 20 (expired) and 30 (live) have a child entry.
 */
public class SessionStoreDeleteTest
{
    static final String ROOT = "ou=sessions,dc=example,dc=com";
    /**
     * %TIME is left for the programs to fill in; the stats test expects a 14-digit timestamp
     * followed by Z in its place.
     */
    static final String EXPIRED = "(&(objectClass=session)(sessionExpiry<=%TIME))";
    StandInDirectoryServer standIn = null;

    @Before
    public void startStandIn() throws Exception
    {
        // Port 0 lets the listener take any free port. dxEntrycount is the count attribute, so a
        // search asking only for it is answered with one entry holding the match count.
        standIn = new StandInDirectoryServer(0, "cn=admin", "secret", ROOT, "dxEntrycount");
        standIn.addSessions(25, 10);
        // A keep-alive file left by an earlier test would stop the run from deleting, as the
        // guarded test shows.
        new File(".keepAliveFile").delete();
        writeSettings("");
    }

    @After
    public void stopStandIn()
    {
        standIn.shutDown();
    }

    void writeSettings(String extra) throws Exception
    {
        // pageSize 10 makes the 25 expired sessions span three pages, and runDeleteThreshold 5
        // lies below 25, so the run goes ahead. Extra lines come last, and Properties keeps the
        // last value loaded for a repeated key, so they override.
        String settings = "ldapProviderUrl=ldap://localhost:" + standIn.server.getListenPort() + "\n" +
                "ldapUserDn=cn=admin\nldapUserPassword=secret\nldapDeleteRoot=" + ROOT + "\n" +
                "ldapDeleteSearch=" + EXPIRED + "\nldapMonitorSearch=(objectClass=session)\n" +
                "ldapMonitorSearch_1=" + EXPIRED + "\npageSize=10\nrunDeleteThreshold=5\nlogToStdout=f\n" + extra;
        Files.write(Paths.get("policyStoreConnect.properties"), settings.getBytes());
    }

    int count(String filter) throws Exception
    {
        // Attribute "1.1" asks for no attributes; only the number of entries matters.
        return standIn.server.search(ROOT, SearchScope.SUB, filter, "1.1").getEntryCount();
    }

    void assertExpiredDeleted() throws Exception
    {
        // After a full delete only the 10 live sessions remain, and only the child of session 30;
        // the children of sessions 0, 10 and 20 must be gone with their parents.
        assertEquals(10, count("(objectClass=session)"));
        assertEquals(1, count("(objectClass=sessionData)"));
    }

    void assertNothingDeleted() throws Exception
    {
        assertEquals(35, count("(objectClass=session)"));
        assertEquals(4, count("(objectClass=sessionData)"));
    }

    @Test
    public void deleteRunRemovesExpiredSessionsWithTheirChildren() throws Exception
    {
        File logFile = new File("log/smdeletesession.log." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        logFile.delete();
        new SessionStore_LdapDelete2().runMain();
        assertExpiredDeleted();
        assertTrue(logFile.exists());
        assertFalse(new File(".keepAliveFile").exists());
    }

    @Test(timeout = 60000)
    public void deleteRunDeletesNothingWhenGuardedAtThresholdOrInTestMode() throws Exception
    {
        // The keep-alive file present before the run must block it; the timeout stops the test
        // from waiting forever.
        Files.write(Paths.get(".keepAliveFile"), "running".getBytes());
        new SessionStore_LdapDelete2().runMain();
        assertNothingDeleted();

        new File(".keepAliveFile").delete();
        // A threshold of 25 equals the expired count, and nothing may be deleted, so reaching the
        // threshold blocks the delete.
        writeSettings("runDeleteThreshold=25\n");
        new SessionStore_LdapDelete2().runMain();
        assertNothingDeleted();

        // In test mode, even unpaged, the run must leave every entry in place.
        writeSettings("ldapTestMode=t\nldapUsePageControl=f\n");
        new SessionStore_LdapDelete2().runMain();
        assertNothingDeleted();
    }

    @Test
    public void deleteRunStopsTheMonitorWhenASearchFails() throws Exception
    {
        Thread[] monitor = new Thread[1];
        // The subclass overrides runDeleteSearch to record the monitor thread and throw. runMain
        // must let the exception out, and the monitor must end within ten seconds.
        SessionStore_LdapDelete2 run = new SessionStore_LdapDelete2()
        {
            @Override
            void runDeleteSearch()
            {
                monitor[0] = monitorThread;
                throw new RuntimeException("search failed");
            }
        };
        try
        {
            run.runMain();
            fail();
        }
        catch(RuntimeException e) { }
        monitor[0].join(10000);
        assertFalse(monitor[0].isAlive());
    }

    @Test
    public void deleteRunDeletesPagesSplitIntoBlocks() throws Exception
    {
        // A block size of 3 does not divide the page size of 10, so each full page ends with a
        // short block; all expired sessions must still go.
        writeSettings("deleteRequestBlockSize=3\n");
        new SessionStore_LdapDelete2().runMain();
        assertExpiredDeleted();
    }

    @Test
    public void deleteRunTakesTheEncryptedPassword() throws Exception
    {
        // The plain password is wrong, so the run succeeds only if the encrypted one takes
        // precedence.
        writeSettings("ldapUserPassword=wrong\nldapUserPasswordEnc=" + new DataEncryptor().encryptString("secret"));
        new SessionStore_LdapDelete2().runMain();
        assertExpiredDeleted();
    }

    @Test
    public void olderDeleteRunDeletesPaged() throws Exception
    {
        new SessionStore_LdapDelete().runMain();
        assertExpiredDeleted();
    }

    @Test(timeout = 60000)
    public void olderDeleteRunDeletesUnpagedAndMakesOnePassInTestMode() throws Exception
    {
        // Test mode makes the unpaged run delete nothing; the same settings without test mode then
        // delete everything expired.
        writeSettings("ldapUsePageControl=f\nldapTestMode=t\n");
        new SessionStore_LdapDelete().runMain();
        assertNothingDeleted();

        writeSettings("ldapUsePageControl=f\n");
        new SessionStore_LdapDelete().runMain();
        assertExpiredDeleted();
    }

    @Test
    public void statsPrintsACountPerMonitorSearch() throws Exception
    {
        writeSettings("logToStdout=t\n");
        String output = EncryptPasswordTest.captureOutput(() -> new SessionStore_LdapDelete2().runStats());
        assertTrue(output, output.contains("Count (objectClass=session) : 35 entries"));
        assertTrue(output, output.matches("(?s).*Count \\(&\\(objectClass=session\\)\\(sessionExpiry<=\\d{14}Z\\)\\) : 25 entries.*"));
        // Exactly two counts are printed, one for ldapMonitorSearch and one for
        // ldapMonitorSearch_1.
        assertEquals(2, output.split("Count ").length - 1);
    }
}
