/*
 * Exercises AuthFilter both inside a running Jetty server and as a bare object. The HTTP tests
 * reach the server through get, which reads the port back from the first connector because start
 * lets the system choose it. The other tests call doFilter directly through status, feeding it
 * dynamic-proxy requests, responses and configs built by proxy and config, so they need no server.
 * The static server is started once before any test and stopped after all of them.
 */
package com.cj.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped web application at /; at /params, filters with an error page before a servlet that prints its URI. */
public class AuthFilterTest
{
    private static Server server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, so callers must ask the connector for it rather
        // than assume one.
        server = new Server(new InetSocketAddress("localhost", 0));
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        // The tests expect the shipped application at the root to admit user servlet with password
        // pass and to challenge with the default realm.
        new WebAppContext(contexts, "src/main/webapp", "/");
        ServletContextHandler params = new ServletContextHandler(contexts, "/params");
        // Refusals under /forward name a context-relative path, which the echo servlet answers as
        // /params/denied.
        filter(params, "/forward/*", "realm", "Staff").setInitParameter("error", "/denied");
        // Refusals under /redirect name an absolute URL, which the test expects back as a 302
        // Location.
        filter(params, "/redirect/*", "error", "http://localhost/login");
        // Echoing the URI for every path in /params makes a forwarded refusal visible in the
        // response body.
        params.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
                res.getWriter().print(req.getRequestURI());
            }
        }), "/*");
        server.setHandler(contexts);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static FilterHolder filter(ServletContextHandler context, String path, String param, String value) {
        // Only REQUEST dispatches pass the filter, so the forward to the error page is not
        // filtered again.
        FilterHolder holder = context.addFilter(AuthFilter.class, path, EnumSet.of(DispatcherType.REQUEST));
        holder.setInitParameter(param, value);
        return holder;
    }

    private static HttpURLConnection get(String path, String authorization) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay visible to the test.
        c.setInstanceFollowRedirects(false);
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        return c;
    }

    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    @Test
    public void challengesRequestsWithoutCredentials() throws Exception {
        HttpURLConnection c = get("/", null);
        assertEquals(401, c.getResponseCode());
        assertEquals("BASIC realm=\"Access filter\"", c.getHeaderField("WWW-Authenticate"));
        // Without credentials the /forward filter still challenges, and uses its configured realm
        // instead of the default.
        assertEquals("BASIC realm=\"Staff\"", get("/params/forward/x", null).getHeaderField("WWW-Authenticate"));
    }

    @Test
    public void admitsTheConfiguredUser() throws Exception {
        HttpURLConnection c = get("/", basic("servlet:pass"));
        assertEquals(200, c.getResponseCode());
        // The phrase comes from the shipped page, so finding it means the request reached the web
        // application.
        assertEquals(true, new String(c.getInputStream().readAllBytes()).contains("guarded by the Auth filter"));
    }

    @Test
    public void refusesOtherCredentials() throws Exception {
        assertEquals(403, get("/", basic("servlet:wrong")).getResponseCode());
        AuthFilter unset = new AuthFilter();
        // Neither name nor password is configured, and a bare "Basic" header with no token must
        // still be refused with 403.
        unset.init(config(null, null));
        assertEquals(403, status(unset, "Basic"));
    }

    @Test
    public void sendsRefusedRequestsToTheErrorPage() throws Exception {
        HttpURLConnection forwarded = get("/params/forward/x", basic("servlet:wrong"));
        // The forward stays inside the /params context, so the echoed URI is the error path with
        // that prefix.
        assertEquals("/params/denied", new String(forwarded.getInputStream().readAllBytes()));
        HttpURLConnection redirected = get("/params/redirect/x", basic("servlet:wrong"));
        assertEquals(302, redirected.getResponseCode());
        assertEquals("http://localhost/login", redirected.getHeaderField("Location"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** Runs the filter on one request: 200 when it hands the request on, else the status it sets. */
    private static int status(AuthFilter filter, String authorization) throws Exception {
        // An array lets the lambdas record the status; 0 is returned if the filter neither sets a
        // status nor calls the chain.
        int[] status = {0};
        // The request answers every getHeader call with the given header, whatever name is asked;
        // other methods return null.
        HttpServletRequest req = proxy(HttpServletRequest.class, (p, m, a) -> m.getName().equals("getHeader") ? authorization : null);
        HttpServletResponse res = proxy(HttpServletResponse.class, (p, m, a) -> {
            if (m.getName().equals("setStatus")) {
                status[0] = (Integer) a[0];
            }
            return null;
        });
        // The chain stands for the next filter or servlet, so reaching it counts as 200.
        filter.doFilter(req, res, (q, r) -> status[0] = 200);
        return status[0];
    }

    private static FilterConfig config(String name, String password) {
        // Only the first argument is checked, so any lookup of "name" or "password" gets the
        // matching value and anything else gets null.
        return proxy(FilterConfig.class, (p, m, a) -> a[0].equals("name") ? name : a[0].equals("password") ? password : null);
    }

    /** Containers of the older filter API hand each filter its config through setFilterConfig, once. */
    @Test
    public void setFilterConfigConfiguresEachFilterOnce() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured because each configuration is expected to print a line mentioning the
        // Auth filter.
        System.setOut(new PrintStream(printed));
        AuthFilter one = new AuthFilter(), two = new AuthFilter();
        FilterConfig config = config("one", "1");
        try {
            new AuthFilter().init(config("servlet", "pass"));
            one.setFilterConfig(config);
            two.setFilterConfig(config("two", "2"));
            // This second call on the same filter must be ignored: one keeps its first config and
            // still accepts only one:1.
            one.setFilterConfig(config("two", "2"));
        } finally {
            System.setOut(out);
        }
        // Splitting counts occurrences: init plus the two first setFilterConfig calls make 3, and
        // the repeated call adds none.
        assertEquals(3, printed.toString().split("Auth filter").length - 1);
        assertSame(config, one.getFilterConfig());
        assertEquals(200, status(one, basic("one:1")));
        assertEquals(403, status(one, basic("two:2")));
        assertEquals(200, status(two, basic("two:2")));
        assertEquals(403, status(two, basic("one:1")));
    }

    /** The header's last token is read as Base64 and split at its first ':'; the password is trimmed. */
    @Test
    public void readsBasicCredentials() throws Exception {
        AuthFilter filter = new AuthFilter();
        filter.init(config("servlet", "?:?>a"));
        // Padded with "==" and holding '/' and '+'; padded with "="; not padded; no space before the token.
        assertEquals(200, status(filter, basic("servlet:?:?>a")));
        assertEquals(200, status(filter, basic("servlet:?:?>a ")));
        assertEquals(200, status(filter, basic("servlet:?:?>a  ")));
        // substring(6) drops "Basic ", leaving the bare token, and the filter refuses that header
        // with 403.
        assertEquals(403, status(filter, basic("servlet:?:?>a").substring(6)));
    }
}
