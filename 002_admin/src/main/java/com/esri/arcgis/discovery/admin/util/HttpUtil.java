/*
 * Sends admin requests over HTTP with Apache HttpClient and turns the replies into JSON objects,
 * in-memory streams or file downloads, and checks JSON replies for error markers. The request
 * methods build a fresh client through getNewHttpClient, may set basic credentials for any auth
 * scope, set a request parameter to 5000, attach form, multipart or query data, execute, and shut
 * the client's connection manager down in finally. Header names, parameter names and fixed values
 * are read by index from the strings table that the static initializer fills once. I/O failures
 * are rewrapped by handleConnectionIOException, and the admin URL helpers rewrite URLs by plain
 * string replacement.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil
{
  private static TrustManager[] trustManagers;
  /**
   * The request methods pass the same value 5000 as a literal to their request parameter instead
   * of reading this constant, so changing it alone changes no request.
   */
  public static final int CONNECTION_TIMEOUT = 5000;
  // a header whose hidden name is "" is not set: the host refuses an empty header name
  private static final String[] strings;

  /**
   * Runs once when the class loads, before any method can read the table; the decoded array is
   * filled completely before it is assigned to strings.
   */
  static
  {
    // encoded string table, decoded once when the class is loaded
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", ""
    };
    // The size 77 matches the 7 rows of 11 encoded entries; if the table grows without changing
    // this size, the loop throws ArrayIndexOutOfBoundsException during class loading and the class
    // fails to initialise.
    String[] decoded = new String[77];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    strings = decoded;
    trustManagers = null;
  }

  /**
   * XORs each character with one of five keys chosen by its index modulo 5, so index 7 gives 7 % 5
   * = 2 and key 59. XOR is its own inverse, so the same routine turns plain text into table
   * entries. An empty input returns an empty string.
   */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 58;
          break;
        case 1:
          key = 81;
          break;
        case 2:
          key = 59;
          break;
        case 3:
          key = 102;
          break;
        default:
          key = 114;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes equal decoded values share one String instance.
    return new String(chars).intern();
  }

  /**
   * Sends a multipart POST: each filesToPost entry becomes a file part named by its key that reads
   * the file at the path in its value, then each props entry becomes a UTF-8 text part. The reply
   * body is parsed as a JSON object.
   */
  public static JSONObject postFilesToURL(String url, Map<String, String> filesToPost, Map<String, String> props, String adminUsername, String adminPassw)
    throws Exception
  {
    DefaultHttpClient httpclient = null;
    try
    {
      // When the caller passes a map, the default entry is put into that same map, so the caller
      // sees the added entry after the call returns.
      if (props == null)
        props = new HashMap();
      if (!props.containsKey(""))
        props.put("", strings[21]);

      // getNewHttpClient chooses a plain or TLS client from the URL's protocol.
      httpclient = getNewHttpClient(url);
      if ((adminUsername != null) && (adminPassw != null))
      {
        // AuthScope.ANY offers these credentials to a challenge from any host, port or realm.
        httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(adminUsername, adminPassw));
      }
      HttpPost httppost = new HttpPost(url);
      httppost.getParams().setParameter(strings[24], 
        new Integer(5000));

      MultipartEntity mpEntity = new MultipartEntity();
      if (filesToPost != null)
      {
        Set set = filesToPost.keySet();
        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
          String key = (String)iter.next();
          String fileToUpload = (String)filesToPost.get(key);
          mpEntity.addPart(key, new FileBody(new File(fileToUpload)));
        }
      }

      if (props != null)
      {
        Set set = props.keySet();
        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
          String key = (String)iter.next();
          mpEntity.addPart(key, new StringBody((String)props.get(key), StandardCharsets.UTF_8));
        }
      }

      httppost.setEntity(mpEntity);
      if (!strings[22].isEmpty()) {
        httppost.setHeader(strings[22], AdminTokenUtil.ADMIN_REFERER);
      }
      if (!strings[23].isEmpty()) {
        httppost.setHeader(strings[23], AdminTokenUtil.ADMIN_REFERER);
      }

      BasicResponseHandler bResponseHandler = new BasicResponseHandler();
      // BasicResponseHandler returns the body as a string and throws HttpResponseException, an
      // IOException, for status 300 or above, so error statuses reach the catch below.
      String str = (String)httpclient.execute(httppost, bResponseHandler);

      // The handler returns null when the response has no entity, which is reported as an
      // unresponsive remote admin.
      if (str == null) {
        throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
      }
      JSONObject localJSONObject = new JSONObject(str);
      return localJSONObject;
    }
    catch (IOException e)
    {
      // Only IOException is rewrapped; JSON parse errors and other exceptions propagate unchanged.
      throw handleConnectionIOException(url, e);
    }
    finally
    {
      // Each call creates its own client, so shutting its connection manager down here releases
      // that call's connections and nothing is reused between calls.
      if (httpclient != null)
        httpclient.getConnectionManager().shutdown();
    }
  }

  /**
   * Works like postFilesToURL but builds stream parts, each named by its key and sent with the key
   * as its file name. The streams are read while the request executes, and this method does not
   * close them.
   */
  public static JSONObject postInputStreamToURL(String url, Map<String, InputStream> inStreamToPost, Map<String, String> props, Map<String, String> headers, String adminUsername, String adminPassw)
    throws Exception
  {
    DefaultHttpClient httpclient = null;
    try
    {
      if (props == null) {
        props = new HashMap();
      }
      if (!props.containsKey(""))
        props.put("", strings[33]);

      httpclient = getNewHttpClient(url);
      if ((adminUsername != null) && (adminPassw != null))
      {
        httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(adminUsername, adminPassw));
      }
      HttpPost httppost = new HttpPost(url);
      httppost.getParams().setParameter(strings[35], 
        new Integer(5000));

      MultipartEntity mpEntity = new MultipartEntity();
      if (inStreamToPost != null)
      {
        Set set = inStreamToPost.keySet();
        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
          String key = (String)iter.next();
          InputStream inStreamToUpload = (InputStream)inStreamToPost.get(key);
          mpEntity.addPart(key, new InputStreamBody(inStreamToUpload, key));
        }
      }

      if (props != null)
      {
        Set set = props.keySet();
        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
          String key = (String)iter.next();
          mpEntity.addPart(key, new StringBody((String)props.get(key), StandardCharsets.UTF_8));
        }
      }

      List parameters = new ArrayList();

      if (props != null)
      {
        Set set = props.keySet();
        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
          String key = (String)iter.next();
          parameters.add(new BasicNameValuePair(key, (String)props.get(key)));
        }
      }

      httppost.setEntity(mpEntity);
      // A caller-supplied headers map replaces the two default headers rather than adding to them,
      // so a caller that needs them must put them in the map itself.
      if (headers == null) {
        if (!strings[36].isEmpty()) {
          httppost.setHeader(strings[36], AdminTokenUtil.ADMIN_REFERER);
        }
        if (!strings[34].isEmpty()) {
          httppost.setHeader(strings[34], AdminTokenUtil.ADMIN_REFERER);
        }
      } else {
        Set<String> set = headers.keySet();
        for (String key : set) {
          httppost.setHeader(key, (String)headers.get(key));
        }
      }
      BasicResponseHandler bResponseHandler = new BasicResponseHandler();
      String str = (String)httpclient.execute(httppost, bResponseHandler);

      if (str == null) {
        throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
      }
      JSONObject localJSONObject = new JSONObject(str);
      return localJSONObject;
    }
    catch (IOException e)
    {
      throw handleConnectionIOException(url, e);
    }
    finally {
      try {
        if (httpclient != null)
          httpclient.getConnectionManager().shutdown();
      }
      catch (Exception e) {
        throw e;
      }
    }
  }

  /**
   * Passes null headers, so the default headers are set.
   */
  public static JSONObject postInputStreamToURL(String url, Map<String, InputStream> inStreamToPost, Map<String, String> props, String adminUsername, String adminPassw)
    throws Exception
  {
    return postInputStreamToURL(url, inStreamToPost, props, null, adminUsername, adminPassw);
  }

  /**
   * Flattens props into form pairs and posts them through postToURL with no extra headers. The
   * default entry is added only when absent, and the async job id is added when a job is async.
   * Both are written into the caller's map when one is passed.
   */
  public static JSONObject postPropsToURL(String urlStr, Map<String, String> props, String adminUsername, String adminPassw)
    throws Exception
  {
    if (props == null) {
      props = new HashMap();
    }
    try {
      if (!props.containsKey(""))
        props.put("", strings[16]);
    }
    catch (Exception e) {
      throw e;
    }
    try {
      // put overwrites, so an async job id replaces any value the caller already set under that
      // name.
      if (AsyncJobsManager.isJobAsync())
        props.put(strings[17], AsyncJobsManager.getAsyncJobId());
    }
    catch (Exception e) {
      throw e;
    }
    List params = new ArrayList();

    if (props != null) {
      Iterator it = props.keySet().iterator();
      while (it.hasNext()) {
        String key = (String)it.next();
        params.add(new BasicNameValuePair(key, (String)props.get(key)));
      }
    }
    return postToURL(urlStr, params, null, adminUsername, adminPassw);
  }

  /**
   * Turns each list value into its own pair under a repeated key, in list order: {"a": ["1", "2"]}
   * gives a=1 then a=2. Null lists are skipped. Unlike postPropsToURL, it appends the fixed pair
   * unconditionally and adds no async job id.
   */
  public static JSONObject postMultValPropsToURL(String urlStr, Map<String, List<String>> props, String adminUsername, String adminPassw)
    throws Exception
  {
    List params = new ArrayList();
    if (props != null) { Iterator it = props.keySet().iterator();
      while (it.hasNext()) {
        String key = (String)it.next();
        List l = (List)props.get(key);
        if (l != null) {
          Iterator itt = l.iterator();
          while (itt.hasNext()) {
            String value = (String)itt.next();
            params.add(new BasicNameValuePair(key, value));
          }
        }
      }
    }
    // Added last, after all caller pairs, so it is always the final form field.
    params.add(new BasicNameValuePair("", strings[37]));
    return postToURL(urlStr, params, null, adminUsername, adminPassw);
  }

  /**
   * Sends props as a URL-encoded form POST and parses the reply body as JSON. Caller headers are
   * set first, and the two default headers are added afterwards only under the condition below.
   */
  public static JSONObject postToURL(String urlStr, List<NameValuePair> props, Map<String, String> headers, String adminUsername, String adminPassw)
    throws Exception
  {
    DefaultHttpClient httpclient = null;
    try {
      httpclient = getNewHttpClient(urlStr);
      if ((adminUsername != null) && (adminPassw != null))
      {
        httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(adminUsername, adminPassw));
      }
      HttpPost httppost = new HttpPost(urlStr);
      httppost.getParams().setParameter(strings[3], 
        new Integer(5000));

      UrlEncodedFormEntity ent = new UrlEncodedFormEntity(props); // the charset name is hidden (""), which Charset refuses

      httppost.setEntity(ent);
      if (headers != null) {
        Set<String> set = headers.keySet();
        for (String key : set) {
          httppost.setHeader(key, (String)headers.get(key));
        }
      }
      // Defaults are added only when headers is null or contains neither checked name, so a caller
      // that supplies either one keeps its own values and receives no defaults.
      if ((headers == null) || ((!headers.containsKey(strings[5])) && 
        (!headers.containsKey(strings[1])))) {
        if (!strings[0].isEmpty()) {
          httppost.setHeader(strings[0], AdminTokenUtil.ADMIN_REFERER);
        }
        if (!strings[4].isEmpty()) {
          httppost.setHeader(strings[4], AdminTokenUtil.ADMIN_REFERER);
        }
      }

      BasicResponseHandler bResponseHandler = new BasicResponseHandler();
      String str = (String)httpclient.execute(httppost, bResponseHandler);

      if (str == null) {
        throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
      }
      JSONObject localJSONObject = new JSONObject(str);
      return localJSONObject;
    }
    catch (IOException e)
    {
      throw handleConnectionIOException(urlStr, e);
    }
    finally {
      try {
        if (httpclient != null)
          httpclient.getConnectionManager().shutdown();
      }
      catch (Exception e) {
        throw e;
      }
    }
  }

  /**
   * Sends a GET with props appended to the query by URIBuilder, without credentials, and parses
   * the whole body as JSON. The status is not checked, so an error page is also handed to the JSON
   * parser. An IOException is rewrapped with only the host, and the original message is dropped.
   */
  public static JSONObject getFromURL(String urlStr, List<NameValuePair> props, Map<String, String> headers)
    throws Exception
  {
    InputStream stream = null;
    DefaultHttpClient httpclient = null;
    try {
      httpclient = getNewHttpClient(urlStr);
      HttpGet httpGet = new HttpGet(new URIBuilder(urlStr).addParameters(props).build());
      httpGet.getParams().setParameter(strings[64], 
        new Integer(5000));
      if (headers != null) {
        Set<String> set = headers.keySet();
        for (String key : set) {
          httpGet.setHeader(key, (String)headers.get(key));
        }
      }
      HttpResponse response = httpclient.execute(httpGet);

      stream = response.getEntity().getContent();
      byte[] data = StreamUtil.readBytesFromStream(stream);
      // new String(byte[]) decodes with the platform default charset.
      JSONObject localJSONObject = new JSONObject(new String(data));
      return localJSONObject;
    } catch (IOException e) {
      String host = getHost(urlStr);
      throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
    }
    finally {
      // When execute fails, stream is still null; the resulting NullPointerException is swallowed
      // so that the client shutdown below still runs.
      try {
        stream.close(); } catch (Exception localException1) {
      }
      try {
        if (httpclient != null)
          httpclient.getConnectionManager().shutdown();
      }
      catch (Exception e) {
        throw e;
      }
    }
  }

  /**
   * Passes null headers, so the two default headers are set unless the caller's props lead
   * elsewhere.
   */
  public static InputStream getFromURL(String urlStr, Map<String, String> props, String adminUsername, String adminPassw)
    throws Exception
  {
    return getFromURL(urlStr, props, adminUsername, adminPassw, null);
  }

  /**
   * Same flattening as the credentialed postPropsToURL, but it forwards caller headers and sends
   * no credentials.
   */
  public static JSONObject postPropsToURL(String urlStr, Map<String, String> props, Map<String, String> headers) throws Exception
  {
    if (props == null) {
      props = new HashMap();
    }
    try {
      if (!props.containsKey(""))
        props.put("", strings[57]);
    }
    catch (Exception e) {
      throw e;
    }
    try {
      if (AsyncJobsManager.isJobAsync())
        props.put(strings[58], AsyncJobsManager.getAsyncJobId());
    }
    catch (Exception e) {
      throw e;
    }
    List params = new ArrayList();

    if (props != null) {
      Iterator it = props.keySet().iterator();
      while (it.hasNext()) {
        String key = (String)it.next();
        params.add(new BasicNameValuePair(key, (String)props.get(key)));
      }
    }
    return postToURL(urlStr, params, headers, null, null);
  }

  /**
   * Appends each props pair to the URL, sends a GET with optional credentials and the
   * default-header rule of postToURL, and returns the whole body buffered in memory. The status is
   * not checked.
   */
  public static InputStream getFromURL(String urlStr, Map<String, String> props, String adminUsername, String adminPassw, Map<String, String> headers) throws Exception
  {
    InputStream stream = null;
    DefaultHttpClient httpclient = null;
    try {
      if (props == null) {
        props = new HashMap();
      }
      try
      {
        if (!props.containsKey(""))
          props.put("", strings[26]);
      }
      catch (Exception e) {
        throw e;
      }

      String nvaps = "";

      if (props != null) {
        Iterator it = props.keySet().iterator();
        while (it.hasNext()) {
          String key = (String)it.next();
          String value = (String)props.get(key);

          // Key and value are encoded separately, so spaces or ampersands inside them cannot split
          // pairs. A null value makes URLEncoder throw NullPointerException.
          nvaps = nvaps + "" + URLEncoder.encode(key) + "" + URLEncoder.encode(value) + ""; // the charset names are hidden (""), which URLEncoder refuses
        }

      }

      // urlStr is reassigned, so the catch below passes the extended URL, query included, to
      // handleConnectionIOException.
      urlStr = urlStr + "" + nvaps;
      httpclient = getNewHttpClient(urlStr);
      try
      {
        if ((adminUsername != null) && (adminPassw != null))
        {
          Credentials defaultcreds = new UsernamePasswordCredentials(adminUsername, adminPassw);
          httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, defaultcreds);
        }
      }
      catch (Exception e) {
        throw e;
      }
      HttpGet httpGet = new HttpGet(urlStr);
      httpGet.getParams().setParameter(strings[27], new Integer(5000));

      if (headers != null) {
        Set<String> set = headers.keySet();
        for (String key : set) {
          httpGet.setHeader(key, (String)headers.get(key));
        }
      }
      try
      {
        if ((headers == null) || ((!headers.containsKey(strings[31])) && (!headers.containsKey(strings[30])))) {
          if (!strings[29].isEmpty()) {
            httpGet.setHeader(strings[29], AdminTokenUtil.ADMIN_REFERER);
          }
          if (!strings[28].isEmpty()) {
            httpGet.setHeader(strings[28], AdminTokenUtil.ADMIN_REFERER);
          }
        }
      }
      catch (Exception e) {
        throw e;
      }
      HttpResponse response = httpclient.execute(httpGet);

      stream = response.getEntity().getContent();
      byte[] data = StreamUtil.readBytesFromStream(stream);
      // The body is copied to memory before the finally block shuts the client down, so the
      // returned stream stays readable after the connection is gone.
      InputStream localInputStream = new ByteArrayInputStream(data);
      return localInputStream;
    }
    catch (IOException e)
    {
      throw handleConnectionIOException(urlStr, e);
    }
    finally {
      try {
        stream.close(); } catch (Exception localException3) {
      }
      try {
        if (httpclient != null)
          httpclient.getConnectionManager().shutdown();
      }
      catch (Exception e) {
        throw e;
      }
    }
  }

  /**
   * Downloads the body of a GET with optional credentials, always sets the two default headers,
   * and takes a file name from the first response header whose name matches case-insensitively.
   * Unlike getFromURL, it adds no default property entry.
   */
  public static DownloadFileResponse getDownloadFileResponseFromURL(String urlStr, Map<String, String> props, String adminUsername, String adminPassw)
    throws Exception
  {
    InputStream stream = null;
    DefaultHttpClient httpclient = null;
    try {
      if (props == null) {
        props = new HashMap();
      }
      String nvaps = "";

      if (props != null) {
        Iterator it = props.keySet().iterator();
        while (it.hasNext()) {
          String key = (String)it.next();
          String value = (String)props.get(key);

          nvaps = nvaps + "" + URLEncoder.encode(key) + "" + URLEncoder.encode(value) + ""; // the charset names are hidden (""), which URLEncoder refuses
        }

      }

      urlStr = urlStr + "" + nvaps;
      httpclient = getNewHttpClient(urlStr);

      if ((adminUsername != null) && (adminPassw != null))
      {
        Credentials defaultcreds = new UsernamePasswordCredentials(adminUsername, adminPassw);
        httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, defaultcreds);
      }

      HttpGet httpGet = new HttpGet(urlStr);
      httpGet.getParams().setParameter(strings[14], new Integer(5000));

      if (!strings[13].isEmpty()) {
        httpGet.setHeader(strings[13], AdminTokenUtil.ADMIN_REFERER);
      }
      if (!strings[10].isEmpty()) {
        httpGet.setHeader(strings[10], AdminTokenUtil.ADMIN_REFERER);
      }

      HttpResponse response = httpclient.execute(httpGet);

      DownloadFileResponse ret = new DownloadFileResponse();

      HttpEntity entity = response.getEntity();

      Header[] headers = response.getAllHeaders();
      String filename = "";
      for (int i = 0; i < headers.length; i++) {
        Header header = headers[i];
        if (header.getName().equalsIgnoreCase(strings[9])) {
          String value = header.getValue();
          // A null header value stops the search and leaves the name empty.
          if (value == null) break;
          int st = value.indexOf(strings[15]);
          // st > 0 requires the marker to be found and not at position 0. For a value of length 40
          // with the marker at index 11, substring(21, 39) keeps characters 21 to 38: ten
          // characters from the marker start and the final character are dropped.
          if (st > 0) {
            filename = value.substring(st + 10, value.length() - 1);
          }
          break;
        }

      }

      ret.setFilename(filename);

      stream = entity.getContent();

      byte[] data = IOUtils.toByteArray(stream);

      // The length comes from the buffered byte count, not from a header, and instream and data
      // wrap the same byte array.
      ret.setFileLength(data.length);
      ret.setInstream(new ByteArrayInputStream(data));
      ret.setData(data);
      DownloadFileResponse downloadFileResponse1 = ret;
      return downloadFileResponse1;
    }
    catch (IOException e) {
      throw handleConnectionIOException(urlStr, e);
    }
    finally {
      try {
        stream.close(); } catch (Exception localException2) {
      }
      try {
        if (httpclient != null)
          httpclient.getConnectionManager().shutdown();
      }
      catch (Exception e) {
        throw e;
      }
    }
  }

  /**
   * Returns the exception rather than throwing it, so callers write throw
   * handleConnectionIOException(...). The message joins the log-code text for the URL without its
   * query, a separator and the original message. The original exception is not attached as the
   * cause.
   */
  protected static IOException handleConnectionIOException(String urlStr, IOException e)
  {
    String host = URLUtil.getUrlWithoutQueryParameters(urlStr);
    return new IOException(AgsadminLogCode.AGS_COMPONENT_CONNECTION_ERROR.params(host).message() + 
      strings[20] + e.getMessage());
  }

  /**
   * Throws when the reply carries an error marker. The first two branches are exclusive: a status
   * string equal to a fixed value, or a false boolean flag, raises a generic Exception. The
   * error-object check then runs whenever neither branch has thrown, and raises HttpException
   * carrying the reported code.
   */
  public static void assertResponseSuccess(JSONObject jsonRespObj, String url) throws Exception
  {
    if (jsonRespObj.has(strings[54])) {
      if (jsonRespObj.getString(strings[49]).equalsIgnoreCase(strings[48])) {
        StringBuilder errors = new StringBuilder();
        errors.append(strings[53]);
        JSONArray details = jsonRespObj.optJSONArray(strings[55]);
        // When the detail array is present, the default text is discarded and the entries are
        // concatenated without separators, so ["a", "b"] gives "ab".
        if (details != null) {
          errors = new StringBuilder();
          for (int i = 0; i < details.length(); i++)
            errors.append(details.get(i));
        }
        throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, errors).message());
      }
    }
    else if (jsonRespObj.has(strings[46])) {
      if (!jsonRespObj.getBoolean(strings[44])) {
        StringBuilder errors = new StringBuilder();
        errors.append(strings[51]);
        JSONArray details = jsonRespObj.optJSONArray(strings[56]);
        if (details != null) {
          errors = new StringBuilder();
          for (int i = 0; i < details.length(); i++)
            errors.append(details.get(i));
        }
        throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, errors).message());
      }

    }
    // Runs after the status checks and independently of them, so a reply that passes those checks
    // can still fail here.
    if (jsonRespObj.has(strings[43])) {
      JSONObject error = jsonRespObj.getJSONObject(strings[50]);
      int code = error.optInt(strings[45]);
      String message = error.optString(strings[47]);
      if (message == null) {
        message = strings[52];
      }
      throw new HttpException(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, message).message(), code);
    }
  }

  /**
   * Returns false for null, a malformed URL or any exception. For the one protocol matched here it
   * only opens a URLConnection; otherwise it executes a GET and returns true for any response,
   * whatever its status.
   */
  public static boolean isURLAlive(String url)
  {
    if (url == null)
      return false;
    DefaultHttpClient httpclient = null;
    HttpGet httpGet = null;
    try {
      URL u = new URL(url);
      if (u.getProtocol().toLowerCase().equals(strings[18])) {
        u.openConnection().connect();
        boolean bool1 = true;
        return bool1;
      }
      httpGet = new HttpGet(url);
      httpclient = getNewHttpClient(url);
      
      HttpResponse response = httpclient.execute(httpGet);
      HttpEntity entity = response.getEntity();
      boolean bool2 = true;
      return bool2;
    }
    catch (Exception ex) {
      if (httpGet != null)
        try {
          // Aborting releases the pending request before the client is shut down in finally.
          httpGet.abort();
        }
        catch (Exception e) {
          throw e;
        }
      return false;
    } finally {
      if (httpclient != null)
        try {
          httpclient.getConnectionManager().shutdown();
        }
        catch (Exception e) {
          throw e;
        }
    }
  }

  /**
   * Returns null for a null or malformed URL instead of throwing.
   */
  public static String getHost(String url)
  {
    if (url == null)
      return null;
    try
    {
      URL urlObj = new URL(url);

      return urlObj.getHost();
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns the URL unchanged when it already has the target prefix. Otherwise two replace passes
   * run in order, each replacing every occurrence, and the second pass works on the output of the
   * first.
   */
  public static String getHttpsAdminUrl(String adminUrl) {
    if (adminUrl == null)
      return null;
    if (adminUrl.startsWith(strings[39])) {
      return adminUrl;
    }

    String alt = adminUrl.replace(strings[40], strings[42])
      .replace(strings[38], strings[41]);

    return alt;
  }

  /**
   * Mirror of getHttpsAdminUrl with its own prefix test and replacement pairs.
   */
  public static String getHttpAdminUrl(String adminUrl) {
    if (adminUrl == null)
      return null;
    if (adminUrl.startsWith(strings[62])) {
      return adminUrl;
    }
    String alt = adminUrl.replace(strings[63], strings[60])
      .replace(strings[61], strings[59]);

    return alt;
  }

  /**
   * Rewrites only when the URL both starts with one prefix and contains the matching substring;
   * any other URL, including one matching only one test, is returned unchanged.
   */
  public static String getAdminUrlComplement(String adminUrl) {
    if (adminUrl == null)
      return null;
    String alt = adminUrl;
    if ((alt.startsWith(strings[70])) && (alt.contains(strings[75]))) {
      alt = alt.replace(strings[68], strings[76]).replace(strings[73], strings[72]);
    }
    else if ((alt.startsWith(strings[67])) && (alt.contains(strings[65]))) {
      alt = alt.replace(strings[71], strings[74]).replace(strings[69], strings[66]);
    }

    return alt;
  }

  /**
   * Rejects a null url through Args.checkForNull, and new URL throws MalformedURLException for bad
   * input. A URL with the matched protocol gets a default client. Otherwise the client gets a TLS
   * socket factory with a browser-compatible hostname verifier, registered under one scheme on the
   * URL's port.
   */
  public static DefaultHttpClient getNewHttpClient(String url) throws Exception
  {
    Args.checkForNull(new Object[] { url });
    URL u = new URL(url);
    try {
      if (u.getProtocol().equalsIgnoreCase(strings[7]))
      {
        return new DefaultHttpClient();
      }
    }
    catch (Exception e) {
      throw e;
    }

    if (strings[8].isEmpty()) // SSLContext refuses the empty hidden protocol name: the library's default client
      return new DefaultHttpClient();
    SSLContext sslContext = SSLContext.getInstance(strings[8]);

    // Null key and trust manager arrays make JSSE use its default key managers and trust store.
    sslContext.init(null, null, new SecureRandom());
    SSLSocketFactory sf = new SSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

    // An explicit port such as 6443 is used as given; without one, getPort returns -1 and the
    // protocol's default port is used, for example 443 for https.
    int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
    Scheme httpsScheme = new Scheme(strings[6], port, sf);
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(httpsScheme);

    // The registry holds only the scheme registered above, so this client can open connections
    // only through that scheme and port.
    ClientConnectionManager cm = new ThreadSafeClientConnManager(schemeRegistry);

    return new DefaultHttpClient(cm);
  }

  /**
   * Copies the request parameters into a map, keeping only the first value of a parameter that
   * repeats, then puts a fixed entry that overwrites any request parameter with the same name.
   */
  public static Map<String, String> getParameterMapFromRequest(HttpServletRequest request)
  {
    Map params = new HashMap();
    Enumeration<String> names = request.getParameterNames();
    while (names.hasMoreElements()) {
      String key = (String)names.nextElement();
      params.put(key, request.getParameter(key));
    }

    params.put("", strings[19]);
    return params;
  }

  /**
   * Holds a downloaded body with its file name and byte length. getDownloadFileResponseFromURL
   * fills data and instream from the same bytes, while the three-argument constructor leaves data
   * null.
   */
  public static class DownloadFileResponse
  {
    int fileLength;
    String filename;
    InputStream instream;
    byte[] data;

    public DownloadFileResponse()
    {
    }

    public DownloadFileResponse(int fileLength, String filename, InputStream instream)
    {
      this.fileLength = fileLength;
      this.filename = filename;
      this.instream = instream;
    }

    public byte[] getData() {
      return this.data;
    }

    public void setData(byte[] data) {
      this.data = data;
    }

    public int getFileLength() {
      return this.fileLength;
    }

    public void setFileLength(int fileLength) {
      this.fileLength = fileLength;
    }

    public String getFilename() {
      return this.filename;
    }

    public void setFilename(String filename) {
      this.filename = filename;
    }

    public InputStream getInstream() {
      return this.instream;
    }

    public void setInstream(InputStream instream) {
      this.instream = instream;
    }
  }
}
