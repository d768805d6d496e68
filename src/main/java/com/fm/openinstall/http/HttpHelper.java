/*
 * Sends HTTPS POST requests for the SDK and turns each outcome into an HttpResult. postForm
 * encodes the parameter map with encodeParams, appends it to the URL as a query string, and reads
 * the reply with readStream: a 200 reply gives code 0 with the body, any other status gives
 * Error.FAILURE with the status and error body, and a thrown exception gives Error.EXCEPTION.
 * sendStatistics writes the same encoded form as the request body and always returns the default
 * HttpResult, so it tells its caller nothing. Both get their socket factory from
 * createSslSocketFactory.
 */
package com.fm.openinstall.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import com.fm.openinstall.model.Error;
import com.fm.openinstall.support.SdkLogger;

/**
 * Http请求封装
 */
public final class HttpHelper {

    /**
     * Post 方式向服务器发送请求
     *
     * @param requestUrl 请求的URL
     * @param params     请求参数
     * @return 服务器端的应答内容
     */

    public static HttpResult postForm(String requestUrl, Map params) {
        // conn stays null until openConnection succeeds, so the finally block disconnects only a
        // connection that was actually opened.
        HttpsURLConnection conn = null;
        HttpResult result = new HttpResult();
        try {
            // 获得连接
            String strParams = encodeParams(params);
            // Parameters travel only in the query string and nothing is written to the body, e.g.
            // appKey k and pkg p give the URL followed by ?appKey=k&pkg=p, in the map's iteration
            // order.
            URL url = new URL(requestUrl + "?" + strParams);
            // The cast means an http URL fails here with a ClassCastException, which the catch
            // below turns into Error.EXCEPTION.
            conn = (HttpsURLConnection) url.openConnection();
            // 获得SSLSocket工厂实例对象
            SSLSocketFactory ssf = createSslSocketFactory();
            conn.setSSLSocketFactory(ssf);
            // 启用输入输出流
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // 设置请求方式为POST
            conn.setRequestMethod("POST");
            // Ten seconds to connect; the read timeout is left at the connection's default.
            conn.setConnectTimeout(10000);

            conn.connect();
            // Only status 200 counts as success, so 201 or 204 fall into the error branch.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String jsonStr = readStream(conn.getInputStream());
                SdkLogger.log("OpenInstall > OpenInstallHttp", "jsonStr : " + jsonStr);
                // Code 0 is the success marker that UnbindTask and WakeUpTask test for.
                result = new HttpResult(0, jsonStr);
            } else {
                int code = conn.getResponseCode();
                String jsonStr = readStream(conn.getErrorStream());
                SdkLogger.error("OpenInstall > OpenInstallHttp", "error : " + jsonStr);
                // For example, a 500 reply with body {} gives code Error.FAILURE and body "500 :
                // {}".
                result = new HttpResult(Error.FAILURE, code + " : " + jsonStr);
            }
        } catch (Exception e) {
            SdkLogger.warn(e.toString());
            // Returning from catch bypasses result; the finally block still disconnects.
            return new HttpResult(Error.EXCEPTION, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * WakeUpReporter ignores the return value.
     */
    public static HttpResult sendStatistics(String requestUrl, HashMap params) {
        HttpsURLConnection conn = null;
        HttpResult result = new HttpResult();
        try {
            // 获得连接
            String strParams = encodeParams(params);
            URL url = new URL(requestUrl);
            conn = (HttpsURLConnection) url.openConnection();
            // 获得SSLSocket工厂实例对象
            SSLSocketFactory ssf = createSslSocketFactory();
            conn.setSSLSocketFactory(ssf);
            // 启用输入输出流
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // 设置请求方式为POST
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);

            conn.connect();
            // The body is written after connect; writeBytes keeps only the low byte of each char,
            // which is enough because URLEncoder output is ASCII.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes(strParams);
            out.flush();
            out.close();

            // getResponseCode waits for the server's reply; a status other than 200 is not logged.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                SdkLogger.log("OpenInstall > OpenInstallHttp", "统计成功");
            }
        } catch (Exception e) {
            // Exceptions are swallowed without logging, and the caller still gets the default
            // result.
            return result;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * 将map型转为请求参数型
     */
    private static String encodeParams(Map data) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, String>> es = data.entrySet();
        // Each key and value is cast to String, so a non-String entry throws ClassCastException,
        // which postForm reports as Error.EXCEPTION.
        for (Map.Entry entry : es) {
            sb.append(URLEncoder.encode((String) entry.getKey(), "utf-8"));
            sb.append("=");
            sb.append(URLEncoder.encode((String) entry.getValue(), "utf-8"));
            sb.append("&");
        }
        String str = sb.toString();
        // Drops the trailing "&"; an empty map yields an empty string, so postForm sends a URL
        // ending in "?".
        if (str.length() > 0) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * 从输入流中读取数据
     *
     * @throws IOException
     */
    private static String readStream(InputStream inStream) throws IOException {
        // Uses the platform default charset and drops line breaks, so a multi-line body comes back
        // joined onto one line.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }
        reader.close();
        return buffer.toString();
    }

    /**
     * 使用系统默认证书校验的SSL工厂
     *
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private static SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // Passing null key managers, trust managers and random source lets the JSSE provider use
        // its defaults.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
        return sslContext.getSocketFactory();
    }

}
