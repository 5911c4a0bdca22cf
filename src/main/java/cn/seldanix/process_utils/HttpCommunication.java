/*
 * Blocking HTTP helpers built on the Apache HttpClient: two GET readers that return a text body, a
 * form POST that returns its response body, and a downloader that streams a body into a file and
 * reports an int reason code. The two text GETs first pass the URL through stripUrl, which
 * collapses repeated slashes in the path. The POST and the download use the URL as given. Each
 * call builds its own DefaultHttpClient, so calls share no connection state, and every method
 * blocks the calling thread until the response has been read.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpCommunication
 * <p/>
 * Utility methods of HTTP network communication
 */
public class HttpCommunication {

    private static String TAG = "HttpCommunication";

    /**
     * Result codes of SyncDownloadFile: 0 is success, and each other value is set on the branch
     * that hit that failure, as traced in that method.
     */
    public static final int REASON_no_error = 0;
    // unknown error
    public static final int REASON_unknown = 11;
    // http client exception, such as ClientProtocolException
    public static final int REASON_net_issue = 12;
    // server response error
    public static final int REASON_response_status_error = 13;
    // file length is 0 from server
    public static final int REASON_file_length_zero = 14;
    // write/read stream failed
    public static final int REASON_io_failed = 16;

    /**
     * Get content from URL which is special for plain text file
     *
     * @param serverPath
     * @return String content, or null if the status code is neither 200 nor 304
     * @throws Exception
     */
    public static String getFileStringFromServer(String serverPath)
            throws Exception {
        serverPath = stripUrl(serverPath);
        Log.i(TAG, "getFileStringFromServer(): serverPath=" + serverPath);

        // Stays null unless the status is 200 or 304, so a caller can tell a rejected request
        // (null) from an empty body ("").
        String fullcontent = null;
        StringBuilder newVerJSON = new StringBuilder();

        // config HTTP connection
        HttpClient client = new DefaultHttpClient();
        HttpParams httpParameters = client.getParams();
        // Connecting may take up to 3000 ms and each wait for data up to 5000 ms; a timeout
        // surfaces as an IOException from execute or readLine, and this method passes it on to the
        // caller.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        HttpGet get = new HttpGet(serverPath);

        HttpResponse httpResp = client.execute(get);
        int statuscode = httpResp.getStatusLine().getStatusCode();
        Log.i(TAG, "getFileStringFromServer(): statuscode=" + statuscode);
        // A 304 reply carries no body under HTTP, so its entity is normally null and the method
        // returns an empty string rather than null.
        if (statuscode == 200 || statuscode == 304) {
            HttpEntity he = httpResp.getEntity();
            if (he != null) {
                // The body is decoded as UTF-8 whatever charset the response declares, through an
                // 8192-char buffer.
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(he.getContent(), "UTF-8"), 8192);
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line terminators, so each line is re-ended with "\n": a
                        // body "a\r\nb" comes back as "a\nb\n".
                        newVerJSON.append(line + "\n");
                    }
                } catch (IOException e) {
                    // a failed read releases the connection before the error goes on
                    client.getConnectionManager().shutdown();
                    throw e;
                }
                // close reader asynchronously
                new Thread(new Runnable() {
                    // The close runs on its own thread, so the method returns as soon as the
                    // content is collected; a failed close is only logged.
                    public void run() {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG,
                                    "getFileStringFromServer(): close reader failed");
                        }
                    }
                }).start();
            }
            fullcontent = newVerJSON.toString();
        }
        return fullcontent;
    }

    /**
     * Get text/plain content from server without caching
     *
     * @param serverPath
     * @return String content, or null if the status code is neither 200 nor 304
     * @throws Exception
     */
    public static String getFileStringFromServerNoCache(String serverPath)
            throws Exception {
        // Same flow as getFileStringFromServer, with the only difference being the
        // If-Modified-Since header of "0" added to the request below.
        serverPath = stripUrl(serverPath);
        Log.i(TAG, "getFileStringFromServerNoCache(): serverPath=" + serverPath);

        String fullcontent = null;
        StringBuilder newVerJSON = new StringBuilder();

        // config HTTP connection
        HttpClient client = new DefaultHttpClient();
        HttpParams httpParameters = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        HttpGet get = new HttpGet(serverPath);
        get.setHeader("If-Modified-Since", "0");

        HttpResponse httpResp = client.execute(get);
        int statuscode = httpResp.getStatusLine().getStatusCode();
        Log.i(TAG, "getFileStringFromServerNoCache(): statuscode=" + statuscode);
        if (statuscode == 200 || statuscode == 304) {
            HttpEntity he = httpResp.getEntity();
            if (he != null) {
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(he.getContent(), "UTF-8"), 8192);
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        newVerJSON.append(line + "\n");
                    }
                } catch (IOException e) {
                    // a failed read releases the connection before the error goes on
                    client.getConnectionManager().shutdown();
                    throw e;
                }
                // close reader asynchronously
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG,
                                    "getFileStringFromServer(): close reader failed");
                        }
                    }
                }).start();
            }
            fullcontent = newVerJSON.toString();
        }
        return fullcontent;
    }

    /**
     * Send POST request to server and get back response data
     *
     * @param url
     * @param param_list
     * @return String response data
     */
    public static String getStringFromPost(String url, List<NameValuePair> param_list) {
        // Stays null only when encoding or executing the request fails; once any response arrives,
        // the method returns a string, which is empty when there is no entity.
        String response_string = null;

        // Send HTTP POST request
        HttpPost http_request = new HttpPost(url);
        // add parameters to request
        try {
            // The pairs are form-encoded as UTF-8 into the request body, e.g. [a=1, b=x y] becomes
            // "a=1&b=x+y".
            http_request.setEntity(new UrlEncodedFormEntity(param_list,
                    "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "getStringFromPost(): UnsupportedEncodingException");
            return response_string;
        }
        // receive response
        HttpResponse http_response = null;
        StringBuilder response_content = new StringBuilder();
        try {
            // Unlike the GET helpers, no timeouts are set here and the status code is never
            // checked, so the body of a 404 or 500 reply is returned like a 200 body.
            http_response = new DefaultHttpClient().execute(http_request);
        } catch (ClientProtocolException e) {
            Log.e(TAG, "getStringFromPost(): ClientProtocolException");
            return response_string;
        } catch (IOException e) {
            Log.e(TAG, "getStringFromPost(): IOException");
            return response_string;
        }
        // response data parsing
        HttpEntity he = http_response.getEntity();
        if (he != null) {
            // If reading fails partway, the exception is printed and the lines appended so far are
            // still returned below.
            try {
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(he.getContent(), "UTF-8"), 8192);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response_content.append(line + "\n");
                }
                // close reader asynchronously
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG,
                                    "getFileStringFromServer(): close reader failed");
                        }
                    }
                }).start();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        response_string = response_content.toString();
        return response_string;
    }

    /**
     * Download file from URL to local path synchronously
     *
     * @param url
     * @param file_full_path
     * @param no_cache
     * @return int fail reason code, "0" stands for success
     */
    public static int SyncDownloadFile(String url,
            String file_full_path, boolean no_cache) {
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        if (no_cache) {
            get.setHeader("If-Modified-Since", "0");
        }
        // Starts as REASON_unknown; each failure branch sets its own code before throwing, and
        // only a fully written file sets REASON_no_error.
        int failed_reason = REASON_unknown;
        FileOutputStream fileOutputStream = null;
        Log.i(TAG, "HttpDownload(): downloading url=" + url
                + " save_full_path=" + file_full_path);
        try {
            // delete old file if any
            DiskIOUtils.deleteFileOrDir(file_full_path);
            // count only feeds the log; it is never compared with the announced length.
            long count = 0;
            // The old file was removed just before this request, so a failure below leaves no
            // file, or a partial one if writing stops midway.
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            // getContentLength is negative when the server sends no Content-Length, as with a
            // chunked body, and that case fails with REASON_file_length_zero just like an empty
            // file.
            long length = entity.getContentLength();
            Log.i(TAG, "downloadThread: download length=" + length);
            if (response.getStatusLine().getStatusCode() == 200) {
                if (length <= 0) {
                    failed_reason = REASON_file_length_zero;
                    // The throw only jumps to the catch; the RuntimeException handler leaves
                    // failed_reason untouched, so the code set just above is what the method
                    // returns.
                    throw new RuntimeException("file is incorrect!");
                }
                InputStream is = entity.getContent();
                if (is == null) {
                    failed_reason = REASON_io_failed;
                    throw new RuntimeException("isStream is null");
                }

                File file = new File(file_full_path);
                fileOutputStream = new FileOutputStream(file);
                byte[] buf = new byte[2048];
                int ch;

                do {
                    ch = is.read(buf);
                    // With a 2048-byte buffer, read returns -1 only at the end of the stream and
                    // never 0, so this test ends the loop only when the whole body has been read.
                    if (ch <= 0) {
                        Log.i(TAG, "out of loop");
                        client.getConnectionManager()
                                .closeExpiredConnections();
                        client.getConnectionManager().shutdown();
                        break;
                    }
                    Log.i(TAG, "count=" + count);
                    count += ch;
                    fileOutputStream.write(buf, 0, ch);

                } while (true);

                // Closing here lets a close failure still report REASON_io_failed; the finally
                // block closes the file stream again, which has no effect once it is closed.
                is.close();
                Log.i(TAG, " input stream closed");
                fileOutputStream.close();
                Log.i(TAG, " fileOutputStream closed");
                failed_reason = REASON_no_error;
            } else {
                Log.e(TAG, "downloadThread: response failed ResponseCode="
                        + response.getStatusLine().getStatusCode());
                failed_reason = REASON_response_status_error;
                throw new RuntimeException("server no response!");
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so its handler has to come
            // before the IOException one for Java to accept the code.
            Log.e(TAG, "downloadThread: ClientProtocolException");
            failed_reason = REASON_net_issue;
        } catch (IOException e) {
            Log.e(TAG, "downloadThread: IOException");
            failed_reason = REASON_io_failed;
        } catch (RuntimeException e) {
            // Catches the deliberate throws above, each keeping the code set before it, and any
            // other unchecked error, such as a null entity, which keeps REASON_unknown.
            Log.e(TAG, "downloadThread: RuntimeException");
        } catch (Exception e) {
            Log.e(TAG, "downloadThread: common Exception");
            failed_reason = REASON_unknown;
        } finally {
            // The connection and the file are released on every path, the error paths included.
            Log.i(TAG, "downloadThread: close connection");
            client.getConnectionManager().shutdown();
            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "downloadThread: close file failed");
            }
        }
        return failed_reason;
    }

    // 1. strip "//" occurrence in URL except for /^.*://
    // 2. special symbol is not still considered here
    private static String stripUrl(String origin_string) {
        String url_params = null;
        if (origin_string == null) {
            return null;
        }
        // split parameter string out
        String url_base = origin_string;
        // A "?" at index 0 is not split off; otherwise the query from the first "?" on is set
        // aside, so slashes inside it are left untouched.
        if (url_base.indexOf("?") > 0) {
            url_params = url_base.substring(url_base.indexOf("?"));
            url_base = url_base.substring(0, url_base.indexOf("?"));
        }
        // Mask "://" for former strip action
        String final_string = url_base.replaceFirst("://",
                "@56#").replaceAll("//+", "/").replaceFirst("@56#", "://");
        if (url_params != null) {
            final_string += url_params;
        }
        return final_string;
    }
}
