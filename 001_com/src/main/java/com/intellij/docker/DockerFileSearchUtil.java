/*
 * Finds every file of the Dockerfile type through the platform's file type index, searching either
 * the project alone or the project together with its libraries, and hands back the index's
 * collection to the caller.
 */
package com.intellij.docker;

import com.intellij.docker.dockerFile.DockerFileType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class DockerFileSearchUtil {
  /**
   * Only a static method is offered, and the private constructor keeps the class from being
   * instantiated.
   */
  private DockerFileSearchUtil() {
  }

  /**
   * The project's Dockerfiles; with allScope, also those of its libraries.
   */
  public static @NotNull Collection<VirtualFile> getDockerFiles(@NotNull Project project, boolean allScope) {
    GlobalSearchScope scope = allScope ? GlobalSearchScope.allScope(project) : GlobalSearchScope.projectScope(project);
    // The index query needs read access, so ReadAction.compute wraps it and returns its result
    // unchanged.
    return ReadAction.compute(() -> FileTypeIndex.getFiles(DockerFileType.DOCKER_FILE_TYPE, scope));
  }
}
