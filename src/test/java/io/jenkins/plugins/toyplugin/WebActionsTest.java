package io.jenkins.plugins.toyplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import jenkins.model.Jenkins;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each job POSTed to the stand-in host, started on a free port, the way curl sends it. */
class WebActionsTest {
    static final String SUCCESS = "{\"status\": \"success\"}";
    static final String FAILURE = "{\"status\": \"failure\"}";

    final HttpClient client = HttpClient.newHttpClient();
    /**
     * Set by start and stopped after each test; a test that restarts leaves only its last server
     * for stop.
     */
    Server server;

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    /**
     * Port 0 lets Jetty pick a free port. The named permissions go to every caller, and
     * Jenkins.start also replaces the instance that Jenkins.get answers.
     */
    void start(String... permissions) throws Exception {
        server = Jenkins.start(0, permissions);
    }

    /** POSTs the name=value pairs as a form; answers "status body". */
    String post(String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // params holds name, value pairs, so an odd count fails at params[i + 1]. Only values are
        // encoded, e.g. ("ID", "a b", "PW", "x&y") gives ID=a+b&PW=x%26y.
        for (int i = 0; i < params.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    String send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Only a 200 carries its body, after one space, so an empty 200 reads "200 " and a 401
        // reads "401".
        return response.statusCode() + (response.statusCode() == 200 ? " " + response.body() : "");
    }

    URI uri(String path) {
        // The actual port comes from the first connector, since start asked for port 0.
        return URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
    }

    @Test
    void getNameAnswersTheNameOfMatchingCredentials() throws Exception {
        start();
        assertEquals("200 secret", post("/sanitizer/getName", "ID", "admin", "PW", "admin1234"));
        // Wrong credentials answer 400, while 401 in the addUser test below means the caller lacks
        // Administer.
        assertEquals("400", post("/sanitizer/getName", "ID", "admin", "PW", "wrong"));
    }

    @Test
    void addUserStoresAUserOnce() throws Exception {
        start();
        assertEquals("401", post("/sanitizer/addUser", "ID", "carol", "PW", "pw", "NAME", "Carol"));
        server.stop();
        start("Administer");
        assertEquals("200 ADDED", post("/sanitizer/addUser", "ID", "carol", "PW", "pw", "NAME", "Carol"));
        assertEquals("200 Carol", post("/sanitizer/getName", "ID", "carol", "PW", "pw"));
        assertEquals("500", post("/sanitizer/addUser", "ID", "carol", "PW", "pw", "NAME", "Carol"));
    }

    @Test
    void resetRemovesEveryOtherUserForAdminOnly() throws Exception {
        start("Administer");
        post("/sanitizer/addUser", "ID", "dave", "PW", "pw", "NAME", "Dave");
        // Reset answers 403 both for a wrong admin password and for a correct login of a user
        // other than admin.
        assertEquals("403", post("/sanitizer/reset", "ID", "admin", "PW", "wrong"));
        assertEquals("403", post("/sanitizer/reset", "ID", "dave", "PW", "pw"));
        assertTrue(post("/sanitizer/reset", "ID", "admin", "PW", "admin1234").startsWith("200 Deleted rows: "));
        assertEquals("400", post("/sanitizer/getName", "ID", "dave", "PW", "pw"));
        assertEquals("200 secret", post("/sanitizer/getName", "ID", "admin", "PW", "admin1234"));
    }

    @Test
    void checkAnswersTheStateToAdminOnly() throws Exception {
        start();
        assertEquals("200 {\"status\": \"STABLE\"}", post("/logger/check", "name", "admin", "password", "nimda"));
        assertEquals("401", post("/logger/check", "name", "guest", "password", "nimda"));
        assertEquals("401", post("/logger/check", "name", "admin", "password", "wrong"));
        // The password is read from this system property when it is set, as the next requests
        // show. The finally block clears it so other tests see the default nimda.
        System.setProperty(StateMonitor.class.getName() + ".password", "other");
        try {
            assertEquals("401", post("/logger/check", "name", "admin", "password", "nimda"));
            assertEquals("200 {\"status\": \"STABLE\"}", post("/logger/check", "name", "admin", "password", "other"));
        } finally {
            System.clearProperty(StateMonitor.class.getName() + ".password");
        }
    }

    @Test
    void updateChangesTheStateForAdminOnly() throws Exception {
        start();
        assertEquals("401", post("/logger/update", "name", "admin", "password", "wrong", "state", "UP"));
        // A successful update answers 200 with an empty body.
        assertEquals("200 ", post("/logger/update", "name", "admin", "password", "nimda", "state", "DOWN"));
        assertEquals("200 {\"status\": \"DOWN\"}", post("/logger/check", "name", "admin", "password", "nimda"));
        // Puts the state back to STABLE, which checkAnswersTheStateToAdminOnly expects, in case
        // the state outlives this server.
        post("/logger/update", "name", "admin", "password", "nimda", "state", "STABLE");
    }

    @Test
    void addAndGetRecordValidAddresses() throws Exception {
        start();
        assertEquals("400", post("/access/add", "ip", "not..valid"));
        post("/access/add", "ip", "10.0.0.1");
        post("/access/add", "ip", "10.0.0.2");
        post("/access/add", "ip", "10.0.0.10");
        String records = post("/access/get", "ip", "10.0.0.1");
        assertTrue(records.matches("200 \\[\"\\S+ 10\\.0\\.0\\.1\"\\]"), records);
    }

    @Test
    void onlyAdministratorsSkipTheFormatCheck() throws Exception {
        start("Administer");
        post("/access/add", "ip", "10.0.0.1");
        // With skip set, an administrator gets past the format check for 10...0 and finds no
        // record, while the same request without Administer answers 400.
        assertEquals("200 []", post("/access/get", "ip", "10...0", "skip", "true"));
        server.stop();
        start();
        assertEquals("400", post("/access/get", "ip", "10...0", "skip", "true"));
    }

    @Test
    void cleanEmptiesTheRecordsForAdministratorsOnly() throws Exception {
        start();
        assertEquals("401", post("/access/clean"));
        server.stop();
        start("Administer");
        post("/access/add", "ip", "10.0.0.1");
        assertEquals("200 ", post("/access/clean"));
        assertEquals("200 []", post("/access/get", "ip", "10.0.0.1"));
    }

    @Test
    void addUserLetsTheUserAuthenticate() throws Exception {
        start();
        assertEquals("401", post("/auth/addUser", "username", "erin", "key", "erinkey"));
        server.stop();
        start("Administer");
        // A missing key answers 400, even for an administrator.
        assertEquals("400", post("/auth/addUser", "username", "erin"));
        assertEquals("200 ", post("/auth/addUser", "username", "erin", "key", "erinkey"));
        assertEquals("200 " + SUCCESS, post("/auth/authenticate", "username", "erin", "key", "erinkey"));
    }

    @Test
    void authenticateChecksTheKey() throws Exception {
        start();
        assertEquals("200 " + SUCCESS, post("/auth/authenticate", "username", "admin", "key", "adminkey"));
        assertEquals("200 " + FAILURE, post("/auth/authenticate", "username", "admin", "key", "wrong"));
        // An empty key is a failure rather than a 400, and a failed login still answers 200 with
        // the failure body.
        assertEquals("200 " + FAILURE, post("/auth/authenticate", "username", "admin", "key", ""));
    }

    @Test
    void authenticateAsAdminRefusesOtherUsers() throws Exception {
        start("Administer");
        post("/auth/addUser", "username", "frank", "key", "frankkey");
        assertEquals("200 " + SUCCESS, post("/auth/authenticateAsAdmin", "username", "admin", "key", "adminkey"));
        // frank's own valid key fails here, since only admin may pass.
        assertEquals("200 " + FAILURE, post("/auth/authenticateAsAdmin", "username", "frank", "key", "frankkey"));
    }

    @Test
    void deleteUserRemovesTheUser() throws Exception {
        start("Administer");
        post("/auth/addUser", "username", "bob", "key", "bobkey");
        // The username goes in the query string, with an empty form body.
        assertEquals("200 ", post("/auth/deleteUser?username=bob"));
        assertEquals("200 " + FAILURE, post("/auth/authenticate", "username", "bob", "key", "bobkey"));
    }

    @Test
    void deleteAllUsersLeavesOnlyAdmin() throws Exception {
        start("Administer");
        post("/auth/addUser", "username", "grace", "key", "gracekey");
        assertEquals("200 ", post("/auth/deleteAllUsers"));
        assertEquals("200 " + FAILURE, post("/auth/authenticate", "username", "grace", "key", "gracekey"));
        assertEquals("200 " + SUCCESS, post("/auth/authenticate", "username", "admin", "key", "adminkey"));
        // deleteAllUsers rebuilds admin with the key from this property when it is set, so
        // afterwards admin authenticates only with other. The finally block clears the property
        // and deletes again so admin gets adminkey back.
        System.setProperty(AuthAction.class.getName() + ".adminKey", "other");
        try {
            post("/auth/deleteAllUsers");
            assertEquals("200 " + FAILURE, post("/auth/authenticate", "username", "admin", "key", "adminkey"));
            assertEquals("200 " + SUCCESS, post("/auth/authenticate", "username", "admin", "key", "other"));
        } finally {
            System.clearProperty(AuthAction.class.getName() + ".adminKey");
            post("/auth/deleteAllUsers");
        }
    }

    @Test
    void getIsRefusedAndMissingParametersAnswer400() throws Exception {
        start("Administer");
        // A GET to a POST-only action answers 405.
        assertEquals("405", send(HttpRequest.newBuilder(uri("/auth/authenticate?username=admin&key=adminkey"))));
        // Each of these omits one required parameter and answers 400, even with Administer.
        assertEquals("400", post("/logger/check", "name", "admin"));
        assertEquals("400", post("/logger/update", "password", "nimda", "state", "UP"));
        assertEquals("400", post("/access/get"));
        assertEquals("400", post("/auth/authenticateAsAdmin", "username", "admin"));
    }
}
