package com.fenbetia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class abstracts the means by which HTTP requests are sent and responses
 * are received. A prototype can be set, and clone will be called to generate
 * subsequent RESTClient instances.
 */
public abstract class RESTClient {
  // the default server url
  private static String serverUrl = "https://api.fenbetia.com/wps2";

  protected static final SkyhookLogger log = SkyhookLogger.getLogger(RESTClient.class);

  private static RESTClient prototype = null;
  
  /**
   * Shared with DefaultRESTClient, which registers it as the https scheme, so a socket
   * preconnected here can be reused by the first request.
   */
  protected static PreconnectingSocketFactory socketFactory  = new PreconnectingSocketFactory();

  /**
   * Starts pre-connecting a socket to the server in a background thread,
   * unless the server URL uses plain http.
   * 
   * @throws UnknownHostException if the host can't be determined
   * @throws IOException if an IO error occurs
   */
  public static synchronized void connectServer() throws UnknownHostException, IOException {
    URL url = new URL(serverUrl);
    // preconnect if using https
    if (!url.getProtocol().equals("http")) {
      socketFactory.preconnect(url);
    }
  }

  /**
   * Returns a RESTClient instance. If {@link #setPrototype(RESTClient)} hasn't
   * been called, it returns an instance of {@link DefaultRESTClient}.
   * Otherwise it returns the result of prototype.clone().
   * 
   * @return a RESTClient instance
   */
  public static synchronized RESTClient getRESTClient() {
    if (prototype == null) {
      return new DefaultRESTClient();
    }
    else {
      // A fresh clone per call keeps per-request state, such as the request that abort() cancels,
      // apart for each caller.
      return prototype.clone();
    }
  }

  /**
   * Gets the server URL
   * 
   * @return server URL
   */
  public static synchronized String getServerUrl() {
    return serverUrl;
  }

  /**
   * Checks whether the network mode of WPS is enabled or not. It is enabled if
   * the server URL is set
   * 
   * @return true if the server URL is set and not empty
   */
  public static synchronized boolean isNetworkModeEnabled() {
    return serverUrl != null && serverUrl.length() != 0;
  }

  /**
   * Sets the prototype object, used by getRESTClient to create new instances of
   * RESTClient.
   * 
   * @param prototype the prototype object, or null to clear the prototype
   */
  public static void setPrototype(RESTClient prototype) {
    RESTClient.prototype = prototype;
  }

  /**
   * Sets the server URL and then tries to establish a connection with the
   * server
   * 
   * @param s server URL
   */
  public static synchronized void setServerUrl(String s) {
    // The URL is stored even if preconnecting fails; an empty string fails URL parsing and
    // disables network mode.
    RESTClient.serverUrl = s;
    if (serverUrl != null) {
      try {
        connectServer();
      }
      catch (IOException e) {
        // Preconnect errors are only logged, because the real request opens its own connection
        // anyway.
        log.debug("error", e);
      }
    }
  }

  /**
   * Returns a clone of this.
   * 
   * @return clone of "this"
   */
  protected abstract RESTClient clone();

  /**
   * Aborts any ongoing HTTP request. Not supported by default.
   */
  public void abort() {
    throw new UnsupportedOperationException("abort() not supported");
  }

  /**
   * Performs a simple HTTP GET to the given URL and returns the resulting
   * response. The user is responsible for closing the response to release
   * resources.
   * 
   * @param url URL to contact
   * @return HTTP response
   * @throws IOException if an IO error occurs
   */
  protected abstract Response doGet(String url) throws IOException;

  /**
   * Performs a simple HTTP POST to the given URL and returns the resulting
   * response. The user is responsible for closing the response to release
   * resources.
   * 
   * @param url URL to contact
   * @return HTTP response
   * @throws IOException if an IO error occurs
   */
  protected abstract Response doPost(String url, String body) throws IOException;

  /**
   * Calls {@link #doGet(String)} with the given path appended to the server URL
   */
  public final Response get(String url) throws IOException {
    // The path is appended as is, with no separator added: "/location" gives ".../wps2/location".
    url = getServerUrl() + url;
    if (log.isDebugEnabled()) {
      log.debug("get(" + url + ")");
    }
    Response r = doGet(url);
    logResponse(r);
    return r;
  }

