/*
 * Sends HTTP requests for the app. A static GET builds a throwaway client per call. POST goes
 * through one shared, pooled client that is created with the singleton instance. That client is
 * set up for HTTP/HTTPS, UTF-8, a 20 s connect timeout and, when the device is off Wi-Fi, the
 * system proxy. getInstance must run before post can be used, because only the private constructor
 * builds the shared client.
 */
package cn.ralvotor.adshelf.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class HttpHelper
{
    private static HttpHelper instance;
    private Context context;
    private HttpClient client;

    /**
     * Only the first caller's context is kept; later calls get the same instance and their context
     * is ignored.
     */
    public static HttpHelper getInstance( Context context )
    {
        if ( instance == null )
            instance = new HttpHelper( context );
        
        return instance;
    }

    /**
     * Does not use the shared client or proxy settings; returns "" for any non-200 status or for a
     * protocol or IO error, which is logged.
     */
    public static String get( String url )
    {
        String ret = "";
        HttpGet httpGet = new HttpGet( url );

        HttpClient httpClient = new DefaultHttpClient();

        try
        {
            HttpResponse httpResponse = httpClient.execute( httpGet );

            if ( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
                ret = EntityUtils.toString( httpResponse.getEntity() );
        }
        catch ( ClientProtocolException e )
        {
            Log.e( "AppShelf", e.getMessage() );
        }
        catch ( IOException e )
        {
            Log.e( "AppShelf", e.getMessage() );
        }
        // Closes the per-call client's connections, since this client is never reused.
        httpClient.getConnectionManager().shutdown();

        return ret;
    }

    /**
     * Returns the decoded body on 200, "fail" on any other status, and null when a 200 carries no
     * entity; IO errors are logged and rethrown to the caller.
     */
    public String post( String url, String data ) throws IOException
    {
    	String ret = null;
        HttpPost post = new HttpPost(url);
        try {
            // A null or empty payload sends a POST with no body.
            if (data != null && (!data.equalsIgnoreCase(""))) {
                StringEntity reqEntity = new StringEntity(data);
                post.setEntity(reqEntity);
            }

            // 发送请求，并得到相应对象
            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // 取得需要解析的结果
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // 取得结果的字符集
                    String charset = null;
                    final Header contentType = entity.getContentType();
                    if (contentType != null) {
                        final HeaderElement[] values = contentType.getElements();
                        if (values.length > 0) {
                            final NameValuePair param = values[0]
                                    .getParameterByName("charset");
                            if (param != null) {
                                charset = param.getValue();
                            }
                        }
                        // UTF-8 is chosen only when a Content-Type header exists without a
                        // charset; with no header at all, charset stays null and EntityUtils
                        // applies its own default.
                        if (charset == null) {
                            charset = HTTP.UTF_8;
                        }
                    }
                    // 用指定的字符集解析返回的数据
                    ret = EntityUtils.toString(entity, charset);
                }
            } else {
                // Release the connection:
                EntityUtils.consume(response.getEntity());
                ret = "fail";
            }
        } catch (ConnectTimeoutException e) {
            // ConnectTimeoutException is an IOException, so both branches log and rethrow the same
            // way.
            Log.e( "AppShelf", e.toString() );
            throw e;
        } catch (IOException e) {
            Log.e( "AppShelf", e.toString() );
            throw e;
        }

        return ret;
    }

    private HttpHelper( Context context )
    {
        this.context = context;

        final HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion( params, HttpVersion.HTTP_1_1 );
        HttpProtocolParams.setContentCharset( params, HTTP.UTF_8 );

        // Makes the client send headers first and wait for a 100 Continue reply before sending a
        // POST body.
        HttpProtocolParams.setUseExpectContinue( params, true );

        // This sets only how long connecting may take (20000 ms); no read timeout is set, so a
        // stalled response is not cut off by these params.
        HttpConnectionParams.setConnectionTimeout( params, 20000 );

        // 设置我们的HttpClient支持HTTP和HTTPS两种模式
        final SchemeRegistry schReg = new SchemeRegistry();
        schReg.register( new Scheme( "http", PlainSocketFactory
                .getSocketFactory(), 80 ) );
        schReg.register( new Scheme( "https", SSLSocketFactory
                .getSocketFactory(), 443 ) );

        // 使用线程安全的连接管理来创建HttpClient
        final ClientConnectionManager connMgr = new ThreadSafeClientConnManager(
                params, schReg );
        // The thread-safe manager lets several threads share this one client.
        client = new DefaultHttpClient( connMgr, params );

        final ConnectivityManager connectivityManager = (ConnectivityManager) this.context
                .getSystemService( Context.CONNECTIVITY_SERVICE );
        final NetworkInfo networkInfo = connectivityManager
                .getActiveNetworkInfo();
        // Use the system proxy on any active network other than Wi-Fi
        if ( networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI ) 
        {
            final String proxyHost = Proxy.getDefaultHost();
            final int port = Proxy.getDefaultPort();
            // A null host means no system proxy is configured, and the client then connects
            // directly.
            if ( proxyHost != null ) 
            {
                Log.i( "AppShelf", proxyHost + ":" + port );
                HttpHost proxy = new HttpHost( proxyHost, port );
                client.getParams().setParameter( ConnRoutePNames.DEFAULT_PROXY, proxy );
            }
        }
    }

}
