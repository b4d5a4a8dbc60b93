package com.belrito.android.xsilibrary.http;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.parser.XsiParser;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.CookieHandler;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/******************************************************************************
 * 
 * This object serves as a data retriever over HTTP.
 * 
 *****************************************************************************/
public class HttpRetriever {

    private static final MediaType MEDIA_TYPE_XML = MediaType
            .parse("application/xml; charset=UTF-8");

    protected static final int HTTP_SOCKET_TIMEOUT_SECONDS = 20;
    protected static final int HTTP_CONNECTION_TIMEOUT_SECONDS = 15;

    /**
     * Maximum number of redirects to allow.
     */
    private static final int MAX_REDIRECTS = 3;

    enum HttpMethod {
        GET, PUT, POST, DELETE
    };

    private boolean allowAllHttpsCertificates;
    private XsiListener listener;
    private String userAgent;
    private final OkHttpClient client;

    private final String TAG = getClass().getSimpleName();

    private RedirectInterceptor mRedirectInterceptor;

    public HttpRetriever(String userAgent, boolean allowAllCerts,
            final XsiListener listener) {
        this.userAgent = userAgent;
        this.allowAllHttpsCertificates = allowAllCerts;
        this.listener = listener;
        this.client = new OkHttpClient();

        // Connect waits up to 15 seconds. Read and write each wait up to 20 seconds per operation,
        // not per request.
        client.setConnectTimeout(HTTP_CONNECTION_TIMEOUT_SECONDS,
                TimeUnit.SECONDS);
        client.setReadTimeout(HTTP_SOCKET_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setWriteTimeout(HTTP_SOCKET_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        
        //Disable OkHttp redirection, we'll use our own implementation
        client.setFollowRedirects(false);
        
        // Uses the process-wide default cookie handler as it is at construction time.
        client.setCookieHandler(CookieHandler.getDefault());
        StoreCookiesIntercepter storeCookiesIntercepter = new StoreCookiesIntercepter();
        mRedirectInterceptor = new RedirectInterceptor();

        // Interceptors run in list order: AddCookiesIntercepter, which holds the same
        // StoreCookiesIntercepter instance, then that instance, then the redirect interceptor.
        client.interceptors().add(new AddCookiesIntercepter(storeCookiesIntercepter));
        client.interceptors().add(storeCookiesIntercepter);
        client.interceptors().add(mRedirectInterceptor);
        
        if (allowAllHttpsCertificates) {
            initAllowAllHttpsCertificatesClient();
        }
    }

    /**
     * contains uses equals, so the same interceptor is never added twice. New interceptors are
     * appended after the built-in ones.
     */
    public void addHttpInterceptor(Interceptor httpInterceptor) {
        if (client != null && client.interceptors() != null &&
                !client.interceptors().contains(httpInterceptor)) {
            client.interceptors().add(httpInterceptor);
        }
    }

    public void removeHttpInterceptor(Interceptor httpInterceptor) {
        if (client != null && client.interceptors() != null &&
                client.interceptors().contains(httpInterceptor)) {
            client.interceptors().remove(httpInterceptor);
        }
    }



    // Configures the HTTPS client so that it allows all certificates.
    private void initAllowAllHttpsCertificatesClient(){
        final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager(){
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

            @Override
            public X509Certificate[] getAcceptedIssuers() {

                return null;
            }
        }};

        try
        {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            client.setSslSocketFactory(sslSocketFactory);
            client.setHostnameVerifier(new HostnameVerifier()
            {
                @Override
                public boolean verify(String hostname, SSLSession session)
                {
                    return true;
                }
            });
        }
        catch (KeyManagementException e){
            Log.e(TAG, "", e);
        }
        catch (NoSuchAlgorithmException e){
            Log.e(TAG, "", e);
        }
    }

    /**
     * Setting up a connection to the URL using the provided credentials. The
     * URL will be used for a GET request.
     * 
     * @param url
     *            the url to request data from
     * @param username
     *            the username credential
     * @param password
     *            the password credential
     * @param bwProtocolVersion
     *            the protocol version to set in the HTTP request.
     * @return a Reader for the response if successful
     * @throws HttpXsiException
     *             Thrown for errors when running the request.
     * @throws XsiRequestException
     *             Thrown for XSI error responses.
     */
    public Reader get(String url, String username, String password, String bwProtocolVersion)
            throws HttpXsiException, XsiRequestException {
        Log.d(TAG, url);
        Request request = prepareRequest(HttpMethod.GET, url, username, password, null, bwProtocolVersion);
        return executeRequest(request);
    }

    
    
    /**
     * Setting up a connection to the URL using DigestAuthentication.
     * 
     * @param url
     *            the url to request data from
     * @param username
     *            the username credential
     * @param password
     *            the password credential
     * @return a Reader for the response if successful
     * @throws HttpXsiException
     *             Thrown for errors when running the request.
     * @throws XsiRequestException
     *             Thrown for XSI error responses.
     */
    public Reader getConfigAsHttpEntity(String url, String username, String password)
            throws HttpXsiException, XsiRequestException {
        Request request;
        Reader reader;        
    
        // No Authorization header is added here. Credentials are supplied by the authenticator
        // only in answer to the server's challenge. The authenticator is cleared again after
        // executeRequest returns.
        client.setAuthenticator(new DigestAuthenticator(username, password));
        
        Request.Builder builder = new Request.Builder();
        builder.url(url).header("User-Agent", userAgent).get();
        
        
        // Same restore as in prepareRequest, since this path does not go through it.
        if (!client.interceptors().contains(mRedirectInterceptor)) {
            client.interceptors().add(mRedirectInterceptor);
        }
        
        request = builder.build();
        reader = executeRequest(request);

        //Set Authenticator to null as we no longer need reconfiguration of credentials for digest authentication!
        client.setAuthenticator(null);
        
        return reader;
    }

    /**
     * Setting up a connection to the URL using the provided credentials. The
     * URL will be used for a DELETE request.
     * 
     * @param url
     *            the url to request a delete from
     * @param username
     *            the username credential
     * @param password
     *            the password credential
     * @param bwProtocolVersion
     *            the protocol version to set in the HTTP request.
     * @return true if deleted successfully or false otherwise.
     * @throws HttpXsiException
     *             Thrown for errors when running the request.
     * @throws XsiRequestException
     *             Thrown for XSI error responses.
     */
    public boolean delete(String url, String username, String password, String bwProtocolVersion)
            throws HttpXsiException, XsiRequestException {
        Log.d(TAG, url);
        
        Request request = prepareRequest(HttpMethod.DELETE, url, username, password, null, bwProtocolVersion);

        // Error status codes throw through handleHttpErrorCode. Only other failures, such as I/O
        // errors, are logged and give false.
        boolean success = false;
        try {
            final Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                handleHttpErrorCode(response);
            } else {
                success = true;
            }
        } catch (HttpXsiException httpEx) {
            throw httpEx;
        } catch (XsiRequestException requestEx) {
            throw requestEx;
        } catch (Exception e) {
            Log.e(Log.getTagClient(this.getClass()), "", e);
        }
        return success;
    }

