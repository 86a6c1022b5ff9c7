/*
 * Reads the app's custom URL scheme prefix from a string resource and uses it to turn a
 * custom-scheme link into a plain URL; also provides two checks on the running app.
 * getProtocolPrefix caches the prefix in a static field after the first successful lookup, so
 * later calls ignore the context passed in. isCordovaProject compares the prefix with a fixed
 * literal, ignoring case. isIonProject compares the package name with two fixed names.
 */
package com.fenrato.LiveSync;

import android.content.Context;
import android.net.UrlQuerySanitizer;

import java.net.URLDecoder;

public class UrlUtil {
	
    /**
     * Stays null until a lookup succeeds. A missing resource throws and leaves it null, so the
     * next call tries again.
     */
    private static String protocolPrefix = null;

    public static String decodeUrlFromUrlScheme(Context context, String urlWithCustomScheme) throws Exception {
        if (!urlWithCustomScheme.startsWith(getProtocolPrefix(context))) {
            throw new Exception("Invalid url: '" + urlWithCustomScheme + "'. Url must start with prefix: '" + getProtocolPrefix(context) + "'.");
        }

        String url = urlWithCustomScheme.substring(getProtocolPrefix(context).length());
        
        if (url.startsWith("//")) {
        	url = url.substring("//".length());
        }
        
        // Upper-casing makes the %3A%2F%2F check case-insensitive; URLs without an encoded :// are
        // not decoded.
        if (url.toUpperCase().contains("%3A%2F%2F")) {
        	url = URLDecoder.decode(url, "UTF-8");
        }
        
        UrlQuerySanitizer.ValueSanitizer sanitizer = UrlQuerySanitizer.getAllButWhitespaceLegal();
	    // This sanitizer treats every character except whitespace as legal.
	    url = sanitizer.sanitize(url);

	    return url;
    }

    public static String getProtocolPrefix(Context context) throws Exception {
    	if (protocolPrefix == null) {
	    	// getIdentifier returns 0 when the package has no string resource with that name.
	    	int customUrlSchemePrefixId = context.getResources().getIdentifier("Telerik_LiveSync_CustomUrlSchemePrefix", "string", context.getPackageName());
	    	
	        if (customUrlSchemePrefixId == 0) {
	            throw new Exception("Telerik_LiveSync_CustomUrlSchemePrefix string resource not defined.");
	        }

	        protocolPrefix = context.getResources().getString(customUrlSchemePrefixId);
    	}

        return protocolPrefix;
    }
    
    public static boolean isCordovaProject(Context context) throws Exception {
    	boolean result = false;
    	
    	String urlSchemeProtocol = UrlUtil.getProtocolPrefix(context);
    	
    	if (urlSchemeProtocol.equalsIgnoreCase("icenium:")) {
    		result = true;
    	}
    	
    	return result;
    }

    public static boolean isIonProject(Context context) throws Exception {
        boolean result = false;

        String applicationPackageName = context.getPackageName();

        if (applicationPackageName.equals("com.fenrato.NativeScript") ||
                applicationPackageName.equals("com.fenrato.AppBuilder")) {
            result = true;
        }

        return result;
    }
}
