/*
 * HTTP client for the app's server. Every request gets headers for terminal, language, basic auth,
 * stored cookies and, when signature keys are stored for the same host, a device signature. XML
 * and file exchanges go through Apache DefaultHttpClient with gzip on both directions. Uploads
 * stream a gzipped multipart body through HttpURLConnection. Non-200 status codes become typed
 * exceptions, and Retry-After and server signatures are checked before the body is parsed. Cookies
 * and the last user name are static and shared by all instances, while the cancel flag belongs to
 * one instance and is checked between steps.
 */
package dk.melvania.dme.connection;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.outofoffice.OutOfOfficeActivity;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.data.LanguageUtil;
import dk.melvania.dme.data.User;
import dk.melvania.dme.exceptions.DmeCanceledException;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.exceptions.DmeNetworkConnectionException;
import dk.melvania.dme.exceptions.DmeServerConflictException;
import dk.melvania.dme.exceptions.DmeServerConnectionException;
import dk.melvania.dme.exceptions.DmeServerException;
import dk.melvania.dme.exceptions.DmeUnauthorizedServerException;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;
import dk.melvania.dme.exceptions.DmeWrongSignatureServerException;
import dk.melvania.dme.security.DSASignature;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.security.SecureInputStream;
import dk.melvania.dme.security.SignatureParams;
import dk.melvania.dme.util.Base64Coder;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.ObjectUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.helpers.DefaultHandler;

public class WebMethod {
	private static final String HEADER_AUTHORIZATION = "Authorization";
	private static final String HEADER_TERMINALID = "terminal-id";
	public static final String HEADER_EXTERNALMDM_ID = "external-mdm-id";
	private static final String HEADER_DME_LANGUAGE = "dme_language";
	private static final String HEADER_DEVICE_KEY = "device-key";
	private static final String HEADER_DEVICE_TIME = "device-time";
	private static final String HEADER_DEVICE_SIGNATURE = "device-signature";
	private static final String HEADER_SERVER_KEY = "server-key";
	private static final String HEADER_SERVER_SIGNATURE = "server-signature";
	public  static final String HEADER_KEY_PASSWORD = "key_password"; //Header da SMime password
	private static final String HEADER_RETRY_AFTER = "RETRY-AFTER";
	private static final String HEADER_SERVER_VERSION = "X-Dme-Version";
	
	private static final boolean INCLUDE_TRUST_MANAGER = false;

	private static Logger logger = Logger.getLogger(WebMethod.class.getSimpleName());
	/**
	 * Static user name that last produced request headers; when getHeaders sees a different name
	 * it drops the stored cookies before adding them, so cookies kept for one user name are not
	 * attached to another's request.
	 */
	private static String requestUserName = "";
	/**
	 * Per-instance flag; once set it is never reset, so every later checkpoint on this instance
	 * throws.
	 */
	private boolean canceled;

	/**
	 * Does not interrupt I/O already in progress; the request stops at the next throwOnCanceled
	 * checkpoint.
	 */
	public void setCanceled() {
		canceled = true;
	}

	private void throwOnCanceled() {
		if (canceled) {
			throw new DmeCanceledException();
		}
	}

	public void uploadFile(String urlstr, File file) {
		uploadFile(urlstr, file, null);
	}
	
	/**
	 * A null or empty fileName falls back to the file's own name. Paths the SecureFileStore
	 * reports as secure are read through SecureInputStream, others through a plain
	 * FileInputStream; the stream is closed in finally whether the upload succeeds or throws.
	 */
	public void uploadFile(String urlstr, File file, String fileName) {
		if (StringUtil.isNullOrEmpty(fileName)){
			fileName = file.getName();
		}
		InputStream is = null;
		try {
			SecureFileStore secureFileStore = new SecureFileStore();
			is = secureFileStore.isSecurePath(file.getAbsolutePath()) ? new SecureInputStream(file) : new FileInputStream(file);
			uploadFile(urlstr, fileName, is);
		} catch (FileNotFoundException e) {
			throw new DmeIOException("File does not exist");
		} finally {
			FileUtil.closeStream(is);
		}
	}
	
	/**
	 * Wraps the bytes in a stream and shares the private upload path with the File variant; the
	 * stream is closed even when the upload throws.
	 */
	public void uploadFile(String urlstr, String fileName, byte[] data) {
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		try {
			uploadFile(urlstr, fileName, is);
		} finally {
			FileUtil.closeStream(is);
		}
	}
	
