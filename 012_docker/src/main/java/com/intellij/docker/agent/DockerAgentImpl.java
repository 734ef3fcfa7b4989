/*
 * Connects to a Docker daemon through a docker-java client with a Netty command executor, then
 * lists images and containers, turns docker CLI options into a JSON container config, pulls
 * images, logs into registries, reads compose services and creates deployments. connect stores the
 * logger and error handler and builds the shared client, which every other operation except
 * createDeployment and getComposeServices reads from myClient, so connect must come first. The
 * work of each operation sits in doPerform of an anonymous ApiTask or ApiTaskBase, with failure
 * text passed to an onError method. DockerAgentContextImpl hands applications and deployments live
 * views of the same fields.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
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
import com.github.dockerjava.core.RemoteApiVersion;
import com.github.dockerjava.core.command.CreateContainerCmdImpl;
import com.github.dockerjava.netty.DockerCmdExecFactoryImpl;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.dockerCompose.DockerComposeFile;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.log.LogAgentManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class DockerAgentImpl implements DockerAgent {
  /**
   * One log manager for the agent's lifetime, shared through every context; disconnect stops all
   * of its listeners.
   */
  private LogAgentManager myLogManager = new LogAgentManager();
  /**
   * Null before connect, after disconnect, and when the config says not to connect; operations
   * that use it then fail.
   */
  private DockerClient myClient;
  private CloudAgentLogger myLogger;
  private CloudAgentErrorHandler myErrorHandler;
  private DockerClientConfig myClientConfig;
  private SocketWaiter mySocketWaiter;

  /**
   * Matched as a substring of connect's error text to decide whether to append the certificate
   * hint.
   */
  private static final String HTTPS_ERROR_MESSAGE = "https protocol is not supported";
  /**
   * Registry login counts as successful only when the status equals this text exactly.
   */
  private static final String REGISTRY_AUTH_SUCCESS = "Login Succeeded";
  private static final String HTTPS_ERROR_MESSAGE_HINT =
    "<br/>" +
    "Please check if path to certificates folder is specified and correct.<br/>" +
    "Please also note, you don't need to specify path to certificates folder if use unsecured http connection on Linux.";

  @Override
  public void connect(final DockerAgentConfig config, CloudAgentLogger logger, CloudAgentErrorHandler errorHandler) {
    // Stored before the doNotConnect check, so later operations can still report errors when no
    // connection is made.
    myLogger = logger;
    myErrorHandler = errorHandler;

    if (config.isDoNotConnect()) {
      return;
    }
    new ApiTaskBase(errorHandler) {
      @Override
      protected Object doPerform() throws ApiTaskException {
        // Closes any earlier client so that reconnecting does not leave the old one open.
        closeClient();
        // The host URL is rewritten to tcp form, and TLS verification is on only for https URLs;
        // the API version is pinned to 1.22.
        myClientConfig =
          DockerClientConfig
            .createDefaultConfigBuilder()
            .withDockerHost(getDockerHost(config.getApiUrl()))
            .withDockerTlsVerify(isTlsVerifyEnabled(config.getApiUrl()))
            .withDockerCertPath(config.getCertificatesPath())
            .withApiVersion(RemoteApiVersion.VERSION_1_22)
            .build();
        DockerClientBuilder clientBuilder = DockerClientBuilder.getInstance(myClientConfig);
        DockerCmdExecFactoryImpl nettyCmdExecFactory =
          new DockerCmdExecFactoryImpl();
        clientBuilder.withDockerCmdExecFactory(nettyCmdExecFactory);
        myClient = clientBuilder.build();
        // Pinging here makes an unreachable daemon fail during connect, through onError, instead
        // of at the first real operation.
        myClient.pingCmd().exec();
        return null;
      }

      @Override
      protected void onError(String error) {
        // The hint uses HTML line breaks, so the error text is expected to be shown as HTML.
        if (error.contains(HTTPS_ERROR_MESSAGE)) {
          error += HTTPS_ERROR_MESSAGE_HINT;
        }
        super.onError(error);
      }
    }.perform();
  }

  private static String getDockerHost(String url) {
    if (url == null) {
      return null;
    }
    for (String prefix : new String[] {HTTP_PROTOCOL_PREFIX, HTTPS_PROTOCOL_PREFIX}) {
      if (url.startsWith(prefix)) {
        return TCP_PROTOCOL_PREFIX + url.substring(prefix.length());
      }
    }
    return url;
  }

  /**
   * Only an https URL turns on TLS verification; http, tcp, other schemes and null all give false.
   */
  private static boolean isTlsVerifyEnabled(String url) {
    return url != null && url.startsWith(HTTPS_PROTOCOL_PREFIX);
  }

  /**
   * These constants are declared after the methods that use them, which is legal for static final
   * fields.
   */
  private static final String HTTP_PROTOCOL_PREFIX = "http://";
  private static final String HTTPS_PROTOCOL_PREFIX = "https://";
  private static final String TCP_PROTOCOL_PREFIX = "tcp://";

  @Override
  public void disconnect() {
    // Log listeners are stopped before the client they read from is closed.
    myLogManager.stopListeningAllLogs();
    closeClient();
  }

  /**
   * An IOException from close is ignored and the field is cleared anyway, so a second call does
   * nothing.
   */
  private void closeClient() {
    if (myClient != null) {
      try {
        myClient.close();
      }
      catch (IOException ignored) {
      }
      myClient = null;
    }
  }

  @Override
  public DockerAgentApplication[] getApplications() {
    // Images come first in the result, then all containers, stopped ones included because
    // withShowAll is true; each entry gets its own context.
    return new ApiTask<DockerAgentApplication[]>() {
      @Override
      protected DockerAgentApplication[] doPerform() {
        List<DockerAgentApplication> result = new ArrayList<DockerAgentApplication>();
        List<Image> images = myClient.listImagesCmd().exec();
        for (final Image image : images) {
          result.add(new DockerAgentApplicationBase(new DockerAgentContextImpl()) {
            @Override
            public String getName() {
              String[] repoTags = image.getRepoTags();
              if (repoTags == null || repoTags.length == 0 || containsNone(repoTags)) {
                return DockerUtil.shortedId(image.getId());
              }
              StringBuilder nameBuilder = new StringBuilder();
              // Tags are sorted and joined, so ["b:1", "a:2"] gives "a:2, b:1".
              appendAll(nameBuilder, image.getRepoTags());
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
              String[] result = image.getRepoTags();
              // Callers get an empty array, never null, for untagged images.
              return result == null ? new String[0] : result;
            }

            @Override
            public String[] getContainerNames() {
              return null;
            }

            @Override
            public String getImageParentId() {
              return image.getParentId();
            }

            @Override
            public String getContainerStatus() {
              return null;
            }
          });
        }
        List<Container> containers = myClient.listContainersCmd().withShowAll(true).exec();
        for (final Container container : containers) {
          result.add(new DockerAgentApplicationBase(new DockerAgentContextImpl()) {
            {
              // The instance initializer records the container id when the entry is built, before
              // any getter is called.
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
              // Picks the alphabetically first name, so ["/web", "/app"] gives "/app"; no names
              // gives null.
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
            public String getImageParentId() {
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
        // The parser fills this command object from the CLI option string; the same object is then
        // rewritten and serialized.
        final CreateContainerCmdImpl cmd = new CreateContainerCmdConfig();
        new DockerCliParser().parse(cmd, parseCliConfig.getCliOptions());
        DockerAgentContainerConfig result = new DockerAgentContainerConfigImpl(cmd);
        final VolumeMapper volumeMapper = new VolumeMapper(pathMapper);
        // The command's binds are replaced by the versions from volumeMapper, built on the
        // caller's path mapper, before the command is written out.
        new NotNullSetter<Bind[]>() {
          @Override
          protected void doSet(Bind[] value) {
            cmd.withBinds(volumeMapper.collapsePath(value));
          }
        }.set(cmd.getBinds());
        ObjectMapper objectMapper = new ObjectMapper();
        // NON_DEFAULT leaves properties with default values out of the JSON, and the indented
        // output overwrites the file at getJsonPath.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        ObjectWriter writer = objectMapper.writer().with(SerializationFeature.INDENT_OUTPUT);
        writer.writeValue(new File(parseCliConfig.getJsonPath()), cmd);
        return result;
      }

      @Override
      protected void onError(String error) {
        myErrorHandler.onError(error);
      }
    }.perform();
  }

  /**
   * Sorts items and joins them with ", "; duplicates collapse in the TreeSet, null gives
   * "<unknown>", and an empty array appends nothing.
   */
  private static void appendAll(StringBuilder builder, String... items) {
    if (items == null) {
      builder.append("<unknown>");
      return;
    }
    boolean first = true;
    SortedSet<String> sortedItems = new TreeSet<String>(Arrays.asList(items));
    for (String item : sortedItems) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append(item);
    }
  }

  private static boolean containsNone(String... items) {
    for (String tag : items) {
      if (tag.contains("<none>")) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void pullImage(final DockerAgentRepositoryConfig repositoryConfig, final DockerAgentProgressCallback progressCallback) {
    new ApiTaskBase(myErrorHandler) {

      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        // The tag is set only when one is given; otherwise the pull uses the repository alone.
        PullImageCmd pullImageCmd = myClient.pullImageCmd(repositoryConfig.getQualifiedRepository());
        pullImageCmd.withAuthConfig(new AuthConfigEx(repositoryConfig.getAuthConfig()));
        String tag = repositoryConfig.getTag();
        if (tag != null) {
          pullImageCmd.withTag(tag);
        }
        // The callback keeps the status of the item that reports a successful pull as the success
        // message, then passes every item on to the base callback.
        pullImageCmd.exec(new ResultCallbackImpl<PullResponseItem>(progressCallback, myLogger) {
          @Override
          public void onNext(PullResponseItem object) {
            if (object.isPullSuccessIndicated()) {
              setSuccessMessage(object.getStatus());
            }
            super.onNext(object);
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
        AuthResponse authResponse = myClient
          .authCmd()
          .withAuthConfig(new AuthConfigEx(authConfig))
          .exec();
        String status = authResponse.getStatus();
        // Any other status, including null, becomes an ApiTaskException carrying that status as
        // its message.
        if (!REGISTRY_AUTH_SUCCESS.equals(status)) {
          throw new ApiTaskException(status);
        }
        return null;
      }
    }.perform();
  }

  @Override
  public DockerAgentDeployment createDeployment(DockerAgentDeploymentConfig config, CloudAgentLoggingHandler loggingHandler, DockerAgentPathMapper pathMapper) {
    // No daemon call is made here, so there is no ApiTask wrapper; the deployment reaches the
    // client later through its context.
    return new DockerAgentDeploymentImpl(new DockerAgentContextImpl(), config, loggingHandler, pathMapper);
  }

  @Override
  public String[] getComposeServices(final File composeFile) {
    return new ApiTaskBase<String[]>(myErrorHandler){

      @Override
      protected String[] doPerform() throws IOException, ApiTaskException {
        DockerComposeFile dockerComposeFile = new DockerComposeFile(composeFile);
        // The service list is read from the parsed compose file, and no connection to the daemon
        // is needed.
        return dockerComposeFile.getServices().toArray(new String[dockerComposeFile.getServices().size()]);
      }
    }.perform();
  }

  /**
   * Each getter reads the outer field on every call, so holders see a client replaced by a later
   * connect or cleared by disconnect.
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

  }
}
