/*
 * Implements the Docker agent on top of docker-java. connect builds a client from the configured
 * API URL and certificate path, installs a command-exec factory whose socket factories record the
 * most recently opened socket, and pings the daemon. The later operations (listing images and
 * containers as applications, pulling, registry login, parsing CLI options, creating deployments)
 * share myClient, so connect must succeed first and disconnect clears it. Each operation runs
 * inside an ApiTask or ApiTaskBase whose errors go to the handler captured in connect. Contexts
 * handed out read the agent's fields at call time, so they see later reconnects and the latest
 * socket.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.dockerjava.api.DockerClient;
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
   * Substring searched in connect's error text; when it is found, the certificate hint is
   * appended.
   */
  private static final String HTTPS_ERROR_MESSAGE = "https protocol is not supported";
  /**
   * Exact status the auth command must return; any other status, including null, is thrown as an
   * ApiTaskException carrying that status.
   */
  private static final String REGISTRY_AUTH_SUCCESS = "Login Succeeded";
  private static final String HTTPS_ERROR_MESSAGE_HINT = "<br/>Please check if path to certificates folder is specified and correct.<br/>" +
                                                         "Please also note, you don't need to specify path to certificates folder " +
                                                         "if use unsecured http connection on Linux.";

  /**
   * Shared by every context created here; disconnect stops all of its log listeners.
   */
  private LogAgentManager myLogManager = new LogAgentManager();

  /**
   * Null until connect builds it and again after disconnect; the operations below dereference it
   * directly.
   */
  private DockerClient myClient;

  private CloudAgentLogger myLogger;
  private CloudAgentErrorHandler myErrorHandler;

  private DockerClientConfig myClientConfig;
  /**
   * Overwritten by whichever socket factory opened a connection last; with up to 100 pooled
   * connections it reflects only the latest one, not a particular request's.
   */
  private Socket myLastSocket;

  @Override
  public void connect(final DockerAgentConfig config, final CloudAgentLogger logger, CloudAgentErrorHandler errorHandler) {
    // Stored before the do-not-connect check so later operations still report errors when no
    // client was built.
    myLogger = logger;
    myErrorHandler = errorHandler;

    if (config.isDoNotConnect()) {
      return;
    }

    new ApiTaskBase(errorHandler) {
      @Override
      protected Object doPerform() throws ApiTaskException {
        myClientConfig = DockerClientConfig.createDefaultConfigBuilder()
          .withUri(config.getApiUrl())
          .withDockerCertPath(config.getCertificatesPath())
          .build();

        DockerClientBuilder clientBuilder = DockerClientBuilder.getInstance(myClientConfig);

        DockerCmdExecFactoryCopyImpl dockerCmdExecFactory = new DockerCmdExecFactoryCopyImpl() {
          // Each socket factory remembers the last opened socket so the agent context can expose it
          @Override
          protected Registry<ConnectionSocketFactory> getSchemeRegistry(URI originalUri, SSLContext sslContext) {
            // Maps URI schemes to socket factories; "unix" connects through a local socket derived
            // from originalUri.
            RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
            registryBuilder.register("http", new PlainConnectionSocketFactory() {
              @Override
              public Socket createSocket(HttpContext context) throws IOException {
                Socket result = super.createSocket(context);
                myLastSocket = result;
                return result;
              }
            });
            // Without an SSL context no factory is registered for https.
            if (sslContext != null) {
              registryBuilder.register("https", new SSLConnectionSocketFactory(sslContext) {
                @Override
                protected void prepareSocket(SSLSocket socket) throws IOException {
                  // prepareSocket runs on each new SSL socket before the handshake, so the TLS
                  // socket itself is recorded.
                  myLastSocket = socket;
                }
              });
            }
            registryBuilder.register("unix", new UnixConnectionSocketFactory(originalUri) {
              @Override
              public Socket createSocket(HttpContext context) throws IOException {
                Socket result = super.createSocket(context);
                myLastSocket = result;
                return result;
              }
            });
            return registryBuilder.build();
          }
        };
        // Raises pool limits to 100 total and 100 per route; since every request targets the one
        // daemon, the per-route limit matches the total.
        dockerCmdExecFactory.withMaxTotalConnections(100).withMaxPerRouteConnections(100);

        clientBuilder.withDockerCmdExecFactory(dockerCmdExecFactory);
        myClient = clientBuilder.build();
        // The ping forces a real request, so a bad URL or certificate fails inside connect and
        // reaches onError rather than at the first operation. myClient is already assigned at this
        // point.
        myClient.pingCmd().exec();
        return null;
      }

      @Override
      protected void onError(String error) {
        // For example, an error containing "https protocol is not supported" gets the
        // certificate-folder hint appended, with <br/> line breaks.
        if (error.contains(HTTPS_ERROR_MESSAGE)) {
          error += HTTPS_ERROR_MESSAGE_HINT;
        }
        super.onError(error);
      }
    }.perform();
  }

  @Override
  public void disconnect() {
    myLogManager.stopListeningAllLogs();
    // The field is nulled before close, so a second disconnect finds null and does nothing.
    DockerClient client = myClient;
    if (client != null) {
      myClient = null;
      try {
        client.close();
      }
      catch (IOException ignored) {
        // the client is being discarded, nothing else to release
      }
    }
  }

  @Override
  public DockerAgentApplication[] getApplications() {
    return new ApiTask<DockerAgentApplication[]>() {
      @Override
      protected DockerAgentApplication[] doPerform() {
        List<DockerAgentApplication> result = new ArrayList<>();

        // Images are added before containers, so the returned array lists all images first, each
        // group in the daemon's order.
        List<Image> images = myClient.listImagesCmd().exec();
        for (final Image image : images) {
          // Each application gets a fresh context, but all contexts read this agent's fields.
          result.add(new DockerAgentApplicationBase(new DockerAgentContextImpl()) {
            @Override
            public String getName() {
              StringBuilder nameBuilder = new StringBuilder();

              // For example, repo tags {"b:1","a:2"} give "a:2, b:1  Id: <short id>  Parent Id:
              // <short parent id>"; null tags give "<unknown>".
              appendAll(nameBuilder, image.getRepoTags());
              nameBuilder.append("  Id: ");
              nameBuilder.append(DockerIdUtil.shortedId(image.getId()));
              nameBuilder.append("  Parent Id: ");
              nameBuilder.append(DockerIdUtil.shortedId(image.getParentId()));

              return nameBuilder.toString();
            }

            @Override
            public String getContainerId() {
              // Image entries have no container, so container id, name and status are all null.
              return null;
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
              String[] result = image.getRepoTags();
              // Null repo tags become an empty array so callers can iterate without a null check.
              return result == null ? new String[0] : result;
            }

            @Override
            public String getContainerStatus() {
              return null;
            }
          });
        }

        // withShowAll(true) includes stopped containers, not only running ones.
        List<Container> containers = myClient.listContainersCmd().withShowAll(true).exec();
        for (final Container container : containers) {
          result.add(new DockerAgentApplicationBase(new DockerAgentContextImpl()) {
            @Override
            public String getName() {
              StringBuilder nameBuilder = new StringBuilder();

              appendAll(nameBuilder, container.getNames());
              nameBuilder.append("  Image: ");
              nameBuilder.append(DockerIdUtil.shortedId(container.getImage()));
              nameBuilder.append("  Id: ");
              nameBuilder.append(DockerIdUtil.shortedId(container.getId()));

              return nameBuilder.toString();
            }

            @Override
            public String getContainerId() {
              return container.getId();
            }

            @Override
            public String getContainerName() {
              String[] names = container.getNames();
              // Picks the alphabetically smallest name so the choice is stable; for example
              // ["/web","/app"] gives "/app". Null or empty names give null.
              return names == null || names.length == 0 ? null : new TreeSet<>(Arrays.asList(names)).first();
            }

            @Override
            public String getImageId() {
              return container.getImage();
            }

            @Override
            public String[] getImageRepoTags() {
              // Container entries return null here, unlike image entries, which return an empty
              // array.
              return null;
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
        // The command only holds the parsed options; no exec is called on it here.
        final CreateContainerCmdImpl cmd = new CreateContainerCmdConfig();
        new DockerCliParser().parse(cmd, parseCliConfig.getCliOptions());

        final DockerAgentContainerConfig result = new DockerAgentContainerConfigImpl(cmd);

        final VolumeMapper volumeMapper = new VolumeMapper(pathMapper);
        // Binds are rewritten through the VolumeMapper built from the path mapper before
        // serialization, so the JSON holds the collapsed paths.
        new NotNullSetter<Bind[]>() {
          @Override
          protected void doSet(Bind[] value) {
            cmd.withBinds(volumeMapper.collapsePath(value));
          }
        }.set(cmd.getBinds());

        ObjectMapper objectMapper = new ObjectMapper();
        // NON_DEFAULT leaves out properties holding default values such as nulls, zeros and false,
        // so the JSON keeps mostly the options actually set.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        // Writes indented JSON to the configured path; an IOException propagates out of doPerform.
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
   * Appends the items sorted and de-duplicated, joined by ", "; a null array appends "<unknown>",
   * an empty one appends nothing.
   */
  private static void appendAll(StringBuilder builder, String... items) {
    if (items == null) {
      builder.append("<unknown>");
    }
    else {
      // Suppresses the separator before the first item, so {"x","y"} gives "x, y" with no leading
      // comma.
      boolean first = true;
      SortedSet<String> sortedItems = new TreeSet<>(Arrays.asList(items));
      for (String item : sortedItems) {
        if (first) {
          first = false;
        }
        else {
          builder.append(", ");
        }
        builder.append(item);
      }
    }
  }

  @Override
  public void pullImage(final DockerAgentRepositoryConfig repositoryConfig, final DockerAgentProgressCallback progressCallback) {
    new ApiTaskBase(myErrorHandler) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        PullImageCmd pullImageCmd = myClient.pullImageCmd(repositoryConfig.getQualifiedRepository());

        // The repository's auth config is always attached, wrapped in AuthConfigEx, even when no
        // tag is given.
        pullImageCmd.withAuthConfig(new AuthConfigEx(repositoryConfig.getAuthConfig()));

        String tag = repositoryConfig.getTag();
        // With a null tag no tag is set on the command.
        if (tag != null) {
          pullImageCmd.withTag(tag);
        }

        // No wait happens here; progress, logging and the outcome are reported through the
        // callback as items arrive.
        pullImageCmd.exec(new ResultCallbackImpl<PullResponseItem>(progressCallback, myLogger) {
          @Override
          public void onNext(PullResponseItem item) {
            if (item.isPullSuccessIndicated()) {
              // Recorded before super.onNext so the success text is already set when the base
              // callback handles this item.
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
        final AuthResponse authResponse = myClient.authCmd().withAuthConfig(new AuthConfigEx(authConfig)).exec();
        String status = authResponse.getStatus();
        // For example, a status of "Login Succeeded" returns normally, while any other text
        // becomes the exception message.
        if (!REGISTRY_AUTH_SUCCESS.equals(status)) {
          throw new ApiTaskException(status);
        }
        return null;
      }
    }.perform();
  }

  @Override
  public DockerAgentDeployment createDeployment(DockerAgentDeploymentConfig deploymentConfig,
                                                CloudAgentLoggingHandler loggingHandler,
                                                DockerAgentPathMapper pathMapper) {
    // Each deployment gets its own context, backed by the same client, handler and log manager.
    return new DockerAgentDeploymentImpl(new DockerAgentContextImpl(), deploymentConfig, loggingHandler, pathMapper);
  }

  /**
   * Methods read the outer fields at call time, so a context made before connect returns the
   * client built later, and null after disconnect.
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
    public Socket getSocket() {
      // May belong to a different connection than the caller's last request.
      return myLastSocket;
    }
  }
}
