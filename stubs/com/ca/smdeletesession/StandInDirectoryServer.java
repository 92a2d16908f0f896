package com.ca.smdeletesession;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.ReadOnlySearchRequest;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.net.InetAddress;
import java.util.Date;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Stand-in for the directory server that holds the session store, which can't be had here. It is
 * the SDK's in-memory directory server on localhost plus what the programs need of the real one:
 * count searches (one entry carrying the number of matching entries in the count attribute) and
 * paging whose cookie is the DN of the last entry returned, so deleting a page shifts nothing.
 * The delete root holds sample sessions, expired and live, every tenth with a child entry.
 *
 * Start: java -cp "target/classes:target/test-classes:target/lib/*"
 *        com.ca.smdeletesession.StandInDirectoryServer [expired] [live]
 * It takes its port, bind DN, password, delete root and count attribute from
 * policyStoreConnect.properties in the working directory, and runs until stopped.
 */
public class StandInDirectoryServer extends InMemoryOperationInterceptor
{
    public static void main(String[] args) throws Exception
    {
        SessionStore_LdapDelete2 settings = new SessionStore_LdapDelete2();
        settings.init();
        int port = Integer.parseInt(settings.providerUrl.replaceAll(".*:", ""));
        StandInDirectoryServer standIn = new StandInDirectoryServer(port, settings.userDn, settings.password,
                settings.ldapDeleteRoot, settings.ldapCountAttribute);
        standIn.addSessions(args.length > 0 ? Integer.parseInt(args[0]) : 1500,
                            args.length > 1 ? Integer.parseInt(args[1]) : 500);
        System.out.println("Stand-in directory server listening on localhost:" + standIn.server.getListenPort());
        Thread.currentThread().join();
    }

    InMemoryDirectoryServer server = null;
    String root = null;
    String countAttribute = null;
    SessionStore_LdapDelete2 timeFormat = new SessionStore_LdapDelete2();

    public StandInDirectoryServer(int port, String bindDn, String password, String root, String countAttribute)
            throws Exception
    {
        this.root = root;
        this.countAttribute = countAttribute;
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(root);
        config.setSchema(null);
        config.addAdditionalBindCredentials(bindDn, password);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
                port, null));
        config.addInMemoryOperationInterceptor(this);
        server = new InMemoryDirectoryServer(config);
        server.add(new Entry(root, new Attribute("objectClass", "top")));
        server.startListening();
    }

    /**
     * Sessions expired an hour ago and sessions live for a day more; every tenth has a child.
     */
    public void addSessions(int expired, int live) throws LDAPException
    {
        for(int i=0; i < expired + live; i++)
        {
            long expiry = System.currentTimeMillis() + (i < expired ? -3600000L : 86400000L);
            String dn = String.format("cn=session%07d,%s", i, root);
            server.add(new Entry(dn, new Attribute("objectClass", "session"),
                    new Attribute("sessionExpiry", timeFormat.getLDAPDateFormat().format(new Date(expiry)) + "Z")));
            if(i % 10 == 0)
                server.add(new Entry("cn=data," + dn, new Attribute("objectClass", "sessionData")));
        }
    }

    public void shutDown()
    {
        server.shutDown(true);
    }

    /**
     * Serves count searches and paged searches itself; the request then goes on as a search that
     * matches nothing. Every other search is served as usual.
     */
    @Override
    public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException
    {
        ReadOnlySearchRequest search = request.getRequest();
        Control pageControl = search.getControl(SimplePagedResultsControl.PAGED_RESULTS_OID);
        String[] attributes = search.getAttributeList().toArray(new String[0]);
        boolean isCount = attributes.length == 1 && attributes[0].equalsIgnoreCase(countAttribute);
        if(!isCount && pageControl == null) return;

        NavigableMap<DN,SearchResultEntry> matching = new TreeMap<DN,SearchResultEntry>();
        for(SearchResultEntry entry : server.search(search.getBaseDN(), search.getScope(), search.getFilter(),
                attributes).getSearchEntries())
        {
            matching.put(entry.getParsedDN(), entry);
        }
        if(isCount)
        {
            request.sendSearchEntry(new Entry(search.getBaseDN(), new Attribute(countAttribute,
                    Integer.toString(matching.size()))));
        }
        else
        {
            SimplePagedResultsControl page = new SimplePagedResultsControl(pageControl.getOID(),
                    pageControl.isCritical(), pageControl.getValue());
            if(page.getCookie().getValueLength() > 0)
                matching = matching.tailMap(new DN(page.getCookie().stringValue()), false);
            String lastDn = "";
            int sent = 0;
            for(SearchResultEntry entry : matching.values())
            {
                if(sent++ == page.getSize()) break;
                request.sendSearchEntry(entry);
                lastDn = entry.getDN();
            }
            request.setProperty("cookie", new ASN1OctetString(sent > page.getSize() ? lastDn : ""));
        }
        request.setRequest(new SearchRequest(search.getBaseDN(), SearchScope.BASE, Filter.createORFilter(), "1.1"));
    }

    /**
     * Adds the paged results control, with the cookie set above, to a paged search's result.
     */
    @Override
    public void processSearchResult(InMemoryInterceptedSearchResult result)
    {
        ASN1OctetString cookie = (ASN1OctetString) result.getProperty("cookie");
        if(cookie == null) return;
        LDAPResult done = result.getResult();
        result.setResult(new LDAPResult(done.getMessageID(), done.getResultCode(), done.getDiagnosticMessage(),
                done.getMatchedDN(), done.getReferralURLs(), new Control[] { new SimplePagedResultsControl(0, cookie) }));
    }
}
