package com.lordara.eam.pde;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * PDE의 인터페이스에서 사용되는 Request
 * XmlRPC 규약에 따라서 Vector <->Object transformation을 하며
 * TOA는 int로 보유한다.
 *
 */
final class Request {
   private final String url;

   private final String userid;

   private final int toa;
   
   private final String clientipStr;
   
   private final byte[] clientip;
   
   private final boolean anonymous;
   
   private final String queryString;
   
   /**
    * Constructor with parameters.
    *
    * @param url
    * @param userid
    * @param toa
    * @param clientipStr
    * @param anonymous
    */
   public Request(String url, String userid, int toa, String clientipStr, boolean anonymous) {
      super();
      this.url = url;
      this.userid = userid;
      this.toa = toa;
      this.clientipStr = clientipStr;
      this.anonymous = anonymous;
      this.queryString = "";
      
      StringTokenizer stok;
      this.clientip = new byte[4];
      
      stok = new StringTokenizer(clientipStr, ".");
      this.clientip[0] = (byte) Integer.parseInt(stok.nextToken());
      this.clientip[1] = (byte) Integer.parseInt(stok.nextToken());
      this.clientip[2] = (byte) Integer.parseInt(stok.nextToken());
      this.clientip[3] = (byte) Integer.parseInt(stok.nextToken());
   }
   

   
   /**
    * uri 파라미터 string 값인 queryString 을 함께 받는다.
    * @param url
    * @param userid
    * @param toa
    * @param clientipStr
    * @param queryString
    * @param anonymous
    */
   public Request(String url, String userid, int toa, String clientipStr, String queryString, boolean anonymous) {
       super();
       this.url = url;
       this.userid = userid;
       this.toa = toa;
       this.clientipStr = clientipStr;
       this.anonymous = anonymous;
       this.queryString = (queryString != null) ? queryString : "";
       
       StringTokenizer stok;
       this.clientip = new byte[4];
       
       stok = new StringTokenizer(clientipStr, ".");
       this.clientip[0] = (byte) Integer.parseInt(stok.nextToken());
       this.clientip[1] = (byte) Integer.parseInt(stok.nextToken());
       this.clientip[2] = (byte) Integer.parseInt(stok.nextToken());
       this.clientip[3] = (byte) Integer.parseInt(stok.nextToken());
    }
   /**
    * Decode request form a Vector
    * @param par The Vector
    * @return A new Request object
    */
   public Request decode(Vector par) {
      String url = (String)par.elementAt(0);
      String userid = (String)par.elementAt(1);
      int toa = ((Integer)par.elementAt(2)).intValue();
      String clientip = (String)par.elementAt(3);
      boolean anonymous = ((Boolean)par.elementAt(4)).booleanValue();
      String queryString = (String)par.elementAt(5);
      return new Request(url, userid, toa, clientip, queryString, anonymous);
   }

   /**
    * Encode request into a Vector
    * @return a new Vector object
    */
   public Vector encode() {
      Vector ret = new Vector();
      ret.addElement(this.url);
      ret.addElement(this.userid);
      ret.addElement(new Integer(this.toa));
      ret.addElement(this.clientipStr);
      ret.addElement(new Boolean(this.anonymous));
      ret.addElement(this.queryString);
      return ret;
   }

   /**
    * Get user id.
    *
    * @return the user id
    */
   public String getUserID() {
      return this.userid;
   }

   /**
    * Get URL.
    *
    * @return the url
    */
   public String getURL() {
      return this.url;
   }

   /**
    * Get TOA.
    *
    * @return the toa
    */
   public int getTOA() {
      return this.toa;
   }

   /**
    * Get client IP.
    *
    * @return the client IP
    */
   public byte[] getClientIP() {
      return this.clientip;
   }
   

   /**
    * Get client IP.
    *
    * @return the client IP
    */
   public String getClientIPString() {
      return this.clientipStr;
   }
   
   
   public boolean isAnonymous(){
      return anonymous;
   }
   
   
   /**
    * Get Query String.
    *
    * @return the query string
    */
   public String getQueryString() {
      return this.queryString;
   }


    @Override
    public String toString() {
        return "Request [userid=" + userid + ", url=" + url + ", toa=" + toa + ", clientIP=" + clientipStr + ", queryString=" + queryString + "]";
    }

}//Request
