/*
 * Holds one static status string, starting as "STABLE", and serves it under the "logger" URL.
 * doCheck returns it as JSON when the caller posts the name admin and the right password. doUpdate
 * replaces it behind the same name and password check. The password is read from a system property
 * on every call, so a changed property takes effect at once. Failed doCheck attempts are logged
 * through Log4j.
 */
package io.jenkins.plugins.toyplugin;

import hudson.Extension;
import hudson.model.RootAction;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.interceptor.RequirePOST;

@Extension

public class StateMonitor implements RootAction {
    static final Logger logger = LogManager.getLogger(StateMonitor.class);
    /**
     * Static, so one value is shared by all instances and requests.
     */
    static String state = "STABLE";

    /** The admin password: the system property io.jenkins.plugins.toyplugin.StateMonitor.password, or "nimda". */
    static String password() {
        return System.getProperty(StateMonitor.class.getName() + ".password", "nimda");
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getUrlName() {
        return "logger";
    }

    @RequirePOST
    public void doCheck(StaplerRequest request, StaplerResponse response) throws Exception {
        if (!request.hasParameter("name") || !request.hasParameter("password")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        String name = request.getParameter("name");
        String password = request.getParameter("password");
        // Both values must be one or more ASCII letters; e.g. "admin" passes, while "admin1" or an
        // empty value gets 400 before any comparison.
        String pattern = "^[a-zA-Z]+$";

        if (!name.matches(pattern) || !password.matches(pattern)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // A wrong name is logged and rejected before the password is compared.
        if (!name.equals("admin")) {
            logger.error("There are failed attempt.");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        if (password.equals(password())) {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            // The reply carries the current state, e.g. {"status": "STABLE"} before any update.
            response.getWriter().write("{\"status\": \"" + state + "\"}");
        } else {
            logger.error("There are failed attempt with a wrong password.");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    @RequirePOST
    public void doUpdate(@QueryParameter String state, StaplerRequest request, StaplerResponse response) throws Exception {
        if (!request.hasParameter("name") || !request.hasParameter("password")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        String name = request.getParameter("name");
        String password = request.getParameter("password");

        if (name.equals("admin") && password.equals(password())) {
            StateMonitor.state = state;
        } else {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }
}
