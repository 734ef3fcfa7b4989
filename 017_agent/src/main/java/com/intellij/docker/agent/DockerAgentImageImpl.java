package com.intellij.docker.agent;

import com.github.dockerjava.api.model.Image;

/**
 * An image as listed by the engine; it has no container.
 */
public class DockerAgentImageImpl extends DockerAgentEngineObjectBase {
  private final Image myImage;

  public DockerAgentImageImpl(DockerAgentContext context, Image image) {
    super(context);
    myImage = image;
  }

  @Override
  public String getUniqueName() {
    return getName();
  }

  @Override
  public String getName() {
    String[] tags = getImageRepoTags();
    // An image without tags (or tagged "<none>:<none>") is named by its short id.
    return tags.length == 0 || "<none>:<none>".equals(tags[0])
           ? DockerUtil.shortedId(getImageId().substring(getImageId().indexOf(':') + 1))
           : DockerAgentImpl.appendAll(new StringBuilder(), tags).toString();
  }

  @Override
  public String getImageId() {
    return myImage.getId();
  }

  @Override
  public String[] getImageRepoTags() {
    String[] tags = myImage.getRepoTags();
    // Podman lists an untagged image with no repo tags at all; that is no tags.
    return tags == null ? new String[0] : tags;
  }

  @Override
  public String getImageParentId() {
    return myImage.getParentId();
  }
}
