/*
 * Runs one Docker deployment task through a Docker agent. The constructor picks the file to hand
 * the agent from the kind of deployment source, then creates an agent deployment whose config
 * reads its values from the task's configuration. deploy runs that deployment on the agent task
 * executor and, on success, registers it as the application, reports success and opens a browser.
 * The myOutdated flag is handed to every browser start, and debug connection data pairs the
 * configured debug port with the API URL's host.
 */
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentDeployment;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.deploymentSource.DockerImageDeploymentSource;
import com.intellij.docker.deploymentSource.DockerfileDeploymentSource;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.ide.browsers.BrowserStarter;
import com.intellij.ide.browsers.StartBrowserSettings;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.runtime.deployment.debug.JavaDebugConnectionData;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CallbackWrapper;
import com.intellij.remoteServer.util.CloudLoggingHandlerImpl;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class DockerDeploymentRuntime extends DockerApplicationRuntime {
  private final DockerAgentDeployment myDeployment;
  private final DeploymentTask<DockerDeploymentConfiguration> myTask;
  private final DockerCloudConfiguration myServerConfiguration;

  /**
   * Only ever set to true, by setOutdated; BrowserStarter reads it through a Computable rather
   * than getting a copied value.
   */
  private boolean myOutdated = false;

  public DockerDeploymentRuntime(DockerAgent agent,
                                 DeploymentTask<DockerDeploymentConfiguration> task,
                                 DeploymentLogManager logManager,
                                 ServerTaskExecutor configurationExecutor,
                                 AgentTaskExecutor agentTaskExecutor,
                                 DockerCloudConfiguration serverConfiguration) throws ServerRuntimeException {
    super(configurationExecutor, agentTaskExecutor, task.getSource().getPresentableName());
    myTask = task;
    myServerConfiguration = serverConfiguration;

    // A Dockerfile source hands the agent its parent directory, an image source hands no file
    // (null), and any other source must supply its own file; a missing Dockerfile or artifact
    // fails construction with ServerRuntimeException.
    DeploymentSource source = task.getSource();
    final File sourceFile;
    if (source instanceof DockerfileDeploymentSource) {
      File dockerFile = source.getFile();
      if (dockerFile == null) {
        throw new ServerRuntimeException("Dockerfile not specified");
      }
      sourceFile = dockerFile.getParentFile();
    }
    else if (source instanceof DockerImageDeploymentSource) {
      sourceFile = null;
    }
    else {
      sourceFile = source.getFile();
      if (sourceFile == null) {
        throw new ServerRuntimeException("Artifact file not found");
      }
    }

    final DockerDeploymentConfiguration configuration = task.getConfiguration();
    // nullize turns an empty path into null, so a blank field reaches the agent as no JSON rather
    // than an empty string. The path is fixed here, while image tag and container name are read
    // from the configuration on each call.
    final String jsonFilePath = StringUtil.nullize(configuration.getSystemDependentJSONFilePath());
    myDeployment = agent.createDeployment(
      new DockerAgentDeploymentConfig() {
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
        public boolean isImageNotFileSource() {
          return source instanceof DockerImageDeploymentSource;
        }
      },
      new CloudLoggingHandlerImpl(logManager)
    );
  }

  public DockerDeploymentConfiguration getConfiguration() {
    return myTask.getConfiguration();
  }

  public void deploy(final ServerRuntimeInstance.DeploymentOperationCallback callback) {
    getAgentTaskExecutor().execute(new Computable() {
      public Object compute() {
        myDeployment.deploy();
        return null;
      }
    }, new CallbackWrapper() {
      @Override
      public void onSuccess(Object result) {
        // The deployment becomes the application before success is reported, and the browser opens
        // last with the stored settings as they are.
        setApplication(myDeployment);
        callback.succeeded(DockerDeploymentRuntime.this);
        openBrowser(getConfiguration().getStartBrowserSettings());
      }

      @Override
      public void onError(String message) {
        callback.errorOccurred(message);
      }
    });
  }

  public void setOutdated() {
    myOutdated = true;
  }

  /**
   * Copies browser, URL and the JavaScript-debugger flag but forces selected to true, so an
   * explicit request opens the browser even when the stored settings leave it unselected.
   */
  public void openBrowser() {
    StartBrowserSettings settings = new StartBrowserSettings();
    StartBrowserSettings defaultSettings = getConfiguration().getStartBrowserSettings();
    settings.setSelected(true);
    settings.setBrowser(defaultSettings.getBrowser());
    settings.setUrl(defaultSettings.getUrl());
    settings.setStartJavaScriptDebugger(defaultSettings.isStartJavaScriptDebugger());
    openBrowser(settings);
  }

  private void openBrowser(StartBrowserSettings startBrowserSettings) {
    RunnerAndConfigurationSettings runConfigSettings = myTask.getExecutionEnvironment().getRunnerAndConfigurationSettings();
    // Without run configuration settings there is nothing to give BrowserStarter, so no browser
    // opens.
    if (runConfigSettings == null) return;

    new BrowserStarter(runConfigSettings.getConfiguration(), startBrowserSettings, new Computable<Boolean>() {
      @Override
      public Boolean compute() {
        return myOutdated;
      }
    }).start();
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
      throw new ServerRuntimeException(e);
    }
    return new JavaDebugConnectionData(apiUrl.getHost(), debugPort);
  }
}
