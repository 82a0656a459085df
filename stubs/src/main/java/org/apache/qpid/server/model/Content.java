// Stand-in for the broker host: downloadable content of a configured object.
package org.apache.qpid.server.model;

import java.io.IOException;
import java.io.OutputStream;

public interface Content
{
    void write(OutputStream outputStream) throws IOException;
}
