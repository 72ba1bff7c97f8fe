/*
 * Signals that a weather reader has no API key configured; the private constructor limits creation
 * to the two factory methods, each of which builds a fixed message naming the service and pointing
 * to the Device settings.
 */
package sk.dorvedor.slideshow.weather;

/**
 * Exception for missing API keys.
 */
public class MissingApiKeyException extends Exception {

    private MissingApiKeyException(String message) {
        super(message);
    }

    public static MissingApiKeyException forHere() {
        return new MissingApiKeyException("HERE API key not found, please obtain it on https://developer.here.com/sign-up?create=Freemium-Basic&keepState=true&step=account "
                + "and enter it in the Device settings");
    }

    public static MissingApiKeyException forOpenWeatherMap() {
        return new MissingApiKeyException("OpenWeatherMap API key not found, please obtain it on "
                + "https://home.openweathermap.org/users/sign_up "
                + "and enter it in the Device settings");
    }

}
