/*
 * Rejects a Groovy class during compilation when its code names a forbidden type, either as a
 * class expression or as the owner of a static method call. For each primary class node, an
 * anonymous visitor walks the class's code and looks up each such type's fully qualified name in
 * the shared GroovySecurityManager set, throwing GroovySecurityException on the first match.
 */
package io.jenkins.plugins.toyplugin;

import org.codehaus.groovy.ast.ClassCodeVisitorSupport;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.SourceUnit;

class CustomPrimaryClassNodeOperation implements CompilationUnit.IPrimaryClassNodeOperation {
    @Override
    public void call(final SourceUnit source, final GeneratorContext context, final ClassNode classNode) {
        new ClassCodeVisitorSupport() {
            @Override
            protected SourceUnit getSourceUnit() {
                return source;
            }

            @Override
            public void visitClassExpression(final ClassExpression expression) {
                check(expression.getType());
                super.visitClassExpression(expression);
            }

            @Override
            public void visitStaticMethodCallExpression(final StaticMethodCallExpression call) {
                check(call.getOwnerType());
                // The super call goes on into the call's arguments, so a forbidden type nested
                // inside them is still found.
                super.visitStaticMethodCallExpression(call);
            }
        }.visitClass(classNode);
    }

    private static void check(final ClassNode type) {
        // The match is on the exact fully qualified name, so a type under any other name, nested
        // or sub types included, passes.
        if (GroovySecurityManager.instance().isForbidden(type.getName())) {
            throw new GroovySecurityException(type.getName() + " is forbidden");
        }
    }
}
