/*
 * Holds one volume binding as a mutable bean: a container path, a host path and a read-only flag,
 * set through a constructor, the copy constructor or setters. Equality and hash code cover all
 * three fields, and two null paths count as equal.
 */
package com.intellij.docker.agent.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerVolumeBindingImpl implements DockerVolumeBinding {

  private String myContainerPath;
  private String myHostPath;
  private boolean myReadOnly;

  /**
   * Leaves both paths null and read-only false until the setters fill them.
   */
  public DockerVolumeBindingImpl() {
  }

  public DockerVolumeBindingImpl(String containerPath, String hostPath, boolean readOnly) {
    myContainerPath = containerPath;
    myHostPath = hostPath;
    myReadOnly = readOnly;
  }

  /**
   * Copies the three values from any DockerVolumeBinding into an instance of this class.
   */
  public DockerVolumeBindingImpl(@NotNull DockerVolumeBinding from) {
    myContainerPath = from.getContainerPath();
    myHostPath = from.getHostPath();
    myReadOnly = from.isReadOnly();
  }

  @Override
  @Nullable
  public String getContainerPath() {
    return myContainerPath;
  }

  public void setContainerPath(String containerPath) {
    myContainerPath = containerPath;
  }

  @Override
  @Nullable
  public String getHostPath() {
    return myHostPath;
  }

  public void setHostPath(String hostPath) {
    myHostPath = hostPath;
  }

  @Override
  public boolean isReadOnly() {
    return myReadOnly;
  }

  public void setReadOnly(boolean readOnly) {
    myReadOnly = readOnly;
  }



  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same class, so a subclass or another implementation with the same values
    // is not equal.
    if (o == null || getClass() != o.getClass()) return false;

    DockerVolumeBindingImpl that = (DockerVolumeBindingImpl)o;

    if (myReadOnly != that.myReadOnly) return false;
    if (myContainerPath != null ? !myContainerPath.equals(that.myContainerPath) : that.myContainerPath != null) return false;
    if (myHostPath != null ? !myHostPath.equals(that.myHostPath) : that.myHostPath != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Null paths hash as 0; for example, both paths null and read-only true gives 31*(31*0+0)+1 =
    // 1.
    int result = myContainerPath != null ? myContainerPath.hashCode() : 0;
    result = 31 * result + (myHostPath != null ? myHostPath.hashCode() : 0);
    result = 31 * result + (myReadOnly ? 1 : 0);
    return result;
  }
}
