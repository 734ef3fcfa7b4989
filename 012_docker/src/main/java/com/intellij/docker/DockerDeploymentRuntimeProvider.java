/*
 * Supplies the deployment sources offered for the Docker server type. It looks up files named
 * Dockerfile and docker-compose.yml in the project's file-name index, and always adds one
 * image-based source. Both index lookups run inside a read action. The static Dockerfile lookup is
 * also used by DockerFileDetector to seed its notifications. Creating a deployment runtime through
 * this provider is not supported and throws.
 */
package com.intellij.docker;

import com.intellij.docker.deploymentSource.DockerComposeDeploymentSource;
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
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;

public class DockerDeploymentRuntimeProvider implements CloudDeploymentRuntimeProvider {
  /**
   * Exact file name looked up in the index; DockerFileDetector also compares names from
   * file-system events against it.
   */
  @NonNls public static final String DOCKERFILE = "Dockerfile";

  @Override
  public ServerType<?> getServerType() {
    return DockerCloudType.getInstance();
  }

  @Override
  public Collection<DeploymentSource> getDeploymentSources(final Project project) {
    // Result order is one Dockerfile source per found Dockerfile, then one compose source per
    // docker-compose.yml, then a single image source last, so the list is never empty even when no
    // such files exist.
    List<DeploymentSource> result = new ArrayList<>();
    result.addAll(ContainerUtil.map(getDockerFiles(project), (virtualFile) -> new DockerfileDeploymentSource(project, virtualFile)));
    // Index queries need read access, so the lookup is wrapped in a read action that can be
    // entered from any thread.
    final Collection<VirtualFile> virtualFiles = ApplicationManager.getApplication().runReadAction(new Computable<Collection<VirtualFile>>() {
      @Override
      public Collection<VirtualFile> compute() {
        String dockerFileName = "docker-compose.yml";
        // allScope covers libraries as well as project content, so matching files outside the
        // project's own sources are returned too.
        return FilenameIndex.getVirtualFilesByName(project, dockerFileName, GlobalSearchScope.allScope(project));
      }
    });
    result.addAll(ContainerUtil.map(virtualFiles, (virtualFile) -> new DockerComposeDeploymentSource(project, virtualFile)));
    result.add(DockerImageDeploymentSourceType.getInstance().getDeploymentSource());
    return result;
  }

  @Override
  public CloudDeploymentRuntime createDeploymentRuntime(DeploymentSource source,
                                                        CloudMultiSourceServerRuntimeInstance serverRuntime,
                                                        DeploymentTask<? extends CloudDeploymentNameConfiguration> deploymentTask,
                                                        DeploymentLogManager logManager) throws ServerRuntimeException {
    // Any call fails with UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  /**
   * Returns every file named exactly Dockerfile in the project and library scope, read under a
   * read action; used here and by DockerFileDetector.
   */
  public static Collection<VirtualFile> getDockerFiles(final Project project) {
    return ApplicationManager.getApplication().runReadAction(new Computable<Collection<VirtualFile>>() {
      @Override
      public Collection<VirtualFile> compute() {
        return FilenameIndex.getVirtualFilesByName(project, DOCKERFILE, GlobalSearchScope.allScope(project));
      }
    });
  }
}
