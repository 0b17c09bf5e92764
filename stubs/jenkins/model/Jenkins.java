// Stand-in for the build server's core, which no registry here serves: grants the permissions named at start,
// routes /<url name>/ to the @Extension root actions, and serves them with Stapler on Jetty.
package jenkins.model;

import hudson.Extension;
import hudson.model.RootAction;
import hudson.security.Permission;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.kohsuke.stapler.Stapler;

public class Jenkins {
    public static final Permission ADMINISTER = new Permission("Administer");

    private static Jenkins instance;

    private final Set<String> granted;
    private final Map<String, RootAction> actions = new HashMap<>();

    public Jenkins(String... permissions) {
        granted = new HashSet<>(Arrays.asList(permissions));
    }

    public static Jenkins get() {
        return instance;
    }

    public boolean hasPermission(Permission permission) {
        return granted.contains(ADMINISTER.name) || granted.contains(permission.name);
    }

    public synchronized RootAction getDynamic(String token) throws InstantiationException {
        if (actions.isEmpty()) {
            for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class)) {
                if (item.instance() instanceof RootAction) {
                    RootAction action = (RootAction) item.instance();
                    actions.put(action.getUrlName(), action);
                }
            }
        }
        return actions.get(token);
    }

    /** Starts serving on the port (0: a free one), every caller holding the named permissions. */
    public static Server start(int port, String... permissions) throws Exception {
        instance = new Jenkins(permissions);
        ServletContextHandler context = new ServletContextHandler();
        context.setAttribute("app", instance);
        context.addServlet(Stapler.class, "/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String... args) throws Exception {
        start(Integer.getInteger("port", 8080), args).join();
    }
}
