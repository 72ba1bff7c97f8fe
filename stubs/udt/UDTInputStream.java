// Stand-in for the unserved UDT library (a fork of udt-java): the receiving side of a session
// stream; this stand-in carries the stream over TCP.
package udt;

import java.io.FilterInputStream;
import java.io.InputStream;

public class UDTInputStream extends FilterInputStream {

    public UDTInputStream(final InputStream in) {
        super(in);
    }
}
