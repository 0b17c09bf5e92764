// Stand-in for the build server's core, which no registry here serves: only the permission the plug-in checks.
package hudson.model;

import hudson.security.Permission;

public abstract class Job {
    public static final Permission CONFIGURE = new Permission("Configure");
}
