package com.lordara.eam.nls;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Encrypts and decrypts the request parameters named in GP_NAMES with CookieManager's SEED calls,
 * but only while cookie encryption is on. When a call fails, the plain value is used instead.
 */
public class NLSParameterHelper
{
  private static Logger logger = Logger.getLogger(NLSParameterHelper.class);

  public static final int PLAIN_TEXT = 0;
  public static final int ENCRYPTED_TEXT = 1;

  //암호화 대상 파라미터 이름
  private static String GP_NAMES[] = {"userid", "userip", "LordaraEamUID", "LordaraEamUIP" };

  private String[] encryptNames = null;

  private static NLSParameterHelper instance = null;

  /**
   * The single instance is created on first use and always holds GP_NAMES.
   */
  public static NLSParameterHelper getInstance()
  {
    if (null == instance )
    {
      instance = new NLSParameterHelper(GP_NAMES);
    }
    return instance;
  }

  /**
   * A null list becomes an empty array, so the loops over encryptNames need no null check.
   */
  private NLSParameterHelper(String[] names /*GP_NAMES*/)
  {
    if (null == names)
      names = new String[0];

    encryptNames = names;
  }

  /**
   * CookieManager의 암호화 설정을 check해서
   * singlesign login 사용자가 암호화를 원하는 환경인지 알아내기 위한 method
   * @return true->암호화가 필요함, false->암호화가 필요하지 않음
   */
  private boolean isCookieEncrypt()
  {
    // The setting is read from CookieManager on every call, so a status change applies without a
    // new instance.
    boolean isCookieEncrypt = CookieManager.getEncStatus();

    if (logger.isDebugEnabled())
      logger.debug("#9 Environment.getInitParameter(CookieEncryp)->" +
                   Environment.getInitParameter("CookieEncrypt"));

    if (logger.isDebugEnabled())
      logger.debug("#9 isCookieEncrypt->" + isCookieEncrypt);

    return isCookieEncrypt;
  }

  /**
   * Cookie Encrypt를 이용해서 어떤 문자를 암호화 하는 method
   * @param plainText 원 text
   * @return 성공->암호화된 텍스트, 실패->원 텍스트
   */
  public String encryptByConfigured(String plainText)
  {
    String result = null;
    if (isCookieEncrypt())
    {
      try
      {
        result = CookieManager.encryptWithSEED(plainText);
        if (logger.isDebugEnabled())
          logger.debug("#9 encrypt value->" + plainText);

      }
      catch (Exception e)
      {
        logger.warn("#9 encrypt Error->" + e.getMessage() + ", so return plain text");
        result = plainText;
      }
    }
    else
    {
      result = plainText;
    }
    return result;
  }

  /**
   * Cookie Encrypt를 이용해서 Query string을 암호화 하는 method
   * @param query 원 query string
   * @return 성공->암호화된 query string, 실패->원 query string
   */

  public String encryptQueryByConfigured(String query)
  {
    // query must not be null while encryption is on, since it is split at once.
    if (isCookieEncrypt())
    {
      StringBuffer sb = new StringBuffer();
      // For example, "userid=abc&page=2" gives "userid=" plus the encrypted "abc", then "&page=2".
      // Trailing empty pieces are dropped by split, so "a=1&" comes back as "a=1".
      String[] querySet = query.split("&");
      int initIndex = 0;
      for (int i = 0; i < querySet.length; i++)
      {
        // Limit 2 keeps any later '=' inside the value. A piece with no '=' has length 1, so no
        // name is tried and it is copied unchanged.
        String[] queryValue = querySet[i].split("=", 2);
        boolean matched = false;
        for (int j = 0; j < encryptNames.length && !matched && queryValue.length > 1; j++)
        {
          if (encryptNames[j].equals(queryValue[0]))
          {
            String cryptedString;
            try
            {
              cryptedString = CookieManager.encryptWithSEED(queryValue[1]);
              if (logger.isDebugEnabled())
                logger.debug("#9 encrypt value->" + queryValue[1]);
            }
            catch (Exception e)
            {
              logger.warn("#9 encrypt Error->" + e.getMessage() + ", so return plain text");
              cryptedString = queryValue[1];
            }
            sb.append(queryValue[0]);
            sb.append('=');
            sb.append(cryptedString);
            matched = true;
            initIndex = j;
          }
        }
        // Pieces whose name is not a target are copied exactly as they came.
        if (!matched)
          sb.append(querySet[i]);
        // '&' goes only between pieces, keeping their original order.
        if (querySet.length - 1 != i)
          sb.append('&');
      }
      return sb.toString();
    }
    return query;
  }

  /**
   * 원 texc를 복호화해서 리턴하는 method
   * @param request HttpServletRequest
   * @param paramName 받아올 value값의 이름
   * @return 성공->복호화된 텍스트, 실패->원 텍스트
   */
  public String getParameter(HttpServletRequest request, String paramName)
  {
    return getParameter(request, paramName, isCookieEncrypt());
  }

  /**
   * 원 texc를 복호화해서 리턴하는 method
   * @param request HttpServletRequest
   * @param paramName 받아올 value값의 이름
   * @param isEncryptText true->복호화함, false->원 값 그대로
   * @return 성공->복호화된 텍스트, 실패->원 텍스트
   */
  public String getParameter(HttpServletRequest request, String paramName, boolean isEncryptText)
  {
    // The raw value is returned when decryption throws.
    String paramRawValue = request.getParameter(paramName);
    String paramValue = null;
    try
    {
      if (isEncryptText)
      {
        paramValue = CookieManager.decryptWithSEED(paramRawValue);
      }
      else
        paramValue = paramRawValue;
    }
    catch (Exception e)
    {
      logger.warn("#9 encrypt Error->" + e.getMessage() + ", so return plain text");
      paramValue = paramRawValue;
    }
    if (logger.isDebugEnabled())
      logger.debug("#9 getParameter( " + paramName + " )->" + paramValue);
    return paramValue;
  }



  //암호화 대상 파라미터들을 복호화해서 Map으로 돌려줌. 실패시 원 값을 넣음
  public Map decryptByConfigured(HttpServletRequest request)
  {
    Map paramMap = new HashMap();
    for (int i = 0; i < encryptNames.length; i++)
    {
      String parameter = request.getParameter(encryptNames[i]);
      if (null != parameter)
      {

        if (isCookieEncrypt())
        {
          String decryptedCookieValue = null;
          try
          {
            decryptedCookieValue = CookieManager.decryptWithSEED(parameter);
            paramMap.put(encryptNames[i], decryptedCookieValue);
          }
          catch (Exception e)
          {
            logger.warn("#9 encrypt Error->" + e.getMessage() + ", so return plain text");
            paramMap.put(encryptNames[i], parameter);
          }
        }
        else
        {
          paramMap.put(encryptNames[i], parameter);
        }
      }
    }
    return paramMap;
  }
}
