/*
 * One network connection slot of CLevel.connections: its input and output streams and a status.
 * disconnect closes both streams; clear forgets them and puts the status back to 0.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public class Actor {
    public InputStream input;
    public OutputStream output;
    public int status;

    public void disconnect() {
        try {
            if (input != null) input.close();
        } catch (Exception e) {
        }
        try {
            if (output != null) output.close();
        } catch (Exception e) {
        }
    }

    public void clear() {
        input = null;
        output = null;
        status = 0;
    }
}
