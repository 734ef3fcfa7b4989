/*
 * Represents a Dockerfile chosen for deployment, held as a java.io.File together with its project.
 * Each constructor fixes the file once. The File form resolves relative paths against the project
 * base path. The file drives the display name, which is relative to the project base where
 * possible, as well as the deployment name, equality and hashing.
 */
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;

import java.io.File;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerfileDeploymentSource extends DockerDeploymentSource {
  private final Project myProject;
  private final File myFile;

  public DockerfileDeploymentSource(Project project, VirtualFile dockerfile) {
    myProject = project;
    myFile = VfsUtilCore.virtualToIoFile(dockerfile);
  }

  public DockerfileDeploymentSource(Project project, File dockerfile) {
    myProject = project;
    // A relative path such as docker/Dockerfile becomes basePath/docker/Dockerfile, and absolute
    // paths are kept as given. With a null base path, java.io.File uses the child path alone, so
    // the file stays relative.
    myFile = dockerfile.isAbsolute() ? dockerfile : new File(project.getBasePath(), dockerfile.getPath());
  }

  @Override
  public @Nullable File getFile() {
    return myFile;
  }

  @Override
  public @NotNull String getFilePath() {
    return myFile.getAbsolutePath();
  }

  @Override
  public @NotNull String getPresentableName() {
    String basePath = myProject.getBasePath();
    // Falls back to the absolute path when the project has no base path or no relative path can be
    // computed.
    String relativePath = basePath == null ? null : FileUtil.getRelativePath(new File(basePath), myFile);
    return relativePath == null ? myFile.getAbsolutePath() : relativePath;
  }

  @Override
  public @NotNull String getPresentableDeploymentName(DockerDeploymentConfiguration deploymentConfiguration) {
    return "Dockerfile: " + getPresentableName();
  }

  @Override
  public @Nullable Icon getIcon() {
    return AllIcons.FileTypes.Any_type;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public boolean isArchive() {
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DockerfileDeploymentSource)) return false;
    // Equality compares only the files and ignores the projects. hashCode uses the matching file
    // hash, so two sources for the same file also land in the same hash bucket.
    return FileUtil.filesEqual(myFile, ((DockerfileDeploymentSource)o).myFile);
  }

  @Override
  public int hashCode() {
    return FileUtil.fileHashCode(myFile);
  }

  @Override
  public @NotNull DeploymentSourceType<?> getType() {
    return DeploymentSourceType.EP_NAME.findExtension(DockerfileDeploymentSourceType.class);
  }
}
