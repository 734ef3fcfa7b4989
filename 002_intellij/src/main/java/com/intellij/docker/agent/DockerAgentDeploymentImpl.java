/*
 * Deploys a container to a Docker daemon, then serves log, inspect, process, attach and exec
 * requests for it through one fixed logging handler. deploy optionally reads a JSON container
 * config and gets an image either from a tag or by building a Dockerfile or other build source. It
 * then replaces any existing container of the configured name, creates and starts the new
 * container, and either attaches or streams its logs. The container id and image id are instance
 * state filled in during deploy; when building, the image id is written by the build callback.
 * setupContainerConfig copies each container setting onto the create command, for several fields
 * passing deployment settings alongside the JSON ones.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.command.BuildImageCmd;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.StartContainerCmd;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.BuildResponseItem;
import com.github.dockerjava.api.model.Capability;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.Device;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Link;
import com.github.dockerjava.api.model.LogConfig;
import com.github.dockerjava.api.model.LxcConf;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.ResponseItem;
import com.github.dockerjava.api.model.RestartPolicy;
import com.github.dockerjava.api.model.Ulimit;
import com.github.dockerjava.api.model.Volume;
import com.github.dockerjava.api.model.VolumesFrom;
import com.github.dockerjava.core.dockerfile.Dockerfile;
import com.github.dockerjava.core.dockerfile.DockerfileStatement;
import com.google.common.collect.Iterators;
import com.intellij.docker.agent.fix.FixedCreateContainerCmdConfig;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance stands for one deployment; getContainerId and getImageId return null until deploy
 * has set them.
 */
public class DockerAgentDeploymentImpl extends DockerAgentApplicationBase implements DockerAgentDeployment {
  private final DockerAgentDeploymentConfig myConfig;
  private final CloudAgentLoggingHandler myLoggingHandler;
  /**
   * Built once from the path mapper and used only to run the JSON binds through expandPath.
   */
  private final VolumeMapper myVolumeMapper;

  /**
   * Null until deploy has created the container; set from the create response before the container
   * is started.
   */
  private String myContainerId;
  /**
   * Set either to the configured image tag or, during a build, by BuildCallback from the build
   * stream; buildImage throws if it is still null after the build.
   */
  private String myImageId;

  public DockerAgentDeploymentImpl(DockerAgentContext context, DockerAgentDeploymentConfig config, CloudAgentLoggingHandler loggingHandler,
                                   DockerAgentPathMapper pathMapper) {
    super(context);
    myConfig = config;
    myLoggingHandler = loggingHandler;
    myVolumeMapper = new VolumeMapper(pathMapper);
  }

