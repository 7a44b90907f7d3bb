/*
 * Downloads one URL on a background thread with the platform's HttpURLConnection. start sends the
 * user agent (and posts the data when there is any); while the thread runs, getTotalSize gives the
 * announced length (-1 when unknown) and getLoadedSize the bytes read so far. Afterwards getResult
 * gives the downloaded bytes, or null when hasError (a failed connection or an HTTP error status),
 * and getLength their count. release drops the connection and the bytes but keeps the length.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
    private static Downloader instance;

    private String userAgent;
    private volatile boolean running;
    private volatile boolean error;
    private volatile int totalSize = -1;
    private volatile int loadedSize;
    private volatile int length;
    private volatile byte[] result;
    private volatile HttpURLConnection connection;

    public static synchronized Downloader getInstance() {
        if (instance == null) {
            instance = new Downloader();
        }
        return instance;
    }

    public void reset() {
        release();
        running = false;
        error = false;
        totalSize = -1;
        loadedSize = 0;
        length = 0;
    }

    public void setUserAgent(String agent) {
        userAgent = agent;
    }

    public void start(final String url, final byte[] data) {
        error = false;
        result = null;
        totalSize = -1;
        loadedSize = 0;
        length = 0;
        running = true;
        Thread thread = new Thread("Downloader") {
            public void run() {
                load(url, data);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void load(String url, byte[] data) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (data != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
            }
            if (conn.getResponseCode() >= 400) {
                error = true;
                return;
            }
            totalSize = conn.getContentLength();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(totalSize, 1024));
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
                loadedSize += read;
            }
            in.close();
            result = bytes.toByteArray();
            length = result.length;
        } catch (Exception e) {
            error = true;
        } finally {
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getLoadedSize() {
        return loadedSize;
    }

    public int getLength() {
        return length;
    }

    public byte[] getResult() {
        return result;
    }

    public boolean hasError() {
        return error;
    }

    public void release() {
        HttpURLConnection conn = connection;
        connection = null;
        if (conn != null) {
            conn.disconnect();
        }
        result = null;
    }
}
