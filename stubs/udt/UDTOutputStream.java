// Stand-in for the unserved UDT library (a fork of udt-java): the sending side of a session
// stream; this stand-in carries the stream over TCP, unbuffered.
package udt;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UDTOutputStream extends FilterOutputStream {

    public UDTOutputStream(final OutputStream out) {
        super(out);
    }

    @Override
    public void write(final byte[] data, final int off, final int len) throws IOException {
        out.write(data, off, len);
    }
}
