package com.drariria.notifier.im.rtx;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the RTX server API (RTXSvrApi of the Tencent RTX SDK, a native library that no
 * registry serves). sendNotify hands the notification to the RTX server's HTTP notify interface
 * (sendnotify.cgi) at the host:port named by the system property rtx.server (default
 * 127.0.0.1:8012); 0 means sent, like the SDK.
 */
public class RTXSvrApi {
    private String server;

    public boolean Init() {
        server = System.getProperty("rtx.server", "127.0.0.1:8012");
        return true;
    }

    public void UnInit() {
        server = null;
    }

    public int sendNotify(String receiver, String title, String msg, String type, String delayTime) {
        if (server == null)
            return -1;
        try {
            String query = "receiver=" + enc(receiver) + "&title=" + enc(title) + "&msg=" + enc(msg)
                    + "&type=" + enc(type) + "&delaytime=" + enc(delayTime);
            HttpURLConnection con = (HttpURLConnection) new URL("http://" + server + "/sendnotify.cgi?" + query)
                    .openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            int code = con.getResponseCode();
            try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
                if (in != null)
                    in.readAllBytes();
            }
            return code == 200 ? 0 : code;
        } catch (IOException e) {
            return -1;
        }
    }

    private static String enc(String s) throws IOException {
        return s == null ? "" : URLEncoder.encode(s, "GBK");
    }
}
