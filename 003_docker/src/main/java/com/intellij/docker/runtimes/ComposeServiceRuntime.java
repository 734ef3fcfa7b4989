/*
 * Represents one service of a compose project, named "<project>/<service>" under its
 * ComposeApplicationRuntime parent, with the service's container runtimes as its children. To find
 * where to navigate, it reads the compose labels of the first container's agent application and
 * asks the registered ComposeNavigatableHelper which listed compose file defines the service.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerDeploymentStatus;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.compose.ComposeNavigatableHelper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One service of a compose project; the service's containers lie under it.
 */
public class ComposeServiceRuntime extends DockerApplicationRuntime implements DockerParentRuntime {
  private final @NotNull String myServiceName;
  private final List<DockerRuntimeBase> myContainers = new CopyOnWriteArrayList<>();

  ComposeServiceRuntime(@NotNull DockerRuntimeContext context, @NotNull ComposeApplicationRuntime application, @NotNull String serviceName) {
    // The project runtime is passed as parent, so the service node sits under the project node.
    super(context, application.getComposeProjectName() + "/" + serviceName, application);
    myServiceName = serviceName;
    silentlySetStatus(DockerDeploymentStatus.DEPLOYED);
  }

  public @NotNull String getServiceName() {
    return myServiceName;
  }

  public void addContainer(@NotNull DockerApplicationRuntime container) {
    container.setParent(this);
  }

  @Override
  public @NotNull List<DockerRuntimeBase> getChildRuntimes() {
    return myContainers;
  }

  @Override
  public @NotNull DockerRuntimeBase asDockerRuntime() {
    return this;
  }

  /**
   * The service's definition in the compose files its containers were made from, as their labels name them.
   */
  @Override
  protected @Nullable DockerRuntimeNavigatable computeRuntimeNavigatable(@NotNull Project project) {
    ComposeNavigatableHelper helper = ComposeNavigatableHelper.getInstance();
    // Only the first container's labels are read; with no containers or no agent application there
    // are none, and the result is null.
    DockerAgentApplication container = myContainers.isEmpty() ? null : ((DockerApplicationRuntime)myContainers.get(0)).getAgentApplication();
    Map<String, String> labels = container == null ? null : container.getContainerLabels();
    // Without a helper, labels or the config_files label there is no file to search.
    if (helper == null || labels == null || labels.get("com.docker.compose.project.config_files") == null) return null;
    // The label holds a comma-separated list; the files are tried in order, and the first that
    // defines the service wins.
    for (String path : labels.get("com.docker.compose.project.config_files").split(",")) {
      // Relative entries resolve against the working_dir label; when that label is missing the
      // base is empty and the entry is used as listed, and an absolute entry such as
      // /srv/compose.yml is kept as is.
      Path file = Path.of(labels.getOrDefault("com.docker.compose.project.working_dir", "")).resolve(path);
      VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(file.toString());
      PsiFile psiFile = virtualFile == null ? null : PsiManager.getInstance(project).findFile(virtualFile);
      Navigatable navigatable = psiFile == null ? null : helper.findNavigatableComposeService(psiFile, myServiceName);
      if (navigatable != null) return new DockerRuntimeNavigatable(navigatable, virtualFile);
    }
    return null;
  }

  @Override
  protected void internalSetAgentApplication(@NotNull DockerAgentApplication application) {
    // A service only groups containers, and agent applications belong to container runtimes, so
    // setting one here fails at once.
    throw new IllegalStateException("A compose service has no agent application: " + getApplicationName());
  }

  @Override
  public String toString() {
    return getApplicationName();
  }
}