	/**
	 * Opens a connection with input and output enabled and caching off, then copies in the
	 * standard headers. They are built for the server root URL rather than urlstr, so the
	 * device-signature host check uses the root host, and the false flag means a host mismatch
	 * never clears the stored signature keys. A malformed URL or failed open becomes
	 * DmeNetworkConnectionException.
	 */
	public HttpURLConnection createHttpURLConnection(String urlstr) {
		URL url;
		try {
			url = new URL(urlstr);
		} catch (MalformedURLException e) {
			throw new DmeNetworkConnectionException(e);
		}
		
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			throw new DmeNetworkConnectionException(e);
		}
		
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		
		ArrayList<DmeHttpHeader> httpHeaders = getHeaders(ServerUrl.getServerRootUrl(), false);
		for (DmeHttpHeader httpHeader : httpHeaders) {
			conn.setRequestProperty(httpHeader.name, httpHeader.value);
		}
		
		return conn;
	}
	
	/**
	 * Sends the stream as one multipart form part named "attachment", gzipping the whole body
	 * including boundaries. Cancellation is checked before connecting, after opening the output
	 * stream, after each buffer and before reading the status.
	 */
	private void uploadFile(String urlstr, String fileName, InputStream is) {
		throwOnCanceled();
		try { 
			HttpURLConnection conn = createHttpURLConnection(urlstr);

			throwOnCanceled();
			try {
				conn.setRequestMethod("POST");
			} catch (ProtocolException e) {
				throw new DmeNetworkConnectionException(e);
			}
			// 5 * 60 * 1000 = 300000 ms, a five-minute connect timeout.
			conn.setConnectTimeout(5 * 60 * 1000);
			
			// A fresh id per upload serves as the multipart boundary, so the same string must
			// appear in the header and in both delimiters below.
			String boundary = ObjectUtil.createId();
			conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary + "; charset=UTF-8");
			conn.addRequestProperty("Content-Encoding", "gzip"); 
	
			GZIPOutputStream  os = null;
			try {
				try {
					throwOnCanceled();
					os = new GZIPOutputStream(conn.getOutputStream());

					throwOnCanceled();
					
					String nl = "\r\n";
					// The part preamble starts with CRLF before the first "--boundary" line and
					// ends with a blank line, after which the raw file bytes follow.
					String s = nl + "--" + boundary + nl
						+ "Content-Disposition: form-data; name=\"attachment\"; filename=\"" + fileName + "\"" + nl
						+ "Content-Type: octet/stream" + nl
						+ "Content-Transfer-Encoding: binary"+ nl + nl;
	
					// Closing delimiter: "--" + boundary + "--" marks the end of the multipart
					// body.
					String post = nl + "--" + boundary + "--" + nl;
	
					os.write(s.getBytes("UTF-8"));
					
					// l starts at bufLen so the loop body runs at least once; the loop ends after
					// read returns -1, writing up to 8192 bytes per pass.
					final int bufLen= 8192;
					byte[] data = new byte[bufLen];
					int l = bufLen;
					while (l != -1) {
						l = is.read(data, 0, bufLen);
						if (l != -1) {
							os.write(data, 0, l);
						} else {
							logger.log(Level.INFO, "Error reading data from store.");
						}
						
						throwOnCanceled();
					}
		
					os.write(post.getBytes("UTF-8"));
					// finish writes the gzip trailer so the server receives a complete compressed
					// stream before the response code is read.
					os.finish();
					os.close();
						 
					throwOnCanceled();
					// No HttpResponse exists on this path, so the response message is passed in;
					// for a 409 it is the text searched for bad-time or bad-signature.
					checkStatusCode(conn.getResponseCode(), null, conn.getResponseMessage());
				} catch (IOException e) {
					throw new DmeServerConnectionException(e);
				}
			} finally {
				FileUtil.closeStream(os);
				conn.disconnect();
			}
		} catch (RuntimeException e) {
			throwOnCanceled();
			throw e;
		}
		
		throwOnCanceled();
	}

	public DmeHttpParamFile downloadFile(String urlstr, File file, boolean addHeaders) {
		return downloadFile(urlstr, new DmeHttpParamFile(file), addHeaders);
	}
	
	/**
	 * Issues a GET; the body is handled by paramFile's readResponse, and the same object is
	 * returned. With addHeaders false no auth, cookie or signature headers are sent at all.
	 */
	public DmeHttpParamFile downloadFile(String urlstr, DmeHttpParamFile paramFile, boolean addHeaders) {
		logger.log(Level.INFO, "downloadFile. Url=" + urlstr);
		
		ArrayList<DmeHttpHeader> headers = addHeaders ? getHeaders(urlstr, false) : null;
		executeInternal(urlstr, null, paramFile, false, headers);
		
		return paramFile;
	}
	
	/**
	 * Fetches the server's upload limit with 5000 ms connect and read timeouts. The body lines are
	 * joined and parsed as megabytes, then converted to bytes. Any exception, including a
	 * cancellation from throwOnCanceled or a non-numeric body, is caught and logged, and 0 is
	 * returned. The status code is not checked here, so a non-200 body is still parsed.
	 */
	public long getmaxUploadSize(String urlstr, boolean addHeaders) {
		long value = 0;
		HttpResponse response = null;
		DefaultHttpClient httpclient = null;
		ArrayList<DmeHttpHeader> headers = addHeaders ? getHeaders(urlstr, false) : null;
		
		try {
			HttpRequestBase request = createRequest(urlstr, false, headers);
			httpclient = new DefaultHttpClient();
			
			HttpParams httpParameters = httpclient.getParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);	
			
			throwOnCanceled();
			
			response = httpclient.execute(request);
			// A 200 replaces the shared cookie list with this client's cookies; any other status
			// drops them.
			if(response.getStatusLine().getStatusCode() == 200)
				getCookie(httpclient);
			else
				clearCookie();
			
			InputStream inStream = response.getEntity().getContent();
			InputStreamReader isr = new InputStreamReader(inStream);
			StringWriter sw = new StringWriter();
			BufferedReader r = new BufferedReader(isr);
			String line;
			while ((line = r.readLine())!= null) {
				sw.write(line);
			}
			r.close();
			// Example: a body of "10" gives 10 * 1024 * 1024 = 10485760 bytes.
			value = Long.parseLong(sw.toString()) * 1024 * 1024;
		} catch (IOException e){
			Log.e("DME:WebMethod", "getmaxUploadSize Failed ");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("DME:WebMethod", "getmaxUploadSize Exception");
			e.printStackTrace();
		} finally {
			// Releases the client's connections on success and failure alike.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return value;
	}
	
	/**
	 * Stores the session id before sending, so it stays saved if the commit throws, and sets it
	 * back to "" only after the request succeeds. An empty id is still stored and then rejected
	 * with DmeWrongArgumentException. Example: id "abc" gives the server URL for urlstr plus
	 * "/commit?sessionID=abc", sent as a GET with an empty response allowed.
	 */
	public void executeCommitSession(String urlstr, String sessionId) {
		G.instance.getSettings().getSyncPerfomed().getSyncLastSessionId().setValue(sessionId);
		G.instance.getSettings().getSyncPerfomed().save(false);
		
		if (!StringUtil.isNullOrEmpty(sessionId)) {
			urlstr = ServerUrl.getServerUrl(urlstr);
			urlstr += "/commit?sessionID=" + sessionId;
			
			logger.log(Level.INFO, "execute commit session. Url=" + urlstr);
			
			DmeHttpParamXmlDom paramDom = new DmeHttpParamXmlDom();
			paramDom.allowedEmptyResponse = true;
			
			executeInternal(urlstr, null, paramDom, false);
			
			G.instance.getSettings().getSyncPerfomed().getSyncLastSessionId().setValue("");
			G.instance.getSettings().getSyncPerfomed().save(false);
		} else {
			String error = "Unable to commit an empty session.";
			logger.log(Level.SEVERE, error);
			throw new DmeWrongArgumentException(GApp.instance.getString(R.string.qtn_G_CONNECTION_ERROR));			
		}
	}

	public DmeHttpParamXmlDom execute(String urlstr, boolean addHeaders){
		return execute(urlstr, null, addHeaders);
	}
	
	public DmeHttpParamXmlDom execute(String urlstr, String postRequest) {
		return execute(urlstr, postRequest, true);
	}
	
	public DmeHttpParamXmlDom execute(String urlstr, String postRequest, boolean addHeaders) {
		return execute(urlstr, postRequest, addHeaders, true);
	}
	
	/**
	 * The boolean named addHeaders reaches executeInternal as its post argument: true sends a POST
	 * with the gzipped XML body, false a GET. Headers are added either way by the four-argument
	 * executeInternal. The request XML is logged only in debug builds.
	 */
	public DmeHttpParamXmlDom execute(String urlstr, String postRequest, boolean addHeaders, boolean doSyncOnResponse)	{
		if (G.instance.debugVersion) {
			logger.log(Level.INFO, "execute. Url=" + urlstr + " .Request=" + postRequest);
			DmeLogger.writeDebugLog("XML OUT: ");
			DmeLogger.writeDebugLog(postRequest);
		} else {
			logger.log(Level.INFO, "execute. Url=" + urlstr);
		}
		
		DmeHttpParamXmlDom paramDom = new DmeHttpParamXmlDom();
		paramDom.handleDoSync = doSyncOnResponse;
		DmeHttpParamXmlDom postParams = new DmeHttpParamXmlDom(postRequest);
		executeInternal(urlstr, postParams, paramDom, addHeaders);
		
		return paramDom;
	}

	public DmeHttpParamXmlSax executeSax(String urlstr, String postRequest, boolean addHeaders, DefaultHandler saxHandler) {
		return executeSax(urlstr, postRequest, addHeaders, saxHandler, true);
	}
	
	/**
	 * Same flow as execute, but the response is parsed by the supplied SAX handler; the boolean
	 * named addHeaders again selects POST or GET.
	 */
	public DmeHttpParamXmlSax executeSax(String urlstr, String postRequest, boolean addHeaders, DefaultHandler saxHandler, boolean doSyncOnResponse) {
		if (G.instance.debugVersion) {
			logger.log(Level.INFO, "execute. Url=" + urlstr + " .Request=" + postRequest);
			DmeLogger.writeDebugLog("XML OUT: ");
			DmeLogger.writeDebugLog(postRequest);
		} else {
			logger.log(Level.INFO, "execute. Url=" + urlstr);
		}
		
		DmeHttpParamXmlSax paramSax = new DmeHttpParamXmlSax(saxHandler);
		paramSax.handleDoSync = doSyncOnResponse;
		DmeHttpParamXmlDom postParams = new DmeHttpParamXmlDom(postRequest);
		executeInternal(urlstr, postParams, paramSax, addHeaders);
		
		return paramSax;
	}
	
	/**
	 * Builds headers for urlstr with deleteSignatureOnHttpsMismatch true, so a request to a host
	 * other than the stored signature's URL clears the stored signature keys.
	 */
	private void executeInternal(String urlstr, DmeHttpParam postParams, DmeHttpParam dmeHttpParamResponse, boolean post) {
		ArrayList<DmeHttpHeader> headers = getHeaders(urlstr, true);
		executeInternal(urlstr, postParams, dmeHttpParamResponse, post, headers);
	}
	
	/**
	 * Sends one request and validates it in order: status code, Retry-After, server version for
	 * systeminfo, signature, gzip unwrapping, then body parsing and XML checks. Each step can
	 * throw, and later steps run only if earlier ones pass. Cancellation is checked before
	 * sending, after sending, after reading the body and on exit.
	 */
	private void executeInternal(String urlstr, 
								 DmeHttpParam postParams, 
								 DmeHttpParam dmeHttpParamResponse, 
								 boolean post, ArrayList<DmeHttpHeader> headers) {
		throwOnCanceled();
		
		try {
			DefaultHttpClient httpClient = null;
			try {
				HttpRequestBase 	method = createRequest(urlstr, post, headers);
				// The response is decompressed below only if its Content-Encoding contains gzip.
				method.addHeader("Accept-Encoding", "gzip"); 
				
				// A body is attached only for POST with a non-null entity; GZIPEntity compresses
				// it as it is written and reports gzip as its content encoding.
				if (post && postParams != null) { 
					HttpEntity entity = postParams.getRequestEntity();
					if (entity != null) {
						((HttpPost) method).setEntity(new GZIPEntity(entity)); 
					}
				}
				
				httpClient = new DefaultHttpClient();			
				HttpParams httpParameters = httpClient.getParams();
				// Set the timeout in milliseconds until a connection is established.
				// The default value is zero, that means the timeout is not used. 
				int timeoutConnection = 360000;			
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 360000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				
				throwOnCanceled();
				
				HttpResponse response = httpClient.execute(method);
				StatusLine st = response.getStatusLine();
				if(st.getStatusCode() == 200)
					getCookie(httpClient);
				else{
					Log.v("DME:WebMethod", "Drop cookies, HTTP not 200 OK");
					clearCookie();
				}
				
				// Throws for every code except 200, so all code below runs only on a 200 response.
				checkStatusCode(st.getStatusCode(), response, null);
				
				// Each Retry-After value is parsed as a long, and a non-numeric value rethrows
				// NumberFormatException. The first positive value schedules a new WebMethod to
				// repeat this call under the timer key "retry_after", then fails the current call
				// with DmeServerException. Zero or negative values are skipped. The repeat uses a
				// new instance, so this instance's cancel flag does not stop it, and it reuses the
				// same header list, including the original device-time and signature.
				Header[] retryAfter = response.getHeaders(HEADER_RETRY_AFTER);
				if (retryAfter != null && retryAfter.length != 0) {
					for (Header header : retryAfter) {
						long retryInterwall = 0;
						try {
							retryInterwall =  Long.valueOf(header.getValue());
						} catch (NumberFormatException e) {
							logger.log(Level.SEVERE, "invalid number format of " + header.getValue());
							throw e;
						}
						
						if (retryInterwall > 0) {
							G.instance.getDeviceTimer().schedule("retry_after", new Runnable() {
								@Override
								public void run() {
									new WebMethod().executeInternal(urlstr, postParams, dmeHttpParamResponse, post, headers);
								}
							}, retryInterwall);

							throw new DmeServerException(" ", null);
						}
					}
				}
				
				// Any URL ending in "systeminfo", including validateCredential's, refreshes the
				// stored server version.
				if (urlstr.endsWith("systeminfo")){ //Store server version
					storeServerVersion(response.getHeaders(HEADER_SERVER_VERSION));
				}

				throwOnCanceled();
				// Runs before the body is read, so a bad signature stops the call before any
				// response data is parsed.
				checkSignature(urlstr, method, response);

				if (response.containsHeader("Content-Encoding")) {
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding.getValue().contains("gzip")) {
						response.setEntity( new GZIPEntity(response.getEntity())); 
					}
				}
				
				// After reading, XML responses with empty data fail unless allowedEmptyResponse is
				// set. Otherwise server-reported XML errors are thrown, and addDoSync runs only
				// when handleDoSync is set.
				if (dmeHttpParamResponse != null) {
					dmeHttpParamResponse.readResponse(response);
					
					throwOnCanceled();
					
					if (dmeHttpParamResponse instanceof DmeHttpParamXml) {
						DmeHttpParamXml paramXmlResponse = (DmeHttpParamXml) dmeHttpParamResponse;
						if (!paramXmlResponse.allowedEmptyResponse && StringUtil.isNullOrEmpty(paramXmlResponse.xmlData)){
							String msg = "Received empty response.";
							logger.log(Level.SEVERE, msg);
							throw new DmeWrongArgumentException(GApp.instance.getString(R.string.qtn_G_CONNECTION_ERROR));
						} else {
							paramXmlResponse.throwOnXmlExceptionReceived();
							if (paramXmlResponse.handleDoSync) {
								paramXmlResponse.addDoSync();
							}
						}
					}
				}
					
			} catch (ClientProtocolException e) {
				throw new DmeNetworkConnectionException(e);
			} catch (ConnectTimeoutException e) {
				throw new DmeNetworkConnectionException(e);
			} catch (IOException e) {
				throw new DmeNetworkConnectionException(e);
			} finally {
				// A fresh client is made per call, and shutting down its connection manager
				// releases its connections whether the call succeeds or throws.
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		} catch (RuntimeException e){
			throwOnCanceled();
			throw e;
		}
		
		throwOnCanceled();
	}
	
	/**
	 * Saves the first version header's value, or "" when the header is absent, overwriting any
	 * earlier value; commit writes the preference synchronously.
	 */
	private void storeServerVersion(Header[] versionHeader) {
		String version = "";
		if (versionHeader != null && versionHeader.length != 0 && versionHeader.length > 0) {
			version = versionHeader[0].getValue();
		}
		DmePreferences.getDmePreferences().edit().putString("SERVER_VERSION", version).commit();
	}
	
    /**
     * First, if the response carries both key headers, empty values drop cookies and throw.
     * Otherwise the keys are stored against the request's root URL only when nothing is stored
     * yet, so existing keys are kept. Second, if this request carried a device signature, the
     * response must hold a non-empty server signature, stored keys must exist for the same host,
     * and the signature must verify against the stored server key. Each failure sets a status
     * message before throwing, and all except the host mismatch broadcast
     * "network_connection_exception".
     */
    private void checkSignature(String urlstr, HttpRequestBase method,  HttpResponse response) {
    	if (response.containsHeader(HEADER_DEVICE_KEY) && response.containsHeader(HEADER_SERVER_KEY)) {
    		SignatureParams sp = new SignatureParams();
    		sp.deviceKey = response.getHeaders(HEADER_DEVICE_KEY)[0].getValue();
    		sp.serverKey = response.getHeaders(HEADER_SERVER_KEY)[0].getValue();
			
			if (StringUtil.isNullOrEmpty(sp.deviceKey) || StringUtil.isNullOrEmpty(sp.serverKey)) {
				Log.v("DME:WebMethod", "Drop cookies, wrong server signature...");
				clearCookie();
				throw new DmeWrongSignatureServerException();
			}
			
			if (G.instance.getSignatureProvider().load() == null) {
				G.instance.getSignatureProvider().add(ServerUrl.getServerRootUrl(urlstr), sp);
			}
		}

		Header[] tmp = method.getHeaders(HEADER_DEVICE_SIGNATURE);
		if (tmp != null && tmp.length != 0) {
			String deviceSignature = tmp[0].getValue();
			
			String serverSignature = null;
			tmp = response.getHeaders(HEADER_SERVER_SIGNATURE);
			
			if (tmp == null || tmp.length == 0) {
				String error = GApp.instance.getString(R.string.qtn_G_ERR_BAD_SERVER_SIGNATURE_LONG);  
				G.instance.getStatus().setStatus(error, true, 60);
				LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext()).sendBroadcast(new Intent("network_connection_exception"));
				throw new DmeWrongSignatureServerException();
			}
			
			serverSignature = tmp[0].getValue();
			if (StringUtil.isNullOrEmpty(serverSignature)) {
				String error = GApp.instance.getString(R.string.qtn_G_ERR_BAD_SERVER_SIGNATURE_LONG); 
				G.instance.getStatus().setStatus(error, true, 60);
				LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext()).sendBroadcast(new Intent("network_connection_exception"));
				throw new DmeWrongSignatureServerException();
			}

			SignatureParams sp = G.instance.getSignatureProvider().load();
			if (sp == null || !ServerUrl.sameHost(sp.url, urlstr)) {
				String error = GApp.instance.getString(R.string.qtn_G_ERR_CLIENT_CERTIFICATE_ISSUED_BY_OTHER_SERVER_LONG); 
				G.instance.getStatus().setStatus(error, true, 60);
				throw new DmeWrongSignatureServerException();
			}
			 
			if (!DSASignature.verifySignature(deviceSignature, serverSignature, sp.serverKey)) {
				String error = GApp.instance.getString(R.string.qtn_G_ERR_BAD_SERVER_SIGNATURE_LONG);  
				G.instance.getStatus().setStatus(error, true, 60);
				LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext()).sendBroadcast(new Intent("network_connection_exception"));
				throw new DmeWrongSignatureServerException();
			}
		}
    }
	
	/**
	 * With no HttpResponse it returns the given parameter, the connection's response message on
	 * the upload path. Otherwise it reads the whole entity as a string, and any failure yields
	 * null.
	 */
	private static String getResponseData(HttpResponse response, String parameter) {
		if (response == null) {
			return parameter;
		}
		
		String responseData = null;
		try {
			responseData = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			return responseData;
		}
		
		return responseData;
	}

	/**
	 * Any non-200 status is logged and closes the OutOfOffice progress dialog if that screen is
	 * showing, and codes of 401 and above also cancel all commands. 401 and 403 also reset login
	 * state and throw unauthorized with codes 2540 and 2550. 409 sets status messages for bad-time
	 * or bad-signature, both if both appear, then throws a conflict. Every other code, 500
	 * included, throws DmeServerConnectionException. Example: 404 cancels commands and throws
	 * DmeServerConnectionException, while 302 throws without cancelling.
	 */
	private void checkStatusCode(int statusCode, HttpResponse response, String parameter) {
		if (statusCode != 200) {
			String error = "Server error code=" + statusCode;
			logger.log(Level.SEVERE, error);
			
			Activity currentActivity = GApp.instance.getCurrentActivity();
			if (currentActivity instanceof OutOfOfficeActivity) {
				((OutOfOfficeActivity) currentActivity).dismissDialog(OutOfOfficeActivity.DIALOG_PROGRESS);
			}
		}
		
		if (statusCode >= 401) {
			onServerConnectionError();
		}
		
		switch (statusCode) {
			case 200: {
				break;
			}
			case 401: {
				onUnauthorizedServerException();
				throw new DmeUnauthorizedServerException(GApp.instance.getString(R.string.loginActivityLoginfailTextPwonly), 2540);
			}
			case 403: {
				onUnauthorizedServerException();
				throw new DmeUnauthorizedServerException(GApp.instance.getString(R.string.NoAccessToDME), 2550);
			}
			case 409:{				
				String responseData = getResponseData(response, parameter);
				
				if (!StringUtil.isNullOrEmpty(responseData)) {
					final String BAD_TIME_MSG = "bad-time";
					int index = responseData.indexOf(BAD_TIME_MSG);
					if (index != -1) {
						String error = GApp.instance.getString(R.string.qtn_G_ERR_CLIENT_TIME_DIFFERS_LONG);
						G.instance.getStatus().setStatus(error, true, 60);
					}
					
					final String BAD_SIGNATURE_MSG = "bad-signature";
					index = responseData.indexOf(BAD_SIGNATURE_MSG);
					if (index > -1) {
						String error = GApp.instance.getString(R.string.qtn_G_ERR_BAD_CLIENT_SIGNATURE_LONG);
						G.instance.getStatus().setStatus(error, true, 60);
					}
				}
				
				throw new DmeServerConflictException(null);
			}
			case 500:{
				throw new DmeServerConnectionException(null);
			}
			default: {				
				throw new DmeServerConnectionException(null);
			}
		}
	}

	/**
	 * Runs after onServerConnectionError has already cancelled commands for 401 and 403. It sets
	 * the last password login time to -1 and returns to the main screen.
	 */
	private void onUnauthorizedServerException() {
		G.instance.getCommandHandler().cancellAllCommands();
		G.instance.getEncryption().setLastPwdLoginTime(-1L);
		G.instance.getStatus().moveToMainScreen();
	}
	
	private void onServerConnectionError() {
		G.instance.getCommandHandler().cancellAllCommands();
	}
	
	/**
	 * Chooses HttpPost or HttpGet and copies the given headers. Content-Type text/xml is added in
	 * every case, GET included.
	 */
	private HttpRequestBase createRequest(String urlstr, boolean post, ArrayList<DmeHttpHeader> headers) {
		HttpRequestBase method = (post) ? new HttpPost(urlstr) : new HttpGet(urlstr);
		if (headers != null && !headers.isEmpty()) {
			for (DmeHttpHeader httpHeader : headers) {
				method.addHeader(httpHeader.name, httpHeader.value);
			}
		}
        method.addHeader("Content-Type", "text/xml;charset=utf-8");
        
        return method;
	}	
	
	private ArrayList<DmeHttpHeader> getHeaders(String urlstr, boolean deleteSignatureOnHttpsMismatch) {
		User user = G.instance.getUser();
		return getHeaders(urlstr, deleteSignatureOnHttpsMismatch, user);
	}
	
	/**
	 * Adds, in order: terminal id; the external MDM id when its preference is non-empty; the
	 * upper-cased language; and the Base64 S/MIME password for a logged-in, full-version,
	 * email-licensed user. Then comes basic auth, where null name or password becomes "" (name
	 * "u", password "p" gives "basic " + Base64 of "u:p"). Last come the stored cookies and, when
	 * the stored signature's host matches urlstr, device-time plus a device signature computed
	 * from that time.
	 */
	private ArrayList<DmeHttpHeader> getHeaders(String urlstr, boolean deleteSignatureOnHttpsMismatch, User user) {
		ArrayList<DmeHttpHeader> result = new ArrayList<DmeHttpHeader>();

		result.add(new DmeHttpHeader(HEADER_TERMINALID, G.instance.getDevice().terminalId));
		
		if (!DmePreferences.getDmePreferences().getString(HEADER_EXTERNALMDM_ID, "").equals(""))
			result.add(new DmeHttpHeader(HEADER_EXTERNALMDM_ID, DmePreferences.getDmePreferences().getString(HEADER_EXTERNALMDM_ID, "")));
		
		String lang = LanguageUtil.getLanguageSupportedByDme().toUpperCase();
		result.add(new DmeHttpHeader(HEADER_DME_LANGUAGE, lang));
		
		/*******************************************
		 * Add Header Key Password for S/MIME
		 *******************************************/
		if (user.isLoggedIn()) {
			if (G.instance.isFullVersion && G.instance.getLicense().emailSyncHasLicense()) {
				String sMimePassword = G.instance.getEncryption().getSMimePassword();
				if (!StringUtil.isNullOrEmpty(sMimePassword)){
					result.add(new DmeHttpHeader(HEADER_KEY_PASSWORD, Base64Coder.encodeString(sMimePassword)));
				}
			} 
		}
		
		String userName = StringUtil.nullToEmpty(user.getName());
		String userPassword = StringUtil.nullToEmpty(user.getPassword());
		// The check runs before setCookie below, so after a user switch the previous user's
		// cookies are dropped rather than sent.
		if (!userName.equals(requestUserName)) {
			Log.v("DME:WebMethod", "Drop cookies, username change...");
			clearCookie();
			requestUserName = userName;
		}
		result.add(new DmeHttpHeader(HEADER_AUTHORIZATION, "basic " + Base64Coder.encodeString(userName + ":" + userPassword)));
		
		setCookie(result);		
		SignatureParams sp = G.instance.getSignatureProvider().load();

		if (sp != null && !StringUtil.isNullOrEmpty(sp.url) && !StringUtil.isNullOrEmpty(sp.deviceKey)) {
			if (ServerUrl.sameHost(urlstr, sp.url)) {
				String time = DSASignature.getSignatureTime();
				result.add(new DmeHttpHeader(HEADER_DEVICE_TIME, time));
				
				String deviceSignature = DSASignature.getDeviceSignature(sp.deviceKey, time);
				result.add(new DmeHttpHeader(HEADER_DEVICE_SIGNATURE, deviceSignature));
			} else {
				if (deleteSignatureOnHttpsMismatch) {
					G.instance.getSignatureProvider().clear();
				}
			}
		}
		
		return result;
	}		
	
	/**
	 * Builds headers from the given user instead of the current one, for the server root URL, and
	 * issues a GET to "/systeminfo" with an empty response allowed. Returning normally means the
	 * server accepted the credentials, while a 401 or 403 throws DmeUnauthorizedServerException.
	 */
	public void validateCredential(User user) {
		logger.log(Level.INFO, "Validating password on server");
		String urlstr = ServerUrl.getServerUrl();		
		urlstr += "/systeminfo";
		
		DmeHttpParamXmlDom paramDom = new DmeHttpParamXmlDom();
		paramDom.allowedEmptyResponse = true;

		executeInternal(urlstr, null, paramDom, false, getHeaders(ServerUrl.getServerRootUrl(), false, user));
		logger.log(Level.INFO, "Validation on server is done");
	}
	
	/**
	 * Cookies
	 * Get and store cookies returned by the server, and add the stored
	 * cookies to every request built afterwards.
	 */
	private static List<Cookie> cookies = null;
	
	/**
	 * Each call uses a new DefaultHttpClient whose cookie store starts empty, so the list becomes
	 * only the cookies set by this response, and a 200 that sets none leaves it empty.
	 */
	private static void getCookie(DefaultHttpClient httpclient){
		cookies = httpclient.getCookieStore().getCookies();
	}
	
	/**
	 * Joins the stored cookies as name=value pairs separated by "; ". Example: A=1 and B=2 give
	 * "Cookie: A=1; B=2". Any exception is logged, and the request goes out without a Cookie
	 * header.
	 */
	private static void setCookie(ArrayList<DmeHttpHeader> result){
		try{
			if(cookies != null && cookies.size() > 0){
				String cookieVal = "";
				
				for(Cookie cookie : cookies){
					if(cookieVal.length() > 0)
						cookieVal += "; ";
					
					cookieVal += cookie.getName() + "=" + cookie.getValue();
				}
					
				result.add(new DmeHttpHeader("Cookie",cookieVal));
			}
		}
		catch(Exception e){
			Log.i("DME:WebMethod", "Failed to add cookie to request.");
		}
	}
	
	/**
	 * Public so other code can drop the shared session; the next getHeaders call then adds no
	 * Cookie header.
	 */
	public static void clearCookie(){
		try{
			if(cookies  != null)
				cookies = null;
		}
		catch(Exception e){
			Log.e("DME:WebMethod", "Error clear cookies list");
			e.printStackTrace();
		}
	}
	
	/**
	 * Serves both directions. On requests writeTo compresses the wrapped entity, and on responses
	 * getContent decompresses it.
	 */
	private static class GZIPEntity extends HttpEntityWrapper {
		public GZIPEntity(HttpEntity wrappedEntity) {
			super(wrappedEntity);
		}

		@Override
		public InputStream getContent() throws IOException {
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			if (outstream == null) {
				String error = "Output stream may not be null.";
				logger.log(Level.SEVERE, error);
				throw new IllegalArgumentException(GApp.instance.getString(R.string.qtn_G_CONNECTION_ERROR));
			}

            GZIPOutputStream gzout = new GZIPOutputStream(outstream);
			InputStream instream = wrappedEntity.getContent();
			byte[] buffer = new byte[2048];
			int l;
			while ((l = instream.read(buffer)) != -1) {
				gzout.write(buffer, 0, l);
			}

			// Closing the gzip stream writes its trailer and also closes the output stream passed
			// in.
			gzout.close();
		}

		@Override
		public Header getContentEncoding() {
			return new BasicHeader("Content-Encoding", "gzip");
		}

		/**
		 * -1 marks the length as unknown, because the compressed size is not known before writing.
		 */
		@Override
		public long getContentLength() {
			return -1;
		}
	}
}
