/*
 * Runs an embedded UnboundID in-memory LDAP directory on localhost and exposes POST endpoints
 * under "auth" that reach it through JNDI. At class load the directory is seeded with a root
 * domain entry, a users unit and an admin user. addUser, deleteUser and deleteAllUsers change the
 * entries under the users unit for Jenkins administrators. authenticate checks a password by
 * binding as the user. authenticateAsAdmin first checks that the user carries the admin
 * description, then searches for a matching cn and password. Each request opens its own DirContext
 * from getDefaultEnv and closes it at the end, while the static server is shared by all instances.
 */
package io.jenkins.plugins.toyplugin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import hudson.Extension;
import hudson.model.RootAction;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletResponse;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.WebMethod;
import org.kohsuke.stapler.interceptor.RequirePOST;

@Extension
public class AuthAction implements RootAction {
    /**
     * Created and started once in the static initializer; getDefaultEnv reads its port on every
     * call.
     */
    static InMemoryDirectoryServer ldapServer;

    static {
        // Order matters, because each entry's DN is a child of the one before it: root, then the
        // users unit, then the admin user. Any exception is printed and swallowed, so the class
        // still loads with a partly seeded directory.
        try {
            // LDAP 서버 설정
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
            // Registers an extra bind DN with the server, but getDefaultEnv sets no principal, so
            // the seeding and searches here don't bind with it.
            config.addAdditionalBindCredentials("cn=admin", "adminpassword");
            
            // LDAP 서버 시작
            ldapServer = new InMemoryDirectoryServer(config);
            // getDefaultEnv reads the port actually in use through getListenPort, so no fixed port
            // is configured here.
            ldapServer.startListening();

            // 초기 엔트리 추가
            addRoot();
            addOU();
            // Opened only for the seed user and closed right after setDefault.
            DirContext dirContext = new InitialDirContext(getDefaultEnv());
        
            // 사용자 추가
            setDefault(dirContext);
            dirContext.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a fresh table on each call, so authenticate can add a principal and credentials
     * without touching other requests; with no principal set, contexts built from it alone carry
     * no user identity.
     */
    static Hashtable<String, String> getDefaultEnv() {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://localhost:" + ldapServer.getListenPort());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        return env;
    }
    
    static void addRoot() throws NamingException {
        DirContext dirContext = new InitialDirContext(getDefaultEnv());
        
        String entryDN = "dc=example,dc=com";
        // true makes attribute names case-insensitive, as LDAP treats them.
        Attributes attributes = new BasicAttributes(true);
        
        Attribute objClass = new BasicAttribute("objectClass");
        objClass.add("top");
        objClass.add("domain");
        attributes.put(objClass);
        attributes.put("dc", "example");

        // Binding a null object with attributes creates the entry; if it already exists, a
        // NamingException is raised, which the static block swallows.
        dirContext.bind(entryDN, null, attributes);
        dirContext.close();
    }
    
    static void addOU() throws NamingException {
        DirContext dirContext = new InitialDirContext(getDefaultEnv());
        
        String entryDN = "ou=users,dc=example,dc=com";
        Attributes attributes = new BasicAttributes(true);
        
        Attribute objClass = new BasicAttribute("objectClass");
        objClass.add("organizationalUnit");
        attributes.put(objClass);
        attributes.put("ou", "users");

        dirContext.bind(entryDN, null, attributes);
        dirContext.close();
    }
    
    static void addEntry(DirContext dirContext, String name, String password, Map<String, String> attributeMap) throws NamingException {
        // Rdn.escapeValue escapes DN special characters, e.g. name "a,b" becomes
        // "cn=a\,b,ou=users,dc=example,dc=com", so it stays one RDN under the users unit; cn and
        // sn still store the raw name.
        String dn = "cn=" + Rdn.escapeValue(name) + ",ou=users,dc=example,dc=com";
        
        // 기본 속성 설정
        Attributes attributes = new BasicAttributes(true);
        Attribute objClass = new BasicAttribute("objectClass");
        objClass.add("inetOrgPerson");
        attributes.put(objClass);
        attributes.put("cn", name);
        attributes.put("sn", name);
        attributes.put("userPassword", password);
        
        // 사용자 지정 속성 추가
        for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
            // Custom attributes are put after the defaults, so a key such as "cn" would replace
            // the default value.
            attributes.put(entry.getKey(), entry.getValue());
        }

        // DN을 사용하여 사용자 추가
        dirContext.bind(dn, null, attributes);
    }
    
    static void setDefault(DirContext dirContext) throws NamingException {
        // 관리자 사용자 추가
        addEntryAsAdmin(dirContext, "admin", System.getProperty(AuthAction.class.getName() + ".adminKey", "adminkey"));
    }
    
    static void addEntryAsAdmin(DirContext dirContext, String name, String password) throws NamingException {
        // 사용자 지정 속성 추가
        Map<String, String> attributes = new HashMap<>();
        // isAdmin's search filter looks for exactly this description value.
        attributes.put("description", "admin");

        addEntry(dirContext, name, password, attributes);
    }

    /**
     * Same injection as in AccessFilter: null means getJenkins returns Jenkins.get().
     */
    Jenkins j = null;

    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getUrlName() {
        return "auth";
    }

    public void setJenkins(Jenkins j) {
        this.j = j;
    }

    public Jenkins getJenkins() {
        if (j == null) {
            return Jenkins.get();
        }
        return j;
    }
    
    @RequirePOST
    @WebMethod(name = "addUser")
    public void addUser(StaplerRequest request, StaplerResponse response) throws IOException {
        if (!getJenkins().hasPermission(Jenkins.ADMINISTER)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        if (!request.hasParameter("username") || !request.hasParameter("key")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        String username = request.getParameter("username");
        String key = request.getParameter("key");
        
        DirContext dirContext = null;
        try {
            dirContext = new InitialDirContext(getDefaultEnv());
            // An empty map means only the default attributes are set; an existing cn raises
            // NamingException, which becomes a 500, and the close below still runs because no
            // return follows.
            addEntry(dirContext, username, key, Collections.emptyMap());
        } catch (NamingException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
        // Close the context
        if (dirContext != null) {
            try {
                dirContext.close();
            } catch (NamingException e) {
                // Ignore close failure
            }
        }
    }

    @RequirePOST
    @WebMethod(name = "authenticate")
    public void authenticate(StaplerRequest request, StaplerResponse response) throws IOException {
        if (!request.hasParameter("username") || !request.hasParameter("key")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        String username = request.getParameter("username");
        String key = request.getParameter("key");
        
        // Content type and writer are set before the empty-key check, so that early failure is
        // also sent as JSON.
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();

        // An empty password would fall back to an anonymous bind
        if (key.isEmpty()) {
            writer.print("{\"status\": \"failure\"}");
            return;
        }

        Hashtable<String, String> env = getDefaultEnv();
        // The bind DN is built from the escaped username under the users unit; the in-memory
        // server checks key against that entry's userPassword.
        env.put(Context.SECURITY_PRINCIPAL, "cn=" + Rdn.escapeValue(username) + ",ou=users,dc=example,dc=com");
        env.put(Context.SECURITY_CREDENTIALS, key);
        
        DirContext dirContext = null;
        try {
            // Creating the context performs the bind, so its success or failure alone decides the
            // reply; no search is made.
            dirContext = new InitialDirContext(env);
            writer.print("{\"status\": \"success\"}");
        } catch (NamingException e) {
            writer.print("{\"status\": \"failure\"}");
        }
        
        // Close the context
        if (dirContext != null) {
            try {
                dirContext.close();
            } catch (NamingException e) {
                // Ignore close failure
            }
        }
    }
    
    /**
     * Lists the inetOrgPerson entries under the users unit whose description is admin and compares
     * each cn to name with case-sensitive equals. Any exception, including one from an entry that
     * lacks cn, yields false instead of propagating.
     */
    private boolean isAdmin(DirContext dirContext, SearchControls controls, String name) throws NamingException {
        String searchFilter = "(&(objectClass=inetOrgPerson)(description=admin))";
        try {
            NamingEnumeration<SearchResult> results = dirContext.search("ou=users,dc=example,dc=com", searchFilter, controls);

            while (results.hasMore()) {
                SearchResult result = results.next();
                Attributes attrs = result.getAttributes();
                Attribute cn = attrs.get("cn");
                if (cn.get().equals(name)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @RequirePOST
    @WebMethod(name = "authenticateAsAdmin")
    public void authenticateAsAdmin(StaplerRequest request, StaplerResponse response) throws IOException, NamingException {
        if (!request.hasParameter("username") || !request.hasParameter("key")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        String username = request.getParameter("username");
        String key = request.getParameter("key");
        
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();

        DirContext dirContext = null;
        try {
            dirContext = new InitialDirContext(getDefaultEnv());

            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[] { "cn" });
            if (!isAdmin(dirContext, controls, username)) {
                writer.print("{\"status\": \"failure\"}");
                // Closed here because this return skips the shared close at the end of the method.
                dirContext.close();
                return;
            }

            // Filter arguments are escaped by JNDI
            String searchFilter = "(&(objectClass=inetOrgPerson)(cn={0})(userPassword={1}))";
            // {0} and {1} are filled from the array in order, so username sets cn and key sets
            // userPassword; the same controls return only cn.
            NamingEnumeration<SearchResult> results = dirContext.search("ou=users,dc=example,dc=com", searchFilter,
                    new Object[] { username, key }, controls);
            
            // One matching entry is enough for success.
            if (results.hasMore()) {
                writer.print("{\"status\": \"success\"}");
            } else {
                writer.print("{\"status\": \"failure\"}");
            }
        } catch (NamingException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
        // Close the context
        if (dirContext != null) {
            try {
                dirContext.close();
            } catch (NamingException e) {
                // Ignore close failure
            }
        }
    }

    
    @WebMethod(name = "deleteUser")
    public void deleteUser(@QueryParameter String username, StaplerRequest request, StaplerResponse response) throws IOException {
        if (!getJenkins().hasPermission(Jenkins.ADMINISTER)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        DirContext dirContext = null;
        String userDN = "cn=" + Rdn.escapeValue(username) + ",ou=users,dc=example,dc=com";
        
        try {
            dirContext = new InitialDirContext(getDefaultEnv());
            // Removes only the single entry at this DN; a NamingException becomes a 500, and the
            // context is still closed below.
            dirContext.destroySubcontext(userDN);
        } catch (NamingException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
        // Close the context
        if (dirContext != null) {
            try {
                dirContext.close();
            } catch (NamingException e) {
                // Ignore close failure
            }
        }
    }
    
    @WebMethod(name = "deleteAllUsers")
    public void deleteAllUsers(StaplerRequest request, StaplerResponse response) throws IOException {
        if (!getJenkins().hasPermission(Jenkins.ADMINISTER)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        DirContext dirContext = null;

        try {
            dirContext = new InitialDirContext(getDefaultEnv());
            String usersOU = "ou=users,dc=example,dc=com";
            SearchControls controls = new SearchControls();
            // ONELEVEL limits results to direct children of the users unit, so the unit entry
            // itself is never deleted.
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            NamingEnumeration<SearchResult> results = dirContext.search(usersOU, "(objectClass=inetOrgPerson)", controls);
            
            while (results.hasMore()) {
                SearchResult searchResult = results.next();
                Attributes attributes = searchResult.getAttributes();
                Attribute cn = attributes.get("cn");
                if (cn != null) {
                    // The DN is rebuilt from the escaped cn value; entries without a cn are left
                    // in place.
                    String userDN = "cn=" + Rdn.escapeValue(cn.get()) + "," + usersOU;
                    dirContext.destroySubcontext(userDN);
                }
            }
            
            // The admin entry was removed along with the others, so it is added again with the
            // current adminKey value; if the loop throws, this step is skipped and a 500 is sent.
            setDefault(dirContext);
        } catch (NamingException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
        // Close the context
        if (dirContext != null) {
            try {
                dirContext.close();
            } catch (NamingException e) {
                // Ignore close failure
            }
        }
    }
}
