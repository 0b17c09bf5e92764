// Stand-in for the build server's core, which no registry here serves: an action reached at /<url name>/.
package hudson.model;

public interface RootAction {
    String getIconFileName();

    String getDisplayName();

    String getUrlName();
}
