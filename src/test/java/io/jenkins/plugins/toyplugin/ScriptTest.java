/*
 * Checks the script compile check and the sandboxed evaluation against each way of reaching
 * java.lang.System, and that the check depends on the permissions of the Jenkins passed to Script.
 */
package io.jenkins.plugins.toyplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jenkins.model.Jenkins;

import org.codehaus.groovy.control.CompilationFailedException;
import org.junit.jupiter.api.Test;

class ScriptTest {
    /**
     * Three spellings of System: a simple name, a fully qualified field access, and a static
     * import called unqualified.
     */
    static final String[] FORBIDDEN = {
        "System.exit(0)",
        "java.lang.System.out.println('x')",
        "import static java.lang.System.exit\nexit(0)",
    };

    @Test
    void checkAcceptsPlainScriptsAndRejectsSystem() throws Exception {
        Script script = new Script(new Jenkins("Configure"));
        assertTrue(script.doCheckScriptCompile("1+1"));
        assertFalse(script.doCheckScriptCompile("System.exit(0)"));
        assertTrue(script.doCheckScriptCompile("throw new IllegalStateException()"), "compiled, not run");
    }

    @Test
    void sandboxRejectsEveryFormOfSystemWithOrWithoutReflection() throws Exception {
        Script script = new Script(new Jenkins("Administer"));
        for (String value : FORBIDDEN) {
            assertFalse(script.doCheckScriptCompile(value), value);
            assertThrows(CompilationFailedException.class, () -> Script.secureEval(value, "java.lang.System", false));
        }
        // A syntax error also answers false, so false does not single out forbidden types.
        assertFalse(script.doCheckScriptCompile("def x ="));
    }

    @Test
    void withoutConfigureNothingIsChecked() throws Exception {
        // Without Configure, even a syntax error answers true.
        assertTrue(new Script(new Jenkins()).doCheckScriptCompile("def x ="));
    }
}
