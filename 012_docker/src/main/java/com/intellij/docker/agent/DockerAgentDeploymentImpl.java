/*
 * Deploys to a Docker daemon through the docker-java client: deploy either only builds an image,
 * or runs a SingleDeployTask that takes or builds an image and then creates, optionally starts,
 * and attaches to or shows logs of a container. The build stream is read by BuildCallback, which
 * stores the image ID in the shared myImageId field that container creation later reads, so the
 * build must finish before DeployTask creates the container. Container settings come from the
 * config or a JSON file, are amended by custom run options, and are merged with a priority config
 * before creation. All output goes to the logging handler given at construction.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.command.BuildImageCmd;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.StartContainerCmd;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.BuildResponseItem;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ResponseItem;
import com.github.dockerjava.core.dockerfile.Dockerfile;
import com.github.dockerjava.core.dockerfile.DockerfileStatement;
import com.google.common.collect.Iterators;
import com.intellij.docker.agent.cli.model.DockerRunCliParser;
import com.intellij.docker.agent.fix.FixedCreateContainerCmdConfig;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DockerAgentDeploymentImpl extends DockerAgentApplicationBase implements DockerAgentDeployment {
  private final DockerAgentDeploymentConfig myConfig;
  private final CloudAgentLoggingHandler myLoggingHandler;
  private final VolumeMapper myVolumeMapper;
  /**
   * Null until a build reports an ID or, for an IMAGE source, the configured image tag is copied
   * in; DeployTask passes it to createContainerCmd.
   */
  private String myImageId;

  public DockerAgentDeploymentImpl(DockerAgentContext context,
                                   DockerAgentDeploymentConfig config,
                                   CloudAgentLoggingHandler loggingHandler,
                                   DockerAgentPathMapper pathMapper) {
    super(context);
    myConfig = config;
    myLoggingHandler = loggingHandler;
    // Used by prepareBinds, which DeployTask hands to the bind merge so every bind path goes
    // through the path mapper.
    myVolumeMapper = new VolumeMapper(pathMapper);
  }

  @Override
  public void deploy() {
    new ApiTaskBase(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        // valueOf runs before the build-only check, so a null or unknown source type fails even
        // when only an image is to be built.
        DockerAgentSourceType sourceType = DockerAgentSourceType.valueOf(myConfig.sourceType());
        if (myConfig.isBuildImageOnly()) {
          buildImage();
          return null;
        }
        new SingleDeployTask(sourceType).deploy();

        return null;
      }
    }.perform();
  }

  @Override
  protected Bind[] prepareBinds(Bind[] binds) {
    return myVolumeMapper.expandPath(binds);
  }

  private void buildImage() throws IOException, ApiTaskException {
    myLoggingHandler.println("Building image...");

    File file = myConfig.getFile();

    BuildImageCmd buildImageCmd;
    File contextFolder = myConfig.getCustomContextFolder();
    // With a context folder the Dockerfile is built in it as it stands. Otherwise only a file named
    // exactly "Dockerfile" is built from a tar of its parent folder, with a trailing "ADD . ."
    // appended, and any other file is passed to buildImageCmd unchanged.
    if (contextFolder != null) {
      buildImageCmd = getClient().buildImageCmd().withBaseDirectory(contextFolder).withDockerfile(file);
    }
    else if ("Dockerfile".equals(file.getName())) {
      buildImageCmd = getClient().buildImageCmd(new DockerfileFullFolder(file).parse().buildDockerFolderTar(file.getParentFile()));
    }
    else {
      buildImageCmd = getClient().buildImageCmd(file);
    }

    String imageTag = myConfig.getImageTag();
    String[] imageTags = myConfig.getImageTags();
    // A non-empty tag list wins and the single tag is ignored; the HashSet drops duplicates, so
    // ["a", "a", "b"] gives two tags.
    if (imageTags != null && imageTags.length > 0) {
      buildImageCmd.withTags(new HashSet<>(Arrays.asList(imageTags)));
    }
    else if (imageTag != null) {
      buildImageCmd.withTag(imageTag);
    }
    DockerEnvVar[] buildArgs = myConfig.getBuildArgs();
    if (buildArgs != null) {
      for (DockerEnvVar buildArg : buildArgs) {
        buildImageCmd.withBuildArg(buildArg.getName(), buildArg.getValue());
      }
    }
    String[] buildOptions = myConfig.getCustomBuildOptions();
    if (buildOptions != null) {
      // The bound i + 1 < length guarantees a value after "--target"; for ["--pull", "--target",
      // "dev"], i = 1 matches, ++i reads "dev", and the loop ends at i = 3. A trailing "--target"
      // with no value is never examined, and other options are ignored.
      for (int i = 0; i + 1 < buildOptions.length; i++) {
        if ("--target".equals(buildOptions[i])) {
          buildImageCmd.withTarget(buildOptions[++i]);
        }
      }
    }

    execBuildImage(buildImageCmd);
  }

  private void execBuildImage(BuildImageCmd buildImageCmd) throws ApiTaskException {
    // exec starts the build asynchronously; waitFor blocks this thread until the callback is
    // closed and throws first if the stream reported an error.
    BuildCallback buildCallback = buildImageCmd.exec(new BuildCallback());
    buildCallback.waitFor();

    // A build that ended without error but never sent an image ID is still a failure, because
    // container creation needs myImageId.
    if (myImageId == null) {
      throw new ApiTaskException("Can't retrieve image ID from build stream");
    }
  }

  @Override
  public void showLog(CloudAgentLoggingHandler loggingHandler) {
    // The handler argument is ignored here, as in attach and exec: output always goes to the
    // handler given at construction.
    super.showLog(myLoggingHandler);
  }

  @Override
  public void attach(CloudAgentLoggingHandler loggingHandler) {
    super.attach(myLoggingHandler);
  }

  @Override
  public OngoingProcess exec(CloudAgentLoggingHandler loggingHandler, String[] command, String logName) {
    return super.exec(myLoggingHandler, command, logName);
  }

  @Override
  public String getContainerName() {
    return null;
  }

  @Override
  public String getImageId() {
    return myImageId;
  }

  @Override
  public String[] getImageRepoTags() {
    return null;
  }

  @Override
  public String[] getContainerNames() {
    return null;
  }

  @Override
  public String getImageParentId() {
    return null;
  }

  @Override
  public String getName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getContainerStatus() {
    return null;
  }

  @Override
  public String getAgentApplicationStatus() {
    return null;
  }

  @Override
  public String getUniqueName() {
    // getName throws UnsupportedOperationException, so this call throws as well.
    return getName();
  }

  private class BuildCallback implements ResultCallback<BuildResponseItem> {
    /**
     * Guards myClosed so that doClose and waitFor see the same value; the flag is set and checked
     * under this lock.
     */
    private final Object myMutex = new Object();
    private String myError;
    private boolean myClosed = false;

    @Override
    public void onStart(Closeable closeable) {
    }

    @Override
    public void onNext(BuildResponseItem item) {
      String imageId = item.getImageId();
      if (imageId != null) {
        // A later item carrying an image ID overwrites an earlier one, so the last reported ID is
        // kept.
        myImageId = imageId;
      }

      String error = item.getError();
      String stream = item.getStream();
      String status = item.getStatus();

      if (error != null) {
        // Only the last error is kept; setting it makes waitFor throw once the stream is closed.
        myError = error;

        String errorMessage = error;
        ResponseItem.ErrorDetail errorDetail = item.getErrorDetail();
        if (errorDetail != null) {
          errorMessage = errorDetail.toString();
        }
        myLoggingHandler.println("Error: " + errorMessage);
      }

      if (stream != null) {
        myLoggingHandler.println(stream);
      }

      // Status and progress share one line, e.g. status "Downloading" with progress "[==>]" prints
      // "Status: Downloading Progress: [==>]"; an item with neither prints nothing.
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
      // Records the message and marks the callback closed so that waitFor returns.
      myError = throwable.getMessage();
      doClose();
    }

    @Override
    public void onComplete() {
      doClose();
    }

    @Override
    public void close() throws IOException {
      doClose();
    }

    private void doClose() {
      synchronized (myMutex) {
        myClosed = true;
        // Because waitFor loops on myClosed, a close that happens before waitFor starts waiting is
        // not lost.
        myMutex.notifyAll();
      }
    }

    /**
     * Blocks until onComplete, onError or close marks the callback closed. An interrupt ends the wait
     * early, restores the interrupt flag and is thrown as ApiTaskException. After the wait, an error
     * recorded by onNext or onError is thrown as ApiTaskException.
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
          Thread.currentThread().interrupt();
          throw new ApiTaskException("Interrupted while waiting for image build");
        }
      }

      if (myError != null) {
        throw new ApiTaskException(myError);
      }
    }
  }

  // Dockerfile whose statements end with an extra "ADD . ." of the whole folder
  private static class DockerfileFullFolder extends Dockerfile {
    public DockerfileFullFolder(File dockerFile) {
      // The Dockerfile's parent folder is the base directory, which "ADD . ." then copies in full.
      super(dockerFile, dockerFile.getParentFile());
    }

    @Override
    public Iterable<DockerfileStatement> getStatements() throws IOException {
      final Iterable<DockerfileStatement> statements = super.getStatements();
      return new Iterable<DockerfileStatement>() {
        @Override
        public Iterator<DockerfileStatement> iterator() {
          // Each iterator call builds a fresh sequence of the parsed statements followed by the
          // single ADD statement.
          return Iterators.concat(
            statements.iterator(),
            Collections.singletonList(DockerfileStatement.Add.create("ADD . .").get()).iterator()
          );
        }
      };
    }
  }

  /**
   * Template for deployment: doPrepareDeploy must fill myImageId and return the container name
   * before deploy creates the container from it.
   */
  private abstract class DeployTask {
    public void deploy() throws IOException, ApiTaskException {
      String containerName = doPrepareDeploy();
      // For the name "web" the suffix is "'web'"; with no name it is empty and the messages below
      // end after "container ".
      String containerMessageSuffix = containerName == null ? "" : "'" + containerName + "'";
      CreateContainerCmd createContainerCmd = getClient().createContainerCmd(myImageId);

      //setup container name
      if (containerName != null) {
        List<Container> containers = getClient().listContainersCmd().withShowAll(true).exec();
        for (Container container : containers) {
          String[] containerNames = container.getNames();
          // Docker lists names with a leading slash, so "/" is prepended; only the first matching
          // container is force-removed, even if it is running.
          if (containerNames != null && Arrays.asList(containerNames).contains("/" + containerName)) {
            getClient().removeContainerCmd(container.getId()).withForce(true).exec();
            //deploy overwrites container
            break;
          }
        }
        
        createContainerCmd.withName(containerName);
      }

      CreateContainerCmdConfig cmdConfig = getContainerCmdConfig();
      // Merges the priority config and cmdConfig into createContainerCmd, with binds passed
      // through prepareBinds.
      CreateContainerCmdValueTransfers.createMergeForUpdate((binds) -> prepareBinds(binds))
        .mergeWithPriority(getPriorityConfig(), cmdConfig, createContainerCmd);
      setupContainerConfig(createContainerCmd);
      if (myConfig.getWorkingDir() != null) {
        createContainerCmd.withWorkingDir(myConfig.getWorkingDir());
      }

      if (myLoggingHandler.isTtySupported()) {
        createContainerCmd.withTty(true);
      }

      CreateContainerResponse createContainerResponse = createContainerCmd.exec();
      String containerId = createContainerResponse.getId();
      // Called before start so the ID is recorded even when the container is only created or start
      // fails.
      setContainerId(containerId);

      String[] warnings = createContainerResponse.getWarnings();
      if (warnings != null) {
        for (String warning : warnings) {
          myLoggingHandler.println("Warning: " + warning);
        }
      }

      myLoggingHandler.println("Container Id: " + containerId);
      // Create-only mode stops after logging the ID; the container is never started.
      if (myConfig.isCreateContainerOnly()) {
        return;
      }

      myLoggingHandler.println("Starting container " + containerMessageSuffix);
      StartContainerCmd startContainerCmd = getClient().startContainerCmd(containerId);
      startContainerCmd.exec();

      // Attaching needs both stdin attached and stdin open; otherwise the container's log is shown
      // instead.
      if (cmdConfig.isAttachStdin() && cmdConfig.isStdinOpen()) {
        myLoggingHandler.println("Attaching to container " + containerMessageSuffix + "...");
        doAttach(containerId, myLoggingHandler);
      }
      else {
        doShowLog(containerId, myLoggingHandler);
      }
    }

    /**
     * No-op by default; SingleDeployTask forwards the ID to the outer class.
     */
    protected void setContainerId(String containerId) {
    }

    protected abstract String doPrepareDeploy() throws IOException, ApiTaskException;

    protected abstract CreateContainerCmdConfig getContainerCmdConfig();

    protected abstract DockerAgentContainerConfigImpl getPriorityConfig();
  }

  private class SingleDeployTask extends DeployTask {
    private CreateContainerCmdConfig myContainerCmdConfig;
    private DockerAgentSourceType mySourceType;

    public SingleDeployTask(DockerAgentSourceType sourceType) {
      mySourceType = sourceType;
    }

    @Override
    protected String doPrepareDeploy() throws IOException, ApiTaskException {
      String configJSON = myConfig.getJSON();
      CreateContainerCmdConfig cmdConfig;

      // Without a JSON file, the container starts from the config's own settings (labels, user,
      // host config).
      if (configJSON == null) {
        // The config's own container settings must be a CreateContainerCmdConfig, or this cast
        // throws ClassCastException.
        cmdConfig = (CreateContainerCmdConfig)myConfig.getContainerCmdConfig();
      }
      else {
        ObjectMapper mapper = new ObjectMapper();
        cmdConfig = mapper.readValue(new File(configJSON), CreateContainerCmdConfig.class);

        // The same JSON file is read a second time as FixedCreateContainerCmdConfig. Its binds are
        // then applied onto cmdConfig.
        FixedCreateContainerCmdConfig fixedCmdConfig = mapper.readValue(new File(configJSON), FixedCreateContainerCmdConfig.class);
        // Passes the binds read as FixedCreateContainerCmdConfig to doSet, which replaces
        // cmdConfig's binds with them.
        new NotNullSetter<Bind[]>() {
          @Override
          protected void doSet(Bind[] value) {
            cmdConfig.withBinds(value);
          }
        }.set(fixedCmdConfig.getBinds());

      }

      if (myConfig.getCustomRunOptions() != null) {
        // Run options are parsed after the JSON or config settings, so they are applied on top of
        // them.
        new DockerRunCliParser().parse(cmdConfig, myConfig.getCustomRunOptions());
      }
      myContainerCmdConfig = cmdConfig;

      // An IMAGE source uses the image tag as the image ID without building; every other source
      // type builds, and the build callback fills myImageId.
      if (mySourceType == DockerAgentSourceType.IMAGE) {
        myImageId = DockerAgentDeploymentImpl.this.myConfig.getImageTag();
      }
      else {
        buildImage();
      }

      myLoggingHandler.println("Creating container...");
      // A null name means the container is created without a name and no existing container is
      // removed.
      return myConfig.getContainerName();
    }

    @Override
    protected CreateContainerCmdConfig getContainerCmdConfig() {
      return myContainerCmdConfig;
    }

    @Override
    protected DockerAgentContainerConfigImpl getPriorityConfig() {
      // A new priority config is built from myConfig on each call.
      return new DockerAgentContainerConfigImpl(myConfig);
    }

    @Override
    protected void setContainerId(String containerId) {
      DockerAgentDeploymentImpl.this.setContainerId(containerId);
    }
  }
}
