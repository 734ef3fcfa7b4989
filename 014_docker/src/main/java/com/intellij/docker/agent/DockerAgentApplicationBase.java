/*
 * Implements the Docker application operations on a docker-java client taken from a
 * DockerAgentContext, and leaves getContainerId and getImageId to subclasses. Each public
 * operation runs its client calls inside an ApiTaskBase built with the context's error handler and
 * calls perform on it. Start and stop go through StateChangeTaskBase to give NotModifiedException
 * a readable message. Logs and the attached console are registered as LogPipes with the context's
 * log manager. The attach pipe bridges a console and the daemon's attach WebSocket through two
 * pairs of piped streams.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.NotModifiedException;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.LogContainerCmd;
import com.github.dockerjava.api.command.StartContainerCmd;
import com.github.dockerjava.api.command.TopContainerResponse;
import com.github.dockerjava.core.DockerClientConfig;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.log.LogListener;
import com.intellij.remoteServer.agent.util.log.LogPipe;
import com.intellij.remoteServer.agent.util.log.LogPipeProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.websocket.DeploymentException;

public abstract class DockerAgentApplicationBase implements DockerAgentApplication {
  private final DockerAgentContext myContext;

  public DockerAgentApplicationBase(DockerAgentContext context) {
    myContext = context;
  }

  protected DockerClient getClient() {
    return myContext.getClient();
  }

  protected CloudAgentErrorHandler getErrorHandler() {
    return myContext.getErrorHandler();
  }

  @Override
  public void startContainer() {
    // Starting an already running container makes the daemon answer "not modified";
    // StateChangeTaskBase turns that into a readable message.
    new StateChangeTaskBase(getErrorHandler()) {
      @Override
      protected void doPerformStateChange() throws IOException, ApiTaskException {
        getClient().startContainerCmd(getContainerId()).exec();
      }
    }.perform();
  }

  @Override
  public void stopContainer() {
    new StateChangeTaskBase(getErrorHandler()) {
      @Override
      protected void doPerformStateChange() throws IOException, ApiTaskException {
        getClient().stopContainerCmd(getContainerId()).exec();
      }
    }.perform();
  }

  @Override
  public void deleteContainer() {
    new ApiTaskBase(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        // withForce lets the daemon remove the container even while it is running.
        getClient().removeContainerCmd(getContainerId()).withForce().exec();
        return null;
      }
    }.perform();
  }

  @Override
  public void deleteImage() {
    new ApiTaskBase(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        getClient().removeImageCmd(getImageId()).exec();
        return null;
      }
    }.perform();
  }

  @Override
  public String createContainer() {
    return new ApiTaskBase<String>(getErrorHandler()) {
      @Override
      protected String doPerform() throws IOException, ApiTaskException {
        // Creates the container from getImageId with default settings, then starts it using the id
        // from the response. getContainerId is not used or updated here, so the caller must keep
        // the returned id.
        CreateContainerCmd createContainerCmd = getClient().createContainerCmd(getImageId());
        CreateContainerResponse createContainerResponse = createContainerCmd.exec();

        String containerId = createContainerResponse.getId();

        StartContainerCmd startContainerCmd = getClient().startContainerCmd(containerId);
        startContainerCmd.exec();
        return containerId;
      }
    }.perform();
  }

  public String getWebUrl() {
    // Docker applications provide no web URL, so any caller gets UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public void showLog(CloudAgentLoggingHandler loggingHandler) {
    new ApiTaskBase<Object>(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        doShowLog(loggingHandler);
        return null;
      }
    }.perform();
  }

  /**
   * Building DockerLogPipe here already runs the follow-mode log command. The provider then
   * returns that same pipe for whatever deployment name the log manager passes.
   */
  protected void doShowLog(CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
    DockerLogPipe logPipe = new DockerLogPipe(loggingHandler);
    myContext.getLogManager().
      startListeningLog(getContainerId(), new LogPipeProvider() {
        @Override
        public List<? extends LogPipe> createLogPipes(String deploymentName) {
          return Collections.singletonList(logPipe);
        }
      });
  }

  @Override
  public void inspect(final CloudAgentLoggingHandler loggingHandler) {
    new ApiTaskBase(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        LogListener logListener = loggingHandler.getOrCreateEmptyLogListener(INSPECT_LOG_NAME);
        InspectContainerResponse response = getClient().inspectContainerCmd(getContainerId()).exec();

        // A fresh ObjectMapper pretty-prints the whole inspect response, and the result is logged
        // as one multi-line string in a single lineLogged call.
        ObjectMapper objectMapper = new ObjectMapper();
        String responseString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(response);
        logListener.lineLogged(responseString);
        return null;
      }
    }.perform();
  }

  @Override
  public void showProcesses(final CloudAgentLoggingHandler loggingHandler) {
    new ApiTaskBase(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        LogListener logListener = loggingHandler.getOrCreateEmptyLogListener(PROCESSES_LIST_LOG_NAME);
        TopContainerResponse response = getClient().topContainerCmd(getContainerId()).exec();

        // Same approach as inspect: the top response is serialized in one piece rather than one
        // line per process.
        ObjectMapper objectMapper = new ObjectMapper();
        String responseString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(response);
        logListener.lineLogged(responseString);
        return null;
      }
    }.perform();
  }

  @Override
  public void attach(final CloudAgentLoggingHandler loggingHandler) {
    new ApiTaskBase<Object>(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        doAttach(loggingHandler);
        return null;
      }
    }.perform();
  }

  protected void doAttach(CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
    // The pipe constructor builds the WebSocket endpoint, so URI, WebSocket deployment and SSL
    // failures surface here as ApiTaskException before anything is registered.
    final DocketAttachPipe attachPipe = new DocketAttachPipe(loggingHandler);
    myContext.getLogManager().
      startListeningLog(getContainerId() + " attach", new LogPipeProvider() {
        @Override
        public List<? extends LogPipe> createLogPipes(String deploymentName) {
          return Collections.singletonList(attachPipe);
        }
      });
    LogListener logListener = attachPipe.getLogListener();
    // Goes through myConsole, which appends a newline, so the marker shows as its own line.
    logListener.lineLogged("Attached...");
  }

  /**
   * Rethrows NotModifiedException with a fallback text when the daemon supplied a null message,
   * and keeps the original exception as the cause.
   */
  private static abstract class StateChangeTaskBase extends ApiTaskBase {
    public StateChangeTaskBase(CloudAgentErrorHandler errorHandler) {
      super(errorHandler);
    }

    @Override
    protected Object doPerform() throws IOException, ApiTaskException {
      try {
        doPerformStateChange();
        return null;
      }
      catch (NotModifiedException e) {
        String message = e.getMessage();
        throw new NotModifiedException(message == null ? "Possibly, container is in the target state already" : message, e);
      }
    }

    protected abstract void doPerformStateChange() throws IOException, ApiTaskException;
  }

  /**
   * Runs the log command in its constructor and returns that stream from createInputStream,
   * ignoring the id argument.
   */
  private class DockerLogPipe extends LogPipe {
    private final InputStream myInputStream;

    public DockerLogPipe(CloudAgentLoggingHandler loggingHandler) {
      super(getContainerId(), LOG_PIPE_NAME, myContext.getLogger(), loggingHandler);
      // Follow mode keeps the stream open for new output. Both stdout and stderr are requested,
      // and each line carries a timestamp.
      final LogContainerCmd logContainerCmd = getClient().logContainerCmd(getContainerId()).withFollowStream(true).
        withStdErr(true).withStdOut(true).withTimestamps(true);
      myInputStream = logContainerCmd.exec();
    }

    @Override
    protected InputStream createInputStream(String containerId) {
      return myInputStream;
    }
  }

  /**
   * Bridges a console to the container's attach WebSocket. Messages received from the socket are
   * written into myWriterOfInput and come out of myInputStream, which the base LogPipe reads.
   * Whatever the console writes into its output stream comes out of myReaderOfOutput, and the
   * thread started in open sends it over the socket.
   */
  public class DocketAttachPipe extends LogPipe {

    private final PipedInputStream myInputStream = new PipedInputStream();
    private final BufferedWriter myWriterOfInput;
    private final BufferedReader myReaderOfOutput;
    private final WebsocketClientEndpoint myWebsocketClientEndpoint;
    private final LogListener myConsole;

    public DocketAttachPipe(CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
      super(getContainerId(), null, myContext.getLogger(), loggingHandler);
      // Java piped streams need their reader and writer on different threads. Here the writer is
      // the WebSocket message handler, and the reader is whatever the base LogPipe reads with.
      final PipedOutputStream reverseOFInputStream = new PipedOutputStream(myInputStream);
      myWriterOfInput = new BufferedWriter(new OutputStreamWriter(reverseOFInputStream));

      PipedOutputStream outputStream = new PipedOutputStream();
      // The second pair runs the other way: the console writes into outputStream, and the thread
      // started in open reads from reverseOFOutputStream.
      PipedInputStream reverseOFOutputStream = new PipedInputStream(outputStream);
      myReaderOfOutput = new BufferedReader(new InputStreamReader(reverseOFOutputStream));

      try {
        DockerClientConfig clientConfig = myContext.getClientConfig();
        URI clientUri = clientConfig.getUri();
        String webSocketScheme = "https".equals(clientUri.getScheme()) ? "wss" : "ws";
        String webSocketPath = "/containers/" + DockerIdUtil.shortedId(getContainerId()) + "/attach/ws";
        URI webSocketUri = new URI(webSocketScheme, null, clientUri.getHost(), clientUri.getPort(), webSocketPath,
                                   "logs=0&stream=1&stdin=1&stdout=1&stderr=1", null);
        SSLContext sslContext = clientConfig.getSslConfig().getSSLContext();
        myWebsocketClientEndpoint = new WebsocketClientEndpoint(webSocketUri, clientUri, sslContext, myContext.getLogger()) {
          @Override
          protected void handleMessage(String inMessage) {
            try {
              myWriterOfInput.write(inMessage);
              myWriterOfInput.flush();
            }
            catch (IOException e) {
              myContext.getLogger().debugEx(e);
            }
          }
        };
      }
      catch (URISyntaxException e) {
        // Each checked failure is wrapped in ApiTaskException, which ApiTask reports through
        // onError using the exception's message.
        throw new ApiTaskException(e);
      }
      catch (DeploymentException e) {
        throw new ApiTaskException(e);
      }
      catch (GeneralSecurityException e) {
        throw new ApiTaskException(e);
      }
      final LogListener console = loggingHandler.createConsole(ATTACH_PIPE_NAME, outputStream);
      // Wraps the console so each line logged through getLogListener gets a trailing newline.
      myConsole = new LogListener() {
        @Override
        public void lineLogged(String line) {
          console.lineLogged(line + "\n");
        }
      };
    }

    @Override
    public void open() {
      // Forwards console output to the WebSocket line by line and adds back the newline that
      // readLine strips. The loop stops when the pipe is closed, the stream ends, or a read fails.
      new Thread() {
        @Override
        public void run() {
          try {
            while (!isClosed()) {
              final String line = myReaderOfOutput.readLine();
              if (line == null) break;
              myWebsocketClientEndpoint.sendMessage(line + "\n");
            }
          }
          catch (IOException e) {
            myContext.getLogger().debugEx(e);
          }
        }
      }.start();
      super.open();
    }

    @Override
    protected InputStream createInputStream(String deploymentName) {
      return myInputStream;
    }

    protected LogListener getLogListener() {
      return myConsole;
    }

    @Override
    public void close() {
      // Closes the base pipe first, then the WebSocket, the writer and the reader in that order.
      // An IOException from any step skips the steps after it and is only logged at debug level.
      super.close();
      try {
        myWebsocketClientEndpoint.close();
        myWriterOfInput.close();
        myReaderOfOutput.close();
      }
      catch (IOException e) {
        myContext.getLogger().debugEx(e);
      }
    }
  }

}
