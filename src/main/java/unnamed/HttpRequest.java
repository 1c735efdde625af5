/*
 * Sends one HTTP request through the MIDP Connector and collects the reply in a Hashtable under
 * respCode, contType, data and any header listed in responseHeaderNames. Constructors upper-case
 * the method and put parameters in the GET query or a UTF-8 body; send splits the URL, optionally
 * routes it through a fixed gateway, sets headers, writes a POST body and follows 301 or 302
 * redirects by calling itself. run sends on a background thread and drops the result.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest
        implements Runnable
{
    /**
     * Shared by every request: each name listed is looked up in a successful response and copied
     * into the result when present.
     */
    public static String[] responseHeaderNames = null;
    private String url;
    private String method;
    private Hashtable headers;
    private byte[] body;

    public HttpRequest(String url, String method, byte[] body, Hashtable headers)
    {
        this.url = url;
        this.method = method.toUpperCase();
        this.body = body;
        this.headers = headers;
    }

    public HttpRequest(String url, String method, String params, Hashtable headers)
    {
        this.url = url;
        this.method = method.toUpperCase();

        if((params != null) && (!params.equals("")))
        {
            if("GET".equals(this.method))
            {
                if(url.indexOf("?") >= 0)
                {
                    this.url += "&" + params;
                }
                else
                {
                    this.url += "?" + params;
                }
            }
            else
            {
                try
                {
                    this.body = params.getBytes("UTF-8");
                }
                catch(Exception e)
                {
                    this.body = params.getBytes();
                }
            }
        }

        this.headers = headers;
    }

    public static Hashtable send(HttpRequest r, boolean proxy, String ref) throws Exception
    {
        HttpConnection httpConnection = null;

        InputStream is = null;

        Hashtable result = null;
        // Returns null without connecting when the request is null or its URL is blank.
        if(r == null) { return null; }
        if(ref == null)
        {
            ref = "";
        }

        String url = r.url;
        if((url == null) || ("".equals(url.trim()))) { return null; }
        String method = r.method;

        Hashtable headers = r.headers;
        byte[] body = r.body;
        try
        {
            String hostName = url;
            String hostPort = null;

            if(hostName.toLowerCase().startsWith("http://"))
            {
                hostName = hostName.substring(7);
            }

            int index = 0;
            String realUrl = null;
            if((index = hostName.indexOf('/')) > 0)
            {
                realUrl = hostName.substring(index);
                hostName = hostName.substring(0, index);
            }
            else
            {
                realUrl = "";
            }

            index = hostName.indexOf(":");
            if(index > -1)
            {
                hostPort = hostName.substring(index + 1);
                hostName = hostName.substring(0, index);
            }

            if(hostPort == null)
            {
                hostPort = "80";
            }

            if(proxy)
            {
                // Only the path is kept and sent to the gateway, while the real host and port
                // travel in the X-Online-Host header set below.
                url = "http://10.0.0.172:80" + realUrl;
            }

            if("POST".equals(method))
            {
                // Mode 3 is Connector.READ_WRITE so a POST body can be written; other methods use
                // READ (1), and timeouts are requested.
                httpConnection = (HttpConnection)Connector.open(url, 3, true);
            }
            else
            {
                httpConnection = (HttpConnection)Connector.open(url, 1, true);
            }
            httpConnection.setRequestMethod(method);

            httpConnection.setRequestProperty("Connection", "close");

            if(headers != null)
            {
                Enumeration e = headers.keys();
                String key = null;
                while(e.hasMoreElements())
                {
                    key = (String)e.nextElement();
                    httpConnection.setRequestProperty(key, (String)headers.get(key));
                }
            }

            if((ref != null) && (!"".equals(ref.trim())))
            {
                httpConnection.setRequestProperty("Referer", ref);
            }

            if(proxy)
            {
                httpConnection.setRequestProperty("X-Online-Host", hostName + ":" + hostPort);
            }

            // A body is sent only for POST, with Content-Length set from its byte count first.
            if(("POST".equals(method)) && (body != null))
            {
                httpConnection.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream os = null;
                os = httpConnection.openOutputStream();
                os.write(body);
                os.close();
            }

            int rc = httpConnection.getResponseCode();
            result = new Hashtable();

            result.put("respCode", new Integer(rc));
            String contentType = httpConnection.getHeaderField("Content-Type");
            if(contentType != null)
            {
                result.put("contType", contentType);
            }
            // Any other status yields a map with just respCode and, if present, contType.
            if((rc == 200) || (rc == 302) || (rc == 301))
            {
                // A redirect drops this map and re-sends to Location as a GET with the same
                // headers, no body, and this URL as Referer; a missing or blank Location throws.
                if((rc == 302) || (rc == 301))
                {
                    result = null;
                    String retUrl = null;
                    retUrl = httpConnection.getHeaderField("Location");
                    if((retUrl != null) && (!"".equals(retUrl.trim())))
                    {
                        HttpRequest req = new HttpRequest(retUrl, "GET", (byte[])null, r.headers);
                        Hashtable retHt = send(req, proxy, r.url);

                        return retHt;
                    }

                    throw new Exception("WapPay.sendHttpRequest() " + rc + " Jump==> conn.getRequestProperty(\"Location\") ==null ");
                }

                is = httpConnection.openInputStream();

                String contLenStr = httpConnection.getHeaderField("content-length");

                // A missing or non-numeric content-length leaves -1, so the body is read to end of
                // stream; a positive length caps the read, stopping early if the stream ends.
                int contentLength = -1;
                try
                {
                    contentLength = Integer.parseInt(contLenStr);
                }
                catch(Exception e) {}

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int res;
                if(contentLength > 0)
                {
                    int recvCount = 0;
                    while(recvCount < contentLength)
                    {
                        if((res = is.read()) < 0)
                        {
                            break;
                        }
                        recvCount++;
                        baos.write(res);
                    }

                }
                else
                {
                    while((res = is.read()) != -1)
                    {
                        baos.write((byte)res);
                    }
                }
                result.put("data", baos.toByteArray());

                // Failures while copying extra headers are ignored so the body already read is
                // still returned.
                try
                {
                    if((responseHeaderNames != null) && (responseHeaderNames.length > 0))
                    {
                        String va = null;
                        for(int i = 0; i < responseHeaderNames.length; i++)
                        {
                            if((va = httpConnection.getHeaderField(responseHeaderNames[i])) != null)
                            {
                                result.put(responseHeaderNames[i], va);
                            }
                        }
                    }
                }
                catch(Exception e) {}
                baos.close();
            }
            else
            {
                // Other status codes return only the response code and content type
                httpConnection.close();
            }
        }
        catch(SecurityException ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            throw new Exception("WapPay.sendHttpRequest() ==> url: " + r.url + " " + ex);
        }
        finally
        {
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(Exception ex) {}
            }
            if(httpConnection != null)
            {
                try
                {
                    httpConnection.close();
                }
                catch(Exception ex) {}
            }
        }
        return result;
    }

    /**
     * Sends without the gateway or a Referer; the result and any exception are discarded.
     */
    public final void run()
    {
        try
        {
            send(this, false, "");
        }
        catch(Exception e) {}
    }
}
