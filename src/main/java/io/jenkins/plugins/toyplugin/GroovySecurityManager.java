/*
 * Holds one process-wide set of forbidden fully qualified type names that the compile-time check
 * consults. It also swaps the class loader of a Groovy JSR-223 engine for a
 * CustomGroovyClassLoader, either through the engine's setter or by writing its private loader
 * field.
 */
package io.jenkins.plugins.toyplugin;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptEngine;

import org.codehaus.groovy.jsr223.GroovyScriptEngineImpl;

class GroovySecurityManager {
    private static final GroovySecurityManager INSTANCE = new GroovySecurityManager();

    /**
     * A concurrent key set lets forbid and isForbidden run from different threads without locking,
     * and names are never removed from it.
     */
    private final Set<String> forbidden = ConcurrentHashMap.newKeySet();

    static GroovySecurityManager instance() {
        return INSTANCE;
    }

    void forbid(final String name) {
        forbidden.add(name);
    }

    boolean isForbidden(final String name) {
        return forbidden.contains(name);
    }

    void overrideGroovyClassLoader(final ScriptEngine engine, final boolean useReflection) throws Exception {
        final CustomGroovyClassLoader loader = new CustomGroovyClassLoader();
        if (useReflection) {
            final Field field = GroovyScriptEngineImpl.class.getDeclaredField("loader");
            field.setAccessible(true);
            field.set(engine, loader);
        } else {
            ((GroovyScriptEngineImpl) engine).setClassLoader(loader);
        }
    }
}
