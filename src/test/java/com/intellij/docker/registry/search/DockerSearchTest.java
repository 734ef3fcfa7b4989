/*
 * Tests image search and tag completion through DockerSearch, whose hub URL is set to the server
 * DockerHubStandIn starts, which answers from the local registry. Before the tests, two tags of
 * ID/app are built and pushed there. Completions come back as futures that lookups waits on for 5
 * seconds and reduces to their lookup texts.
 */
package com.intellij.docker.registry.search;

import com.intellij.host.DockerHubStandIn;
import com.intellij.host.ProjectImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static com.intellij.docker.TestDocker.docker;
import static com.intellij.docker.TestDocker.host;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Image search and the pull token against the hub's stand-in, which answers from the local registry.
 */
class DockerSearchTest {
  /**
   * ID gives this run its own namespace, so searching for it finds only what this run pushed.
   */
  private static final String ID = "i4s" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static final String REGISTRY = System.getProperty("docker.test.registry", "localhost:5000");
  private static Path ourDir;

  @BeforeAll
  static void pushImage(@TempDir Path dir) throws Exception {
    ourDir = dir;
    // The registry property is set before DockerHubStandIn.start so the server answers from that
    // registry, and the URL it returns becomes DockerSearch's hub.
    System.setProperty("docker.hub.standin.registry", "http://" + REGISTRY);
    System.setProperty(DockerSearch.HUB_URL_PROPERTY, DockerHubStandIn.start());
    Files.writeString(dir.resolve("Dockerfile"), "FROM busybox:latest\nRUN echo " + ID + " > /id.txt\n");
    // Two tags, 1.0 and 2.0, let the test check that completion filters tags by prefix.
    for (String tag : List.of("1.0", "2.0")) {
      docker("build", "-q", "-t", REGISTRY + "/" + ID + "/app:" + tag, dir.toString());
      docker("push", REGISTRY + "/" + ID + "/app:" + tag);
    }
  }

  @Test
  void searchFindsThePushedImageAndNothingForAnUnknownName() {
    ProjectImpl project = new ProjectImpl(ourDir);
    // Each repository found is printed as an IMAGE line after the echoed command, and an unknown
    // name prints only the echo.
    assertEquals("> search " + ID + "\nIMAGE " + ID + "/app\n", host(project, "search " + ID));
    assertEquals("> search " + ID + "-none\n", host(project, "search " + ID + "-none"));
  }

  @Test
  void tagsOfARepositoryComeWithAPullTokenAndFollowThePrefix() throws Exception {
    List<String> all = lookups(ID + "/app:");
    assertEquals(2, all.size());
    assertTrue(all.containsAll(List.of(ID + "/app:1.0", ID + "/app:2.0")), all.toString());
    // The prefix ID/app:2 keeps only tag 2.0.
    assertEquals(List.of(ID + "/app:2.0"), lookups(ID + "/app:2"));
    // the colon of a registry's port is no tag: the name is searched for, and the hub knows no such name
    assertEquals(List.of(), lookups(REGISTRY + "/" + ID + "/app"));
  }

  @Test
  void tagsOfAnUnknownRepositoryFailWithTheHubsAnswer() {
    // An unknown repository fails the future, and the ExecutionException wraps a
    // BadResponseException that keeps the hub's 404 response.
    ExecutionException e = assertThrows(ExecutionException.class, () -> lookups(ID + "/none:"));
    assertInstanceOf(DockerSearchContext.BadResponseException.class, e.getCause());
    assertEquals(404, ((DockerSearchContext.BadResponseException)e.getCause()).getResponse().code());
  }

  /**
   * searchForCompletions is called on DockerSearch.getSearch(null), and each result is reduced to
   * the text the completion list shows.
   */
  private static List<String> lookups(String prefix) throws Exception {
    return DockerSearch.getSearch(null).searchForCompletions(prefix).get(5, TimeUnit.SECONDS).stream()
      .map(DockerSearchResult::getLookupText).toList();
  }
}
