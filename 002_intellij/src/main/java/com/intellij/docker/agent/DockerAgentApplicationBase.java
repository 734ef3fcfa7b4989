/*
 * Implements the container and image actions of a Docker application on a shared context, with
 * subclasses supplying the container and image identity. The context provides the docker-java
 * client, client config, socket, logger, error handler and log manager. Each public action wraps
 * its work in an ApiTaskBase built with the context's error handler and calls perform(). Streaming
 * actions build a pipe (followed log, websocket attach or exec terminal) and register it with the
 * log manager under a key derived from the container id. Inspect and process listing each write
 * one pretty-printed JSON text to a named log.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.NotModifiedException;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.ExecCreateCmd;
import com.github.dockerjava.api.command.ExecStartCmd;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.LogContainerCmd;
import com.github.dockerjava.api.command.PushImageCmd;
import com.github.dockerjava.api.command.StartContainerCmd;
import com.github.dockerjava.api.command.TagImageCmd;
import com.github.dockerjava.api.command.TopContainerResponse;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.core.DockerClientConfig;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.log.LogListener;
import com.intellij.remoteServer.agent.util.log.LogPipe;
import com.intellij.remoteServer.agent.util.log.LogPipeBase;
import com.intellij.remoteServer.agent.util.log.LogPipeProvider;
import com.intellij.remoteServer.agent.util.log.TerminalPipe;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Session;

public abstract class DockerAgentApplicationBase implements DockerAgentApplication {

    /**
     * Shared per-connection state; client, logger, client config, socket and log-manager access in
     * this class all go through it.
     */
    private final DockerAgentContext myContext;

    public DockerAgentApplicationBase(DockerAgentContext info) {
        myContext = info;
    }

    protected DockerClient getClient() {
        return myContext.getClient();
    }

    protected CloudAgentErrorHandler getErrorHandler() {
        return myContext.getErrorHandler();
    }

    protected CloudAgentLogger getLogger() {
        return myContext.getLogger();
    }

    /**
     * Starts the container named by getContainerId(); a NotModifiedException from the client is
     * rethrown by StateChangeTaskBase with a fallback message.
     */
    public void startContainer() {
        new StateChangeTaskBase(getErrorHandler()) {
            protected void doPerformStateChange() throws IOException, ApiTaskException {
                getClient().startContainerCmd(getContainerId()).exec();
            }
        }.perform();
    }

    public void stopContainer() {
        new StateChangeTaskBase(getErrorHandler()) {
            protected void doPerformStateChange() throws IOException, ApiTaskException {
                getClient().stopContainerCmd(getContainerId()).exec();
            }
        }.perform();
    }

    /**
     * Removes the container with force, which the Docker API applies to running containers as
     * well, so no stop is done first.
     */
    @Override
    public void deleteContainer() {
        (new ApiTaskBase(getErrorHandler()) {
            protected Object doPerform() throws IOException, ApiTaskException {
                getClient().removeContainerCmd(getContainerId()).withForce().exec();
                return null;
            }
        }).perform();
    }

    @Override
    public void deleteImage() {
        (new ApiTaskBase(getErrorHandler()) {
            protected Object doPerform() throws IOException, ApiTaskException {
                getClient().removeImageCmd(getImageId()).exec();
                return null;
            }
        }).perform();
    }

    /**
     * Creates a new container from getImageId() with no further settings and starts it at once,
     * returning the new container's id, not getContainerId().
     */
    @Override
    public String createContainer() {
        return (new ApiTaskBase<String>(getErrorHandler()) {
            protected String doPerform() throws IOException, ApiTaskException {
                CreateContainerCmd createContainerCmd = getClient().createContainerCmd(getImageId());
                CreateContainerResponse createContainerResponse = createContainerCmd.exec();
                String id = createContainerResponse.getId();
                StartContainerCmd startContainerCmd = getClient().startContainerCmd(id);
                startContainerCmd.exec();
                return id;
            }
        }).perform();
    }


    public String getWebUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void showLog(final CloudAgentLoggingHandler agentLoggingHandler) {
        (new ApiTaskBase<Object>(getErrorHandler()) {
            protected Object doPerform() throws IOException, ApiTaskException {
                doShowLog(agentLoggingHandler);
                return null;
            }
        }).perform();
    }

    /**
     * The pipe is built before registration, so its log stream is already following. The provider
     * returns that same pipe whatever deployment name it is given, and the log manager key is the
     * bare container id.
     */
    protected void doShowLog(final CloudAgentLoggingHandler agentLoggingHandler) throws IOException, ApiTaskException {
        final DockerLogPipe logPipe = new DockerLogPipe(agentLoggingHandler);
        myContext.getLogManager().startListeningLog(getContainerId(), new LogPipeProvider() {
            public List<? extends LogPipe> createLogPipes(String deploymentName) {
                return Collections.singletonList(logPipe);
            }
        });
    }

    @Override
    public void inspect(final CloudAgentLoggingHandler loggingHandler) {

        (new ApiTaskBase(getErrorHandler()) {
            // The whole inspect response goes out as one pretty-printed JSON string in a single
            // lineLogged call, so the log gets multi-line text as one entry.
            protected Object doPerform() throws IOException, ApiTaskException {
                LogListener logListener = loggingHandler.getOrCreateEmptyLogListener(INSPECT_LOG_NAME);
                InspectContainerResponse response = getClient().inspectContainerCmd(getContainerId()).exec();
                ObjectMapper mapper = new ObjectMapper();
                String responseString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(response);
                logListener.lineLogged(responseString);
                return null;
            }
        }).perform();
    }

    @Override
    public void showProcesses(final CloudAgentLoggingHandler agentLoggingHandler) {
        (new ApiTaskBase(getErrorHandler()) {
            // Same pattern as inspect, with the container's top output sent to the Processes log.
            protected Object doPerform() throws IOException, ApiTaskException {
                LogListener logListener = agentLoggingHandler.getOrCreateEmptyLogListener(PROCESSES_LIST_LOG_NAME);
                TopContainerResponse response = getClient().topContainerCmd(getContainerId()).exec();
                ObjectMapper mapper = new ObjectMapper();
                String responseString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(response);
                logListener.lineLogged(responseString);
                return null;
            }
        }).perform();
    }

    @Override
    public void attach(final CloudAgentLoggingHandler loggingHandler) {
        (new ApiTaskBase<Object>(getErrorHandler()) {
            protected Object doPerform() throws IOException, ApiTaskException {
                doAttach(loggingHandler);
                return null;
            }
        }).perform();
    }

    /**
     * The " attach" suffix keeps this key distinct from the bare container-id key that doShowLog
     * uses for the same container.
     */
    protected void doAttach(final CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
        final DocketAttachPipe attachPipe = new DocketAttachPipe(loggingHandler);
        myContext.getLogManager().startListeningLog(getContainerId() + " attach", new LogPipeProvider() {
            public List<? extends LogPipeBase> createLogPipes(String deploymentName) {
                return Collections.singletonList(attachPipe);
            }
        });
    }

    @Override
    public void exec(final CloudAgentLoggingHandler loggingHandler, final String[] cmd, final String logName) {
        (new ApiTaskBase<Object>(getErrorHandler()) {
            protected Object doPerform() throws IOException, ApiTaskException {
                doExec(loggingHandler, cmd, logName);
                return null;
            }
        }).perform();
    }

    protected void doExec(final CloudAgentLoggingHandler loggingHandler, final String[] cmd, final String logName) throws IOException, ApiTaskException {
        final DocketExecPipe execPipe = new DocketExecPipe(loggingHandler, cmd, logName);
        // Key example: container id abc and cmd {"ls", "-l"} give "abc exec ls -l". Different
        // commands on one container get separate keys, and repeating a command yields the same
        // key.
        StringBuilder id = new StringBuilder();
        id.append(getContainerId());
        id.append(" exec");
        for (String commandPart : cmd) {
            id.append(" ");
            id.append(commandPart);
        }
        myContext.getLogManager().startListeningLog(id.toString(), new LogPipeProvider() {
            public List<? extends LogPipeBase> createLogPipes(String deploymentName) {
                return Collections.singletonList(execPipe);
            }
        });
    }

    @Override
    public void pushImage(final DockerAgentRepositoryConfig repositoryConfig, final DockerAgentProgressCallback progressCallback) {
        (new ApiTaskBase(getErrorHandler()) {
            protected Object doPerform() throws IOException, ApiTaskException {
                String repository = repositoryConfig.getQualifiedRepository();
                String tag = repositoryConfig.getTag();
                if (!hasImageTag()) {
                    // The image does not carry the target tag yet, so tag it before pushing by repository name
                    TagImageCmd tagImageCmd = getClient().tagImageCmd(getImageId(), repository, tag);
                    tagImageCmd.exec();
                }
                // The push names the repository, carries credentials converted through
                // AuthConfigEx, and adds a tag only when one is set; progress reaches the callback
                // through ResultCallbackImpl.
                PushImageCmd pushImageCmd = getClient().pushImageCmd(repository);
                pushImageCmd.withAuthConfig(new AuthConfigEx(repositoryConfig.getAuthConfig()));
                if (tag != null) {
                    pushImageCmd.withTag(tag);
                }
                pushImageCmd.exec(new ResultCallbackImpl<>(progressCallback, getLogger()));
                return null;
            }

            // True when the image's repo tags already include the qualified tag, in which case the
            // tagging step above is skipped.
            private boolean hasImageTag() {
                return Arrays.asList(getImageRepoTags()).contains(repositoryConfig.getQualifiedTag());
            }
        }).perform();
    }

    /**
     * Base for start and stop. It rethrows a NotModifiedException, which docker-java raises for an
     * HTTP 304 reply, with a readable message and the original as cause.
     */
    private static abstract class StateChangeTaskBase extends ApiTaskBase {

        public StateChangeTaskBase(CloudAgentErrorHandler errorHandler) {
            super(errorHandler);
        }

        @Override
        protected Object doPerform() throws IOException, ApiTaskException {
            try {
                doPerformStateChange();
            } catch (NotModifiedException e) {
                // The server's message is kept when present; only a null message is replaced by
                // the hint that the container may already be in the target state.
                String message = e.getMessage();
                throw new NotModifiedException(
                        message == null ? "Possibly, container is in the target state already" : message, e);
            }
            return null;
        }

        protected abstract void doPerformStateChange() throws IOException, ApiTaskException;
    }

    /**
     * Pipe that follows the container's log with stdout, stderr and timestamps. The follow request
     * starts in the constructor, and each frame's payload is written into the piped stream whose
     * read end createInputStream returns.
     */
    private class DockerLogPipe extends LogPipe {

        private final StreamCallbackBase<Frame> myStreamCallback;

        public DockerLogPipe(CloudAgentLoggingHandler loggingHandler) throws IOException {
            super(DockerAgentApplicationBase.this.getContainerId(), DockerAgentApplication.LOG_PIPE_NAME,
                  DockerAgentApplicationBase.this.getLogger(), loggingHandler);

            LogContainerCmd logContainerCmd = getClient()
                    .logContainerCmd(getContainerId())
                    .withFollowStream(true)
                    .withStdErr(true)
                    .withStdOut(true)
                    .withTimestamps(true);
            myStreamCallback = new StreamCallbackBase<Frame>(DockerAgentApplicationBase.this.getLogger()) {
                @Override
                protected void onNextWrite(Frame packet) throws IOException {
                    // Payload bytes are written as they are, with no header or newline added, and
                    // flushed so the reader sees each frame promptly.
                    PipedOutputStream reverseOfInputStream = getReverseOfInputStream();
                    reverseOfInputStream.write(packet.getPayload());
                    reverseOfInputStream.flush();
                }

                // Closing the callback also closes the pipe, so the log view ends when the
                // followed stream ends.
                @Override
                public void close() throws IOException {
                    super.close();
                    DockerLogPipe.this.close();
                }
            };
            logContainerCmd.exec(myStreamCallback);
        }

        protected InputStream createInputStream(String deploymentName) {
            return myStreamCallback.getInputStream();
        }
    }

    /**
     * Terminal pipe for an interactive attach over the Docker websocket endpoint. Text from the
     * container flows into a local pipe that getInputStream serves, and bytes written to
     * getOutputStream go out on the websocket.
     */
    public class DocketAttachPipe extends TerminalPipe {

        /**
         * Read end served to the terminal; myReverseOfInputStream is its write end, connected in
         * the constructor, and myWriterOfInput encodes text into that write end.
         */
        private final PipedInputStream myInputStream;
        private final PipedOutputStream myReverseOfInputStream;
        private final BufferedWriter myWriterOfInput;
        private final OutputStream myOutputStream;
        private final WebsocketClientEndpoint myWebsocketClientEndpoint;


        public DocketAttachPipe(final CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
            super(ATTACH_PIPE_NAME, loggingHandler);
            myInputStream = new PipedInputStream();
            myReverseOfInputStream = new PipedOutputStream(myInputStream);
            myWriterOfInput = new BufferedWriter(new OutputStreamWriter(myReverseOfInputStream));

            // Failures to build the URI, open the websocket or get the SSL context are rethrown as
            // ApiTaskException; an IOException passes through unchanged.
            try {
                DockerClientConfig clientConfig = myContext.getClientConfig();
                URI clientUri = clientConfig.getUri();
                String webSocketScheme = "https".equals(clientUri.getScheme()) ? "wss" : "ws";
                String webSocketPath = "/containers/" +
                        DockerIdUtil.shortedId(getContainerId()) +
                        "/attach/ws";
                // logs=0 skips output produced before the attach, stream=1 keeps live traffic
                // flowing, and the three flags attach stdin, stdout and stderr.
                String param = "logs=0&stream=1&stdin=1&stdout=1&stderr=1";
                URI webSocketUri = new URI(webSocketScheme, null, clientUri.getHost(), clientUri.getPort(), webSocketPath, param, null);
                // The endpoint receives the SSL context from the client config together with the
                // original client URI.
                SSLContext sslContext = clientConfig.getSslConfig().getSSLContext();
                myWebsocketClientEndpoint = new WebsocketClientEndpoint(webSocketUri, clientUri, sslContext, getLogger()) {
                    // Each websocket text message is copied into the pipe for the terminal to
                    // read; if the write fails, the error is only logged at debug level and that
                    // message is lost.
                    @Override
                    protected void handleMessage(String inMessage) {
                        try {
                            DocketAttachPipe.this.myWriterOfInput.write(inMessage);
                            DocketAttachPipe.this.myWriterOfInput.flush();
                        } catch (IOException e) {
                            DockerAgentApplicationBase.this.getLogger().debugEx(e);
                        }
                    }

                    // A websocket close from the other side closes this pipe too.
                    public void onClose(Session session, CloseReason closeReason) {
                        DocketAttachPipe.this.close();
                    }
                };
                myWriterOfInput.write("\nAttach session started\n\r");
                myWriterOfInput.flush();
                myOutputStream = myWebsocketClientEndpoint.getSendStream();
                OutputStreamWriter outputWriter = new OutputStreamWriter(myOutputStream);
                // One newline is sent to the container right after connecting, after the banner
                // was placed in the local pipe.
                outputWriter.write("\n");
                outputWriter.flush();
            }
            catch (URISyntaxException e) { throw new ApiTaskException(e); }
            catch (DeploymentException e) { throw new ApiTaskException(e); }
            catch (GeneralSecurityException e) { throw new ApiTaskException(e); }
        }

        @Override
        public void close() {
            // Closing the writer end of the pipe lets the reader of myInputStream see end of
            // stream. The pipe and the connection are closed even if writing the closing banner fails.
            super.close();
            try {
                try {
                    myWriterOfInput.write("\n\rAttach session finished\n\r");
                    myWriterOfInput.flush();
                } finally {
                    try {
                        myReverseOfInputStream.close();
                    } finally {
                        myWebsocketClientEndpoint.close();
                    }
                }
            } catch (IOException e) {
                // Any IO failure during close is logged at debug level rather than thrown, since
                // close() declares no exceptions.
                getLogger().debugEx(e);
            }
        }

        protected OutputStream getOutputStream() {
            return myOutputStream;
        }

        protected InputStream getInputStream() {
            return myInputStream;
        }
    }

    /**
     * Terminal pipe for a command run through exec with a TTY and stdin, stdout and stderr
     * attached; the terminal reads the stream returned by starting the exec.
     */
    private class DocketExecPipe extends TerminalPipe {

        private final InputStream myInputStream;
        private final OutputStream myOutputStream;


        public DocketExecPipe(final CloudAgentLoggingHandler loggingHandler, final String[] cmd, final String logName) {
            super(logName, loggingHandler);

            ExecCreateCmd execCreateCmd = getClient()
                    .execCreateCmd(getContainerId())
                    .withAttachStdout()
                    .withAttachStdin()
                    .withAttachStderr()
                    .withTty()
                    .withCmd(cmd);
            // The exec is created first to get its id, then started without detaching, so exec()
            // returns the live output stream.
            String execId = execCreateCmd.exec().getId();
            ExecStartCmd execStartCmd = getClient()
                    .execStartCmd(execId)
                    .withDetach(false);
            myInputStream = execStartCmd.exec();

            // Without a socket the terminal input is discarded
            Socket socket = myContext.getSocket();
            OutputStream outputStream = new NullOutputStream();
            if (socket != null) {
                try {
                    outputStream = socket.getOutputStream();
                } catch (IOException e) {
                    // If the socket cannot supply a stream, the error is logged and input is
                    // discarded, as when there is no socket.
                    getLogger().debugEx(e);
                }
            }
            myOutputStream = outputStream;
        }

        protected OutputStream getOutputStream() {
            return myOutputStream;
        }

        protected InputStream getInputStream() {
            return myInputStream;
        }
    }

    /**
     * Sink that drops all bytes; overriding the array write as well keeps bulk writes from looping
     * byte by byte.
     */
    private static final class NullOutputStream extends OutputStream {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    }

}
