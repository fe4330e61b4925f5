package vn.obvato.android.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Helper class that assists in converting NameValuePairs into a URL query
 * string or a JSON-like parameter string.
 */
public class ParamsQueryBuilder {

    private ArrayList<NameValuePair> mQuery = new ArrayList<NameValuePair>();

    /**
     * Names are quoted but values are appended raw, so string values must already carry their
     * quotes. For example, ("a","1") and ("b","\"x\"") give {"a":1,"b":"x"}.
     * An empty list yields {}.
     */
    public static String toQuery(List<NameValuePair> paramList)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder("{");
        boolean isFirst = true;
        for (NameValuePair p : paramList) {
        	if (isFirst) {
                isFirst = false;
            } else {
                sb.append(",");
            }
        	sb.append("\"" + p.getName() + "\"");
        	sb.append(":");
        	sb.append(p.getValue());
        }
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * Each argument is inserted verbatim as one whole member. With no arguments the result is {}.
     */
    public static String toQuery(String... params)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder("{");
        boolean isFirst = true;
        for (String p : params) {
        	if (isFirst) {
                isFirst = false;
            } else {
                sb.append(",");
            }
        	sb.append(p);
        }
        sb.append("}");

        return sb.toString();
    }

    public void add(NameValuePair p) {
        mQuery.add(p);
    }

    public void add(String name, String value){
        mQuery.add(new BasicNameValuePair(name, value));
    }

    public int size() {
        return mQuery.size();
    }

    /**
     * A pair whose value is blank after trimming is dropped with its "&". For example, a=1, b="",
     * c=2 gives "a=1&c=2". A null value throws at trim.
     */
    public String toQuery() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (NameValuePair p : mQuery) {
            if(!(p.getValue()).trim().equalsIgnoreCase("")){
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append("&");
                }
            	sb.append(URLEncoder.encode(p.getName(), "utf-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(p.getValue(), "utf-8"));
            }
        }
        return sb.toString();
    }
}
