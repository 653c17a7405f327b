/*
 * Gets a domain from a remote configuration and then checks that the domain answers, all on one
 * background thread. The config body is read in full, decoded, and parsed as JSON, and its
 * "domain" field is joined with a caller-given path and requested. A 200 response reports the
 * domain through the callback, and any other result reports an error string. Callbacks run on that
 * worker thread.
 */
package com.lormevio.accounting.util;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import com.lormevio.accounting.tinker.app.AppConfig;

import org.json.JSONObject;

public final class RemotePixelUtil {
    private static final String TAG = "CPixelUtil";

    private static final String CONFIG_URL = "https://config.example/cpixel";

    /**
     * Results come on the worker thread that checkDomains starts, not the caller's thread.
     */
    public interface DomainCallback{
        void onSuccess(String domain);
        void onFailure(String error);
    }

    private static final boolean DEBUG = AppConfig.DEBUG;

    /**
     * Returns at once, and every outcome reaches the callback if one is given.
     */
    public static void checkDomains(final String testUrl, final DomainCallback callback){
        new Thread(){
            @Override
            public void run() {
                super.run();
                // A nice value of 10 is Android's background priority, which keeps this work below
                // UI threads.
                Process.setThreadPriority(10);
                HttpURLConnection conn = null;
                try{
                    URL url = new URL(CONFIG_URL);

                    conn = (HttpURLConnection) url.openConnection();
                    InputStream in = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(in);
                    BufferedReader bfr = new BufferedReader(isr);
                    StringBuilder result = new StringBuilder();
                    String tempLine;
                    // Lines are joined with no separators, so line breaks in the body are dropped
                    // before decoding.
                    while((tempLine = bfr.readLine()) != null){
                        result.append(tempLine);
                    }

                    // The result is null if decoding threw.
                    String rs = decodeConfig(result.toString());
                    if(DEBUG){
                        Log.d(TAG, "decoded str:" + rs);
                    }
                    JSONObject object = new JSONObject(rs);
                    // optString gives an empty string when the field is missing, and testDomain
                    // then rejects it.
                    String domain = object.optString("domain");
                    testDomain(domain, testUrl, callback);

                }catch (MalformedURLException e) {
                    Log.d(TAG, e.toString());
                    if(callback != null){
                        callback.onFailure(e.toString());
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    if(callback != null){
                        callback.onFailure(e.toString());
                    }
                }finally {
                    if(conn != null){
                        conn.disconnect();
                    }
                }
            }
        }.start();

    }

    /**
     * Any exception here is logged and turned into a null return.
     */
    private static String decodeConfig(String str){
        String decodeStr = null;
        try{
            if(DEBUG){
                Log.d(TAG, "origin:" + str);
            }
            // The raw bytes are decoded, turned into a string, and then text-decoded.
            decodeStr = TextDecoder.decode(new String(ByteDecoder.decode(str.getBytes())));
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
        return decodeStr;
    }

    /**
     * Called on the worker thread, and either onSuccess or onFailure is called at most once.
     */
    private static void testDomain(String domain, String testPath, DomainCallback callback){
        HttpURLConnection conn = null;
        HttpsURLConnection connS;
        try{
            if(DEBUG){
                Log.d(TAG, "domain:" + domain);
                Log.d(TAG, "test url:" + testPath);
            }

            if(TextUtils.isEmpty(domain) || !(domain.startsWith("http://") || domain.startsWith("https://"))){
                if(DEBUG){
                    Log.d(TAG, "url not format:" + domain + testPath);
                }
                if(callback != null){
                    callback.onFailure("url not format:" + domain);
                }
                return;
            }

                URL url = new URL(domain + testPath);
                if(domain.startsWith("https")){
                    connS = (HttpsURLConnection) url.openConnection();
                    conn = connS;
                    // Reading the status code sends the request, and only 200 counts as success.
                    if(connS.getResponseCode() == 200){
                        if(DEBUG){
                            Log.d(TAG, "ok");
                        }
                        notifyDomain(domain, callback);
                    }else{
                        String errmsg = "error domain:" + domain;
                        if(DEBUG){
                            Log.d(TAG, errmsg);
                        }

                        if(callback != null){
                            callback.onFailure(errmsg);
                        }
                    }

                    connS.disconnect();
                }else{
                    conn = (HttpURLConnection) url.openConnection();

                    // The plain-HTTP branch uses the same rule as the HTTPS branch.
                    if(conn.getResponseCode() == 200){
                        if(DEBUG){
                            Log.d(TAG, "ok");
                        }
                        notifyDomain(domain, callback);
                    }else{
                        String errmsg = "error domain:" + domain;
                        if(DEBUG){
                            Log.d(TAG, errmsg);
                        }
                        if(callback != null){
                            callback.onFailure(errmsg);
                        }
                    }
                }
        } catch (Exception e) {
                Log.e(TAG, e.toString());
                if(callback != null){
                    callback.onFailure(e.toString());
                }
        }finally {
            if(conn != null){
                conn.disconnect();
            }
        }
    }

    /**
     * Does nothing when no callback is given.
     */
    private static void notifyDomain(String domain, DomainCallback cb){
        if(cb != null){
            cb.onSuccess(domain);
        }
    }
}