    /**
     * Setting up a connection to the URL using the provided credentials. The
     * URL will be used for a PUT request. The body of the PUT will be the
     * content string.
     * 
     * @param url
     *            the url to PUT to
     * @param username
     *            the username credential
     * @param password
     *            the password credential
     * @param content
     *            the string to put
     * @param bwProtocolVersion
     *            the protocol version to set in the HTTP request.
     * @return a Reader for the response if successful
     * @throws HttpXsiException
     *             Thrown for errors when running the request.
     * @throws XsiRequestException
     *             Thrown for XSI error responses.
     */
    public Reader put(String url, String username, String password,
            String content, String bwProtocolVersion) throws HttpXsiException, XsiRequestException {
        Log.d(TAG, url);
        
        Request request = prepareRequest(HttpMethod.PUT, url, username, password, content, bwProtocolVersion);
        
        return executeRequest(request);
    }

    /**
     * Setting up a connection to the URL using the provided credentials. The
     * URL will be used for a POST request. The body of the POST will be the
     * content string.
     * 
     * @param url
     *            the url to POST to
     * @param username
     *            the username credential
     * @param password
     *            the password credential
     * @param content
     *            the string to post
     * @param bwProtocolVersion
     *            the protocol version to set in the HTTP request.
     * @return a Reader for the response if successful
     * @throws HttpXsiException
     *             Thrown for errors when running the request.
     * @throws XsiRequestException
     *             Thrown for XSI error responses.
     */
    public Reader post(String url, String username, String password,
            String content, String bwProtocolVersion) throws HttpXsiException, XsiRequestException {
        Log.d(TAG, url);
        
        Request request = prepareRequest(HttpMethod.POST, url, username, password, content, bwProtocolVersion);

        return executeRequest(request);
    }

