/*
 * Fetches a URL through the Java ME connection framework and returns the whole response body
 * decoded as UTF-8; a status other than 200 or any exception comes back as a string starting with
 * "ERR|NETWORK|" rather than being thrown.
 */
package com.raldevik.oneshot18;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Api {

    // Tra ve noi dung phan hoi (UTF-8), hoac "ERR|NETWORK|..." khi khong toi duoc server.
    public static String get(String url) {
        HttpConnection hc = null;
        InputStream is = null;
        try {
            hc = (HttpConnection) Connector.open(url);
            int code = hc.getResponseCode();
            // This early return happens before the body stream is opened, and the finally block
            // still closes the connection.
            if (code != HttpConnection.HTTP_OK) return "ERR|NETWORK|HTTP " + code;
            is = hc.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "ERR|NETWORK|" + e.toString();
        } finally {
            try { if (is != null) is.close(); } catch (Exception ignore) {}
            try { if (hc != null) hc.close(); } catch (Exception ignore) {}
        }
    }
}
