/*
 * Lists the deployment sources offered for the Docker server type: one Dockerfile source for each
 * file named exactly Dockerfile that the project's filename index finds, followed by a single
 * image source. Runtime creation is not handled here, since that method throws on every call.
 */
package com.intellij.docker;

import com.intellij.docker.deploymentSource.DockerImageDeploymentSourceType;
import com.intellij.docker.deploymentSource.DockerfileDeploymentSource;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.util.CloudDeploymentNameConfiguration;
import com.intellij.remoteServer.util.CloudDeploymentRuntime;
import com.intellij.remoteServer.util.CloudDeploymentRuntimeProvider;
import com.intellij.remoteServer.util.CloudMultiSourceServerRuntimeInstance;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;

public class DockerDeploymentRuntimeProvider implements CloudDeploymentRuntimeProvider {

  @NonNls public static final String DOCKERFILE = "Dockerfile";

  @Override
  public ServerType<?> getServerType() {
    return DockerCloudType.getInstance();
  }

  @Override
  public Collection<DeploymentSource> getDeploymentSources(final Project project) {
    List<DeploymentSource> result = new ArrayList<>();
    // The filename index is queried inside a read action, as the platform requires for index
    // access; allScope also covers files outside project content, such as libraries.
    Collection<VirtualFile> virtualFiles = ApplicationManager.getApplication().runReadAction(new Computable<Collection<VirtualFile>>() {
      @Override
      public Collection<VirtualFile> compute() {
        return FilenameIndex.getVirtualFilesByName(project, DOCKERFILE, GlobalSearchScope.allScope(project));
      }
    });

    // Dockerfile sources come first, one per matching file in the order the index returns them; if
    // none are found the list holds only the image source.
    result.addAll(ContainerUtil.map(virtualFiles, new Function<VirtualFile, DeploymentSource>() {
      @Override
      public DeploymentSource fun(VirtualFile virtualFile) {
        return new DockerfileDeploymentSource(project, virtualFile);
      }
    }));

    result.add(DockerImageDeploymentSourceType.getInstance().getDeploymentSource());
    return result;
  }

  @Override
  public CloudDeploymentRuntime createDeploymentRuntime(DeploymentSource source,
                                                        CloudMultiSourceServerRuntimeInstance serverRuntime,
                                                        DeploymentTask<? extends CloudDeploymentNameConfiguration> deploymentTask,
                                                        DeploymentLogManager logManager) throws ServerRuntimeException {
    // Every call throws UnsupportedOperationException, whatever the arguments.
    throw new UnsupportedOperationException();
  }
}
