package com.intellij.docker.registry.search;

import icons.DockerIcons;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * One completion of an image reference: a repository found by the hub's search or a tag of a repository.
 */
public final class DockerSearchResult {
  public enum Kind { IMAGE, TAG }

  private final Kind myKind;
  private final String myLookupText;

  public DockerSearchResult(@NotNull Kind kind, @NotNull String lookupText) {
    myKind = kind;
    myLookupText = lookupText;
  }

  public @NotNull Kind getKind() {
    return myKind;
  }

  public @NotNull String getLookupText() {
    return myLookupText;
  }

  public @Nullable Icon getIcon() {
    return DockerIcons.SingleImage;
  }
}
