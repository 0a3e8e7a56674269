/*
 * Sets the nexess.home system property and registers a crypto security provider, then switches its
 * mode. This runs either when the servlet container initializes the servlet, from an init
 * parameter, or from the command line, from the first argument.
 */
package com.lordara.eam.smartenforcer;

import com.lordara.provider.crypto.LordaraProvider;

import java.security.Security;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class InitEnvironment extends HttpServlet {
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    String strNexessHome = null;
    strNexessHome = config.getInitParameter("LordaraEamNexessHome");
    // When the init parameter is absent, any nexess.home value already set is left unchanged.
    if (strNexessHome != null) {
      System.setProperty("nexess.home", strNexessHome);
    }

    Security.addProvider(new com.lordara.provider.crypto.LordaraProvider());
    com.lordara.provider.crypto.LordaraProvider.changeMode();
  }

  public static void main(String[] args) throws Exception {
    System.out.println(args[0]);
    if (args[0] != null) {
      // "key=value" 형식이면 '=' 뒤의 값만 사용한다.
      args[0] = args[0].substring(args[0].indexOf('=') + 1);
      // If there is no '=', indexOf returns -1 and the substring starts at 0, so "home=/opt/x"
      // becomes "/opt/x" and "/opt/x" stays whole.
      System.setProperty("nexess.home", args[0]);
    }

    Security.addProvider(new com.lordara.provider.crypto.LordaraProvider());
    com.lordara.provider.crypto.LordaraProvider.changeMode();
  }
}