  /**
   * Calls {@link #doPost(String, String)} with the given path appended to the
   * server URL
   */
  public final Response post(String url, String query) throws IOException {
    url = getServerUrl() + url;
    if (log.isDebugEnabled()) {
      log.debug("post(" + url + "," + query + ")");
    }
    Response r = doPost(url, query);
    logResponse(r);
    return r;
  }

  /**
   * Runs only with debug logging on. It may swap r.content for a buffered copy, so callers must
   * read the body from r after this returns.
   */
  private void logResponse(Response r) throws IOException {
    if (log.isDebugEnabled()) {
      log.debug("response code:" + r.getStatusCode());
      InputStream content = r.getContent();
      if (content != null) {
        String type = r.getContentType();
        log.debug("response content type:" + type);

        if (type != null && type.startsWith("text/xml")) {
          // buffer for the response content, grown as needed
          byte[] cache = new byte[1024];
          // number of bytes read from the stream
          int size;

          // Markable streams skip buffering and are peeked in place.
          if (!content.markSupported()) {

            /*
             * Read the entire stream and replace content with a
             * ByteArrayInputStream wrapped around the same data. This enables
             * mark and reset on the stream so the data can be written to the
             * log file without otherwise affecting the consumption of the
             * stream
             */

            // keep reading until read returns no more bytes
            size = 0;
            while (true) {
              // Reads only into the free tail of the buffer, so earlier bytes are kept.
              int n = content.read(cache, size, cache.length - size);
              // -1 marks the end of the stream. A zero count also stops, which is why the buffer
              // grows before it is full.
              if (n <= 0) {
                break;
              }
              size += n;
              // Doubling at exactly full (1024, 2048, 4096...) keeps the next read length above
              // zero.
              if (cache.length == size) {
                // realloc cache
                byte[] newcache = new byte[2 * cache.length];
                System.arraycopy(cache, 0, newcache, 0, cache.length);
                cache = newcache;
              }
            }
            // make a ByteArrayInputStream for InputStream content
            r.content = new ByteArrayInputStream(cache, 0, size);
            content = r.content;
          }

          // mark the stream for reset, then read up to 1024 bytes and reset
          // back to the mark
          content.mark(1024);
          try {
            size = content.read(cache, 0, 1024);
            // read returns -1 on an empty body, and Math.max turns that into an empty string.
            log.debug("response content:" + new String(cache, 0, Math.max(size, 0)));
          }
          finally {
            // Reset in finally so the caller always starts reading the body at its first byte.
            content.reset();
          }
        }
      }
    }
  }

  public static final class HttpStatus {
    public static final int OK = 200;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
  }

  /**
   * Holds at most one background connect and one cached, already connected SSL socket at a time.
   */
  private static class PreconnectingSocketFactory implements LayeredSocketFactory {
    private static final class CachedSocket {
      Socket socket;
      /**
       * Set once createSocket has handed the cached socket out. The socket stays cached until
       * connectSocket receives it back and returns it.
       */
      boolean consumed;
      String host;
      int port;
    }
    private final SSLSocketFactory sslFactory;

    private Thread pendingThread;

    private CachedSocket cached;

    protected PreconnectingSocketFactory() {
      sslFactory = SSLSocketFactory.getSocketFactory();
    }

    /**
     * Joins outside the lock, because the connecting thread needs this lock to publish its result.
     */
    private void awaitPending() {
      Thread thread;
      synchronized (this) {
        if (pendingThread == null) {
          return;
        }

        thread = pendingThread;
      }

      boolean interrupted = false;
      boolean complete = false;

      do {
        try {
          log.debug("blocking on pending connection");
          thread.join();
          complete = true;
        }
        catch (InterruptedException e) {
          log.info("interrupted", e);
          // Interrupting the connect thread cuts the wait short. Joining is then retried until the
          // thread really ends.
          thread.interrupt();
          interrupted = true;
        }
      } while (!complete);

      try {
        if (interrupted) {
          // After an interrupt the cached socket may be incomplete, so it is closed and dropped.
          cleanup();
          // The caller's interrupt status is kept.
          Thread.currentThread().interrupt();
        }
        else {
          log.debug("completeConnection() successful");
        }
      }
      finally {
        synchronized (this) {
          pendingThread = null;
        }
      }
    }

