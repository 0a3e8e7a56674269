/*
 * Holds an in-memory index of the application rows loaded from the repository and answers URL,
 * base ID, root resource and service name lookups against it. A fetch runs GET_APPLICATION_INFO,
 * and reloadInternal then rebuilds two hash maps, one by service name and one by root resource ID,
 * plus a list of base ID and application pairs. That list is kept in descending base ID length, so
 * a linear scan meets the longest matching prefix first. During the rebuild, each application's
 * SSO URLs are expanded from resource IDs through a second query. Lookups that find no application
 * throw XmlRpcException with code 2500.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimplePreloader;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Application implements Entity
{
  /**
   * Log4j logger 
   */
  private static Logger logger = Logger.getLogger(Application.class);
  /**
   * Both maps are keyed by a column of each row; when two rows share a key, the later row wins
   * because reloadInternal just calls put.
   */
  private Map servicename2app;
  private Map rootresid2app;
  /**
   * BaseidApp entries sorted longest base ID first, with one entry per base ID of each
   * application, including its primary base ID.
   */
  private List baseidAndAppList;
  
  /**
   * Snapshot of one application row; baseids and ssourls are the lists built while the row is
   * parsed.
   */
  static class App {
    final String servicename;
    final String rootresid;
    final String primaryBaseID;
    final String authType;
    final String isLogged;
    final String applicationKind;
    final int ssoType;
    final List baseids;
    final List ssourls;
    
    private App(String servicename,
              String rootresid,
              String primaryBaseID,
              String authType,
              String isLogged,
              String applicationKind,
              int ssoType,
              List baseids,
              List ssourls) {
      this.servicename = servicename;
      this.rootresid = rootresid;
      this.primaryBaseID = primaryBaseID;
      this.authType = authType;
      this.isLogged = isLogged;
      this.applicationKind = applicationKind;
      this.ssoType = ssoType;
      this.baseids = baseids;
      this.ssourls = ssourls;
    }
    
    /**
     * Reads a fixed row layout: columns 0 to 5 are strings, column 6 is the SSO type as text and
     * column 7 is a Vector of base IDs. Column 8, the SSO resource IDs, is read by the caller and
     * passed in already resolved to ssourls.
     */
    public static App getApp(Vector row, List ssourls) {
      String servicename = (String)row.get(0);
      String rootresid = (String)row.get(1);
      String primaryBaseID = (String)row.get(2);
      String authType = (String)row.get(3);
      String isLogged = (String)row.get(4);
      String applicationKind = (String)row.get(5);
      String ssoTypeStr = (String)row.get(6);
      int ssoType;
      // "X" or an empty string means no SSO and maps to -1; any other text must parse as an int,
      // or parseInt throws NumberFormatException and the whole reload stops.
      if (ssoTypeStr.equals("X") || ssoTypeStr.length() == 0)
        ssoType = -1;
      else
        ssoType = Integer.parseInt(ssoTypeStr);
      
      // Copied into an ArrayList, which getBaseID relies on when it casts and clones the list.
      List baseids = new ArrayList((Vector)row.get(7));
      App app = new App(servicename, 
          rootresid, 
          primaryBaseID, 
          authType, 
          isLogged, 
          applicationKind, 
          ssoType, 
          baseids,
          ssourls);
      return app;
    }
  }
  
  /**
   * Runs GET_FULL_URL_BY_RESOURCEID for one resource ID; fillSSOURLs reads column 0 of each
   * returned row as a full URL.
   */
  protected Vector makeFullURLwithResourceID(String resourceid) 
  throws RepositoryException, CommunicationException {
    ParameterVector pv = new ParameterVector();
    pv.add(resourceid);
    Vector ret = QueryEngine.getInstance().querySingleRM("GET_FULL_URL_BY_RESOURCEID", pv);
    return ret;
  }

  
  /**
   * Pairs one base ID with its application and caches the length that makeURLs uses as the index
   * of the boundary character.
   */
  class BaseidApp {
    final String baseid;
    final App app;
    final int baseidSize;
    
    public BaseidApp(String baseid, App app) {
      this.baseid = baseid;
      this.app = app;
      this.baseidSize = baseid.length();
      
      // A trailing slash is only logged, and the entry is still built. An empty baseid makes
      // charAt(-1) throw StringIndexOutOfBoundsException.
      if (baseid.charAt(baseid.length() - 1) == '/')
        logger.fatal("BASEURL cannot end with '/'");
    }
  }

  /**
   * Created on first call and shared by all instances.
   */
  private static Preloader preloader;
  public Preloader getPreloader() {
    if (preloader == null) {
      preloader = new SimplePreloader("THIS IS FOR SingleCacheManager");
    }
    return preloader;
  }

  private static Fetcher fetcher;
  public Fetcher getFetcher() {
    if (fetcher == null) {
      // The field is static, but the anonymous class captures Application.this of the instance
      // that first called getFetcher. Every later fetch therefore reloads and returns that same
      // instance, whatever key is passed.
      fetcher = new Fetcher() {
        public Entity fetch(EntityKey key) throws RepositoryException, CommunicationException {
          Vector application = QueryEngine.getInstance().querySingleRM("GET_APPLICATION_INFO", ParameterVector.nullVector());
          reloadInternal(application);
          return Application.this;
        }
      };
    }
    return fetcher;
  }


  /**
   * Compares the exact string against each base ID in the sorted list; for a base ID that appears
   * more than once, the entry inserted first wins.
   */
  public String getRootResource(String baseid) throws XmlRpcException {
    App app = getApplicationFromBaseid(baseid);
    if (app == null)
      throw new XmlRpcException(2500, "no application for baseid ["+ baseid + "] found");
  
    return app.rootresid;
  }

  public String getServiceNameByRootResID(String rootresid) throws XmlRpcException {
    App app = (App)rootresid2app.get(rootresid);
    if (app == null)
      throw new XmlRpcException(2500, "no application for rootresid[" + rootresid + "] found");

    return app.servicename;
  }

  public List getBaseID(String servicename) throws XmlRpcException {
    App app = (App)servicename2app.get(servicename);
    if (app == null)
      throw new XmlRpcException(2500, "no application for servicename [" + servicename + "] found");
  
    // Returns a copy, so callers cannot change the cached list.
    return (List)((ArrayList)app.baseids).clone();
  }
  
  public String getPrimaryBaseID(String servicename) throws XmlRpcException {
    App app = (App)servicename2app.get(servicename);
    if (app == null)
      throw new XmlRpcException(2500, "no application for servicename [" + servicename + "] found");
  
    return app.primaryBaseID;
  }
  
  
  public String getServiceName(String url) throws XmlRpcException {
    App app = getApplicationFromURL(url);
    if (app == null)
      throw new XmlRpcException(2500, "no application for url [" + url + "] found");
    return app.servicename;
  }

  public URLs makeURLs(String url) throws XmlRpcException {
    String baseid = null;
    App app = null;
    for (Iterator i = baseidAndAppList.iterator(); i.hasNext(); ) {
      BaseidApp bapp = (BaseidApp)i.next();
      if (url.startsWith(bapp.baseid)) {
        int index = bapp.baseidSize; 
        if (url.length() == index || url.charAt(index) == '/') {
          baseid = bapp.baseid; app = bapp.app;
          break;
        }
      }
    }
    
    if (app == null) {
      throw new XmlRpcException(2500, "no application for url ["+ url + "] found");
    } 
    
    String remainderURL = url.substring(baseid.length(), url.length());
    // constID is always passed as an empty string here.
    String constID = "";
    return new URLs(app.rootresid, constID, resolveURL(baseid, remainderURL));
  }
  
  
  /**
   * Finds the URL's application, then decides whether SSO applies to this URL: the result is
   * either the application's SSO type or -1.
   */
  public int getSSOType(String url) throws XmlRpcException {
    App app = getApplicationFromURL(url);
    if (app == null)
      throw new XmlRpcException(2500, "no application for url [" + url + "] found");

    switch(app.ssoType) {
      case -1: return app.ssoType;
      case 0: // BASIC Authentication
        // Basic authentication applies to every URL that starts with any SSO URL, whereas types 1
        // and 2 below need an exact match.
        for (Iterator i = app.ssourls.iterator(); i.hasNext(); ) {
          String ssourl = (String)i.next();
          if (url.startsWith(ssourl)) return app.ssoType;
        }
        return -1;
      case 1: // FORM-BASED GET AUTHENTICATION
      case 2: // FORM-BASED POST AUTHENTICATION
        for (Iterator i = app.ssourls.iterator(); i.hasNext(); ) {
          String ssourl = (String)i.next();
          if (url.equals(ssourl)) return app.ssoType;
        }
        return -1;
      case 3: // SIMPLE SSO
        return app.ssoType;
      default:
        logger.error("[" + app.servicename + "] has unknown ssoType [" + app.ssoType +"]");
        return -1;
    }
  }
  
  /**
   * Returns the application of the first base ID that is a prefix of url; because the list is
   * sorted longest first, this is the longest matching base ID.
   */
  private App getApplicationFromURL(String url) {
      for (Iterator i = baseidAndAppList.iterator(); i.hasNext(); ) {
          BaseidApp bapp = (BaseidApp)i.next();
         if (url.startsWith(bapp.baseid)) {
             return bapp.app;
         }
     }
     return null;
  }
  
  private App getApplicationFromBaseid(String baseid) {
     for (Iterator i = baseidAndAppList.iterator(); i.hasNext(); ) {
         BaseidApp bapp = (BaseidApp)i.next();
         if (baseid.equals(bapp.baseid)) {
             return bapp.app;
         }
     }
     return null;
  }
  

  /**
   * StringTokenizer drops empty segments, so /a//b and /a/b/ both give a and b; an empty remainder
   * gives a one-element array holding only the base URL.
   */
  private static String[] resolveURL(String baseURL, String remainderURL) {
    StringTokenizer st = new StringTokenizer( remainderURL, "/");
    int count = st.countTokens();
    count++;
  
    String[] ret = new String[count];
    ret[0] = baseURL;
    for (int i = 1; i < count; i++)
      ret[i] = st.nextToken();
  
    return ret;
  }

  /**
   * The two maps are replaced at the start and filled in place, while the sorted list is built in
   * a local variable and assigned to the field only after every row is processed. If a query in
   * fillSSOURLs fails, new, partly filled maps are left next to the old list.
   */
  private void reloadInternal(Vector application) 
  throws RepositoryException, CommunicationException
  {
    servicename2app = new HashMap();
    rootresid2app = new HashMap();
    
    ArrayList baseidAndAppList = new ArrayList();
    for (int j = 0; j < application.size(); j++) {
      Vector row = (Vector)application.get(j); 
      // Column 8 holds SSO resource IDs; a further query expands each one into zero or more full
      // URLs.
      Vector ssoResIds = (Vector)row.get(8);
      List ssourls = new ArrayList(ssoResIds.size());
      fillSSOURLs(ssoResIds, ssourls);
      
      App app = App.getApp(row, ssourls); 
      
      servicename2app.put(app.servicename, app);
      rootresid2app.put(app.rootresid, app);
      
      // The primary base ID is inserted first, then each listed base ID; a base ID that appears in
      // both places is inserted twice.
      insertToAppList(baseidAndAppList, app, app.primaryBaseID);
      
      for (Iterator i = app.baseids.iterator(); i.hasNext();) {
        String baseid = (String)i.next();
        insertToAppList(baseidAndAppList, app, baseid);
      }
    }
    for (Iterator i = baseidAndAppList.iterator(); i.hasNext(); ) {
      BaseidApp bapp = (BaseidApp)i.next();
      logger.debug("baseid[" + bapp.baseid + "] ==> servicename[" + bapp.app.servicename + "]");
    }
    this.baseidAndAppList = baseidAndAppList;
  }
  
  private void fillSSOURLs(Vector ssoResIds, List ssourls) 
  throws RepositoryException, CommunicationException
  {
    for( int k = 0; k < ssoResIds.size(); k++) {
      String resourceid = (String)ssoResIds.get(k);
      Vector fullURLVec = makeFullURLwithResourceID(resourceid);
      for (Iterator i = fullURLVec.iterator(); i.hasNext(); ) {
        Vector row = (Vector)i.next();
        String fullURL = (String)row.get(0);
        ssourls.add(fullURL);
      }
    }
  }
  
  // keeps the list ordered by descending baseid length
  private void insertToAppList(List baseidAndAppList, App app, String baseid) {
    // Inserts before the first entry that is strictly shorter, so entries of equal length keep
    // their insertion order. Example: for the list [/abcd, /ab] and a new /abc, /abcd is not
    // shorter but /ab is, previousIndex gives 1, and the result is [/abcd, /abc, /ab].
    for (ListIterator i = baseidAndAppList.listIterator(); i.hasNext(); ) {
      BaseidApp bapp = (BaseidApp)i.next();
      if (bapp.baseid.length() < baseid.length()) {
        // insert here
        int idx = i.previousIndex();
        baseidAndAppList.add(idx, new BaseidApp(baseid, app));
        return;
      }
    }
    baseidAndAppList.add(new BaseidApp(baseid, app));
  }
  /**
   * Rebuilds the index from a row vector given by the caller instead of querying the repository.
   */
  void setApplication(Vector param) throws RepositoryException, CommunicationException {
    reloadInternal(param);
  }
}
