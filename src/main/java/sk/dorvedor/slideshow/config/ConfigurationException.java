/*
 * Checked exception that carries configuration export failures together with their cause.
 */
package sk.dorvedor.slideshow.config;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
