/*
 * Guards requests with HTTP Basic authentication against one user name and password taken from the
 * filter's init parameters. doFilter reads those parameters on every request and challenges with
 * 401 when no Authorization header is sent. Otherwise it decodes the credential token with
 * readMime, which uses decode, and turns the result into a string with toString. A match passes
 * the request down the chain; a mismatch gets 403, or the "error" parameter is used as a redirect
 * or forward target.
 */
package com.cj.auth;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 <filter>
 <filter-name>Auth</filter-name>
 <filter-class>com.cj.auth.AuthFilter</filter-class>
 <init-param>
 <param-name>password</param-name>
 <param-value>pass</param-value>
 </init-param>
 <init-param>
 <param-name>name</param-name>
 <param-value>servlet</param-value>
 </init-param>
 </filter>

 <filter-mapping>
 <filter-name>Auth</filter-name>
 <servlet-name>insecure servlet</servlet-name>
 </filter-mapping>
 */
public class AuthFilter
    implements Filter
{
    private static final String VERSION = "ver. 1.1";
    private static final String CPR = "(c) Vendor mailto:info@vendor.example ";

    private static final String DEFAULT_REALM = "Access filter";
    private static final String NAME = "name";
    private static final String PASSWORD = "password";

    private static final String REALM = "realm";
    private static final String ERROR = "error";

    private FilterConfig config;
    /**
     * Set to false by init or by the first setFilterConfig call, so a config is stored and the
     * banner printed only once between them.
     */
    private boolean no_init = true;
  /**
   * Initialize this filter.
   */
  public void init(FilterConfig filterConfig)
      throws ServletException
  {
    this.config = filterConfig;
    no_init = false;
    System.out.println("Auth filter "+CPR+" "+VERSION);
  }

    public void destroy()
 {
     this.config = null;
 }
    public FilterConfig getFilterConfig() {
 return config;
}
    public void  setFilterConfig(FilterConfig filterConfig) {
// Ignored once init has run, so a container-supplied config is never replaced.
if(no_init) {
 no_init=false;
 this.config = filterConfig;
 System.out.println("Auth filter "+CPR+" "+VERSION);
}
}

  public void doFilter(ServletRequest req, ServletResponse res,
                       FilterChain filterChain)
      throws IOException, ServletException
  {
    HttpServletRequest hreq = (HttpServletRequest) req;
    HttpServletResponse hres = (HttpServletResponse) res;

      String name , password, realm, error;
      // Parameters are read per request rather than cached, so doFilter needs a non-null config
      // from init or setFilterConfig first.
      name = this.config.getInitParameter( NAME );
      password = this.config.getInitParameter( PASSWORD );
      realm = this.config.getInitParameter( REALM );
      error = this.config.getInitParameter( ERROR );

      // A missing name or password becomes empty, and an undecodable header never matches it,
      // because the user fields stay null.
      if( name == null ) { name = ""; }
      if( password == null ) { password = ""; }
      if( realm == null ) { realm = DEFAULT_REALM; }

      String authtext = "";

      // With no header the response carries only the status and the challenge; the chain is not
      // called.
      if( (authtext = hreq.getHeader("Authorization")) == null ) {
          hres.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
          hres.setHeader("WWW-Authenticate","BASIC realm=\""+realm+"\"");
          return;
      }

      UserBean user = new UserBean();
      user.setUserName( null );
      user.setPassword( null );

      authtext = authtext.trim();
      // Only the token after the last space is decoded. With no space, or nothing before it, the
      // user stays unset and is refused.
      int n = authtext.lastIndexOf(" ");
      if( n > 0 ) {
          // substring(n) keeps the leading space, which trim removes.
          authtext = authtext.substring( n ).trim();
          authtext = toString( readMime( authtext ));
          // Splitting at the first colon lets the password itself contain colons; only the
          // password is trimmed.
          n = authtext.indexOf(":");
          if( n > 0 ) {
              user.setUserName( authtext.substring(0, n) );
              user.setPassword( authtext.substring( n+1 ).trim() );
          }
      }

      if( password.equals( user.getPassword() ) && name.equals( user.getUserName() ) ) {
          filterChain.doFilter(req, res);
          return;
      } else {
          try {
      // With the "error" parameter absent, the client sees a plain 403 with no body.
      if( error == null ) {
           hres.setStatus(HttpServletResponse.SC_FORBIDDEN);
      } else {
          // An "http:" or "https:" prefix redirects; any other value is forwarded as a context path.
          if( error.startsWith("http:") || error.startsWith("https:") ) {
              hres.sendRedirect(error);
          } else {
              this.config.getServletContext().getRequestDispatcher(error).forward(req,res);
          }
      }
      return;
          }
          catch(Exception e) {
              // Redirect and forward failures are rethrown with only the message text of the
              // cause.
              throw new ServletException(e.toString());
          }
      }
  }

    /**
     * Each int becomes one char, so decoded bytes are read as Latin-1 code points.
     */
    private String toString( int[] ca ) {
 StringBuffer sb = new StringBuffer("");
 if( ca == null ) { return sb.toString(); }
 for(int i=0; i<ca.length; i++ ) {
   sb.append((char)ca[i]);
 }
 return sb.toString();
}

    private int[] readMime( String str ) {
       if( str == null ) { return null; }
       int n;
       // n counts whole groups of four characters only.
       if( (n = str.length() /4*4) == 0 ) { return null; }

       int[] value = null;
       int cn=0;

       byte[] bb = str.getBytes();
       int[] lA = {0, 0, 0, 0};

       // Padding decides the output size: eight characters ending in two "=" give 8/4*3-2 = 4
       // bytes.
       if( bb[n-2] == '=' ) {
           value  = new int[n /4*3 -2];
       } else
       if( bb[n-1] == '=' ) {
           value  = new int[n /4*3 -1];
       } else {
           value  = new int[n /4*3];

       }

      int i=0;

      // The cn bound stops the loop once the array sized from the padding is full.
      while( i <= n-4 && cn < value.length ) {
         lA[0] = decode(bb[i]);
         lA[1] = decode(bb[i+1]);
         lA[2] = decode(bb[i+2]);
         lA[3] = decode(bb[i+3]);

         // Four 6-bit values pack into three bytes: 6+2 bits, then 4+4, then 2+6.
         value[cn++] = (lA[0] <<2) | (lA[1] >> 4);
         if( bb[i+2] == '=' )  return value;
         value[cn++] = ((lA[1] & 0xf)<<4) | ((lA[2] >>2) & 0xf);
         if( bb[i+3] == '=' )  return value;
         value[cn++] = ((lA[2] & 0x3 ) <<6) | lA[3];

         i +=4;
      }

       return value;
    }

    private byte decode(byte cb) {
if( cb >= 'A' && cb <= 'Z' ) return (byte)(cb - 'A');
if( cb >= 'a' && cb <= 'z' ) return (byte)(26 + cb - 'a');
if( cb >= '0' && cb <= '9' ) return (byte)(52 + cb - '0');
if( cb == '+' ) { return 62; } if( cb == '/' ) { return 63; }
// Any other byte, "=" included, comes back unchanged; readMime returns at an "=" before that value
// is used.
return cb;
}

}
