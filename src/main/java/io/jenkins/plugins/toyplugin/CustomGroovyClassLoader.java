/*
 * A Groovy class loader that registers a CustomPrimaryClassNodeOperation at the semantic-analysis
 * phase of each compilation unit it creates, so that operation runs on each class compiled through
 * this loader.
 */
package io.jenkins.plugins.toyplugin;

import groovy.lang.GroovyClassLoader;

import java.security.CodeSource;

import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;

class CustomGroovyClassLoader extends GroovyClassLoader {
    @Override
    protected CompilationUnit createCompilationUnit(final CompilerConfiguration config, final CodeSource source) {
        final CompilationUnit unit = super.createCompilationUnit(config, source);
        unit.addPhaseOperation(new CustomPrimaryClassNodeOperation(), Phases.SEMANTIC_ANALYSIS);
        return unit;
    }
}
