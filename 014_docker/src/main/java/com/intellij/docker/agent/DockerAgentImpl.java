/*
 * Holds one connection to a Docker daemon and hands out objects that act on it. connect builds a
 * client from the configured URL and certificate path, replaces any earlier client, and pings the
 * daemon so a bad address fails at once. getApplications turns the images and containers the
 * daemon lists, stopped containers included, into application entries, and createDeployment
 * returns a deployment for a new container. Both give their objects a context that reads this
 * agent's client, logger, error handler and log manager on each call, so they follow a later
 * reconnect or disconnect.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.Image;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.DockerClientConfig;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.log.LogAgentManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class DockerAgentImpl implements DockerAgent {
  /**
   * Matched against connect errors; when it is found, the hint below is appended with HTML line
   * breaks.
   */
  private static final String HTTPS_ERROR_MESSAGE = "https protocol is not supported";
  private static final String HTTPS_ERROR_MESSAGE_HINT = "<br/>" +
                                                         "Please check if path to certificates folder is specified and correct.<br/>" +
                                                         "Please also note, you don't need to specify path to certificates folder " +
                                                         "if use unsecured http connection on Linux.";

  /**
   * Shared by every context this agent creates; disconnect stops all log listeners registered in
   * it.
   */
  private LogAgentManager myLogManager = new LogAgentManager();
  private DockerClient myClient;
  private CloudAgentLogger myLogger;
  private CloudAgentErrorHandler myErrorHandler;

  private DockerClientConfig myClientConfig;

  @Override
  public void connect(final DockerAgentConfig config, CloudAgentLogger logger, CloudAgentErrorHandler errorHandler) {
    myLogger = logger;
    myErrorHandler = errorHandler;

    new ApiTaskBase(errorHandler) {
      @Override
      protected Object doPerform() throws ApiTaskException {

        myClientConfig =
          DockerClientConfig.createDefaultConfigBuilder().withUri(config.getApiUrl()).withDockerCertPath(config.getCertificatesPath())
            .withMaxTotalConnections(100).withMaxPerRouteConnections(100).withLoggingFilter(false).build();
        
        DockerClientBuilder clientBuilder = DockerClientBuilder.getInstance(myClientConfig);

        // Points the builder's service lookup at the class loader that loaded this code, so
        // implementations visible to that loader are found.
        ClassLoader classLoader = getClass().getClassLoader();
        clientBuilder.withServiceLoaderClassLoader(classLoader);

        // The old client is closed before the new one replaces it, so reconnecting does not leave
        // its connections open.
        closeClient();
        myClient = clientBuilder.build();

        // Fails the task here when the daemon cannot be reached, instead of on the first real
        // call.
        myClient.pingCmd().exec();

        return null;
      }

      @Override
      protected void onError(String error) {
        // For example, an error containing "https protocol is not supported" reaches the handler
        // with the certificate hint appended.
        if (error.contains(HTTPS_ERROR_MESSAGE)) {
          error += HTTPS_ERROR_MESSAGE_HINT;
        }
        super.onError(error);
      }
    }.perform();
  }

  @Override
  public void disconnect() {
    // Log listeners are stopped before the client they read through is closed.
    myLogManager.stopListeningAllLogs();
    closeClient();
  }

  private void closeClient() {
    if (myClient != null) {
      try {
        myClient.close();
      }
      catch (IOException ignored) {
        // the client is dropped either way
      }
      // Cleared so later calls see no client and a second close does nothing.
      myClient = null;
    }
  }

  @Override
  public DockerAgentApplication[] getApplications() {
    // Errors go straight to the handler given to connect. This needs connect to have run first,
    // since myClient is used directly.
    return new ApiTask<DockerAgentApplication[]>() {
      @Override
      protected DockerAgentApplication[] doPerform() {
        List<DockerAgentApplication> result = new ArrayList<DockerAgentApplication>();

        List<Image> images = myClient.listImagesCmd().exec();
        for (final Image image : images) {
          result.add(new DockerAgentApplicationBase(new DockerAgentContextImpl()) {
            @Override
            public String getName() {
              // For example, tags ["b:1","a:2"] give "Image:  Repo tag(s): a:2, b:1  Id: "
              // followed by the first 12 characters of the ID.
              StringBuilder nameBuilder = new StringBuilder();
              nameBuilder.append("Image: ");
              nameBuilder.append(" Repo tag(s): ");
              appendAll(nameBuilder, image.getRepoTags());
              nameBuilder.append("  Id: ");
              nameBuilder.append(DockerIdUtil.shortedId(image.getId()));
              nameBuilder.append("  Parent Id: ");
              nameBuilder.append(DockerIdUtil.shortedId(image.getParentId()));
              return nameBuilder.toString();
            }

            @Override
            public String getContainerId() {
              return null;
            }

            @Override
            public String getImageId() {
              return image.getId();
            }

            @Override
            public String getContainerStatus() {
              return null;
            }
          });
        }

        // Containers follow the images in the result, and stopped ones are included.
        List<Container> containers = myClient.listContainersCmd().withShowAll(true).exec();
        for (final Container container : containers) {
          result.add(new DockerAgentApplicationBase(new DockerAgentContextImpl()) {
            @Override
            public String getName() {
              StringBuilder nameBuilder = new StringBuilder();
              nameBuilder.append("Container: ");
              nameBuilder.append(" Name(s): ");
              appendAll(nameBuilder, container.getNames());
              nameBuilder.append("  Image: ");
              nameBuilder.append(container.getImage());
              nameBuilder.append("  Id: ");
              nameBuilder.append(DockerIdUtil.shortedId(container.getId()));
              return nameBuilder.toString();
            }

            @Override
            public String getContainerId() {
              return container.getId();
            }

            @Override
            public String getImageId() {
              return container.getImage();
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

  /**
   * Appends the items sorted and without duplicates, separated by ", ". Null gives "<unknown>", an
   * empty array appends nothing, and {"/b","/a","/a"} becomes "/a, /b".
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

  @Override
  public DockerAgentDeployment createDeployment(DockerAgentDeploymentConfig config, CloudAgentLoggingHandler loggingHandler) {
    // Each deployment gets its own context, but that context still reaches this agent's client and
    // log manager.
    return new DockerAgentDeploymentImpl(new DockerAgentContextImpl(), config, loggingHandler);
  }

  /**
   * Reads the agent's fields on every call instead of copying them, so a context sees a client
   * replaced by connect or cleared by disconnect.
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
