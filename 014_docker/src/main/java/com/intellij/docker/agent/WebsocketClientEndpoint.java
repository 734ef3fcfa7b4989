/*
 * Opens a text websocket to the given URI during construction and passes each complete incoming
 * message to handleMessage, which subclasses implement. The handshake carries an Origin header set
 * to the given origin URI. When an SSL context is supplied, it is passed through the endpoint
 * config's user properties. Outgoing text is sent asynchronously over the same session, and close
 * ends it.
 */
package com.intellij.docker.agent;

import com.intellij.remoteServer.agent.util.CloudAgentLogger;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

public abstract class WebsocketClientEndpoint extends Endpoint {
  private static final String ORIGIN_HEADER = "Origin";
  private final Session mySession;
  private final CloudAgentLogger myLogger;

  public WebsocketClientEndpoint(URI endpointURI, final URI originUri, SSLContext sslContext, CloudAgentLogger logger) 
    throws IOException, DeploymentException {
    myLogger = logger;
    final WebSocketContainer container = ContainerProvider.getWebSocketContainer();

    final ClientEndpointConfig.Builder configBuilder = ClientEndpointConfig.Builder.create();
    
    configBuilder.configurator(new ClientEndpointConfig.Configurator() {
      public void beforeRequest(Map<String, List<String>> headers) {
        // Replaces any Origin value in the request headers with this single URI.
        headers.put(ORIGIN_HEADER, Arrays.asList(originUri.toString()));
      }
    });
    
    final ClientEndpointConfig config = configBuilder.build();

    if (sslContext != null) {
      Map<String, Object> userProperties = config.getUserProperties();
      // Tomcat-specific user property carrying the client SSL context
      userProperties.put("org.apache.tomcat.websocket.SSL_CONTEXT", sslContext);
    }

    // Blocks until the handshake succeeds; on failure the constructor throws, so no instance
    // exists without a session.
    mySession = container.connectToServer(this, config, endpointURI);
  }
  
  public void close() throws IOException {
    mySession.close();
  }
  
  public void onOpen(Session session, EndpointConfig config) {
    // Only whole text messages are delivered; binary messages have no handler here.
    session.addMessageHandler(new MessageHandler.Whole<String>() {
      @Override
      public void onMessage(String message) {
        handleMessage(message);
      }
    });
  }

  @Override
  public void onError(Session session, Throwable throwable) {
    // Errors are only logged at debug level; the session is left as it is.
    myLogger.debug(throwable.toString());
  }

  protected abstract void handleMessage(String message);
  
  public void sendMessage(String outMessage) {
    // Does not wait for the send to finish before returning.
    mySession.getAsyncRemote().sendText(outMessage);
  }
}
