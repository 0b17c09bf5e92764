// Stand-in for the build server's core, which no registry here serves: a named permission.
package hudson.security;

public final class Permission {
    public final String name;

    public Permission(String name) {
        this.name = name;
    }
}