  @Override
  public void deploy() {
    // The deployment body runs inside an ApiTaskBase built with this object's error handler and is
    // started by perform; doPerform returns null because it has no result.
    new ApiTaskBase(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        DockerClient client = getClient();

        final CreateContainerCmdConfig cmdConfig;

        // When a JSON path is configured, Jackson reads the same file twice: once into the general
        // config and once into FixedCreateContainerCmdConfig, whose binds are then copied onto the
        // general config. Without a path, a fresh default config is used, so the setters that pass
        // values directly later send its default values.
        String configJSON = myConfig.getJSON();
        if (configJSON != null) {
          cmdConfig = new ObjectMapper().readValue(new File(configJSON), CreateContainerCmdConfig.class);

          FixedCreateContainerCmdConfig fixedCmdConfigHack =
            new ObjectMapper().readValue(new File(configJSON), FixedCreateContainerCmdConfig.class);

          //noinspection ConstantConditions
          new NotNullSetter<Bind[]>() {
            @Override
            protected void doSet(Bind[] value) {
              cmdConfig.withBinds(value);
            }
          }.set(fixedCmdConfigHack.getBinds());
        } else {
          cmdConfig = new CreateContainerCmdConfig();
        }

        // The image id must be known before createContainerCmd. With an image source the tag
        // itself is used as the id; otherwise buildImage fills myImageId or throws.
        if (myConfig.isImageNotFileSource()) {
          myImageId = myConfig.getImageTag();
        } else {
          buildImage();
        }

        //noinspection ConstantConditions
        myLoggingHandler.println("Creating container...");
        CreateContainerCmd createContainerCmd = client.createContainerCmd(myImageId);

        String containerName = myConfig.getContainerName();
        // Docker reports names with a leading slash, so a container named "web" is matched as
        // "/web". The first container with that name, running or stopped because of withShowAll,
        // is force-removed so the name is free; break stops after that first match.
        if (containerName != null) {
          List<Container> containers = client.listContainersCmd().withShowAll(true).exec();

          for (Container container : containers) {
            String[] names = container.getNames();
            if (names == null) {
              continue;
            }

            List<String> namesList = Arrays.asList(names);

            if (namesList.contains("/" + containerName)) {
              client.removeContainerCmd(container.getId()).withForce().exec();
              break;
            }
          }

          createContainerCmd.withName(containerName);
        }

        // Every setting must be applied before exec, because exec sends the create request.
        setupContainerConfig(createContainerCmd, cmdConfig);
        CreateContainerResponse containerResponse = createContainerCmd.exec();

        //noinspection ConstantConditions
        String[] warnings = containerResponse.getWarnings();
        if (warnings != null) {
          for (String warning : warnings) {
            myLoggingHandler.println("Warning: " + warning);
          }
        }

        // Recorded before the start call so later log, inspect and attach calls can address the
        // container.
        myContainerId = containerResponse.getId();

        //noinspection ConstantConditions
        myLoggingHandler.println("Container Id: " + myContainerId);
        myLoggingHandler.println("Starting container...");
        StartContainerCmd startContainerCmd = client.startContainerCmd(myContainerId);

        startContainerCmd.exec();

        // Attaching needs both flags; for example, attachStdin true with stdinOpen false falls
        // through to doShowLog.
        if (cmdConfig.isAttachStdin() && cmdConfig.isStdinOpen()) {
          myLoggingHandler.println("Attaching to container...");
          doAttach(myLoggingHandler);
        } else {
          doShowLog(myLoggingHandler);
        }

        return null;
      }
    }.perform();
  }

  /**
   * Copies container settings onto the create command. Most fields go through a NotNullSetter, so
   * the builder method is reached only via doSet; where set receives two values, the first comes
   * from the deployment config and the second from the JSON config. Fields set outside a
   * NotNullSetter are always sent, taking the JSON value or the default of a fresh
   * CreateContainerCmdConfig.
   */
  private void setupContainerConfig(final CreateContainerCmd createContainerCmd, CreateContainerCmdConfig cmdConfig) {
    // Source of the deployment-level settings. Publishing all ports is enabled if either this or
    // the JSON asks, so JSON false with true here still publishes. TTY is enabled if the JSON asks
    // or myLoggingHandler reports TTY support.
    DockerAgentContainerConfigImpl myContainerConfig = new DockerAgentContainerConfigImpl(myConfig);

    // The attach flags are always sent; deploy later reads the same cmdConfig flags to decide
    // between attaching and showing logs.
    createContainerCmd
      .withAttachStdin(cmdConfig.isAttachStdin())
      .withAttachStdout(cmdConfig.isAttachStdout())
      .withAttachStderr(cmdConfig.isAttachStderr());


    //noinspection ConstantConditions
    new NotNullSetter<Bind[]>() {
      @Override
      protected void doSet(Bind[] value) {
        // set is given the bindings built from the deployment config and the JSON binds after
        // myVolumeMapper.expandPath.
        createContainerCmd.withBinds(value);
      }
    }.set(myContainerConfig.createCmdVolumeBindings(), myVolumeMapper.expandPath(cmdConfig.getBinds()));

    //noinspection ConstantConditions
    new NotNullSetter<Integer>() {
      @Override
      protected void doSet(Integer value) {
        createContainerCmd.withBlkioWeight(value);
      }
    }.set(cmdConfig.getBlkioWeight());

    //noinspection ConstantConditions
    new NotNullSetter<Capability[]>() {
      @Override
      protected void doSet(Capability[] value) {
        createContainerCmd.withCapAdd(value);
      }
    }.set(cmdConfig.getCapAdd());

    //noinspection ConstantConditions
    new NotNullSetter<Capability[]>() {
      @Override
      protected void doSet(Capability[] value) {
        createContainerCmd.withCapDrop(value);
      }
    }.set(cmdConfig.getCapDrop());

    //noinspection ConstantConditions
    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {
        createContainerCmd.withCmd(value);
      }
    }.set(myConfig.getCommand(), cmdConfig.getCmd());

    //noinspection ConstantConditions
    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {
        createContainerCmd.withContainerIDFile(value);
      }
    }.set(cmdConfig.getContainerIDFile());

    //noinspection ConstantConditions
    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {
        createContainerCmd.withCpuset(value);
      }
    }.set(cmdConfig.getCpuset());

    // CPU shares are passed directly, so a config without this value still sends its default.
    createContainerCmd.withCpuShares(cmdConfig.getCpuShares());

    //noinspection ConstantConditions
    new NotNullSetter<Integer>() {
      @Override
      protected void doSet(Integer value) {
        createContainerCmd.withCpuPeriod(value);
      }
    }.set(cmdConfig.getCpuPeriod());

    //noinspection ConstantConditions
    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {
        createContainerCmd.withCpusetMems(value);
      }
    }.set(cmdConfig.getCpusetMems());

    //noinspection ConstantConditions
    new NotNullSetter<Device[]>() {
      @Override
      protected void doSet(Device[] value) {
        createContainerCmd.withDevices(value);
      }
    }.set(cmdConfig.getDevices());

    //noinspection ConstantConditions
    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {
        createContainerCmd.withDns(value);
      }
    }.set(cmdConfig.getDns());

    //noinspection ConstantConditions
    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {
        createContainerCmd.withDnsSearch(value);
      }
    }.set(cmdConfig.getDnsSearch());

    //noinspection ConstantConditions
    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {
        createContainerCmd.withDomainName(value);
      }
    }.set(cmdConfig.getDomainName());

    //noinspection ConstantConditions
    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {
        createContainerCmd.withEntrypoint(value);
      }
    }.set(myContainerConfig.getEntrypoint(), cmdConfig.getEntrypoint());

    //noinspection ConstantConditions
    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {
        createContainerCmd.withEnv(value);
      }
    }.set(myContainerConfig.createCmdEnvVars(), cmdConfig.getEnv());

    //noinspection ConstantConditions
    new NotNullSetter<ExposedPort[]>() {
      @Override
      protected void doSet(ExposedPort[] value) {
        createContainerCmd.withExposedPorts(value);
      }
    }.set(cmdConfig.getExposedPorts());

    //noinspection ConstantConditions
    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {
        createContainerCmd.withExtraHosts(value);
      }
    }.set(cmdConfig.getExtraHosts());

    //noinspection ConstantConditions
    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {
        createContainerCmd.withHostName(value);
      }
    }.set(cmdConfig.getHostName());

    //noinspection ConstantConditions
    new NotNullSetter<Map<String, String>>() {
      @Override
      protected void doSet(Map<String, String> value) {
        createContainerCmd.withLabels(value);
      }
    }.set(cmdConfig.getLabels());

    //noinspection ConstantConditions
    new NotNullSetter<Link[]>() {
      @Override
      protected void doSet(Link[] value) {
        createContainerCmd.withLinks(value);
      }
    }.set(myContainerConfig.createCmdLinks(), cmdConfig.getLinks());

    //noinspection ConstantConditions
    new NotNullSetter<LxcConf[]>() {
      @Override
      protected void doSet(LxcConf[] value) {
        createContainerCmd.withLxcConf(value);
      }
    }.set(cmdConfig.getLxcConf());

    //noinspection ConstantConditions
    new NotNullSetter<LogConfig>() {
      @Override
      protected void doSet(LogConfig value) {
        createContainerCmd.withLogConfig(value);
      }
    }.set(cmdConfig.getLogConfig());

    //noinspection ConstantConditions
    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {
        createContainerCmd.withMacAddress(value);
      }
    }.set(cmdConfig.getMacAddress());

    // Like CPU shares, these three values skip the null check and are always sent.
    createContainerCmd
      .withMemoryLimit(cmdConfig.getMemoryLimit())
      .withMemorySwap(cmdConfig.getMemorySwap())
      .withNetworkDisabled(cmdConfig.isNetworkDisabled());

    //noinspection ConstantConditions
    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {
        createContainerCmd.withNetworkMode(value);
      }
    }.set(cmdConfig.getNetworkMode());

    //noinspection ConstantConditions
    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {
        createContainerCmd.withOomKillDisable(value);
      }
    }.set(cmdConfig.isOomKillDisable());

    //noinspection ConstantConditions
    new NotNullSetter<Ports>() {
      @Override
      protected void doSet(Ports value) {
        createContainerCmd.withPortBindings(value);
      }
    }.set(myContainerConfig.createCmdPortBindings(), cmdConfig.getPortBindings());

    //noinspection ConstantConditions
    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {
        createContainerCmd.withPortSpecs(value);
      }
    }.set(cmdConfig.getPortSpecs());

    //noinspection ConstantConditions
    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {
        createContainerCmd.withPrivileged(value);
      }
    }.set(cmdConfig.isPrivileged());

    //noinspection ConstantConditions
    createContainerCmd
      .withPublishAllPorts(myContainerConfig.isPublishAllPorts() || cmdConfig.isPublishAllPorts())
      .withReadonlyRootfs(cmdConfig.isReadonlyRootfs());

    //noinspection ConstantConditions
    new NotNullSetter<RestartPolicy>() {
      @Override
      protected void doSet(RestartPolicy value) {
        createContainerCmd.withRestartPolicy(value);
      }
    }.set(cmdConfig.getRestartPolicy());

    //noinspection ConstantConditions
    createContainerCmd
      .withStdInOnce(cmdConfig.isStdInOnce())
      .withStdinOpen(cmdConfig.isStdinOpen())
      .withTty(cmdConfig.isTty() || myLoggingHandler.isTtySupported());

    //noinspection ConstantConditions
    new NotNullSetter<Ulimit[]>() {
      @Override
      protected void doSet(Ulimit[] value) {
        createContainerCmd.withUlimits(value);
      }
    }.set(cmdConfig.getUlimits());

    //noinspection ConstantConditions
    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {
        createContainerCmd.withUser(value);
      }
    }.set(cmdConfig.getUser());

    //noinspection ConstantConditions
    new NotNullSetter<Volume[]>() {
      @Override
      protected void doSet(Volume[] value) {
        createContainerCmd.withVolumes(value);
      }
    }.set(myContainerConfig.createCmdVolumes(), cmdConfig.getVolumes());

    //noinspection ConstantConditions
    new NotNullSetter<VolumesFrom[]>() {
      @Override
      protected void doSet(VolumesFrom[] value) {
        createContainerCmd.withVolumesFrom(value);
      }
    }.set(cmdConfig.getVolumesFrom());

    //noinspection ConstantConditions
    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {
        createContainerCmd.withWorkingDir(value);
      }
    }.set(cmdConfig.getWorkingDir());
  }

  /**
   * Builds the image and leaves its id in myImageId, throwing ApiTaskException if the stream
   * reported an error or no id arrived.
   */
  private void buildImage() throws IOException, ApiTaskException {
    myLoggingHandler.println("Building image...");

    File file = myConfig.getFile();

    BuildImageCmd buildImageCmd;
    // Only a file named exactly "Dockerfile" is parsed with DockerfileFullFolder, with its parent
    // folder packed into the build tar, so that folder becomes the build context. Any other file
    // is handed to buildImageCmd as it is.
    if ("Dockerfile".equals(file.getName())) {
      buildImageCmd = getClient().buildImageCmd(new DockerfileFullFolder(file).parse().buildDockerFolderTar(file.getParentFile()));
    } else {
      buildImageCmd = getClient().buildImageCmd(file);
    }

    // The tag is applied only when configured; without it the image is known only by the id taken
    // from the stream.
    String imageTag = myConfig.getImageTag();
    if (imageTag != null) {
      buildImageCmd.withTag(imageTag);
    }

    // exec streams build items into the callback. waitFor blocks this thread until the callback
    // completes or is closed, and throws if an error was recorded, so the id check runs only when
    // no error was reported.
    BuildCallback callback = buildImageCmd.exec(new BuildCallback());
    callback.waitFor();
    if (myImageId == null) {
      throw new ApiTaskException("Can't retrieve image ID from build stream");
    }
  }

  @Override
  public void showLog(CloudAgentLoggingHandler loggingHandler) {
    // use our known myLoggingHandler instead of any.
    super.showLog(myLoggingHandler);
  }

  @Override
  public void inspect(CloudAgentLoggingHandler loggingHandler) {
    // use our known myLoggingHandler instead of any.
    super.inspect(myLoggingHandler);
  }

  @Override
  public void showProcesses(CloudAgentLoggingHandler loggingHandler) {
    // use our known myLoggingHandler instead of any.
    super.showProcesses(myLoggingHandler);
  }

  @Override
  public void attach(CloudAgentLoggingHandler loggingHandler) {
    // use our known myLoggingHandler instead of any.
    super.attach(myLoggingHandler);
  }

  @Override
  public void exec(CloudAgentLoggingHandler loggingHandler, String[] command, String logName) {
    // use our known myLoggingHandler instead of any.
    super.exec(myLoggingHandler, command, logName);
  }

  @Override
  public String getContainerId() {
    return myContainerId;
  }

  /**
   * Unsupported.
   *
   * @return null always for now.
   */
  @Override
  public String getContainerName() {
    return null;
  }

  @Override
  public String getImageId() {
    return myImageId;
  }

  /**
   * Unsupported.
   *
   * @return {@code null} always for now.
   */
  @Override
  public String[] getImageRepoTags() {
    return null;
  }

  /**
   * Throws on every call, unlike the other unsupported getters here, which return null.
   */
  @Override
  public String getName() {
    throw new UnsupportedOperationException();
  }

  /**
   * Unsupported.
   *
   * @return {@code null} always for now.
   */
  @Override
  public String getContainerStatus() {
    return null;
  }

  /**
   * Receives build stream items, logs them through myLoggingHandler and records the built image id
   * in the outer myImageId. myClosed, guarded by myMutex, is the signal waitFor waits on;
   * onComplete or close sets it, while onError only records the message.
   */
  private class BuildCallback implements ResultCallback<BuildResponseItem> {
    private final Object myMutex = new Object();
    private String myError;
    private boolean myClosed = false;

    @Override
    public void onStart(Closeable closeable) {
    }

    @Override
    public void onNext(BuildResponseItem item) {
      // Each item that carries an image id overwrites myImageId, so the last id seen wins.
      String imageId = item.getImageId();
      if (imageId != null) {
        myImageId = imageId;
      }

      String error = item.getError();
      String stream = item.getStream();
      String status = item.getStatus();

      // The raw error text is kept in myError for waitFor, but the logged text uses the error
      // detail's string form when one is present.
      if (error != null) {
        myError = error;
        ResponseItem.ErrorDetail errorDetail = item.getErrorDetail();
        if (errorDetail != null) {
          error = errorDetail.toString();
        }

        myLoggingHandler.println("Error: " + error);
      }

      if (stream != null) {
        myLoggingHandler.println(stream);
      }

      // Status and progress are joined into one line; for example, status "Downloading" with
      // progress "[==> ]" logs "Status: Downloading Progress: [==> ]". Progress alone logs "
      // Progress: ..." with a leading space, and when neither is present nothing is logged.
      StringBuilder statusLine = new StringBuilder();
      if (status != null) {
        statusLine.append("Status: ").append(status);
      }

      String progress = item.getProgress();
      if (progress != null) {
        statusLine.append(" Progress: ").append(progress);
      }

      if (statusLine.length() != 0) {
        myLoggingHandler.println(statusLine.toString());
      }
    }

    @Override
    public void onError(Throwable throwable) {
      // Only the message is stored; waitFor still returns only after onComplete or close.
      myError = throwable.getMessage();
    }

    @Override
    public void onComplete() {
      doClose();
    }

    @Override
    public void close() throws IOException {
      doClose();
    }

    /**
     * notifyAll under the mutex wakes the thread in waitFor. A repeated call only sets the flag to
     * true again.
     */
    private void doClose() {
      synchronized (myMutex) {
        myClosed = true;
        myMutex.notifyAll();
      }
    }

    /**
     * The loop re-checks myClosed so a spurious wakeup does not end the wait. An interrupt is
     * logged at debug level and ends the wait early, after which a recorded error is still turned
     * into an ApiTaskException.
     */
    public void waitFor() throws ApiTaskException {
      synchronized (myMutex) {
        try {
          while (!myClosed) {
            myMutex.wait();
          }
        }
        catch (InterruptedException e) {
          getLogger().debugEx(e);
        }
      }

      if (myError != null) {
        throw new ApiTaskException(myError);
      }
    }
  }

  /**
   * Dockerfile that additionally adds the whole folder to the image.
   */
  private static class DockerfileFullFolder extends Dockerfile {
    /**
     * Parses the given Dockerfile as usual; the only change is in the statement list returned by
     * getStatements.
     */
    public DockerfileFullFolder(File dockerFile) {
      super(dockerFile);
    }

    @Override
    public Iterable<DockerfileStatement> getStatements() throws IOException {
      // The parsed statements are read once. On each iteration the returned Iterable appends a
      // newly created "ADD . ." statement after them, which copies the whole build context into
      // the image's working directory.
      Iterable<DockerfileStatement> statements = super.getStatements();

      return new Iterable<DockerfileStatement>() {
        @Override
        public Iterator<DockerfileStatement> iterator() {
          return Iterators.concat(
            statements.iterator(),
            Collections.singletonList(DockerfileStatement.Add.create("ADD . .").get()).iterator()
          );
        }
      };
    }
  }
}
