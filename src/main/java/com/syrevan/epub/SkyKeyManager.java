/*
 * Fetches book decryption keys from a remote key service using HTTPS form POSTs. getKey first gets
 * an OAuth client-credentials access token through fetchAccessToken, which stores it in
 * accessToken so later calls can reuse it. It then posts the token with the two ids and reads the
 * key from the JSON reply. Keys are cached in keyCache by id pair, so a repeated pair makes no key
 * request. Failures inside getKey are printed, and getKey returns null.
 */
package com.syrevan.epub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SkyKeyManager {
	/**
	 * Starts empty so that the first token lookup goes to the network.
	 */
	public String accessToken="";
	private final String userAgent = "Mozilla/5.0";
	public String clientId;
	public String clientSecret;
	/**
	 * Maps encryptedId+"+"+contentId, both with urn:uuid: removed, to the key string. This class
	 * only adds entries and never removes them.
	 */
	Map keyCache = new HashMap();
	/**
	 * Used in milliseconds as both the connect and the socket read timeout of each request, so a
	 * change applies from the next postRequest on.
	 */
	public int timeout = 30000;
	
	public SkyKeyManager(String aClientId,String aClientSecret){
		clientId = aClientId;
		clientSecret = aClientSecret;
		new hj(this,this).execute(clientId, clientSecret);
	}
	
	private String fetchAccessToken(){
		accessToken = obtainAccessToken(clientId,clientSecret);
    	return accessToken;
	}

	// Accessor used by hj to request the access token
	static String access$4300(SkyKeyManager manager, String aClientId, String aClientSecret){
		return manager.obtainAccessToken(aClientId, aClientSecret);
	}

	/**
	 * Returns the whole response body whatever the status code, with line breaks dropped because
	 * readLine strips them. A non-JSON error body therefore makes the caller's JSONObject
	 * constructor throw.
	 */
	private String postRequest(String url, hk urlParameters) throws Exception {
		String str = "";
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.protocol.expect-countinue", false); 
        client.getParams().setParameter("http.connection.timeout", timeout);//timeout ms  
        client.getParams().setParameter("http.socket.timeout", timeout);//timeout ms
		
		HttpPost post = new HttpPost(url);
		
		//add header
		post.setHeader("User-Agent", userAgent);
		
		List params = urlParameters.a();
		post.setEntity(new UrlEncodedFormEntity(params));
		HttpResponse response = client.execute(post);
		System.out.println("\nSending 'POST' request to URL : " + url);
		System.out.println("Post parameters : " + post.getEntity());
		System.out.println("Response Code : " + response.getStatusLine().getStatusCode());
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		StringBuffer result = new StringBuffer();
		String line = "";
		while((line=rd.readLine())!=null){
			result.append(line);
		}
		str = result.toString();
		return str;
	}
	private String obtainAccessToken(String aClientId,String aClientSecret)
    {

		String result=null;
		
		try{
			
			// A non-empty token is reused without a request; a null one, left by a failed request,
			// is asked for again. This method never stores the token itself, fetchAccessToken does.
			if(accessToken!=null && accessToken.isEmpty()==false){
				return accessToken;
			}
			hk urlParameters = new hk();
			urlParameters.a("grant_type","client_credentials");
			urlParameters.a("client_id",aClientId);
			urlParameters.a("client_secret",aClientSecret);
			
			String ret = postRequest("https://scs.skyepub.net/oauth/access_token.php",urlParameters);
			JSONObject json = new JSONObject(ret);
			result = json.getString("access_token");
		}
		catch(Exception ee){
			ee.printStackTrace();
		}
		return result;
    }
	
	public String getKey(String contentId, String encryptedId){
		String accessToken;
		String keyString = null;
		
		try {
			// The token is looked up before the cache check, so a network call can still happen on
			// a cache hit while no token is held.
			accessToken = fetchAccessToken();
			hk urlParameters = new hk();
			// replaceAll treats its pattern as a regex, but this one has no special characters:
			// urn:uuid:abc becomes abc, and with contentId def the cache key is abc+def.
			encryptedId = encryptedId.replaceAll("urn:uuid:", "");
			contentId = contentId.replaceAll("urn:uuid:", "");
			String key = encryptedId+"+"+contentId;
			if ( keyCache.get(key) != null )
				keyString = (String)keyCache.get(key);
			else {
				urlParameters.a("access_token", accessToken);
				urlParameters.a("encryptedid", encryptedId);
				urlParameters.a("contentid", contentId);
				String ret = postRequest("https://scs.skyepub.net/api/keys/get.php", urlParameters);
				JSONObject json = new JSONObject(ret);
				keyString = json.getString("key");
				// Only a key that parsed is cached, so a failed request for a pair is tried again
				// on the next call.
				keyCache.put(key, keyString);
			}
		}
		catch(Exception ee){
			ee.printStackTrace();
		}						
		return keyString;
	}
	
}
