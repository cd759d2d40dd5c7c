package com.cj.auth;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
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

/** The shipped web application at /; at /params, filters with other params before a servlet that prints its URI. */
public class AuthFilterTest
{
    private static Server server;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(new InetSocketAddress("localhost", 0));
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        new WebAppContext(contexts, "src/main/webapp", "/");
        ServletContextHandler params = new ServletContextHandler(contexts, "/params");
        filter(params, "/forward/*", "realm", "Staff").setInitParameter("error", "/denied");
        filter(params, "/redirect/*", "error", "http://localhost/login");
        filter(params, "/rules/*", "name", "servlet").setInitParameter("password", "?:?>a");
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
        FilterHolder holder = context.addFilter(AuthFilter.class, path, EnumSet.of(DispatcherType.REQUEST));
        holder.setInitParameter(param, value);
        return holder;
    }

    private static HttpURLConnection get(String path, String authorization) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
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
        assertEquals("BASIC realm=\"Staff\"", get("/params/forward/x", null).getHeaderField("WWW-Authenticate"));
    }

    @Test
    public void admitsTheConfiguredUser() throws Exception {
        HttpURLConnection c = get("/", basic("servlet:pass"));
        assertEquals(200, c.getResponseCode());
        assertEquals(true, new String(c.getInputStream().readAllBytes()).contains("guarded by the Auth filter"));
    }

    @Test
    public void refusesOtherCredentials() throws Exception {
        assertEquals(403, get("/", basic("servlet:wrong")).getResponseCode());
    }

    @Test
    public void sendsRefusedRequestsToTheErrorPage() throws Exception {
        HttpURLConnection forwarded = get("/params/forward/x", basic("servlet:wrong"));
        assertEquals("/params/denied", new String(forwarded.getInputStream().readAllBytes()));
        HttpURLConnection redirected = get("/params/redirect/x", basic("servlet:wrong"));
        assertEquals(302, redirected.getResponseCode());
        assertEquals("http://localhost/login", redirected.getHeaderField("Location"));
    }

    /** The header's last token is read as Base64 and split at its first ':'; the password is trimmed. */
    @Test
    public void readsBasicCredentials() throws Exception {
        // Padded with "==" and holding '/' and '+'; padded with "="; not padded; no space before the token.
        assertEquals(200, get("/params/rules/x", basic("servlet:?:?>a")).getResponseCode());
        assertEquals(200, get("/params/rules/x", basic("servlet:?:?>a ")).getResponseCode());
        assertEquals(200, get("/params/rules/x", basic("servlet:?:?>a  ")).getResponseCode());
        assertEquals(403, get("/params/rules/x", basic("servlet:?:?>a").substring(6)).getResponseCode());
    }
}