    /**
     * Accepts null and swallows every close error, so cleanup cannot fail.
     */
    private static void closeCached(CachedSocket cached) {
      try {
        if (cached != null && cached.socket != null) {
          cached.socket.close();
        }
      }
      catch (Throwable t) {
        // do nothing
      }
    }

    private synchronized void cleanup() {
      log.debug("cleanup()");
      closeCached(cached);
      cached = null;
    }

    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
        HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
      // Waits for any preconnect to finish, so the cache check below sees its result.
      awaitPending();
      synchronized (this) {
        if (cached != null) {
          if (sock != null && sock != cached.socket) {
            log.debug("connectSocket(): sock parameter doesn't match cached socket");
          }
          else {
            // The cached socket is reused only for the same host and port with no local binding.
            // Clearing the cache hands it out once.
            if (localAddress == null && localPort == 0 && port == cached.port && host.equals(cached.host)) {
              log.debug("connectSocket(): returning cached connection");
              Socket ret = cached.socket;
              cached = null;
              return ret;
            }
            else {
              log.debug("connectSocket(): cached connection not for the right host or port");
              // A socket for another host or port is closed, not kept; a new one is connected
              // in place of a handed-out one.
              cleanup();
              sock = null;
            }
          }
        }
        log.debug("connectSocket(): returning new connected socket");
        return sslFactory.connectSocket(sock, host, port, localAddress, localPort, params);
      }
    }

    /**
     * Hands out the preconnected socket and marks it consumed. connectSocket then receives it back
     * and returns it connected.
     */
    public Socket createSocket() throws IOException {
      awaitPending();
      synchronized (this) {
        if (cached == null) {
          log.debug("createSocket(): no cached socket");
        }
        else if (cached.consumed) {
          log.debug("createSocket(): cached socket already consumed");
        }
        else if (cached.socket != null) {
          log.debug("createSocket(): returning cached connection");
          cached.consumed = true;
          return cached.socket;
        }

        log.debug("createSocket(): returning new socket");
        return sslFactory.createSocket();
      }
    }

    public synchronized Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
        UnknownHostException {
      log.debug("creating layered socket");
      return sslFactory.createSocket(socket, host, port, autoClose);
    }

    public boolean isSecure(Socket socket) throws IllegalArgumentException {
      return sslFactory.isSecure(socket);
    }

    public synchronized void preconnect(final URL url) {
      final String host = url.getHost();
      // getPort() is -1 when the URL has no port, so the scheme default is used (443 for https).
      final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();

      // An unused cached socket also blocks a new preconnect, even after the server URL changes.
      // connectSocket later drops it if the host differs.
      if (pendingThread != null || cached != null) {
        log.debug("preconnect already in progress");
        return;
      }

      Runnable r = new Runnable() {
        public void run() {
          CachedSocket socket = new CachedSocket();
          boolean failed = false;
          try {
            try {
              log.debug("pre-connecting socket to host " + host + " on port " + port);
              socket.host = host;
              socket.port = port;

              HttpParams params = new BasicHttpParams();
              // Only the connect phase gets the 15-second limit.
              HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
              socket.socket = sslFactory.connectSocket(null, host, port, null, 0, params);
              socket.consumed = false;

              log.debug("connected socket");
            }
            catch (Throwable t) {
              // Throwable is caught so the finally block always clears pendingThread, even on
              // errors.
              log.error("error getting sockets", t);
              closeCached(socket);
              failed = true;
            }
          }
          finally {
            // publish the connected socket, or nothing if connecting failed
            synchronized (PreconnectingSocketFactory.this) {
              // Publishing under the factory lock pairs with the reads in connectSocket and
              // createSocket.
              cached = failed ? null : socket;
              pendingThread = null;
            }
          }
        }
      };

      Thread thread = new Thread(r);
      thread.setPriority(Thread.NORM_PRIORITY + 1);
      thread.start();
      // Set after start(), but still inside this synchronized method. The thread cannot take the
      // lock and clear this field before it is assigned.
      pendingThread = thread;
    }
  }

}
