/*
 * Checks the image reference type: splitting a reference into domain, namespace, repository, tag
 * and digest, validating the format, repairing invalid parts, qualifying with a registry address,
 * and matching a reference to the registry of its domain. Each test builds references from strings
 * and compares the parts or the rebuilt string.
 */
package com.intellij.docker.agent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DockerRepoTagTest {
  /**
   * "sha256:" followed by 64 hex characters, the 16-character run repeated four times.
   */
  private static final String DIGEST = "sha256:" + "0123456789abcdef".repeat(4);

  @Test
  void parsesReferences() {
    DockerRepoTag plain = DockerRepoTag.fromString("busybox");
    // A bare name has no domain or namespace; the tag is not set, and `getTagNotNull` falls back
    // to "latest".
    assertNull(plain.getDomain());
    assertNull(plain.getNamespace());
    assertEquals("busybox", plain.getRepository());
    assertFalse(plain.hasCustomTag());
    assertEquals("latest", plain.getTagNotNull());
    assertTrue(plain.isValidReferenceFormat());

    // "localhost:5000" is read as the domain because of its port, "ns" as the namespace and "app"
    // as the repository.
    DockerRepoTag full = DockerRepoTag.fromString("localhost:5000/ns/app:1.0");
    assertEquals("localhost:5000", full.getDomain());
    assertEquals("ns", full.getNamespace());
    assertEquals("app", full.getRepository());
    assertEquals("1.0", full.getTag());
    assertEquals("localhost:5000/ns/app", full.getQualifiedRepository());
    assertEquals("localhost:5000/ns/app:1.0", full.getQualifiedRepoTag());
    assertTrue(full.isValidReferenceFormat());

    DockerRepoTag digested = DockerRepoTag.fromString("app@" + DIGEST);
    assertEquals("app", digested.getRepository());
    // A reference with a digest has no tag.
    assertNull(digested.getTag());
    assertEquals(DIGEST, digested.getDigest());
    assertTrue(digested.isValidReferenceFormat());
  }

  @Test
  void rejectsInvalidReferences() {
    // Invalid in turn: upper case and a space; a tag starting with '-'; a digest far shorter than
    // 64 hex characters; 64 hex characters alone; an empty path part.
    assertFalse(DockerRepoTag.fromString("My App:1.0").isValidReferenceFormat());
    assertFalse(DockerRepoTag.fromString("app:-bad").isValidReferenceFormat());
    assertFalse(DockerRepoTag.fromString("app@sha256:123").isValidReferenceFormat());
    assertFalse(DockerRepoTag.fromString("0123456789abcdef".repeat(4)).isValidReferenceFormat());
    assertFalse(DockerRepoTagsKt.isValidRepoTag("ns//app"));
  }

  @Test
  void repairsInvalidReferences() {
    DockerRepoTag source = DockerRepoTag.fromString("My.Registry:5000/My Space/Web App:v 1@sha256:123");
    DockerRepoTag repaired = DockerRepoTagsKt.toValidDockerRepoTag(source);
    // Repair lower-cases namespace and repository, turns spaces into '_' and drops the short
    // digest, while the domain keeps its case.
    assertEquals("My.Registry:5000/my_space/web_app:v_1", repaired.getQualifiedRepoTag());
    assertTrue(repaired.isValidReferenceFormat());
    // The source stays as it was.
    assertEquals("Web App", source.getRepository());
    assertEquals("localhost:5000/ns/app:2", DockerRepoTagsKt.validDockerRepoTagFromString("localhost:5000/NS/App:2").getQualifiedRepoTag());
  }

  @Test
  void qualifiesWithRegistryAddress() {
    DockerRepoTag tag = new DockerRepoTag("app");
    // The address is reduced to "localhost:5000" when qualifying: scheme and "/v2/" path do not
    // appear in the result.
    tag.setQualifiedAddress("https://localhost:5000/v2/");
    tag.setNamespace("user");
    tag.setTag("1.0");
    assertEquals("localhost:5000/user/app:1.0", tag.getQualifiedRepoTag());
  }

  @Test
  void belongsToTheRegistryOfItsDomain() {
    com.intellij.docker.registry.DockerRegistryConfiguration local = new com.intellij.docker.registry.DockerRegistryConfiguration();
    local.setAddress("https://localhost:5000/");
    com.intellij.docker.registry.DockerRegistryConfiguration hub = new com.intellij.docker.registry.DockerRegistryConfiguration();
    hub.setAddress(com.intellij.docker.registry.DockerRegistryConfiguration.DOCKER_HUB_ADDRESS);
    // A reference belongs to a registry only when domain and port match its address; one without a
    // domain belongs to Docker Hub.
    assertTrue(new DockerRepoTag("localhost:5000/i4/app:1").isOwnedBy(local));
    assertFalse(new DockerRepoTag("localhost:5001/i4/app:1").isOwnedBy(local));
    assertFalse(new DockerRepoTag("i4/app:1").isOwnedBy(local));
    assertTrue(new DockerRepoTag("i4/app:1").isOwnedBy(hub));
  }
}
