/*
 * Unchecked exception that carries only a message.
 */
package io.jenkins.plugins.toyplugin;

class GroovySecurityException extends RuntimeException {
    public GroovySecurityException(final String message) {
        super(message);
    }
}
