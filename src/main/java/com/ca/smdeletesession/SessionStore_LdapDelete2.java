/*
 * Deletes the LDAP entries that match a configured filter under a configured base DN, spreading
 * the deletes over a pool of worker threads that each hold their own bound connection. runMain
 * loads policyStoreConnect.properties and exits early if the keep-alive file was touched within
 * keepAliveCheckTime seconds. It then sums a count attribute over the matching entries and goes on
 * only when that sum exceeds runDeleteThreshold. Each pass pages through DN-only search results,
 * cuts every page into blocks of deleteRequestBlockSize DNs and hands each block to an idle worker
 * taken from a blocking queue, adding workers over time up to deleteWorkerMaxThreads. After a pass
 * it waits until all workers are idle and repeats while a recount stays above the threshold, while
 * a monitor thread logs counts and shared totals are updated under counterLock.
 */
package com.ca.smdeletesession;

import com.sf.smutils.util.DataEncryptor;
import com.sf.smutils.util.RuntimeProperties;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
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
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.SearchControls;

public class SessionStore_LdapDelete2
{

    /**
     * Any exception escaping runMain is printed to stderr here and not rethrown.
     */
    public static void main(String[] args)
    {
        try 
        {
            SessionStore_LdapDelete2 main = new SessionStore_LdapDelete2();
            main.runMain();
        } 
        catch (Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Prints one status report on the calling thread; the MonitorThread is never started, only
     * used for its connection and printStatus. init must come first because the MonitorThread
     * constructor opens a connection from the loaded providerUrl, userDn and password.
     * origEntryCount is still -1 here, so only the monitor search counts are logged.
     */
    public void runStats()
    {
        init();
        MonitorThread monitorThread = new MonitorThread();
        monitorThread.setName("Stats");
        monitorThread.printStatus();
        monitorThread.close();
    }

    /**
     * These defaults are replaced by init from the properties file before any use in runMain or
     * runStats.
     */
    boolean debugTrace     = false;
    boolean debugTraceAll  = false;
    boolean ldapTestMode   = false;
    boolean ldapUsePageControl = true;
    LDAPConnection ldapConnection = null;

    /**
     * The order is required: init loads keepAliveFileName before isStillRunning reads it, the
     * keep-alive file is touched before any long work so a second start exits early, and connect
     * must precede runDeleteCount, which searches on ldapConnection.
     */
    void runMain()
    {
        init();
        // Returning here skips the end-of-run log line and leaves the other run's keep-alive file
        // in place.
        if(isStillRunning()) return;
        touchFileTimeStamp();
        printConfig();          
        connect();  // connection to test run delete count 
        runDeleteCount();   
        if(isRunDelete())   // if no search is required then skip this block
        {
            // The monitor thread is only started when a delete pass will run.
            startMonitorThread();
            try
            {
                // One pass: fetch every page and dispatch its DNs to workers, wait until every
                // worker is idle, then log cumulative totals.
                do
                {
                    runDeleteSearch();
                    waitForChildrenToComplete();
                    reportSearchTotals();
                
                } while(!isRunCompleted());  
            }
            finally
            {
                // Runs even when a pass throws; the exception still propagates out of runMain to
                // main, bypassing the closing steps below.
                stopMonitorThread();
            }
        }
        // Logging happens before closeAndRollLogFiles because that call closes the writers
        // logMessage uses; the keep-alive file is removed last so a new run may start at once.
        reportGrandTotals();
        close();
        logMessage("============== Ending SMDeleteSession ==================");
        closeAndRollLogFiles();
        removeKeepAliveFile();
    }

    boolean stoppingChildren = false;
    boolean isStoppingChildren(){ return stoppingChildren; }
    
    /**
     * Polls each worker's volatile running flag every 200 ms until it is false. Workers clear the
     * flag in a finally block, so a block that failed still counts as finished. workerList is only
     * grown by newWorker on this same main thread, so it does not change during this loop.
     */
    void waitForChildrenToComplete()
    {
        stoppingChildren = true;
        for(DeleteWorkerThread workerThread : workerList)
        {
            while( workerThread.isRunning() )
            {
                try { Thread.sleep(200); } catch(InterruptedException e) { }
            }
        }
    }
    
    /**
     * A shared monitor object for the running totals, which many worker threads update at once.
     */
    String counterLock = "CounterLock";
    /**
     * Called once per deleted entry, or once per block when syncDeleteCountersAtEndOfBlock is
     * true.
     */
    void incTotalCountAndTransTime(long blockDeletedCount,long blockTransTime)
    {
        synchronized(counterLock)
        {
            totalTransTime += blockTransTime;
            totalDeletedCount +=blockDeletedCount;
        }
    }
    /**
     * The totals are cumulative across passes, since init resets them only once. The average is
     * milliseconds per deleted entry, with zero deletes reported as 0 to avoid dividing by zero:
     * 5,000 ms over 1,000 deletes gives 5ms.
     */
    void reportSearchTotals()
    {
        if(debugTrace)
        {
            long avTotalTransTime = totalDeletedCount==0 ? 0 : totalTransTime/totalDeletedCount;
            logMessage("");         
            logMessage("Total Entries read " + formatNumber(totalEntriesRead) +
                       " Entries deleted " + formatNumber(totalDeletedCount) +
                       " av (" + avTotalTransTime + "ms)");
        }
    }
    void reportGrandTotals()
    {
        if(debugTrace)
        {
            logMessage("============== Ending  Search  ====================");
        }     
    }
   
    boolean isRunCompleted()
    {
        // With paging on and no repeat, one pass walks every page, so the run ends; test mode
        // deletes nothing, so it ends after one pass too. Otherwise the expired count is taken
        // again, and the loop ends once it is at or below runDeleteThreshold.
        if(ldapTestMode || (!repeatRunUntilExpiredQueueCleared && ldapUsePageControl)) return true;
        
        // reRunDeleteCount updates the runDelete flag, so the run ends when the fresh count is at
        // or below runDeleteThreshold.
        reRunDeleteCount();
        if(!isRunDelete())  return true;
        else return false;
    }
    
    /**
     * keepAliveCheckTime is in seconds. monitorRefreshTime is in seconds as read and is turned
     * into milliseconds by init.
     */
    long keepAliveCheckTime = 120;
    String keepAliveFileName = ".keepAliveFile";
    String traceLogFileName = null;
    String logFileName = null;
    boolean logToStdout = true;
    boolean traceLogToStdout = false;
    ArrayList<String> ldapMonitorSearchList = null;
    String ldapCountAttribute = null;
    long monitorRefreshTime = 1000;
    long runDeleteThreshold = 1000;
    boolean syncDeleteCountersAtEndOfBlock = false;
    
    DataEncryptor encryptor = new DataEncryptor();
    
    /**
     * Must run before any connection is opened, since newConnection reads providerUrl, userDn,
     * password and followReferrals set here. If the properties file is missing, every getter falls
     * back to its default and the required settings without defaults stay null.
     */
    void init()
    {
        getPolicyStoreConnectProperties();

        totalEntriesRead  = 0;
        totalDeletedCount = 0;
        totalTransTime    = 0L;
        
        debugTrace       = connectProperties.getPropertyAsBoolean("debugTrace", true);
        debugTraceAll    = connectProperties.getPropertyAsBoolean("debugTraceAll", false);
        ldapTestMode     = connectProperties.getPropertyAsBoolean("ldapTestMode", false);
        ldapUsePageControl  = connectProperties.getPropertyAsBoolean("ldapUsePageControl", true);
        pageSize            = connectProperties.getPropertyAsInt("pageSize", 1000);
        keepAliveCheckTime  = connectProperties.getPropertyAsLong("keepAliveCheckTime",60);
        keepAliveFileName   = connectProperties.getProperty("keepAliveFileName", ".keepAliveFile");
        
        deleteWorkerWaitTimeout = connectProperties.getPropertyAsLong("deleteWorkerWaitTimeout", 120);
        deleteWorkerMaxThreads  = connectProperties.getPropertyAsInt("deleteWorkerMaxThreads", 20);
       
        runDeleteThreshold      = connectProperties.getPropertyAsLong("runDeleteThreshold", 1000);
        // Defaults to the pageSize read just above, so with default settings each page becomes a
        // single delete block.
        deleteRequestBlockSize  = connectProperties.getPropertyAsInt("deleteRequestBlockSize", pageSize );
        
        ldapDeleteRoot   = connectProperties.getProperty("ldapDeleteRoot");
        ldapDeleteSearch = connectProperties.getProperty("ldapDeleteSearch");
        
        // A size limit of 0 means the client asks for no size limit; the time limit below is in
        // seconds.
        sizeLimit = connectProperties.getPropertyAsInt("sizeLimit",0);
        
        providerUrl = connectProperties.getProperty("ldapProviderUrl");
        userDn      = connectProperties.getProperty("ldapUserDn",null);
        password    = connectProperties.getProperty("ldapUserPasswordEnc",null);
        // The encrypted password is tried first; the plain ldapUserPassword property is used only
        // when password is still null at that point.
        if(password != null)
        {
            try
            {
                password = encryptor.decryptString(password);
                
            }
            catch(Exception e)
            {
                System.out.println("Unable to decrypt password from proeprties file");
            }
        }
        if(password == null) password = connectProperties.getProperty("ldapUserPassword", null);
        followReferrals = connectProperties.getPropertyAsBoolean("followReferrals", false);
        timeLimit = connectProperties.getPropertyAsInt("timeLimit", 30); //30 Sec
        
        traceLogFileName = connectProperties.getProperty("traceLogFile", "log/smdeletesession_trace.log");
        logFileName      = connectProperties.getProperty("logFile", "log/smdeletesession.log");
        logToStdout      = connectProperties.getPropertyAsBoolean("logToStdout", true);
        traceLogToStdout = connectProperties.getPropertyAsBoolean("traceLogToStdout", false);
        
        ldapMonitorSearchList = connectProperties.getPropertiesList("ldapMonitorSearch");
        ldapCountAttribute = connectProperties.getProperty("ldapMonitorCountAttribute", "dxEntrycount");
        // Converted to milliseconds, so the default of 120 becomes a 120000 ms sleep between
        // monitor reports.
        monitorRefreshTime = connectProperties.getPropertyAsLong("ldapMonitorRefreshTime", 120);
        monitorRefreshTime *= 1000;
        // When true, every recount and remaining-count rebuilds the filter with a fresh %TIME, so
        // entries that have passed the time since the run started are included too.
        repeatRunUntilExpiredQueueCleared = connectProperties.getPropertyAsBoolean("repeatRunUntilExpiredQueueCleared", true);
        syncDeleteCountersAtEndOfBlock = connectProperties.getPropertyAsBoolean("syncDeleteCountersAtEndOfBlock", false);        
    }

    String versionStr = "SMDeleteSession-V1.0.3";

    /**
     * Logs nothing unless debugTrace is set; the password value is never written out.
     */
    void printConfig()
    {
        if(debugTrace)
        {
            logMessage("============== Starting SMDeleteSession ==================");
            logMessage("");         
            logMessage("============== Delete Search Settings ====================");
            logMessage("Version : " + versionStr );
            logMessage("");
            logMessage("Delete   Root: " + ldapDeleteRoot);
            logMessage("Delete Search: " + ldapDeleteSearch);
            logMessage("");
            logMessage("");
            logMessage("Test Mode (does not delete) : " + ldapTestMode);
            logMessage("ldapUsePageControl          : " + ldapUsePageControl);
            logMessage("  pageSize: " + pageSize);
            logMessage("  timeLimit:" + timeLimit + "sec ");
            logMessage("  sizeLimit:" + sizeLimit);
            logMessage("");
            logMessage("keepAliveCheckTime          : " + keepAliveCheckTime);
            logMessage("keepAliveFileName           : " + keepAliveFileName);
            logMessage("");
            logMessage("runDeleteThreshold          : " + runDeleteThreshold);
            logMessage("deleteWorkerWaitTimeout     : " + deleteWorkerWaitTimeout);
            logMessage("deleteWorkerMaxThreads      : " + deleteWorkerMaxThreads);
            logMessage("deleteRequestBlockSize      : " + deleteRequestBlockSize);
            logMessage("");
            logMessage("ldapProviderUrl             : " + providerUrl);
            logMessage("ldapUserDn                  : " + userDn);
            logMessage("ldapUserPassword            : <not shown>");
            logMessage("followReferrals             : " + followReferrals);
            logMessage("");
            logMessage("traceLogFileName            : " + traceLogFileName);
            logMessage("logFileName                 : " + logFileName);
            logMessage("logToStdout                 : " + logToStdout);
            logMessage("traceLogToStdout            : " + traceLogToStdout);
            logMessage("");
            
            for(int i=0;i < ldapMonitorSearchList.size(); i++)
            {
                logMessage("ldapMonitorSearch_"+i + " : " + ldapMonitorSearchList.get(i));
            }

            logMessage("");
            logMessage("ldapCountAttribute          : " + ldapCountAttribute);
            logMessage("monitorRefreshTime          : " + (monitorRefreshTime/1000) + " sec");
            logMessage("");
            logMessage("repeatRunUntilExpiredQueueCleared : " + repeatRunUntilExpiredQueueCleared);
            logMessage("syncDeleteCountersAtEndOfBlock    : " + syncDeleteCountersAtEndOfBlock);
            
            syncDeleteCountersAtEndOfBlock = connectProperties.getPropertyAsBoolean("syncDeleteCountersAtEndOfBlock", false);      
        }
    }

    File keepAliveFile = null;
    /**
     * The file is created lazily and cached, and a relative name resolves against the process
     * working directory.
     */
    File getKeepAliveFile()
    {
        if(keepAliveFile == null)
        {
            keepAliveFile = new File(keepAliveFileName);
        }
        return keepAliveFile;
    }
    
    /**
     * Deleting the file at a normal end lets the next run start without waiting out
     * keepAliveCheckTime.
     */
    void removeKeepAliveFile()
    {
        File file = getKeepAliveFile();
        if(file.exists())
        {
            try { file.delete(); } catch(Throwable e) { }
        }
    }
    
    /**
     * Judges a previous run by the file's last-modified time. With keepAliveCheckTime 60 the
     * window is 60,000 ms, so a file modified 30,000 ms ago returns true and one modified 61,000
     * ms ago returns false. A missing file also returns false.
     */
    boolean isStillRunning()
    {
        File file = getKeepAliveFile();
        if(!file.exists())return false;
        long lastModified = file.lastModified();
        
        long keepAliveTime = keepAliveCheckTime * 1000;
        long timeDiff = System.currentTimeMillis() - lastModified;

        if(timeDiff > keepAliveTime) return false;

        if(debugTrace)
        {
            logMessage("Previous run is still going or completed recently (modified "+ formatNumber(timeDiff) + 
                               " ms ok - within "+formatNumber(keepAliveTime)+" ms) - exiting");
        }
        return true;
    }

    /**
     * Rewriting the file with the current date updates its last-modified time. runDeleteSearch
     * calls this before every page, so a long run keeps the file fresh; write errors are ignored.
     */
    void touchFileTimeStamp()
    {
        File file = getKeepAliveFile();
        try
        {
            FileWriter fw = new FileWriter(file);
            Date date = new Date(System.currentTimeMillis());
            fw.append(date.toString());
            fw.close();
        }
        catch(IOException e) {}
    }
    
    /**
     * This main connection serves the counts and the paged searches; workers and the monitor open
     * their own.
     */
    void connect()
    {
        ldapConnection = newConnection();
    }
    
    String providerUrl = null;
    String userDn = null;
    String password = null;
    boolean followReferrals = false;

    LDAPConnection newConnection()
    {
        try
        {
            // ldap[s]://<hostAddress>:<port>
            Pattern urlPattern = Pattern.compile("(\\w+)://(\\S+):(\\w+)");
            Matcher matcher = urlPattern.matcher(providerUrl);
            
            if(!matcher.find()) 
                throw new RuntimeException("Unable to parse ldap[s]://<hostaddress>:<port> "+
                        "from :"+providerUrl);
            String protocol = matcher.group(1);
            String address = matcher.group(2);
            int port = 389;
            try
            {
                String strPort = matcher.group(3);
                port = Integer.parseInt(strPort);
            }
            catch(NumberFormatException e)
            {
                throw new RuntimeException("Unable to parse port from "+providerUrl,e);
            }
            // is ssl
            boolean isSSL = protocol.toLowerCase().equals("ldaps");
            
                     
            // start of connect
            LDAPConnection ldapConnection = null;
            if(isSSL)
            {
                // default JVM trust store validates the server certificate
                SSLUtil sslUtil = new SSLUtil();
                ldapConnection = new LDAPConnection(sslUtil.createSSLSocketFactory());
            }
            else 
            {
                ldapConnection = new LDAPConnection();
            }
            
            ldapConnection.connect(address, port);  
            
            // A null userDn and password give an anonymous bind. Referral options are applied only
            // after the bind.
            ldapConnection.bind(userDn,password); 
            
            LDAPConnectionOptions options = new LDAPConnectionOptions();
            options.setFollowReferrals(followReferrals);
            ldapConnection.setConnectionOptions(options);
            
            return ldapConnection;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    RuntimeProperties connectProperties = null;
    /**
     * Loads the properties once and caches them; later calls return the same object. A missing or
     * unreadable file yields empty properties instead of an error.
     */
    public RuntimeProperties getPolicyStoreConnectProperties()
    {
        if(connectProperties == null)
        {
            Properties properties = new Properties();
            File file = new File("policyStoreConnect.properties");
            if(file.exists())
            {
                try (FileInputStream input = new FileInputStream(file))
                {
                    properties.load(input);
                }
                catch (FileNotFoundException e) { }
                catch (IOException e) { }
            }
            connectProperties = new RuntimeProperties();
            connectProperties.setProperties(properties);
        }
        return connectProperties;
    }

    int sizeLimit = 0;
    int timeLimit = 30;
    long totalTransTime = 0L;
    int totalDeletedCount = 0;
    
    /**
     * The attribute list "1.1" asks the server for no attributes, so each entry carries just its
     * DN, which is all the deletes need.
     */
    SearchRequest buildSearchRequest(String baseDN, String search)throws LDAPException 
    {
        SearchScope scope = SearchScope.SUB;
        Filter filter = Filter.create(search);
        SearchRequest searchRequest = new SearchRequest(baseDN, scope, filter,
                new String[] { "1.1" });
        searchRequest.setSizeLimit(sizeLimit);
        searchRequest.setTimeLimitSeconds(timeLimit);
        return searchRequest;
    }
    
    /**
     * Each returned entry carries only ldapCountAttribute, whose value getEntryCount and
     * printEntryCount add up.
     */
    SearchRequest buildCountSearchRequest(String baseDN, String search)throws LDAPException 
    {
        //specify the scope of the search and the filter to search by
        SearchScope scope = SearchScope.SUB;
        Filter filter = Filter.create(search);
        //initialize a SearchRequest
        SearchRequest searchRequest = new SearchRequest(baseDN, scope, filter,
                new String[] { ldapCountAttribute });
        searchRequest.setSizeLimit(sizeLimit);
        searchRequest.setTimeLimitSeconds(timeLimit);
        return searchRequest;
    }
    
    /**
     * Always searches under ldapDeleteRoot and sums the count attribute over all returned entries:
     * two entries holding 400 and 650 give 1,050. Every LDAP error becomes a RuntimeException.
     */
    long getEntryCount(LDAPConnection ldapConnection,String ldapSearch)
    {
        try
        {
            
            ldapSearch = substituteLdapTimeStamp(ldapSearch);
            SearchRequest searchRequest = buildCountSearchRequest(ldapDeleteRoot, ldapSearch);
            SearchResult searchResult = ldapConnection.search(searchRequest);
            long result = 0;
            for(SearchResultEntry searchEntry : searchResult.getSearchEntries()) 
            {
                result += searchEntry.getAttributeValueAsLong(ldapCountAttribute);
            }
            return result;
        }
        catch(LDAPException e)
        {
            throw new RuntimeException(e);
        }
    }

    String ldapDeleteRoot = null;
    String ldapDeleteSearch = null;
    int pageSize = -1;
    int totalEntriesRead = 0;
    
    /**
     * Replaces each %TIME with the current GMT time as fourteen digits plus Z, so a filter
     * comparing against %TIME matches entries dated at or before that moment, depending on its
     * operator.
     */
    String substituteLdapTimeStamp(String ldapSearch)
    {
       
        if(ldapSearch.indexOf("%TIME") == -1) return ldapSearch;
        return ldapSearch.replace("%TIME", getCurrentTimeAsLdap());
    }
        
    /**
     * origEntryCount stays -1 until the first count, and the monitor prints run totals only once
     * it is set; lastOrigEntryCount holds the latest recount.
     */
    long origEntryCount = -1;
    long lastOrigEntryCount = -1;
    String ldapOriginalSearch = null;
    boolean runDelete = false;
    boolean isRunDelete(){ return runDelete; }
    void setRunDelete(boolean runDelete){ this.runDelete = runDelete; }
    /**
     * Fixes the filter with the timestamp taken now, and every pass reuses that filter unless
     * repeatRunUntilExpiredQueueCleared refreshes it. With a threshold of 1000, a count of 1000
     * does not run and 1001 does.
     */
    void runDeleteCount()
    {
        ldapOriginalSearch = substituteLdapTimeStamp(ldapDeleteSearch);
        origEntryCount = getEntryCount(ldapConnection,ldapOriginalSearch);
        
        lastOrigEntryCount = origEntryCount;
        setRunDelete(origEntryCount > runDeleteThreshold);
        // print expiredCount 
        String label = "ExpiredSessionCount";
        String msg =  label + " " + ldapOriginalSearch + " : " + formatNumber(origEntryCount) + " entries";
        logMessage("");
        logMessage(msg);
        
        if(isRunDelete()) 
        {
            msg  = "Will run SMDeleteSession process - (found "+origEntryCount+" expired smSessions > "+runDeleteThreshold+")";
        }
        else
        {
            msg  = "Will NOT run SMDeleteSession process - (only found "+origEntryCount+" expired smSessions <= "+runDeleteThreshold+")";
        }
        logMessage("");
        logMessage(msg);
    }
    
    boolean repeatRunUntilExpiredQueueCleared = false;

    /**
     * Updates lastOrigEntryCount but leaves origEntryCount alone, so the monitor can show the
     * original and the latest count side by side.
     */
    void reRunDeleteCount()
    {
        if(repeatRunUntilExpiredQueueCleared)
        {
            ldapOriginalSearch = substituteLdapTimeStamp(ldapDeleteSearch);
        }
        lastOrigEntryCount = getEntryCount(ldapConnection,ldapOriginalSearch);
        setRunDelete(lastOrigEntryCount > runDeleteThreshold);
        
        String msg = null;
        if(isRunDelete())
        {
            msg = "Will re-run SMDeleteSession process - (still "+lastOrigEntryCount+" expired smSessions)";
        }
        else 
        {
            msg = "Will NOT re-run SMDeleteSession process - (only "+lastOrigEntryCount+" expired smSessions)";     
        }
        logMessage("");
        logMessage(msg);
    }
    boolean firstRun = true;
    /**
     * Fetches one page per loop and passes the cookie from each response into the next request.
     * With page control off the cookie stays null, so the loop runs exactly once. Any failure
     * other than a search result carrying partial entries ends the pass with a RuntimeException.
     */
    void runDeleteSearch()
    {
        try
        {
            SearchRequest searchRequest = buildSearchRequest(ldapDeleteRoot, ldapOriginalSearch);
            if(debugTrace)
            {
                logMessage("============== Starting Search  ====================");
                if(firstRun)
                {
                   logMessage("");         
                   logMessage("Delete   Root: " + ldapDeleteRoot);
                   logMessage("Delete Search: " + ldapDeleteSearch);
                   logMessage("");
                   firstRun = false;
                }
            }
             ASN1OctetString cookie = null;
            do
            {
                // Touched before each page so the keep-alive file stays newer than
                // keepAliveCheckTime during long passes.
                touchFileTimeStamp();
                
                SimplePagedResultsControl simplePagedResultsRequestControl = 
                        new SimplePagedResultsControl(pageSize, cookie);
                // setControls replaces the previous page's control, so each request carries only
                // the newest cookie.
                if(ldapUsePageControl) 
                    searchRequest.setControls(new Control[] { simplePagedResultsRequestControl});
                SearchResult searchResult = null;
                
                try
                {
                    searchResult = ldapConnection.search(searchRequest);
                } 
                catch (LDAPException e)
                {
                    // A search that stops on a limit still returns the entries read so far, and
                    // these are deleted like a normal page.
                    LDAPResult failResult = e.toLDAPResult();
                    if (failResult instanceof SearchResult) 
                    {
                        searchResult = (SearchResult) failResult;
                        ResultCode resultCode = e.getResultCode();
                        String errorMessageFromServer = e.getDiagnosticMessage();
                        if (errorMessageFromServer == null)
                            errorMessageFromServer = "";
                        String errLevel = "Error";
                        // Limit results end a page early but keep its entries, so they are logged
                        // as warnings; any other code is logged as an error.
                        if (resultCode == ResultCode.ADMIN_LIMIT_EXCEEDED
                                || resultCode == ResultCode.SIZE_LIMIT_EXCEEDED
                                || resultCode == ResultCode.TIME_LIMIT_EXCEEDED)
                            errLevel = "Warning";
                        logMessage(errLevel + " : " + resultCode + ": "
                                + errorMessageFromServer + " entries : "
                                + formatNumber(searchResult.getEntryCount()));
                    } else 
                        throw new RuntimeException(e);
                }
                if (debugTraceAll) 
                {
                    String msg = String.format(
                            "searchRequest transmitted, entries returned: %d",
                            searchResult.getEntryCount());
                    if(ldapUsePageControl) msg +=", page size : "+pageSize;
                    logTraceMessage("");
                    logTraceMessage(msg);
                }   
                // Only this main thread updates totalEntriesRead.
                totalEntriesRead += searchResult.getEntryCount();
                // Dispatch is asynchronous: deleteEntries returns once every block has a worker,
                // so the next page may be fetched while earlier blocks are still being deleted.
                deleteEntries(searchResult);
                
                cookie = null;
                if(ldapUsePageControl)
                {
                  SimplePagedResultsControl c = SimplePagedResultsControl.get(searchResult);
                  if (c != null)
                  {
                      cookie = c.getCookie();
                 }
                }
            }
            while (cookie != null && cookie.getValueLength() > 0);
        }
        catch(Exception e)
        {
             throw new RuntimeException(e);
        }
    }
    
    /**
     * Created lazily with a GMT zone. SimpleDateFormat is not thread-safe, so every use goes
     * through the synchronized methods below.
     */
    SimpleDateFormat sdf = null;
    SimpleDateFormat getLDAPDateFormat()
    {
        if(sdf==null) 
        {
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT")); 
        }
        return sdf;
    }
    
    /**
     * Called from the main thread and the monitor thread, hence synchronized.
     */
    public synchronized String getCurrentTimeAsLdap()
    {
        return getLDAPDateFormat().format(new Date()) + "Z";
    }
    
    /**
     * This method should be used to parse an ldap date
     * @param ldapDate
     * @return ldap date
     */
    public synchronized Date parseLdapDate(String ldapDate)
    {
        // DateFormat.parse(String) need not consume the whole text, so a trailing Z after the
        // fourteen digits is ignored. On a parse error the stack trace is printed and null is
        // returned.
        try
        {
           return getLDAPDateFormat().parse(ldapDate);
        }
        catch(ParseException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    long deleteRequestBlockSize = 1000;

    /**
     * Cuts a page into blocks: 2,500 DNs with a block size of 1,000 give blocks of 1,000, 1,000
     * and 500, each run by its own worker. The last call sends the remainder, and runDelete skips
     * it when it is empty.
     */
    void deleteEntries(SearchResult searchResult)
    {
        ArrayList<String> deleteList = new ArrayList<String>();
        for (SearchResultEntry searchEntry : searchResult.getSearchEntries()) 
        {
            String dn = searchEntry.getDN();
            deleteList.add(dn);
            if( deleteList.size() >=deleteRequestBlockSize) 
            {
                runDelete(deleteList);
                deleteList = new ArrayList<String>();
            }
        }
        runDelete(deleteList);
    }
    
    /**
     * Blocks in getWorker until a worker is idle, then hands the list to it and returns at once.
     */
    void runDelete(ArrayList<String> deleteList)
    {
        if(deleteList.size() == 0) return;
        DeleteWorkerThread worker = getWorker();
        worker.runDelete(deleteList);
    }

    /**
     * Sends the whole page to one worker as a single block, with no splitting by
     * deleteRequestBlockSize.
     */
    void XdeleteEntries(SearchResult searchResult)
    {
        ArrayList<String> deleteList = new ArrayList<String>();
        for (SearchResultEntry searchEntry : searchResult.getSearchEntries()) 
        {
            String dn = searchEntry.getDN();
            deleteList.add(dn);
        }
        if(deleteList.size() == 0) return;
        DeleteWorkerThread worker = getWorker();
        worker.runDelete(deleteList);
    }

    /**
     * workerList holds every worker created, for waiting and closing; workerQueue holds only the
     * idle ones.
     */
    ArrayList<DeleteWorkerThread> workerList = new ArrayList<DeleteWorkerThread>();
    LinkedBlockingQueue<DeleteWorkerThread> workerQueue = new LinkedBlockingQueue<DeleteWorkerThread>();
    /**
     * -1 means no worker has been added yet.
     */
    long nextTimeToAddWorker = -1;
    long deleteWorkerWaitTimeout = 120;
    int deleteWorkerMaxThreads = 20;
    void checkNeedToAddWorkers()
    {
        while(isNeedToAddWorker())  newWorker();
    }
    
    /**
     * Allows a new worker only when none is idle and the pool is below deleteWorkerMaxThreads. The
     * first call adds one at once and sets the next allowed time to now plus
     * deleteWorkerWaitTimeout seconds; later calls add one after that time and push it forward
     * again. With 120 s, a second worker can appear no sooner than 120 s after the first.
     */
    boolean isNeedToAddWorker()
    {
        if(workerQueue.size() > 0) return false;
        if(workerList.size() >= deleteWorkerMaxThreads) return false;
        if(nextTimeToAddWorker==-1) 
        {
            nextTimeToAddWorker = System.currentTimeMillis()+ ((deleteWorkerWaitTimeout*1000));
            return true;
        }
        long time = System.currentTimeMillis()-nextTimeToAddWorker;
        if(time > 0)
        {
            nextTimeToAddWorker += ((deleteWorkerWaitTimeout*1000));
            return true;
        }
        return false;
    }
     
    /**
     * Waits in slices of deleteWorkerWaitTimeout seconds and checks whether the pool may grow
     * between them. It keeps looping until some worker comes back, and interrupts are ignored.
     */
    DeleteWorkerThread getWorker()
    {
        DeleteWorkerThread thread=null;
        long checkTime = deleteWorkerWaitTimeout/2;
        if(checkTime==0)checkTime=1;
        long startTime = System.currentTimeMillis();
        while(thread==null)
        {
            checkNeedToAddWorkers();
            try
            {
                thread = workerQueue.poll(deleteWorkerWaitTimeout,TimeUnit.SECONDS);
            }
            catch(InterruptedException e){ }
            
            if(debugTraceAll && thread==null)
            {
                long waitTime = System.currentTimeMillis()-startTime;
                logTraceMessage(" Timeout waiting for worker : "+waitTime + "ms");
            }
        }       
        return thread;
    }
    
    /**
     * Names count up from 1. The constructor opens and binds the worker's own connection, so a
     * connect failure here raises a RuntimeException out of the search pass.
     */
    void newWorker()
    {
        String name = "deleteWorker-"+(workerList.size()+1);
        DeleteWorkerThread thread = new DeleteWorkerThread();
        thread.setName(name);
        workerList.add(thread);
        workerQueue.add(thread);
        logMessage("Adding a new deleteWorker thread : "+name+" [ now have "+workerList.size()+" deleteWorker threads running ]");
    }
    
    /**
     * Called by a worker's thread when its block is done, making it available to getWorker again.
     */
    void returnWorker(DeleteWorkerThread worker)
    {
        workerQueue.add(worker);
    }

    /**
     * Closes every worker's connection, then the main one.
     */
    void close()
    {
        for(DeleteWorkerThread thread : workerList) thread.close();
        ldapConnection.close();
    }
    
    /**
     * Flushes and closes both writers. A later run opens new files whose names carry the date of
     * that run.
     */
    void closeAndRollLogFiles()
    {
        if(logWriter!=null)
        {
            logWriter.flush();
            logWriter.close();
        }
        if(traceLogWriter!=null)
        {
            traceLogWriter.flush();
            traceLogWriter.close();
        }     
    }
    MonitorThread monitorThread = null;
    /**
     * Only one monitor thread is started, however often this is called.
     */
    void startMonitorThread()
    {
        if(monitorThread==null)
        {
            String name = "MonitorThread";
            if(debugTrace)
            {
                logMessage("Starting Monitor thread : "+name);
            }
            monitorThread = new MonitorThread();
            monitorThread.setName(name);
            monitorThread.start();
        }
    }
    
    /**
     * The interrupt wakes the monitor from its sleep, and the cleared field makes its loop return
     * at the next check. It may still print one more report before that.
     */
    void stopMonitorThread()
    {
        if(monitorThread!=null)
        {
            monitorThread.interrupt();
            monitorThread = null;
        }
    }
    
    /**
     * Builds JNDI controls for a subtree search with no entry limit and a 30,000 ms time limit.
     */
    private static SearchControls getSimpleSearchControls()
    {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setCountLimit(0);
        searchControls.setTimeLimit(30000);
    
        return searchControls;
    }
    /**
     * Appends to the base name plus "." and the local date, creating parent folders as needed, so
     * log/smdeletesession.log becomes log/smdeletesession.log.<yyyy-MM-dd>. The date is taken
     * once, when the writer is first created, and autoflush writes out every println.
     */
    PrintWriter createPrintWriter(String fileName)
    {
        try
        {
            String dateStr = getCurrentDateStr();
            String fullFileName = fileName+ "." + dateStr;
            
            File file = new File(fullFileName);
            File parentDir = file.getParentFile();
            if(parentDir != null && !parentDir.exists())
                parentDir.mkdirs();
            
            return new PrintWriter(new FileWriter(file, true), true);
        }
        catch(FileNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
    PrintWriter traceLogWriter = null;
    /**
     * Lines go to the trace log, and to stdout only if traceLogToStdout is set, only when
     * debugTraceAll is on.
     */
    void logTraceMessage(String msg)
    {
        if(!debugTraceAll) return;
        String rptMsg = getCurrentTimeStampStr();
        rptMsg += " : ";
        rptMsg += Thread.currentThread().getName();
        rptMsg += " : ";
        rptMsg += msg;

        writeTraceLogMessage(rptMsg);
        if(traceLogToStdout) System.out.println(rptMsg);
    }
    /**
     * Opens the trace writer on first use, and locks on it so lines from different threads are not
     * mixed.
     */
    void writeTraceLogMessage(String rptMsg)
    {
        if(!debugTraceAll) return;
        if(traceLogWriter==null)
            traceLogWriter = createPrintWriter(traceLogFileName);
        
        synchronized(traceLogWriter)
        {
            traceLogWriter.println(rptMsg);
        }     
    }
    PrintWriter logWriter = null;
    /**
     * Each line has the form timestamp : thread name : message and goes to the main log, to stdout
     * if logToStdout is set, and to the trace log when debugTraceAll is on.
     */
    void logMessage(String msg)
    {
        if(logWriter == null)
            logWriter = createPrintWriter(logFileName);
        String rptMsg = getCurrentTimeStampStr();
        rptMsg += " : ";
        rptMsg += Thread.currentThread().getName();
        rptMsg += " : ";
        rptMsg += msg;
        synchronized(logWriter)
        {
            logWriter.println(rptMsg);
        }
        if(logToStdout) System.out.println(rptMsg);
        writeTraceLogMessage(rptMsg);
    }
    /**
     * Uses the default time zone, unlike the GMT format used in filters.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    String getCurrentDateStr()
    {
        return dateFormat.format (new Date());
    }
    SimpleDateFormat timeStampFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Synchronized because SimpleDateFormat is not thread-safe and worker threads log at the same
     * time.
     */
    synchronized String getCurrentTimeStampStr()
    {
        return timeStampFormat.format(new Date());
    }
    DecimalFormat decimalFormat = new DecimalFormat("#,###,###,##0");
    /**
     * Groups thousands with commas, so 1234567 becomes 1,234,567.
     */
    synchronized String formatNumber(long num){ return decimalFormat.format(num); }
    
    /**
     * A Runnable rather than a Thread: each block starts a new daemon Thread over this object,
     * reusing its one connection. Daemon threads do not stop the JVM from exiting.
     */
    class DeleteWorkerThread implements Runnable
    {
        String name = null;
        public void setName(String name)
        {
           this.name = name;
        }
        /**
         * Each worker owns its own connection so blocks can be deleted in parallel.
         */
        LDAPConnection ldapConnection = null;
        long blockTransTime = 0L;
        int blockDeletedCount = 0;
        /**
         * Volatile because the worker's thread writes it while the main thread reads it in
         * waitForChildrenToComplete.
         */
        volatile boolean running = false; 
        boolean isRunning(){ return running;}
        void setRunning(boolean running)
        {
            this.running = running; 
        }
        DeleteWorkerThread()
        {
            init();
        }
        void init()
        {
            ldapConnection = newConnection();
        }
        
        void close()
        {
            ldapConnection.close();
        }
        
        ArrayList<String> deleteList = new ArrayList<String>();
        /**
         * Precondition: the worker came from workerQueue, so no earlier block is still running on
         * it. The list is copied so the caller may reuse its own. running is set before start, so
         * a waiting main thread cannot see false before the thread has begun.
         */
        void runDelete(ArrayList<String> newDeleteList)
        {
            blockTransTime = 0L;
            blockDeletedCount = 0;
            deleteList = new ArrayList<String>();
            deleteList.addAll(newDeleteList);
            setRunning(true);
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.setName(name);
            thread.start();
        }
        
        Thread thread = null;
        /**
         * running is cleared before the worker goes back to the queue, both in finally, so even a
         * failed block leaves the worker idle and reusable.
         */
        public void run()
        {
            try
            {
                deleteEntries();
                if(debugTraceAll)
                {
                    logTraceMessage("");         
                    long avBlockTransTime = blockDeletedCount==0? 0 : blockTransTime/blockDeletedCount;
                    logTraceMessage("Delete Thread "+ Thread.currentThread().getName() +
                               " Entries " + deleteList.size() + 
                               " Entries deleted " + totalDeletedCount + 
                               " this page" + blockDeletedCount + 
                               " av (" + avBlockTransTime + "ms)");
                }
                // In per-block mode the block's totals are added once here; otherwise ldapDelete
                // adds each entry as it goes.
                if(syncDeleteCountersAtEndOfBlock) 
                    incTotalCountAndTransTime(blockDeletedCount,blockTransTime);
                
            }
            catch(Exception e) { e.printStackTrace(); }
            finally
            {
                setRunning(false);
                returnWorker(this);
            }
        }
        
        void deleteEntries()
        {
            for (String dn : deleteList)
            {
                ldapDelete(dn);
            }
        }
        
        /**
         * The subtree delete control asks the server to remove the entry together with any
         * children in one request. In test mode a 1 ms sleep stands in for the delete. An LDAP
         * error is logged and the counters below are still incremented for that DN.
         */
        void ldapDelete(String dn)
        {
            long startTime = System.currentTimeMillis();
            if (ldapTestMode)
            {
                try { Thread.sleep(1); } 
                catch(InterruptedException e) {}
            } 
            else
            {
                try
                {
                    DeleteRequest deleteRequest = new DeleteRequest(dn);
                    deleteRequest.addControl(new SubtreeDeleteRequestControl());
                    ldapConnection.delete(deleteRequest);
                }
                catch(LDAPException le)
                {
                    ResultCode resultCode = le.getResultCode();
                    String errorMessageFromServer = le.getDiagnosticMessage();
                    logMessage("Error : " + resultCode + ": "+ errorMessageFromServer);
                }
            }    
            // Elapsed wall time for this DN: a start at 1,000 ms and an end at 1,004 ms add 4 ms
            // to blockTransTime.
            long transTime = System.currentTimeMillis() - startTime ;
            blockTransTime +=transTime;
            blockDeletedCount ++;
            if(!syncDeleteCountersAtEndOfBlock)    
              incTotalCountAndTransTime(1L,transTime);
            if(debugTraceAll)
            {
                String msg = "deleted entry:" + dn + "("+transTime + "ms";
                if(ldapTestMode)msg ="not "+ msg +" (test mode)" ;
                logTraceMessage(msg);
            }

        }
    }
  
    /**
     * Runs on its own connection so that counts do not share the main connection used by the paged
     * searches.
     */
    public class MonitorThread extends Thread
    {
        LDAPConnection ldapConnection = null;
        MonitorThread()
        {
            init();
        }
        void init()
        {
            ldapConnection = newConnection();
        }
        
        void close()
        {
            ldapConnection.close();
        }
        /**
         * Reports, then returns once stopMonitorThread has cleared the field, sleeping
         * monitorRefreshTime ms between reports. Any exception ends the thread silently, and
         * finally closes its connection.
         */
        public  void run()
        {
            try
            {
                while(true)
                {
                    printStatus();
                    if(monitorThread==null) return;
                    try{ Thread.sleep(monitorRefreshTime); }catch(InterruptedException e){}
                }
            }
            catch(Exception e)
            { 
            }
            finally
            {
                close();
            }
        }
        /**
         * Logs a count for each monitor search, and once the first count exists, the run totals.
         * The remaining count is searched each time, with a fresh %TIME when
         * repeatRunUntilExpiredQueueCleared is true.
         */
        void printStatus()
        {
            for(String ldapSearch : ldapMonitorSearchList)
            {
                printEntryCount("Count", ldapSearch);
            }
            if(origEntryCount != -1)
            {
                logMessage("");
                logMessage("  Original # of smSessions found in search : " + formatNumber(origEntryCount));
                if( origEntryCount != lastOrigEntryCount)
                  logMessage("  Last # of smSessions found in search     : " + formatNumber(lastOrigEntryCount));
                
                logMessage("  # of smSessions read                     : " + formatNumber(totalEntriesRead));
                logMessage("  # of smSessions deleted                  : " + formatNumber(totalDeletedCount));
                String ldapRemainSearchCount = ldapOriginalSearch;
                if(repeatRunUntilExpiredQueueCleared)
                {
                    ldapRemainSearchCount =substituteLdapTimeStamp(ldapDeleteSearch);
                }
                long remainingEntries= getEntryCount(ldapConnection,ldapRemainSearchCount);
                
                logMessage("  # of smSessions remaining                : " + formatNumber(remainingEntries));

                
                
                logMessage("");
                logMessage("  # of delete Worker threads                       : "+workerList.size());

                
                
            }
        }
        
        /**
         * More than one returned entry is treated as a set of partitions whose values are summed:
         * three entries of 100, 200 and 300 log "600 entries over (3 partitions )". Per-partition
         * lines appear only when debugTraceAll is on.
         */
        void printEntryCount(String label, String ldapSearch)
        {
            try
            {
                
                ldapSearch = substituteLdapTimeStamp(ldapSearch);
                SearchRequest searchRequest = buildCountSearchRequest(ldapDeleteRoot, ldapSearch);
                SearchResult searchResult = ldapConnection.search(searchRequest);
                long result = 0;
                long entryCount = searchResult.getEntryCount();
                boolean hasPartitions = entryCount>1;
                long thisEntryCount = 0;
                for(SearchResultEntry searchEntry : searchResult.getSearchEntries()) 
                {
                    long entryValue = searchEntry.getAttributeValueAsLong(ldapCountAttribute);
                    if(debugTraceAll && hasPartitions)
                    {
                        thisEntryCount++;
                        logTraceMessage("     " + label +" Partition ("+thisEntryCount+")  : " + ldapSearch + 
                                " : " + formatNumber(entryValue)+" entries");
                    }
                    result +=entryValue;
                }
                String msg = label +" " + ldapSearch + " : " + formatNumber(result) + " entries";
                if(hasPartitions) msg += " over ("+entryCount+" partitions )";
                logMessage(msg);
            }
            catch(LDAPException e)
            {
                 throw new RuntimeException(e);
            }
        }
    }
}