    /**
     * Setting up a connection to the URL using the provided credentials. The
     * URL will be used for a POST request. The body of the POST will be the
     * content string. The function returns the Location header of a
     * successful response, or null otherwise.
     *
     * @param url
     *            the url to POST to
     * @param username
     *            the username credential
     * @param password
     *            the password credential
     * @param content
     *            the string to post
     * @param bwProtocolVersion
     *            the protocol version to set in the HTTP request.
     * @return the Location header of the created room if successful
     * @throws HttpXsiException
     *             Thrown for errors when running the request.
     * @throws XsiRequestException
     *             Thrown for XSI error responses.
     */
    public String postUVSRoom(String url, String username, String password,
            String content, String bwProtocolVersion) throws HttpXsiException, XsiRequestException {
        Log.d(TAG, url);

        Request request = prepareRequest(HttpMethod.POST, url, username, password, content, bwProtocolVersion);

        return handleUVSPostRequest(request);
    }

    /**
     * Prepare the HTTP request with the given HTTP method and all required headers.
     *
     * @param method HTTP request method
     * @param url URL to send the request to
     * @param username Username to use in authorization
     * @param password Password to use in authorization
     * @param requestString Content for the request
     * @param bwProtocolVersion BroadWorks protocol version to set in the BroadWorks protocol
     *                          version header.
     *
     * @return The prepared HTTP request.
     */
    private Request prepareRequest(
            final HttpMethod method,
            final String url,
            final String username,
            final String password,
            final String requestString,
            final String bwProtocolVersion) {
        Request.Builder builder;

        // Basic credentials are sent up front on every request, not in answer to a challenge.
        String credential = Credentials.basic(username, password);

        builder = new Request.Builder();
        builder.url(url)
                .header("Authorization", credential)
                .header("User-Agent", userAgent);

        // Without a version the header is left out entirely rather than sent empty.
        if (bwProtocolVersion != null) {
            builder.header("X-BroadWorks-Protocol-Version", bwProtocolVersion);
        }

        // Set the correct handler depending on the Http method used as well as extra headers
        if (HttpMethod.GET == method) {
            builder.get();
        } else if (HttpMethod.DELETE == method) {
            builder.delete();
        } else if (HttpMethod.POST == method) {
            // A null content still yields an empty XML body, so POST always carries a request
            // body.
            String content = requestString == null ? "" : requestString;
            builder.header("Content-type", "application/xml; charset=UTF-8");
            builder.post(RequestBody.create(MEDIA_TYPE_XML, content));
        } else if (HttpMethod.PUT == method) {
            // Same as POST: a null content becomes an empty XML body.
            String content = requestString == null ? "" : requestString;
            builder.header("Content-type", "application/xml; charset=UTF-8");
            builder.put(RequestBody.create(MEDIA_TYPE_XML, content));
        }

        // RedirectInterceptor removes itself while following a redirect. If that follow-up call
        // threw, it would stay removed, so it is put back before each request is built.
        if (!client.interceptors().contains(mRedirectInterceptor)) {
            client.interceptors().add(mRedirectInterceptor);
        }

        return builder.build();
    }

