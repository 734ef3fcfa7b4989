/*
 * Runs one Docker deployment through an agent. The constructor decides whether the agent builds
 * from a file or starts an existing image, then wraps the task's configuration in an agent
 * deployment config. deploy() runs the agent call on the agent task executor. On success it
 * registers the agent deployment as the application, reports to the callback, stores the returned
 * model and opens a browser from the configuration's settings. Debug connection data pairs the
 * configured debug port with the host of the server's API URL.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerAgentPathMapperImpl;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.agent.DockerAgentDeployment;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.DockerAgentSourceType;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerLink;
import com.intellij.docker.agent.settings.DockerLinkImpl;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.deploymentSource.DockerFileDeploymentSourceType;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.ide.browsers.BrowserStarter;
import com.intellij.ide.browsers.StartBrowserSettings;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.runtime.deployment.debug.JavaDebugConnectionData;
import com.intellij.remoteServer.util.CallbackWrapper;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.execution.ParametersListUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class DockerDeploymentRuntime extends DockerApplicationRuntime {
  private final DockerAgentDeployment myAgentDeployment;
  private final DeploymentTask<DockerDeploymentConfiguration> myTask;
  private final DockerCloudConfiguration myServerConfiguration;
  private boolean myOutdated = false;

  public DockerDeploymentRuntime(DockerRuntimeContext context,
                                 DeploymentTask<DockerDeploymentConfiguration> task,
                                 CloudAgentLoggingHandler loggingHandler,
                                 DockerParentRuntime containersGroup) throws ServerRuntimeException {
    // The source's presentable name becomes the runtime's name in the parent class.
    super(context, task.getSource().getPresentableName(),
          containersGroup);
    myTask = task;
    myServerConfiguration = context.getServerConfiguration();

    DeploymentSource source = task.getSource();
    DockerAgentSourceType sourceType;
    File sourceFile;
    // Order of precedence: a Dockerfile-type source takes its file from the configuration and
    // fails if there is none. Any other source with a file builds from that file. Otherwise an
    // image tag must be set, and the agent gets no file. E.g. an image source with a tag becomes
    // IMAGE with a null file; with neither a file nor a tag, construction throws.
    if (source.getType() instanceof DockerFileDeploymentSourceType) {
      sourceType = DockerAgentSourceType.FILE;
      final File dockerFile = DockerDeploymentConfiguration.ProjectAwareHelper.getSourceFile(task.getProject(), task.getConfiguration());
      if (dockerFile == null) {
        throw new ServerRuntimeException("Dockerfile not specified");
      }
      sourceFile = dockerFile;
    }
    else if (source.getFile() != null) {
      sourceType = DockerAgentSourceType.FILE;
      sourceFile = source.getFile();
    }
    else if (task.getConfiguration().getImageTag() != null) {
      sourceType = DockerAgentSourceType.IMAGE;
      sourceFile = null;
    }
    else {
      throw new ServerRuntimeException("Neither a Dockerfile nor an image is specified");
    }

    final DockerDeploymentConfiguration configuration = task.getConfiguration();
    // nullize turns an empty path into null, so an unset JSON path reaches the agent as null
    // rather than an empty string.
    String jsonFilePath = StringUtil.nullize(configuration.getSystemDependentJSONFilePath());

    // Most getters read the configuration each time they are called. Only the file, source type
    // and JSON path are fixed at construction.
    myAgentDeployment = context.getAgent().createDeployment(
      new DockerAgentDeploymentConfig() {
        // No deployment name is supplied to the agent.
        public String getDeploymentName() {
          return null;
        }

        @Override
        public File getFile() {
          return sourceFile;
        }

        @Override
        public String getImageTag() {
          return configuration.getImageTag();
        }

        @Override
        public String getContainerName() {
          return configuration.getContainerName();
        }

        @Override
        public String getJSON() {
          return jsonFilePath;
        }

        @Override
        public String sourceType() {
          return sourceType.name();
        }

        @Override
        public String[] getEntrypoint() {
          return parseCommandLine(configuration.getEntrypoint());
        }

        @Override
        public String[] getCommand() {
          return parseCommandLine(configuration.getCommand());
        }

        @Override
        public DockerPortBinding[] getPortBindings() {
          List<DockerPortBindingImpl> portBindings = configuration.getPortBindings();
          // Empty lists are handed to the agent as null rather than as empty arrays; links,
          // volumes and environment variables follow the same rule.
          return portBindings.isEmpty() ? null : portBindings.toArray(new DockerPortBinding[portBindings.size()]);
        }

        @Override
        public Boolean getPublishAllPorts() {
          // The boxed variant delegates to the primitive one, so it never returns null.
          return isPublishAllPorts();
        }

        @Override
        public boolean isPublishAllPorts() {
          return configuration.isPublishAllPorts();
        }

        @Override
        public DockerLink[] getLinks() {
          List<DockerLinkImpl> links = configuration.getLinks();
          return links.isEmpty() ? null : links.toArray(new DockerLink[links.size()]);
        }

        @Override
        public DockerVolumeBinding[] getVolumeBindings() {
          List<DockerVolumeBindingImpl> binds = configuration.getVolumeBindings();
          return binds.isEmpty() ? null : binds.toArray(new DockerVolumeBinding[binds.size()]);
        }


        @Override
        public DockerEnvVar[] getEnvVars() {
          List<DockerEnvVarImpl> envVars = configuration.getEnvVars();
          return envVars.isEmpty() ? null : envVars.toArray(new DockerEnvVar[envVars.size()]);
        }

      },
      loggingHandler,
      new DockerAgentPathMapperImpl(myTask.getProject()));
  }

  /**
   * A null or empty string gives null instead of an empty array. Otherwise the string is split
   * into arguments that honour quotes, e.g. run "a b" becomes run and a b.
   */
  private static String[] parseCommandLine(String commandLine) {
    return StringUtil.isEmpty(commandLine) ? null : ParametersListUtil.parseToArray(commandLine);
  }

  public DockerDeploymentConfiguration getConfiguration() {
    return myTask.getConfiguration();
  }

  public void deploy(final ServerRuntimeInstance.DeploymentOperationCallback callback) {
    // The blocking agent call runs through the executor, and the wrapper receives either the
    // result or an error message.
    getAgentTaskExecutor().execute(() -> {
                                     myAgentDeployment.deploy();
                                     return null;
                                   },
                                   new CallbackWrapper<Object>() {
                                     @Override
                                     public void onSuccess(Object result) {
                                       // The application is set before success is reported, so the
                                       // runtime already has it when the callback runs. The
                                       // Deployment the callback returns is stored as the model,
                                       // and the browser opens last.
                                       setApplication(myAgentDeployment);
                                       Deployment deployment = callback.succeeded(DockerDeploymentRuntime.this);
                                       setDeploymentModel(deployment);
                                       openBrowser(getConfiguration().getStartBrowserSettings());
                                     }

                                     @Override
                                     public void onError(String message) {
                                       callback.errorOccurred(message);
                                     }
                                   });
  }

  /**
   * The flag is read through the supplier given to BrowserStarter in openBrowser, and it is never
   * reset.
   */
  public void setOutdated() {
    myOutdated = true;
  }

  /**
   * Forces browser opening on regardless of the configuration's selection, copying the browser,
   * URL and JavaScript-debugger option from the configured settings.
   */
  public void openBrowser() {
    final StartBrowserSettings settings = new StartBrowserSettings();
    final StartBrowserSettings defaultSettings = getConfiguration().getStartBrowserSettings();
    settings.setSelected(true);
    settings.setBrowser(defaultSettings.getBrowser());
    settings.setUrl(defaultSettings.getUrl());
    settings.setStartJavaScriptDebugger(defaultSettings.isStartJavaScriptDebugger());
    openBrowser(settings);
  }

  private void openBrowser(final StartBrowserSettings startBrowserSettings) {
    RunnerAndConfigurationSettings runConfigSettings =
      myTask.getExecutionEnvironment()
        .getRunnerAndConfigurationSettings();
    // Without run configuration settings in the execution environment, no browser is started.
    if (runConfigSettings == null) {
      return;
    }

    final BrowserStarter browserStarter =
      new BrowserStarter(runConfigSettings.getConfiguration(), startBrowserSettings, () -> myOutdated);
    browserStarter.start();
  }

  public JavaDebugConnectionData getDebugConnectionData() throws ServerRuntimeException {
    Integer debugPort = myTask.getConfiguration().getDebugPort();
    if (debugPort == null) {
      throw new ServerRuntimeException("Debug port not specified");
    }
    URL apiUrl;
    try {
      apiUrl = new URL(myServerConfiguration.getApiUrl());
    }
    catch (MalformedURLException e) {
      // A malformed API URL is rethrown wrapped in ServerRuntimeException.
      throw new ServerRuntimeException(e);
    }
    return new JavaDebugConnectionData(apiUrl.getHost(), debugPort);
  }
}
