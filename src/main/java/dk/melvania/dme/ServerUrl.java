/*
 * Turns a user-entered server address setting into a root URL, and builds the XML service URL from
 * that root. getServerRootUrl(String) does the core work, and every other builder and validator
 * here calls it. Its cleanup rules (lowercase, no spaces, default http scheme, known service path
 * tag removed) therefore apply everywhere. The variants without arguments read the setting from
 * G.instance, and getServerUrl also reads G.instance.isFullVersion to choose the service path
 * segment. Invalid input surfaces as DmeInvalidServerPathException.
 */
package dk.melvania.dme;

import dk.melvania.dme.exceptions.DmeInvalidServerPathException;
import dk.melvania.dme.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;

public final class ServerUrl {
	public static final int DEFAULT_SECURE_PORT = 5011;
	private static final String NAM_XML_DM = "dm_xml";
	private static final String NAM_XML_FULLVERSION = "nam_xml";
	private static final String DTD_VERSION = "1.5";
	/**
	 * getServerRootUrl checks these in this order, so the full version tag is tried first. Each
	 * entry begins with a slash, so a match begins at a path separator.
	 */
	private static final String[] namXmlStartWith = {"/" + NAM_XML_FULLVERSION, "/" + NAM_XML_DM };
	
	/**
	 * Compares specified urls to see if their host is the same.
	 * If either url is null or empty, false is returned
	 * @param url1
	 * @param url2
	 * @return
	 */
	public static boolean sameHost(String url1, String url2) {
		if (StringUtil.isNullOrEmpty(url1) || StringUtil.isNullOrEmpty(url2))
			return false;

		// Identical strings return true before any parsing, even when they are not valid URLs.
		if (StringUtil.stringEquals(url1, url2))
			return true;

		try {
			URL url_1 = new URL(url1);
			URL url_2 = new URL(url2);
			return url_1.getHost().equalsIgnoreCase(url_2.getHost());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}		
	}
	
	public static final String getServerUrl(){
		return getServerUrl(true);
	}
	
	public static final String getServerUrl(boolean appendDtdVersion){
		return getServerUrl(G.instance.getSettings().getMain().getServerUrl().getValue(), appendDtdVersion);
	}

	public static final String getServerUrl(String serverUrlSetting){
		return getServerUrl(serverUrlSetting, true);
	}
	
	public static final String getServerUrl(String serverUrlSetting, boolean appendDtdVersion){
		return getServerRootUrl(serverUrlSetting) + "/" + 
				(G.instance.isFullVersion ? NAM_XML_FULLVERSION : NAM_XML_DM) + 
				(appendDtdVersion ? "/" + DTD_VERSION : "" ) ;
	}
	
	
	
	
	/**
	 * Any exception from the cleanup, not only an invalid path, counts as invalid.
	 */
	public static final boolean isValidServerRootUrl(){
		try {
			getServerRootUrl();
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	
	public static final String getServerRootUrl(){
		return getServerRootUrl(
				G.instance.getSettings().getMain().getServerUrl().getValue());
	}
	
	public static final DmeUrl parsePath(String serverUrlSetting) {  // cleaned up path
		
		URL url;
		try {
			url = new URL(getServerRootUrl(serverUrlSetting));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new DmeInvalidServerPathException();
		}
		// The value is the host plus the path with trailing slashes trimmed, or empty when there
		// is no host. The port is passed separately and is -1 when the root URL has none, as
		// java.net.URL reports.
		String urlPath = !StringUtil.isNullOrEmpty(url.getHost()) ? 
				url.getHost() + 
					(url.getPath() == null ? "" : StringUtil.trimEnd(url.getPath(), "/")) : 
					"";
		return new DmeUrl(
				url.getProtocol().equals("https"), urlPath, url.getPort());
		
	}
	
	public static final String getServerRootUrl(boolean secure, String serverUrlSetting, int port){
		// A port of zero or less becomes -1, which java.net.URL treats as no port, so the result
		// has no port part. Any port in the setting is always replaced by this argument.
		port = port <= 0 ? -1: port;
		String path = getServerRootUrl(serverUrlSetting);
		try {
			URL url = new URL(path);
			return new URL(secure ? "https" : "http", url.getHost(), port, url.getPath()).toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new DmeInvalidServerPathException();
		}		
	}
	
	public static final String getServerRootUrl(String url){	// cleaned up url
		
		if(StringUtil.isNullOrEmpty(url) )	throw new DmeInvalidServerPathException();
		// Spaces are removed wherever they appear, and the whole URL, path included, is
		// lowercased.
		url = url.replace(" ", "").toLowerCase();
		url = StringUtil.trimEnd(url, "/");		

		if( ! (url.startsWith("https://") || url.startsWith("http://")))
			url = "http://" + url;
		
		URL domain = null;
		
		try {
			domain = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new DmeInvalidServerPathException();
		}
		
		if( StringUtil.isNullOrEmpty(domain.getAuthority())) throw new DmeInvalidServerPathException();
		
		String ret = domain.getProtocol(), s;
		if( StringUtil.isNullOrEmpty(ret) )
			ret = "http";
		else
			if( ! (ret.equals("http") || ret.equals("https")))
				throw new DmeInvalidServerPathException();
			
		String path = domain.getPath();
		
		int n;
		// Doubled slashes collapse before the root check, so a path of "//" counts as the bare
		// root.
		if( StringUtil.isNullOrEmpty(path) || (path=path.replace("//", "/")).equals("/")){
			s = StringUtil.trimEnd(ret + "://" + domain.getAuthority(), "/");		
		}			
		else{
			for(String tag: namXmlStartWith){
				n = path.indexOf(tag); 
				if(  n < 0) continue;	// found not tag
				s = n == 0 ?  // tag found at pos 0
						ret + "://" + domain.getAuthority() :  // remove tag
						ret + "://" + domain.getAuthority() + path.substring(0, n); // through away tag postfix
					
				s = StringUtil.trimEnd(s, "/");
				return s;
			}
			// tag not found
			s = StringUtil.trimEnd(ret + "://" + domain.getAuthority() + path, "/");
			
		}			
						
		return s;
	}
	
	public static boolean isValidUrl(String s){
		if( s == null) return false;
		s = s.trim();
		if( StringUtil.isNullOrEmpty(s))
			return false;
		try {
			URL url = new URL(s);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}		
	}
}
