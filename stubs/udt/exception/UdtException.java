// Stand-in for the unserved UDT library (a fork of udt-java): a failed UDT connection.
package udt.exception;

import java.io.IOException;

public class UdtException extends IOException {

    public UdtException(final String message) {
        super(message);
    }
}
