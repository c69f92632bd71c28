/*
 * Sends HTTP POST requests through HttpURLConnection and reads the responses into byte arrays.
 * post gets a connection from openConnection, which sets the proxy mode and timeouts. It then
 * writes the headers and body, records the status code, and reads the body with readBody, keeping
 * the bytes only for 200. In every outcome the finally block passes the connection to
 * ConnectionCloser.
 */
package com.obvonia.sdk.code;

import android.text.TextUtils;

import com.obvonia.sdk.AOA;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

/**
 * AOA SDK HTTP 请求工具类
 */
public final class HttpClient {

    /**
     * 发送 POST 请求
     *
     * @param url     请求地址
     * @param headers 请求头
     * @param body    请求体
     * @return 请求结果
     */
    public static HttpResponse post(String url, Map<String, String> headers, byte[] body) {
        // An empty URL or any exception returns null. A non-200 response returns an HttpResponse
        // with no body, so callers must check both.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        HttpURLConnection connection = null;
        HttpResponse result = null;
        try {
            connection = openConnection(url);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Redirects are not followed, so a 3xx comes back as its own code with no body.
            connection.setInstanceFollowRedirects(false);

            // headers must not be null; a null map throws here, and because the exception is
            // caught below, post returns null.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }

            if (body != null && body.length > 0) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.flush();
                os.close();
            }

            result = new HttpResponse();
            result.code = connection.getResponseCode();

            HeaderFlattener.flattenHeaders(connection.getHeaderFields());

            if (result.code == HttpURLConnection.HTTP_OK) {
                result.body = readBody(connection);
            } else {
                // A non-200 response is still read to the end, and its bytes are dropped.
                readBody(connection);
            }
        } catch (Exception e) {
            // Any failure discards the response object, even one that already holds a status code,
            // such as a read timeout while reading the body.
            result = null;
        } finally {
            ConnectionCloser.disconnect(connection);
        }

        return result;
    }

    /**
     * 打开 HTTP 连接
     *
     * @param urlStr 请求地址
     * @return HttpURLConnection 连接
     * @throws IOException IO 异常
     */
    public static HttpURLConnection openConnection(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn;
        // 调试模式下走系统代理，否则直连
        if (AOA.isDebug()) {
            conn = (HttpURLConnection) url.openConnection();
        } else {
            conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        }

        // Allows 10 s to connect and 30 s for each blocking read.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        return conn;
    }

    public static byte[] readBody(HttpURLConnection connection) throws IOException {
        // The length is -1 when the server sends none. It only sets the initial buffer capacity:
        // 10240 bytes when unknown, or 512 for a 512-byte body.
        int length = connection.getContentLength();
        InputStream is;
        // HttpURLConnection throws from getInputStream for error statuses such as 404, so the
        // error stream is read instead.
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            is = connection.getErrorStream();
        }

        int contentLength;
        if (length == -1) {
            contentLength = 10240;
        } else {
            contentLength = length;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream(contentLength);
        byte[] buffer = new byte[8192];
        int readCount;
        while ((readCount = is.read(buffer)) != -1) {
            bos.write(buffer, 0, readCount);
        }

        bos.flush();
        bos.close();
        return bos.toByteArray();
    }
}
