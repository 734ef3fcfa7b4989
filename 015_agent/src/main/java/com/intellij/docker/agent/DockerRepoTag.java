/*
 * Splits an image reference into domain, namespace, repository, tag and digest fields, which can
 * be changed one by one and joined back by getQualifiedRepository and getQualifiedRepoTag. Parsing
 * accepts any string; isValidReferenceFormat applies the patterns afterwards, and isOwnedBy
 * compares the domain with a registry's address.
 */
package com.intellij.docker.agent;

import java.util.regex.Pattern;

/**
 * An image reference, {@code [domain[:port]/][namespace/]repository[:tag][@digest]}, split leniently
 * into its pieces; {@link #isValidReferenceFormat()} checks them against the engine's reference rules.
 * The first path piece is a domain only when it holds a '.' or a ':' or is "localhost".
 */
public class DockerRepoTag implements Cloneable {
  private static final String DEFAULT_TAG = "latest";

  private static final int NAME_TOTAL_LENGTH_MAX = 255;
  private static final Pattern DOMAIN = Pattern.compile(
    "(?:[a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9])(?:\\.(?:[a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9]))*(?::[0-9]+)?");
  private static final Pattern PATH = Pattern.compile(
    "[a-z0-9]+(?:(?:[._]|__|-+)[a-z0-9]+)*(?:/[a-z0-9]+(?:(?:[._]|__|-+)[a-z0-9]+)*)*");
  private static final Pattern TAG = Pattern.compile("\\w[\\w.-]{0,127}");
  private static final Pattern DIGEST = Pattern.compile("[A-Za-z][A-Za-z0-9]*(?:[-_+.][A-Za-z][A-Za-z0-9]*)*:[0-9a-fA-F]{32,}");
  private static final Pattern IMAGE_ID = Pattern.compile("[a-f0-9]{64}");

  private String myDomain;
  private String myNamespace;
  private String myRepository;
  private String myTag;
  private String myDigest;

  public DockerRepoTag(String reference) {
    // The digest is cut at the first '@', then the tag from the right, then domain and namespace
    // from the left. E.g. "localhost:5000/team/app:1.0@sha256:abc" gives digest "sha256:abc", tag
    // "1.0", domain "localhost:5000", namespace "team" and repository "app".
    String name = reference;
    int at = name.indexOf('@');
    if (at >= 0) {
      myDigest = name.substring(at + 1);
      name = name.substring(0, at);
    }
    int colon = name.lastIndexOf(':');
    // A colon counts as a tag only after the last '/', so the port in "localhost:5000/app" stays
    // in the name; with no colon, -1 is not greater than -1 even when there is no slash.
    if (colon > name.lastIndexOf('/')) {
      myTag = name.substring(colon + 1);
      name = name.substring(0, colon);
    }
    int slash = name.indexOf('/');
    if (slash >= 0) {
      String first = name.substring(0, slash);
      if (first.contains(".") || first.contains(":") || first.equals("localhost")) {
        myDomain = first;
        name = name.substring(slash + 1);
        slash = name.indexOf('/');
      }
    }
    // Only one namespace piece is taken, so "a/b/c" gives namespace "a" and repository "b/c".
    if (slash >= 0) {
      myNamespace = name.substring(0, slash);
      name = name.substring(slash + 1);
    }
    myRepository = name;
  }

  public static DockerRepoTag fromString(String reference) {
    return new DockerRepoTag(reference);
  }

  public String getDomain() {
    return myDomain;
  }

  /**
   * Takes a registry address, which may carry a scheme and a path, e.g. "https://localhost:5000/v2/".
   */
  public void setQualifiedAddress(String address) {
    if (address == null) {
      myDomain = null;
      return;
    }
    int scheme = address.indexOf("://");
    String domain = scheme >= 0 ? address.substring(scheme + 3) : address;
    int slash = domain.indexOf('/');
    myDomain = slash >= 0 ? domain.substring(0, slash) : domain;
  }

  public String getNamespace() {
    return myNamespace;
  }

  public void setNamespace(String namespace) {
    myNamespace = namespace;
  }

  public String getRepository() {
    return myRepository;
  }

  public void setRepository(String repository) {
    myRepository = repository;
  }

  public String getSimpleRepositoryName() {
    return myRepository == null ? "" : myRepository;
  }

  public String getTag() {
    return myTag;
  }

  public void setTag(String tag) {
    myTag = tag;
  }

  public boolean hasCustomTag() {
    return myTag != null;
  }

  public String getTagNotNull() {
    return myTag == null ? DEFAULT_TAG : myTag;
  }

  public String getDigest() {
    return myDigest;
  }

  public void setDigest(String digest) {
    myDigest = digest;
  }

  public String getQualifiedRepository() {
    StringBuilder result = new StringBuilder();
    // Null or empty pieces are skipped, so a reference without domain or namespace yields just the
    // repository, with no leading '/'.
    for (String piece : new String[]{myDomain, myNamespace, myRepository}) {
      if (piece != null && !piece.isEmpty()) {
        if (result.length() > 0) result.append('/');
        result.append(piece);
      }
    }
    return result.toString();
  }

  public String getQualifiedRepoTag() {
    // A null tag adds nothing here rather than the default latest; getTagNotNull is where that
    // default applies.
    return getQualifiedRepository() + (myTag == null ? "" : ":" + myTag) + (myDigest == null ? "" : "@" + myDigest);
  }

  /**
   * A bare 64-hex name is an image id, not a repository.
   */
  public boolean isValidReferenceFormat() {
    // The length limit covers domain and path only, not tag or digest.
    String path = myNamespace == null ? getSimpleRepositoryName() : myNamespace + "/" + getSimpleRepositoryName();
    String name = myDomain == null ? path : myDomain + "/" + path;
    // E.g. 64 lowercase hex digits with no domain or namespace fail as an image id, while "team/"
    // followed by the same digits passes.
    return name.length() <= NAME_TOTAL_LENGTH_MAX &&
           (myDomain == null || DOMAIN.matcher(myDomain).matches()) &&
           PATH.matcher(path).matches() &&
           !(myDomain == null && myNamespace == null && IMAGE_ID.matcher(path).matches()) &&
           (myTag == null || TAG.matcher(myTag).matches()) &&
           (myDigest == null || DIGEST.matcher(myDigest).matches());
  }

  /**
   * True when the reference names the registry's host: a reference without a domain belongs to Docker Hub.
   */
  public boolean isOwnedBy(com.intellij.docker.registry.DockerRegistryConfiguration registry) {
    if (myDomain == null) return registry.isDockerHub();
    DockerRepoTag address = new DockerRepoTag("");
    address.setQualifiedAddress(registry.getAddress());
    return myDomain.equals(address.getDomain());
  }

  @Override
  public DockerRepoTag clone() {
    try {
      // Every field is an immutable String, so the shallow copy from Object.clone is independent
      // of the original; the catch cannot be reached because the class implements Cloneable.
      return (DockerRepoTag)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
