// Stand-in for the payment SDK's NetUtils (in.dortarix.ec.sdk.netutils), which the app imports but does not ship.
// Real HTTP: each call POSTs the parameters form-encoded with HttpURLConnection and returns the status, body and
// headers. Redirects are not followed, so a 302 and its Location header reach the caller.
package in.dortarix.ec.sdk.netutils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NetUtils {
    private int connectTimeout;
    private int readTimeout;

    public NetUtils(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public void setConnectionTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    public DortarixHttpResponse postUrl(URL url) throws IOException {
        return postForm(url, new HashMap<String, String>());
    }

    public DortarixHttpResponse postUrl(URL url, Map<String, String> params) throws IOException {
        return postForm(url, params);
    }

    public DortarixHttpResponse postForm(URL url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        byte[] bytes = body.toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    payload.write(buffer, 0, n);
                }
                in.close();
            }
            return new DortarixHttpResponse(code, payload.toString("UTF-8"), connection.getHeaderFields());
        } finally {
            connection.disconnect();
        }
    }
}
