/*
 * Compiles Groovy text with the JSR-223 "groovy" engine after GroovySecurityManager has been told
 * to replace the engine's class loader and to forbid one instruction. The script is only compiled,
 * never run. doCheckScriptCompile uses this as a form check, naming System's canonical name as the
 * forbidden instruction.
 */
package io.jenkins.plugins.toyplugin;

import hudson.model.Job;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import jenkins.model.Jenkins;

import org.codehaus.groovy.control.CompilationFailedException;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.interceptor.RequirePOST;

public class Script {
    Jenkins j = null;

    public Script() {}
    public Script(Jenkins j) {
        this.j = j;
    }

    public Jenkins getJenkins() {
        if (j == null) {
            return Jenkins.get();
        }
        return j;
    }

    public static void secureEval(
            final String script,
            final String forbiddenInstruction,
            final boolean useReflection) throws Exception {
        final ScriptEngine groovyEngine = new ScriptEngineManager().getEngineByName("groovy");
        final GroovySecurityManager groovySecurityManager = GroovySecurityManager.instance();

        // Both settings are applied before compile so that compilation runs under them.
        groovySecurityManager.overrideGroovyClassLoader(groovyEngine, useReflection);
        groovySecurityManager.forbid(forbiddenInstruction);

        try {
            ((Compilable) groovyEngine).compile(script);
        } catch (final ScriptException x) {
            // The compile error is unwrapped so callers can catch CompilationFailedException
            // directly; any other ScriptException is rethrown as it is.
            if (x.getCause() instanceof CompilationFailedException) {
                throw (CompilationFailedException) x.getCause();
            }
            throw x;
        }
    }

    @RequirePOST
    public boolean doCheckScriptCompile(@QueryParameter final String value) throws Exception {
        // Callers without Job.CONFIGURE get true without any compile.
        if (!getJenkins().hasPermission(Job.CONFIGURE)) {
            return true;
        }

        try {
            secureEval(value, System.class.getCanonicalName(), true);
        } catch (final ClassCastException | CompilationFailedException x) {
            return false;
        }

        return true;
    }
}