    /**
     * Executes the HTTP request and extract the returned content.
     *
     * @param request Request to execute.
     * @return Response received. An Reader of the content.
     */
    private Reader executeRequest(final Request request) throws HttpXsiException, XsiRequestException {
        // Stays null when the call fails with an exception other than the two XSI types, or when
        // handleHttpErrorCode returns without throwing.
        Reader reader = null;
        try {
            final Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                handleHttpErrorCode(response);
            } else {
                // The body is left open for the caller to read and close.
                reader = response.body().charStream();
            }
        } catch (HttpXsiException httpEx) {
            throw httpEx;
        } catch (XsiRequestException requestEx) {
            throw requestEx;
        } catch (Exception e) {
            Log.e(Log.getTagClient(this.getClass()), "", e);
        }
        return reader;
    }

    /**
     * Executes a request and extracts the returned content. There is no attempt to parse the
     * response. If the HTTP response is not an error this returns the value of the Location
     * header, which is null when absent.
     *
     * @param request Request to execute.
     *
     * @return The value of the HTTP Location response header, or null.
     */
    private String handleUVSPostRequest(final Request request) throws HttpXsiException, XsiRequestException {
        String locationHeader = null;
        try {
            final Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                handleHttpErrorCode(response);
            } else {
                // header returns null when the response has no Location header.
                locationHeader = response.header("Location");
            }
        } catch (HttpXsiException httpEx) {
            throw httpEx;
        } catch (XsiRequestException requestEx) {
            throw requestEx;
        } catch (Exception e) {
            Log.e(Log.getTagClient(this.getClass()), "", e);
        }
        return locationHeader;
    }

    /**
     * Handle the received error HTTP response code from the BroadWorks server.
     *
     * @param response Response to read the BroadWorks error code from.
     *
     * @throws HttpXsiException if receiving 401, or if the response body could not be
     *                          checked as an XSI response.
     * @throws XsiRequestException if receiving a BroadWorks XSI error response matching the
     *                             XsiRequestException type.
     */
    private void handleHttpErrorCode(final Response response)
            throws HttpXsiException, XsiRequestException {
        // The body is consumed and closed here, so it must be captured before any parsing.
        final String responseString = getResponseAsStringAndClose(response);
        final int statusCode = response.code();
        final String responseMessage = response.message();

        Log.e(TAG, statusCode + " " + responseMessage);

        // The listener is told before the exception is thrown, so it is notified even if the
        // caller catches UnauthorizedXsiException.
        if (401 == statusCode) {
            reportUnauthorized();
            throw new UnauthorizedXsiException();
        }

        // Attempt to parse the response body in order to potentially get more details
        try {
            // If reading the body failed, responseString is null. The resulting exception is
            // turned into HttpXsiException like any other parse failure.
            final Reader myReader = new InputStreamReader(
                    new ByteArrayInputStream(
                            responseString.getBytes()));
            final XsiParser parser = new XsiParser();
            // If the parser accepts the body without throwing, this method returns normally and
            // the caller keeps its null or false result.
            parser.checkXsiResponse(myReader);
        } catch (XsiRequestException requestEx) {
            throw requestEx;
        } catch (Exception e) {
            throw new HttpXsiException(statusCode, response.message());
        }
    }

    /**
     * Reads the response body into a string and close the stream.
     *
     * @param response Response to get the body from.
     *
     * @return The response body as a string, or null if reading failed.
     */
    private String getResponseAsStringAndClose(final Response response) {
        Reader isReader = null;
        try {
            isReader = response.body().charStream();
            final char[] buffer = new char[1024];
            final StringBuilder out = new StringBuilder();
            // read returns -1 at end of stream, which ends the loop. The body is copied in chunks
            // of up to 1024 chars.
            for (int numRead; (numRead = isReader.read(buffer, 0, buffer.length)) > 0;) {
                out.append(buffer, 0, numRead);
            }
            return out.toString();
        } catch (IOException e) {
            return null;
        } finally {
            if (isReader != null) {
                try {
                    isReader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            // The body is closed even when charStream was never obtained or threw.
            try {
                response.body().close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Report to the listener that it appears the user access credentials has been revoked.
     */
    synchronized private void reportUnauthorized() {
        // Synchronized on this instance, so concurrent 401 responses notify the listener one at a
        // time.
        if (listener != null) {
            listener.onAuthenticationFailed();
        }
    }

    /**
     * HttpUrl.parse returns null for strings that are not absolute http or https URLs, so those
     * give false.
     */
    public static boolean isValidURL(String path) {
        return HttpUrl.parse(path) != null;
    }

    private class RedirectInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            Response response = chain.proceed(request);
            if (response.isRedirect()) {
                Response previousResponse = response;
                // At most three follow-up calls are made. For a chain of four redirects, the
                // fourth redirect response is returned as is, and since it is not successful the
                // caller treats it as an error.
                int redirectAttemptsLeft = MAX_REDIRECTS;
                while (redirectAttemptsLeft-- > 0 && previousResponse.isRedirect()) {
                    Request.Builder builder = request.newBuilder();
                    // newBuilder keeps the method, headers (including Authorization) and body;
                    // only the URL changes to the Location value.
                    request = builder.url(previousResponse.header("Location")).build();
                    // Removed from the shared client before the nested call so that call does not
                    // re-enter this interceptor. Its redirect responses come back to this loop
                    // instead of recursing.
                    client.interceptors().remove(this);
                    //Execute the redirect without this interceptor
                    previousResponse = client.newCall(request).execute();
                    //Re-add this interceptor again so we can intercept redirects
                    if (!client.interceptors().contains(this)) {
                        // Re-adding appends at the end of the list. After a redirect, this
                        // interceptor therefore runs after any interceptor added later through
                        // addHttpInterceptor.
                        client.interceptors().add(this);
                    }

                    //Stop once a non-redirect response arrives
                    if (!previousResponse.isRedirect()) {
                        break;
                    }
                }
                response = previousResponse;
            }

            return response;
        }
    }
}
