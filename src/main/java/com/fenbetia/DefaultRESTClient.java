/*
 * Sends HTTP GET and POST requests through one shared Apache HttpClient, built once in a static
 * block with 15-second connect and read timeouts. Its https sockets come from the inherited
 * pre-connecting socket factory. Each call stores its request in currentRequest under the instance
 * lock, so abort() from another thread can cancel it. Responses are wrapped so the Response base
 * class receives the status, content stream, length and type, and closing the wrapper consumes the
 * entity.
 */
package com.fenbetia;

import com.fenbetia.wps.WPS;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This is the default REST client implementation
 */
final class DefaultRESTClient extends RESTClient {

  private static final DefaultHttpClient httpClient;
  static {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
    HttpConnectionParams.setSoTimeout(params, 15 * 1000);

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    // https goes through socketFactory, so a socket already opened by connectServer can be handed
    // to a later https request instead of a new connection being opened.
    schemeRegistry.register(new Scheme("https", socketFactory, 443));
    // The thread-safe manager lets the single static client serve DefaultRESTClient instances on
    // several threads at once.
    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
    httpClient = new DefaultHttpClient(cm, params);
  }

  private HttpUriRequest currentRequest = null;

  @Override
  protected RESTClient clone() {
    // A fresh instance shares the static client but has its own currentRequest, so aborting one
    // client never cancels another's request.
    return new DefaultRESTClient();
  }

  @Override
  public void abort() {
    // The lock pairs with the assignments in doGet and doPost, so abort sees the latest request;
    // before any request it does nothing.
    synchronized (this) {
      if (currentRequest != null) {
        currentRequest.abort();
      }
    }
  }

  @Override
  public Response doGet(String url) throws IOException {
    // Thread.interrupted clears the flag as it checks it, so a pending interrupt fails the call
    // before any network work.
    if (Thread.interrupted()) throw new InterruptedIOException("had pending interrupt");
    HttpGet request = new HttpGet(url);
    request.setHeader("User-Agent", "WPS API (" + WPS.getVersion() + ")");
    synchronized (this) {
      // The request is published before execute so that abort can cancel it while execute is still
      // blocking.
      currentRequest = request;
    }
    Ticks start = Ticks.getInstance();
    HttpResponse response = httpClient.execute(request);
    if (log.isDebugEnabled()) log.debug("request took " + start.getElapsed() + "ms");
    return new HttpResponseWrapper(response);
  }

  @Override
  public Response doPost(String url, String body) throws IOException {
    if (Thread.interrupted()) throw new InterruptedIOException("had pending interrupt");
    HttpPost request = new HttpPost(url);
    request.setEntity(new StringEntity(body));
    request.setHeader("User-Agent", "WPS API (" + WPS.getVersion() + ")");
    request.setHeader("Content-Type", "text/xml");
    synchronized (this) {
      currentRequest = request;
    }
    Ticks start = Ticks.getInstance();
    HttpResponse response = httpClient.execute(request);
    if (log.isDebugEnabled()) log.debug("request took " + start.getElapsed() + "ms");
    return new HttpResponseWrapper(response);
  }

  private static final class HttpResponseWrapper extends Response {
    HttpEntity entity;

    HttpResponseWrapper(HttpResponse response) throws IOException {
      this.statusCode = response.getStatusLine().getStatusCode();
      this.entity = response.getEntity();
      // When the response has no entity, content, length and type are left unset.
      if (this.entity != null) {
        content = entity.getContent();
        contentLength = entity.getContentLength();
        if (entity.getContentType() != null) {
          contentType = entity.getContentType().getValue();
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
      super.close();
      if (entity != null) {
        entity.consumeContent();
      }
    }
  }

}
