/*
 * Deploys an image as a new container on the connected daemon and then streams its output. deploy
 * either takes the configured tag as the image ID or builds an image from the configured file,
 * reading the JSON build stream to learn the resulting ID. It then removes any container already
 * holding the requested name, fills a create command from optional JSON settings, starts the
 * container, and either attaches to it or shows its log. The image and container IDs live in
 * fields that later calls read, so they stay null until deploy has reached those steps.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.BuildImageCmd;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.StartContainerCmd;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.core.command.CreateContainerCmdImpl;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class DockerAgentDeploymentImpl extends DockerAgentApplicationBase implements DockerAgentDeployment {
  private static final String SUCCESS_BUILD_PREFIX = "Successfully built ";
  private final DockerAgentDeploymentConfig myConfig;
  private final CloudAgentLoggingHandler myLoggingHandler;

  /**
   * Set once the create command succeeds; null before that.
   */
  private String myContainerId;

  /**
   * Filled by deploy from the configured tag or by buildImage from the build stream.
   */
  private String myImageId;

  public DockerAgentDeploymentImpl(DockerAgentContext context,
                                   DockerAgentDeploymentConfig config,
                                   CloudAgentLoggingHandler loggingHandler) {
    super(context);
    myConfig = config;
    myLoggingHandler = loggingHandler;
  }

  @Override
  public void deploy() {
    new ApiTaskBase(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        DockerClient client = getClient();

        // With an image source the tag itself is passed to create, so no build runs and the ID is
        // whatever tag the config holds.
        if (myConfig.isImageNotFileSource()) {
          myImageId = myConfig.getImageTag();
        } else {
          buildImage();
        }
        
        myLoggingHandler.println("Creating container...");

        CreateContainerCmd createContainerCmd = client.createContainerCmd(myImageId);

        String containerName = myConfig.getContainerName();
        if (containerName != null) {
          // showAll includes stopped containers, so a stopped container that still holds the name
          // is found and removed.
          final List<Container> containers = client.listContainersCmd().withShowAll(true).exec();

          for (Container container : containers) {
            // Names come back with a leading slash, so a configured name "web" is matched as
            // "/web".
            if (Arrays.asList(container.getNames()).contains("/" + containerName)) {
              // Forced removal also removes a running container, which frees the name for the
              // create below; the loop stops at the first match.
              client.removeContainerCmd(container.getId()).withForce().exec();
              break;
            }
          }

          createContainerCmd.withName(containerName);
        }

        // Holds a path to a JSON file, not JSON text; the file is read from disk below.
        String configJSON = myConfig.getJSON();

        CreateContainerCmdConfig cmdConfig;
        if (configJSON == null) {
          // Without a file the defaults apply, and those enable stdin attach and open stdin.
          cmdConfig= new CreateContainerCmdConfig();
        }
        else {
          ObjectMapper objectMapper = new ObjectMapper();
          // A read or parse failure propagates as IOException and ends the task before anything is
          // created.
          cmdConfig = objectMapper.readValue(new File(configJSON), CreateContainerCmdConfig.class);
        }

        // Values absent from the JSON keep the config object's defaults and are still set on the
        // real command.
        createContainerCmd.withExposedPorts(cmdConfig.getExposedPorts())
          .withAttachStdin(cmdConfig.isAttachStdin())
          .withAttachStdout(cmdConfig.isAttachStdout())
          .withAttachStderr(cmdConfig.isAttachStderr())
          .withCapAdd(cmdConfig.getCapAdd())
          .withCapDrop(cmdConfig.getCapDrop())
          .withCmd(cmdConfig.getCmd())
          .withCpuShares(cmdConfig.getCpuShares())
          .withDisableNetwork(cmdConfig.isDisableNetwork())
          .withDns(cmdConfig.getDns())
          .withEntrypoint(cmdConfig.getEntrypoint())
          .withEnv(cmdConfig.getEnv())
          .withExposedPorts(cmdConfig.getExposedPorts())
          .withHostName(cmdConfig.getHostName())
          .withHostConfig(cmdConfig.getHostConfig())
          .withMemoryLimit(cmdConfig.getMemoryLimit())
          .withMemorySwap(cmdConfig.getMemorySwap())
          .withPortSpecs(cmdConfig.getPortSpecs())
          .withStdinOpen(cmdConfig.isStdinOpen())
          .withStdInOnce(cmdConfig.isStdInOnce())
          .withTty(cmdConfig.isTty())
          .withUser(cmdConfig.getUser())
          .withVolumes(cmdConfig.getVolumes())
          .withVolumesFrom(cmdConfig.getVolumesFrom())
          .withWorkingDir(cmdConfig.getWorkingDir());

        CreateContainerResponse createContainerResponse = createContainerCmd.exec();

        String[] warnings = createContainerResponse.getWarnings();
        if (warnings != null) {
          for (String warning : warnings) {
            myLoggingHandler.println("Warning: " + warning);
          }
        }

        // Stored before starting, so getContainerId reports the container even if the start call
        // fails.
        myContainerId = createContainerResponse.getId();

        myLoggingHandler.println("Container Id: " + myContainerId);
        myLoggingHandler.println("Starting container...");

        StartContainerCmd startContainerCmd = client.startContainerCmd(myContainerId);
        startContainerCmd.exec();

        // Attaching needs both flags. A deploy without a JSON file has both set by default and
        // attaches; otherwise the log is shown.
        if (cmdConfig.isAttachStdin() &&cmdConfig.isStdinOpen()) {
          doAttach(myLoggingHandler);
        }
        else {
          doShowLog(myLoggingHandler);
        }

        return null;
      }
    }.perform();
  }

  /**
   * Builds an image from the configured file, echoes the build output to the logging handler, and
   * sets myImageId from the build's success line. Throws ApiTaskException if the stream reported
   * an error or never yielded an ID.
   */
  private void buildImage() throws IOException, ApiTaskException {
    myLoggingHandler.println("Building image...");

    BuildImageCmd buildImageCmd = getClient().buildImageCmd(myConfig.getFile());

    String imageTag = myConfig.getImageTag();
    if (imageTag != null) {
      buildImageCmd = buildImageCmd.withTag(imageTag);
    }

    InputStream buildInputStream = buildImageCmd.exec();

    BufferedReader buildReader = new BufferedReader(new InputStreamReader(buildInputStream));

    String error = null;

    try {
      String line;
      // Each line is read as one JSON object. A line that fails to parse is printed raw and leaves
      // error unchanged.
      while ((line = buildReader.readLine()) != null) {
        ObjectMapper objectMapper = new ObjectMapper();

        BuildStreamLine buildStreamLine;
    
        try {
          buildStreamLine = objectMapper.readValue(line, BuildStreamLine.class);

          // Reassigned for every parsed line, so after the loop it holds the error field of the
          // last parsed line.
          error = buildStreamLine.getError();
          String stream = buildStreamLine.getStream();
          String status = buildStreamLine.getStatus();

          if (error != null) {
            String errorMessage = error;

            final BuildStreamErrorDetail errorDetail = buildStreamLine.getErrorDetail();
            if (errorDetail != null) {
              // The detail message, when present, replaces the short error text only in the log;
              // the thrown exception uses the short text.
              errorMessage = errorDetail.getMessage();
            }

            myLoggingHandler.println("Error: " + errorMessage);
          }

          if (stream != null) {
            myLoggingHandler.println(stream);

            stream = stream.trim();
            if (stream.startsWith(SUCCESS_BUILD_PREFIX)) {
              // For example, the stream text "Successfully built 1a2b3c\n" is trimmed and yields
              // the ID "1a2b3c".
              myImageId = stream.substring(SUCCESS_BUILD_PREFIX.length()).trim();
            }
          }

          // Status and progress share one log line, e.g. "Status: Pulling Progress: 50%". A line
          // with only progress starts with a space, and a line with neither prints nothing.
          StringBuilder statusLine = new StringBuilder();
          if (status != null) {
            statusLine.append("Status: ");
            statusLine.append(status);
          }

          String progress = buildStreamLine.getProgress();
          if (progress != null) {
            statusLine.append(" Progress: ");
            statusLine.append(progress);
          }

          if (statusLine.length() != 0) {
            myLoggingHandler.println(statusLine.toString());
          }
        
        } catch (IOException ex) {
          // failed to parse json - just output the line
          myLoggingHandler.println(line);
        }
      }
    }
    finally {
      try {
        // A failure while closing is dropped so it cannot hide the outcome of the build loop.
        buildReader.close();
      }
      catch (IOException e) {
        // ignore
      }      
    }

    // Checked after the reader is closed, so the stream is released before the exception leaves.
    if (error != null) {
      throw new ApiTaskException(error);
    }

    if (myImageId == null) {
      throw new ApiTaskException("Can't retrieve image ID from build stream");
    }
  }

  @Override
  public void showLog(CloudAgentLoggingHandler loggingHandler) {
    super.showLog(myLoggingHandler);
  }

  @Override
  public void inspect(CloudAgentLoggingHandler loggingHandler) {
    super.inspect(myLoggingHandler);
  }

  @Override
  public void showProcesses(CloudAgentLoggingHandler loggingHandler) {
    super.showProcesses(myLoggingHandler);
  }

  @Override
  public void attach(CloudAgentLoggingHandler loggingHandler) {
    super.attach(myLoggingHandler);
  }

  @Override
  public String getContainerId() {
    return myContainerId;
  }

  @Override
  public String getImageId() {
    return myImageId;
  }

  @Override
  public String getName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getContainerStatus() {
    return null;
  }
  
  /**
   * Jackson target for the optional JSON file. Extending the create command implementation lets
   * the file set the same fields the command has, and deploy then copies them onto the real
   * command. Instances are never executed, so the executor throws and the empty image name goes
   * unused. The constructor makes stdin attach and open stdin the defaults.
   */
  private static class CreateContainerCmdConfig extends CreateContainerCmdImpl {
    @SuppressWarnings("unused")
    @JsonProperty("_comment") private String myComment = "";
    
    public CreateContainerCmdConfig() {
      super(new Exec() {
        @Override
        public CreateContainerResponse exec(CreateContainerCmd command) {
          throw new UnsupportedOperationException();
        }
      }, "");
      
      withAttachStdin(true);
      withStdinOpen(true);
    }
  }
}
