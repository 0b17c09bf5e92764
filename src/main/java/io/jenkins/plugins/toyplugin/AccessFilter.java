/*
 * Keeps a log of submitted IP addresses as timestamped strings in memory and serves it under the
 * "access" URL through three POST endpoints. doAdd appends an entry. doGet returns, as a JSON
 * array, the entries that end in the given address. doClean empties the log for administrators.
 * The list is the only shared state and lasts only as long as this extension instance. getJenkins
 * uses a Jenkins instance injected through setJenkins, or else the running one.
 */
package io.jenkins.plugins.toyplugin;

import com.google.gson.Gson;

import hudson.Extension;
import hudson.model.RootAction;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.interceptor.RequirePOST;

@Extension

public class AccessFilter implements RootAction {
    /**
     * Copy-on-write, so doGet can iterate while doAdd or doClean change the list from other
     * request threads; each entry is an ISO-8601 instant, one space, then the address.
     */
    List<String> access = new CopyOnWriteArrayList<String>();
    /**
     * Stays null unless setJenkins is called, in which case getJenkins falls back to
     * Jenkins.get().
     */
    Jenkins j = null;

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getIconFileName() {
        // A null icon keeps the action out of the side menu while its URL stays reachable.
        return null;
    }

    @Override
    public String getUrlName() {
        return "access";
    }

    @RequirePOST
    public void doAdd(StaplerRequest request, StaplerResponse response) throws IOException {
        if (!request.hasParameter("ip")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        String ip = request.getParameter("ip");

        if (!isValidIPFormat(ip)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // The single space between instant and address is what doGet's pattern anchors on, so the
        // two formats must change together.
        access.add(String.format("%s %s", Instant.now().toString(), ip));
    }

    @RequirePOST
    public void doClean(StaplerRequest request, StaplerResponse response) throws IOException {
        if (!getJenkins().hasPermission(Jenkins.ADMINISTER)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        access.clear();
    }

    public void setJenkins(Jenkins j) {
        this.j = j;
    }

    @RequirePOST
    public void doGet(StaplerRequest request, StaplerResponse response) throws IOException {
        if (!request.hasParameter("ip")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        String ip = request.getParameter("ip");
        boolean skip = false;
        // Read before parsing skip, so only callers holding ADMINISTER can turn the skip flag on.
        boolean admin = getJenkins().hasPermission(Jenkins.ADMINISTER);

        // Only administrators may skip the IP format check
        if (admin && request.hasParameter("skip")) {
            // parseBoolean gives true only for "true" in any letter case; any other value leaves
            // skip false.
            skip = Boolean.parseBoolean(request.getParameter("skip"));
        }

        if (!isValidIPFormat(ip) && !skip) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        Pattern pattern = Pattern.compile(".* (" + Pattern.quote(ip) + ")");
        List<String> result = new ArrayList<>();

        for (String data : access) {
            if (!pattern.matcher(data).matches()) {
                continue;
            }

            result.add(data);
        }

        // Gson writes a JSON array of strings, which is "[]" when no entry matched.
        Gson gson = new Gson();
        response.getWriter().write(gson.toJson(result));
    }

    Jenkins getJenkins() {
        return (j != null) ? j : Jenkins.get();
    }

    boolean isValidIPFormat(String ip) {
        try {
            // getByName accepts address literals and also host names it can resolve, so a
            // resolvable name passes the check too.
            InetAddress.getByName(ip);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
