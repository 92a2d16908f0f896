/*
 * Deletes LDAP entries that match a configured filter under a configured root, with every setting
 * read from policyStoreConnect.properties in the working directory. runMain loads the properties
 * first, since connect, the searches and the keep-alive file all read connectProperties; it then
 * touches a keep-alive file, binds, and runs runSearchAndDelete once with paging or repeatedly
 * without it. Each search asks only for DNs, and each DN found is deleted with a subtree-delete
 * control, while counters and timings accumulate in shared fields. The X-prefixed methods form a
 * separate path that collects DNs into deleteList before deleting them.
 */
package com.ca.smdeletesession;

import com.sf.smutils.util.RuntimeProperties;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.ldap.sdk.controls.SubtreeDeleteRequestControl;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.SearchControls;

/**
 * SessionStore_LdapDelete deletes session records from an LDAP Policy Store
 *
 */
public class SessionStore_LdapDelete {
    public static void main(String[] args) {
        try {
            SessionStore_LdapDelete main = new SessionStore_LdapDelete();
            main.runMain();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These defaults are replaced by runMain from the properties, where debugTrace defaults to
     * true.
     */
    boolean debugTrace = false;
    boolean debugTraceAll = false;
    boolean ldapTestMode = false;
    boolean ldapUsePageControl = true;
    /**
     * Created by connect and closed at the end of runMain or XrunMain.
     */
    LDAPConnection ldapConnection = null;

    void runMain() {
        // read all the properties
        getPolicyStoreConnectProperties();
        debugTrace = connectProperties.getPropertyAsBoolean("debugTrace", true);
        debugTraceAll = connectProperties.getPropertyAsBoolean("debugTraceAll", false);
        ldapTestMode = connectProperties.getPropertyAsBoolean("ldapTestMode", false);
        ldapUsePageControl = connectProperties.getPropertyAsBoolean("ldapUsePageControl", true);

        touchFileTimeStamp();
        connect();
        // With paging, one pass walks every page. Without it, each pass is a single search,
        // repeated until a pass counts no deletions; test mode deletes nothing, so it runs once.
        if (ldapUsePageControl) {
            runSearchAndDelete();
        } else {
            do {
                runSearchAndDelete();
            } while (totalDeletedCount > 0 && !ldapTestMode);
        }
        ldapConnection.close();
    }

    /**
     * Resolved lazily from keepAliveFileName (default .keepAliveFile), relative to the working
     * directory.
     */
    File keepAliveFile = null;

    File getKeepAliveFile() {
        if (keepAliveFile == null) {
            String keepAliveFileName = connectProperties.getProperty("keepAliveFileName", ".keepAliveFile");
            keepAliveFile = new File(keepAliveFileName);
        }
        return keepAliveFile;
    }

    /**
     * True only when the file exists and was modified less than CheckTimeGapMin minutes ago
     * (default 5). With the default, the gap is 300000 ms, so a file stamped at time t counts as
     * running up to t+299999 ms and not at t+300000, because of the <= test.
     */
    boolean isStillRunning() {
        File file = getKeepAliveFile();
        if (!file.exists()) {
            return false;
        }
        long lastModified = file.lastModified();
        long appendTime = connectProperties.getPropertyAsLong("CheckTimeGapMin", 5L);
        appendTime = appendTime * 60L * 1000L; // convert to millisecs
        lastModified += appendTime;
        if (lastModified <= System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    /**
     * Overwrites the file with the current date text; isStillRunning reads only its modification
     * time. IOExceptions are ignored, so a failed touch does not stop the run.
     */
    void touchFileTimeStamp() {
        File file = getKeepAliveFile();
        try {
            FileWriter fw = new FileWriter(file);
            Date date = new Date(System.currentTimeMillis());
            fw.append(date.toString());
            fw.close();
        } catch (IOException e) {
        }
    }

    void connect() {
        String providerUrl = connectProperties.getProperty("ldapProviderUrl");
        String userDn = connectProperties.getProperty("ldapUserDn", null);
        String password = connectProperties.getProperty("ldapUserPassword", null);
        boolean followReferrals = connectProperties.getPropertyAsBoolean("followReferrals", false);

        try {
            Pattern urlPattern = Pattern.compile("(\\w+)://(\\S+):(\\w+)");
            Matcher matcher = urlPattern.matcher(providerUrl);
            if (!matcher.find()) {
                throw new RuntimeException("Unable to parse ldap[s]://<hostaddress>:<port> from :" + providerUrl);
            }
            String protocol = matcher.group(1);
            String address = matcher.group(2);
            int port = 389; // default
            try {
                String strPort = matcher.group(3);
                // \w+ also accepts letters, so a port such as 38a reaches here and becomes a
                // RuntimeException.
                port = Integer.parseInt(strPort);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Unable to parse port from " + providerUrl, e);
            }
            // Only ldaps, in any case, gets an SSL socket factory; any other scheme connects in
            // plain form.
            boolean isSSL = protocol.toLowerCase().equals("ldaps");
            if (isSSL) {
                SSLUtil sslUtil = new SSLUtil();
                ldapConnection = new LDAPConnection(sslUtil.createSSLSocketFactory());
            } else {
                ldapConnection = new LDAPConnection();
            }
            ldapConnection.connect(address, port);
            ldapConnection.bind(userDn, password);

            // The options are set after the bind, so the referral setting applies to the searches
            // and deletes that follow.
            LDAPConnectionOptions options = new LDAPConnectionOptions();
            options.setFollowReferrals(followReferrals);
            ldapConnection.setConnectionOptions(options);

        } catch (Exception e) {
            // Every failure surfaces unchecked and reaches main, which prints the stack trace.
            throw new RuntimeException(e);
        }
    }

    RuntimeProperties connectProperties = null;

    /**
     * Loads the file once and caches it. A missing or unreadable file leaves an empty property
     * set, so every getProperty call falls back to its default.
     */
    public RuntimeProperties getPolicyStoreConnectProperties() {
        if (connectProperties == null) {
            Properties properties = new Properties();
            File file = new File("policyStoreConnect.properties");
            if (file.exists()) {
                try (FileInputStream input = new FileInputStream(file)) {
                    properties.load(input);
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }
            connectProperties = new RuntimeProperties();
            connectProperties.setProperties(properties);
        }
        return connectProperties;
    }

    /**
     * The block counters cover one page; the total counters cover one call of runSearchAndDelete,
     * which resets them. timeLimit is refreshed by every buildSearchRequest.
     */
    int timeLimit = 30; // seconds
    long transTime = 0L;
    long blockTransTime = 0L;
    long totalTransTime = 0L;
    int totalDeletedCount = 0;
    int blockDeletedCount = 0;

    SearchRequest buildSearchRequest(String baseDN, String search) throws LDAPException {
        SearchScope scope = SearchScope.SUB;
        Filter filter = Filter.create(search);
        // The attribute list 1.1 asks the server to return no attributes, only DNs, which is all
        // the delete step needs.
        SearchRequest searchRequest = new SearchRequest(baseDN, scope, filter, "1.1");
        int sizeLimit = 0; // no limit
        timeLimit = connectProperties.getPropertyAsInt("timeLimit", 30);
        searchRequest.setSizeLimit(sizeLimit);
        searchRequest.setTimeLimitSeconds(timeLimit);
        return searchRequest;
    }

    /**
     * Filled only by XrunSearch and consumed by deleteEntries(); runSearchAndDelete just replaces
     * it with an empty list.
     */
    ArrayList<String> deleteList = new ArrayList<String>();

    void runSearchAndDelete() {
        try {
            String ldapDeleteRoot = connectProperties.getProperty("ldapDeleteRoot");
            String ldapDeleteSearch = connectProperties.getProperty("ldapDeleteSearch");
            int pageSize = connectProperties.getPropertyAsInt("pageSize", 1000);

            // %TIME becomes the current UTC time as yyyyMMddHHmmss followed by Z. It is recomputed
            // on each call, so every unpaged pass compares against a newer time.
            if (ldapDeleteSearch.indexOf("%TIME") != -1) {
                ldapDeleteSearch = ldapDeleteSearch.replace("%TIME", getCurrentTimeAsLdap());
            }

            SearchRequest searchRequest = buildSearchRequest(ldapDeleteRoot, ldapDeleteSearch);

            if (debugTrace) {
                System.out.println("============== Starting Search  ====================");
                System.out.println("");
                System.out.println("Delete   Root: " + ldapDeleteRoot);
                System.out.println("Delete Search: " + ldapDeleteSearch);
                System.out.println("");
                System.out.println("pageSize: " + pageSize + " timeLimit:" + timeLimit + " sec");
            }

            ASN1OctetString cookie = null;
            int total = 0;
            totalDeletedCount = 0;
            totalTransTime = 0L;
            do {
                // Touched on every page so the timestamp stays fresh during a long paged run.
                touchFileTimeStamp();
                // Built with the previous page's cookie; the null cookie on the first pass asks
                // the server for the first page.
                SimplePagedResultsControl simplePagedResultsRequestControl = new SimplePagedResultsControl(pageSize,
                        cookie);

                // Without paging, no control is attached and the cookie stays null, so this loop
                // ends after a single search.
                if (ldapUsePageControl) {
                    searchRequest.setControls(simplePagedResultsRequestControl);
                }

                SearchResult searchResult = ldapConnection.search(searchRequest);

                // Reset after each search and before deleting, so the trace below reports only
                // this page.
                deleteList = new ArrayList<String>();
                blockTransTime = 0L;
                blockDeletedCount = 0;

                if (debugTraceAll) {
                    String msg = String.format("searchRequest transmitted, entries returned: %d", searchResult
                            .getEntryCount());

                    if (ldapUsePageControl) {
                        msg += ", page size : " + pageSize;
                    }
                    System.out.println("");
                    System.out.println(msg);
                }

                deleteEntries(searchResult);

                total += searchResult.getEntryCount();
                if (debugTraceAll) {
                    System.out.println("");
                    // Guards against division by zero; for example, 3 deletes taking 30 ms in
                    // total give an average of 10 ms.
                    long avBlockTransTime = blockDeletedCount == 0 ? 0 : blockTransTime / blockDeletedCount;
                    System.out.println("Entries read " + total + " Entries deleted " + totalDeletedCount
                            + " this page" + blockDeletedCount + " av (" + avBlockTransTime + "ms)");
                }

                // The loop continues only while the server returns a non-empty cookie; an empty or
                // absent cookie marks the last page.
                cookie = null;
                if (ldapUsePageControl) {
                    SimplePagedResultsControl c = SimplePagedResultsControl.get(searchResult);
                    if (c != null) {
                        cookie = c.getCookie();
                    }
                }
            } while (cookie != null && cookie.getValueLength() > 0);

            if (debugTrace) {
                long avTotalTransTime = totalDeletedCount == 0 ? 0 : totalTransTime / totalDeletedCount;
                System.out.println("");
                System.out.println("Total Entries read " + total + " Entries deleted " + totalDeletedCount + " av ("
                        + avTotalTransTime + "ms)");
                System.out.println("============== Ending  Search  ====================");
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    SimpleDateFormat sdf = null;

    /**
     * Created once with a GMT zone and shared by getCurrentTimeAsLdap and parseLdapDate.
     */
    SimpleDateFormat getLDAPDateFormat() {
        if (sdf == null) {
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return sdf;
    }

    /**
     * Yields the 14-digit LDAP GeneralizedTime form with a trailing Z, matching what %TIME
     * substitution expects.
     */
    public String getCurrentTimeAsLdap() {
        // get the date in UTC format
        return getLDAPDateFormat().format(new Date()) + 'Z';
    }

    /**
     * DateFormat.parse reads from the start and ignores trailing text, so a trailing Z is
     * accepted. On failure it prints the stack trace and returns null.
     */
    public Date parseLdapDate(String ldapDate) {
        try {
            return getLDAPDateFormat().parse(ldapDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes in the order the server returned the entries. Failures are handled inside
     * ldapDelete, so one failed DN does not stop the rest.
     */
    void deleteEntries(SearchResult searchResult) {
        for (SearchResultEntry searchEntry : searchResult.getSearchEntries()) {
            String dn = searchEntry.getDN();
            ldapDelete(dn);
        }
    }

    /**
     * Used by the X path: walks deleteList and times each delete separately from ldapDelete's own
     * counters.
     */
    void deleteEntries() {
        for (String dn : deleteList) {
            long startTime = System.currentTimeMillis();

            ldapDelete(dn);

            long timeTaken = System.currentTimeMillis() - startTime;
            if (debugTrace) {
                System.out.println("deleted " + dn + " (" + timeTaken + "ms)");
            }
        }
    }

    /**
     * In test mode, the DN is counted as deleted without contacting the server, so the totals show
     * what would go. A real delete carries a subtree-delete control, so an entry's descendants go
     * with it when the server supports that control. An LDAPException prints the result code and
     * the server's message and counts nothing, so an unpaged pass in which every delete fails ends
     * runMain's loop.
     */
    void ldapDelete(String dn) {
        if (ldapTestMode) {
            System.out.println("not deleted entry (test mode) :" + dn);
            totalDeletedCount++;

        } else {
            try {
                long startTime = System.currentTimeMillis();
                DeleteRequest deleteRequest = new DeleteRequest(dn);
                deleteRequest.addControl(new SubtreeDeleteRequestControl());
                ldapConnection.delete(deleteRequest);

                transTime = System.currentTimeMillis() - startTime;
                blockTransTime += transTime;
                totalTransTime += transTime;
                blockDeletedCount++;
                totalDeletedCount++;

                if (debugTraceAll) {
                    System.out.println("deleted entry:" + dn + "(" + transTime + "ms");
                }

            } catch (LDAPException le) {
                ResultCode resultCode = le.getResultCode();
                String errorMessageFromServer = le.getDiagnosticMessage();
                System.out.println("Error : " + resultCode + ": " + errorMessageFromServer);
            }
        }
    }

    @SuppressWarnings("unused")
    private static SearchControls getSimpleSearchControls() {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setCountLimit(0L);
        searchControls.setTimeLimit(30000);
        return searchControls;

    }

    /**
     * Repeats XrunSearch until deleteList is empty. deleteList is replaced on every page, so the
     * check sees only the last page of the pass.
     */
    void XrunMain() {
        // read all the properties
        getPolicyStoreConnectProperties();
        debugTrace = connectProperties.getPropertyAsBoolean("debugTrace", true);

        connect();
        do {
            XrunSearch();
            if (deleteList.size() == 0) {
                break;
            }
        } while (true);

        ldapConnection.close();
    }

    /**
     * Always pages with a fixed size of 1000 and performs no %TIME substitution. Each page's DNs
     * are gathered into deleteList, then deleted by deleteEntries().
     */
    void XrunSearch() {
        try {
            String ldapDeleteRoot = connectProperties.getProperty("ldapDeleteRoot");
            String ldapDeleteSearch = connectProperties.getProperty("ldapDeleteSearch");
            SearchRequest searchRequest = buildSearchRequest(ldapDeleteRoot, ldapDeleteSearch);
            if (debugTrace) {
                System.out.println("============== Starting Search  ====================");
            }

            ASN1OctetString cookie = null;
            int total = 0;
            int pageSize = 1000;
            do {
                SimplePagedResultsControl simplePagedResultsRequestControl = new SimplePagedResultsControl(pageSize,
                        cookie);
                searchRequest.setControls(simplePagedResultsRequestControl);

                SearchResult searchResult = ldapConnection.search(searchRequest);

                deleteList = new ArrayList<String>();

                String msg = String.format("searchRequest transmitted, pageSize: %d, entries returned: %d", pageSize,
                        searchResult.getEntryCount());

                if (debugTrace) {
                    System.out.println(msg);
                }

                for (SearchResultEntry searchEntry : searchResult.getSearchEntries()) {
                    String dn = searchEntry.getDN();
                    deleteList.add(dn);
                }

                deleteEntries();

                total += searchResult.getEntryCount();

                cookie = null;
                SimplePagedResultsControl c = SimplePagedResultsControl.get(searchResult);
                if (c != null) {
                    cookie = c.getCookie();
                }
            } while (cookie != null && cookie.getValueLength() > 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
