/*
 * Wraps a docker-java client behind the DockerAgent interface. connect turns the configured API
 * URL into a host string and TLS flag, builds the client with a custom exec factory, and pings the
 * daemon; the other operations then use the stored myClient. Each operation runs inside an ApiTask
 * or ApiTaskBase, and error text goes to the error handler saved by connect. Applications and
 * deployments get the client, logger, handler, config and log manager through
 * DockerAgentContextImpl, which reads the outer fields at call time. That context is also the only
 * place a SocketWaiter is registered, and the socket factories hand the next created socket to it.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.AttachContainerCmd;
import com.github.dockerjava.api.command.PullImageCmd;
import com.github.dockerjava.api.model.AuthResponse;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.Image;
import com.github.dockerjava.api.model.PullResponseItem;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.command.CreateContainerCmdImpl;
import com.github.dockerjava.jaxrs.UnixConnectionSocketFactory;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.dockerCompose.DockerComposeFile;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.log.LogAgentManager;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

public class DockerAgentImpl implements DockerAgent {

  /**
   * connect's onError looks for this text inside the error and, when it finds it, appends the
   * certificates hint.
   */
  private static final String HTTPS_ERROR_MESSAGE = "https protocol is not supported";

  /**
   * imageRegistryAuth accepts only this exact status; any other value, null included, is thrown as
   * an ApiTaskException.
   */
  private static final String REGISTRY_AUTH_SUCCESS = "Login Succeeded";

  /**
   * Carries br tags, so it is appended as markup to an error text that is already shown.
   */
  private static final String HTTPS_ERROR_MESSAGE_HINT =
    "<br/>Please check if path to certificates folder is specified and correct.<br/>" +
    "Please also note, you don't need to specify path to certificates folder if use unsecured http connection on Linux.";

  /**
   * getDockerHost replaces the http and https prefixes with the tcp one, and isTlsVerifyEnabled
   * checks for the https one.
   */
  private static final String HTTP_PROTOCOL_PREFIX = "http://";
  private static final String HTTPS_PROTOCOL_PREFIX = "https://";
  private static final String TCP_PROTOCOL_PREFIX = "tcp://";

  /**
   * Shared with every context, and stopped as a whole in disconnect.
   */
  private LogAgentManager myLogManager = new LogAgentManager();

  /**
   * Set only by a successful connect and read by the API methods and by every context.
   */
  DockerClient myClient;

  private CloudAgentLogger myLogger;

  private CloudAgentErrorHandler myErrorHandler;

  DockerClientConfig myClientConfig;

  /**
   * Guarded by the lock on this instance. DockerAgentContextImpl.setSocketWaiter sets it, and the
   * factory's setSocket reads and clears it.
   */
  SocketWaiter mySocketWaiter;

  @Override
  public void connect(DockerAgentConfig config, CloudAgentLogger logger, CloudAgentErrorHandler errorHandler) {
    // Stored before the doNotConnect check, so later tasks have a handler and logger even when no
    // client is built.
    myLogger = logger;
    myErrorHandler = errorHandler;
    if (config.isDoNotConnect()) {
      return;
    }
    new ApiTaskBase(errorHandler) {
      @Override
      protected Object doPerform() throws ApiTaskException {
        myClientConfig = DockerClientConfig.createDefaultConfigBuilder()
          .withDockerHost(getDockerHost(config.getApiUrl()))
          .withDockerTlsVerify(isTlsVerifyEnabled(config.getApiUrl()))
          .withDockerCertPath(config.getCertificatesPath()).build();
        DockerClientBuilder clientBuilder = DockerClientBuilder.getInstance(myClientConfig);
        // Overrides the scheme registry so that sockets created for http, https and unix
        // connections all pass through setSocket.
        DockerCmdExecFactoryCopyImpl dockerCmdExecFactoryCopyImpl = new DockerCmdExecFactoryCopyImpl() {
          @Override
          protected Registry<ConnectionSocketFactory> getSchemeRegistry(URI originalUri,
                                                                        SSLContext sslContext) {
            RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
            registryBuilder.register("http", new PlainConnectionSocketFactory() {
              @Override
              public Socket createSocket(HttpContext context) throws IOException {
                Socket result = super.createSocket(context);
                setSocket(result);
                return result;
              }
            });
            // The https factory is registered only when an SSL context is supplied.
            if (sslContext != null) {
              registryBuilder.register("https", new SSLConnectionSocketFactory(sslContext) {
                @Override
                protected void prepareSocket(SSLSocket socket) throws IOException {
                  setSocket(socket);
                }
              });
            }
            registryBuilder.register("unix", new UnixConnectionSocketFactory(originalUri) {
              @Override
              public Socket createSocket(HttpContext context) throws IOException {
                Socket result = super.createSocket(context);
                setSocket(result);
                return result;
              }
            });
            return registryBuilder.build();
          }

          // hands the next created socket to a pending waiter, once
          final void setSocket(Socket socket) {
            // The waiter is read and cleared under the lock, then used outside it. Each waiter
            // therefore gets at most one socket, even when several connections open at once.
            SocketWaiter waiter;
            synchronized (DockerAgentImpl.this) {
              waiter = mySocketWaiter;
              mySocketWaiter = null;
            }
            if (waiter != null) {
              waiter.setSocket(socket);
            }
          }

          @Override
          public AttachContainerCmd.Exec createAttachContainerCmdExec() {
            // Attach commands use HijackedAttachContainerCmdExec, built from this factory's base
            // resource and client config.
            return new HijackedAttachContainerCmdExec(getBaseResource(), getDockerClientConfig());
          }
        };
        dockerCmdExecFactoryCopyImpl.withMaxTotalConnections(100).withMaxPerRouteConnections(100);
        clientBuilder.withDockerCmdExecFactory(dockerCmdExecFactoryCopyImpl);
        myClient = clientBuilder.build();
        // The ping forces a round trip, so a wrong host or bad certificates fail inside connect
        // rather than on a later call.
        myClient.pingCmd().exec();
        return null;
      }

      @Override
      protected void onError(String error) {
        if (error.contains(HTTPS_ERROR_MESSAGE)) {
          error += HTTPS_ERROR_MESSAGE_HINT;
        }
        super.onError(error);
      }
    }.perform();
  }

  static String getDockerHost(String url) {
    if (url == null) {
      return null;
    }
    String[] prefixes = {HTTP_PROTOCOL_PREFIX, HTTPS_PROTOCOL_PREFIX};
    for (String prefix : prefixes) {
      if (url.startsWith(prefix)) {
        return TCP_PROTOCOL_PREFIX + url.substring(prefix.length());
      }
    }
    return url;
  }

  static boolean isTlsVerifyEnabled(String url) {
    return url != null && url.startsWith(HTTPS_PROTOCOL_PREFIX);
  }

  @Override
  public void disconnect() {
    myLogManager.stopListeningAllLogs();
  }

  @Override
  public DockerAgentApplication[] getApplications() {
    // Lists images first, then containers, including stopped ones because of withShowAll(true).
    // Each becomes a DockerAgentApplicationBase with its own context, and the image entries carry
    // no container data.
    return new ApiTask<DockerAgentApplication[]>(){
      @Override
      protected DockerAgentApplication[] doPerform() {
       List<DockerAgentApplication> result = new ArrayList<DockerAgentApplication>();
        List<Image> images = myClient.listImagesCmd().exec();
        for (final Image image: images) {
          result.add(new DockerAgentApplicationBase(new DockerAgentContextImpl()) {
            @Override
            public String getName() {
              // Repo tags of "b:1" and "a:1" with a long hex id give "a:1, b:1  Id: <12 hex chars>
              // Parent Id: ...", with the tags sorted by appendAll.
              StringBuilder nameBuilder = new StringBuilder();
              appendAll(nameBuilder, image.getRepoTags());
              nameBuilder.append("  Id: ");
              nameBuilder.append(DockerUtil.shortedId(image.getId()));
              nameBuilder.append("  Parent Id: ");
              nameBuilder.append(DockerUtil.shortedId(image.getParentId()));
              return nameBuilder.toString();
            }

            @Override
            public String getContainerName() {
              return null;
            }

            @Override
            public String getImageId() {
              return image.getId();
            }

            @Override
            public String[] getImageRepoTags() {
              // Missing repo tags become an empty array, so callers can iterate without a null
              // check.
              String[] result = image.getRepoTags();
              return result == null ? new String[0] : result;
            }

            @Override
            public String[] getContainerNames() {
              return null;
            }

            @Override
            public String getContainerStatus() {
              return null;
            }
          });
        }
        List<Container> containers = myClient.listContainersCmd().withShowAll(true).exec();
        for (final Container container: containers) {
          result.add(new DockerAgentApplicationBase(new DockerAgentContextImpl()) {
            {
              // The instance initializer records the container id on the base class as the entry
              // is created.
              setContainerId(container.getId());
            }

            @Override
            public String getName() {
              StringBuilder nameBuilder = new StringBuilder();
              appendAll(nameBuilder, container.getNames());
              return nameBuilder.toString();
            }

            @Override
            public String getContainerName() {
              String[] names = container.getNames();
              // Picks the first name in sort order, so names {"/web", "/api"} give "/api"; a null
              // or empty list gives null.
              return names == null || names.length == 0 ? null : new TreeSet<String>(Arrays.asList(names)).first();
            }

            @Override
            public String getImageId() {
              return container.getImage();
            }

            @Override
            public String[] getImageRepoTags() {
              return null;
            }

            @Override
            public String[] getContainerNames() {
              return container.getNames();
            }

            @Override
            public String getContainerStatus() {
              return container.getStatus();
            }
          });
        }
        return result.toArray(new DockerAgentApplication[result.size()]);
      }

      @Override
      protected void onError(String error) {
        myErrorHandler.onError(error);
      }
    }.perform();
  }

  @Override
  public DockerAgentContainerConfig parseCliOptions(final DockerParseCliConfig parseCliConfig, final DockerAgentPathMapper pathMapper) {
    return new ApiTask<DockerAgentContainerConfig>() {
      @Override
      protected DockerAgentContainerConfig doPerform() throws IOException, ApiTaskException {
        // The CLI text is parsed into a create-container command. Bind paths are then rewritten
        // through VolumeMapper, and the command is written to the JSON file, in that order, so the
        // file holds the collapsed paths.
        final CreateContainerCmdImpl cmd = new CreateContainerCmdConfig();
        new DockerCliParser().parse(cmd, parseCliConfig.getCliOptions());
        DockerAgentContainerConfig result = new DockerAgentContainerConfigImpl(cmd);
        final VolumeMapper volumeMapper = new VolumeMapper(pathMapper);
        new NotNullSetter<Bind[]>(){
          @Override
          protected void doSet(Bind[] value) {
            cmd.withBinds(volumeMapper.collapsePath(value));
          }
        }.set(cmd.getBinds());
        ObjectMapper objectMapper = new ObjectMapper();
        // NON_DEFAULT leaves unset and default-valued fields out of the JSON file.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        objectMapper.writer().with(SerializationFeature.INDENT_OUTPUT).writeValue(new File(parseCliConfig.getJsonPath()), cmd);
        return result;
      }

      @Override
      protected void onError(String error) {
        myErrorHandler.onError(error);
      }

    }.perform();
  }

  /**
   * null appends "<unknown>"; an empty array appends nothing. Otherwise items are sorted and
   * de-duplicated by the TreeSet, then joined with ", ", so {"b", "a", "a"} gives "a, b".
   */
  private static void appendAll(StringBuilder builder, String... items) {
    if (items == null) {
      builder.append("<unknown>");
      return;
    }
    boolean first = true;
    SortedSet<String> sortedItems = new TreeSet<String>(Arrays.asList(items));
    for (String item: sortedItems) {
      if (first) {
        first = false;
      }
      else {
        builder.append(", ");
      }
      builder.append(item);
    }
  }

  @Override
  public void pullImage(final DockerAgentRepositoryConfig repositoryConfig, final DockerAgentProgressCallback progressCallback) {
    new ApiTaskBase(myErrorHandler) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        // The repository is pulled with the given auth, and the tag is added only when it is
        // non-null.
        PullImageCmd pullImageCmd = myClient.pullImageCmd(repositoryConfig.getQualifiedRepository());
        pullImageCmd.withAuthConfig(new AuthConfigEx(repositoryConfig.getAuthConfig()));
        String tag = repositoryConfig.getTag();
        if (tag != null) {
          pullImageCmd.withTag(tag);
        }
        pullImageCmd.exec(new ResultCallbackImpl<PullResponseItem>(progressCallback, myLogger) {
          @Override
          public void onNext(PullResponseItem item) {
            // The success status is recorded before the base callback runs, so onComplete can pass
            // it to succeeded.
            if (item.isPullSuccessIndicated()) {
              setSuccessMessage(item.getStatus());
            }
            super.onNext(item);

          }
        });
        return null;
      }
    }.perform();

  }

  @Override
  public void imageRegistryAuth(final DockerAuthConfig authConfig) {
    new ApiTaskBase(myErrorHandler) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        // Logs in to the registry with the wrapped credentials and checks the returned status
        // against the expected text.
        AuthResponse authResponse = myClient.authCmd().withAuthConfig(new AuthConfigEx(authConfig)).exec();
        String status = authResponse.getStatus();
        if (!REGISTRY_AUTH_SUCCESS.equals(status)) {
          throw new ApiTaskException(status);
        }
        return null;
      }
    }.perform();
  }

  @Override
  public DockerAgentDeployment createDeployment(DockerAgentDeploymentConfig config, CloudAgentLoggingHandler loggingHandler, DockerAgentPathMapper pathMapper) {
    // No task wrapper and no client call happen here; the deployment receives a fresh context over
    // the shared agent state.
    return new DockerAgentDeploymentImpl(new DockerAgentContextImpl(), config, loggingHandler, pathMapper);
  }

  @Override
  public String[] getComposeServices(final File composeFile) {
    return new ApiTaskBase<String[]>(myErrorHandler) {
      @Override
      protected String[] doPerform() throws IOException, ApiTaskException {
        DockerComposeFile dockerComposeFile = new DockerComposeFile(composeFile);
        // Returns the service names read from the compose file, in the order getServices gives
        // them.
        return dockerComposeFile.getServices().toArray(new String[dockerComposeFile.getServices().size()]);
      }
    }.perform();
  }

  /**
   * Every getter reads the outer field when called, so a context made before connect still sees
   * the client that connect builds later.
   */
  private class DockerAgentContextImpl implements DockerAgentContext {

    @Override
    public DockerClient getClient() {
      return myClient;
    }

    @Override
    public CloudAgentErrorHandler getErrorHandler() {
      return myErrorHandler;
    }

    @Override
    public LogAgentManager getLogManager() {
      return myLogManager;
    }

    @Override
    public CloudAgentLogger getLogger() {
      return myLogger;
    }

    @Override
    public DockerClientConfig getClientConfig() {
      return myClientConfig;
    }

    @Override
    public void setSocketWaiter(SocketWaiter socketWaiter) {
      // Uses the same lock as setSocket, so a waiter set here is handed exactly the next socket
      // created. A waiter still pending is replaced.
      synchronized (DockerAgentImpl.this) {
        mySocketWaiter = socketWaiter;
      }
    }
  }
}
