/*
 * Keeps the Docker runtime tree for one agent connection, caching runtime objects by unique name
 * so they are reused from one refresh to the next. refreshStructure is the main pass. It updates
 * or creates leaf runtimes and files each one under the images group, the containers group or a
 * compose service, based on its container id and compose labels. It then collects their ancestors
 * and appends networks and volumes under their own groups. Applications missing from a pass are
 * detached and reported, together with added and status-changed ones, in one delta on the
 * application message bus.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentNetwork;
import com.intellij.docker.agent.DockerAgentVolume;
import com.intellij.docker.deploymentSource.DockerFileDeploymentSourceType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerRuntimesCache {
  private static final @NotNull Logger LOG = Logger.getInstance(DockerRuntimesCache.class);

  private final @NotNull DockerRuntimesManagerService.DockerRuntimesManager myManager;
  private final @NotNull DockerRuntimeContext myRuntimeContext;

  private final @NotNull DockerGroupRuntime myContainersGroup;
  private final @NotNull DockerGroupRuntime myImagesGroup;
  private final @NotNull DockerGroupRuntime myNetworksGroup;
  private final @NotNull DockerGroupRuntime myVolumesGroup;
  /**
   * Network and volume runtimes are keyed by agent unique name and are rebuilt by refreshNetworks
   * and refreshVolumes on every refreshStructure call.
   */
  private final @NotNull Map<String, DockerNetworkRuntimeImpl> myNetworks = new HashMap<>();
  private final @NotNull Map<String, DockerVolumeRuntimeImpl> myVolumes = new HashMap<>();
  /**
   * Compose runtimes started through createComposeRuntime, keyed by compose project name;
   * composeApplicationUndeployed removes them.
   */
  private final @NotNull Map<String, ComposeDeploymentRuntime> myComposeDeployments;
  private final @NotNull Map<String, ComposeExternalRuntime> myExternalComposeApps;
  /**
   * Leaf application runtimes keyed by agent unique name; only refreshStructure adds or removes
   * entries, so it is the sole source of the added and deleted sets in a delta.
   */
  private final @NotNull Map<@NotNull String, @NotNull DockerApplicationRuntime> myApplicationId2Runtime;

  DockerRuntimesCache(@NotNull DockerRuntimesManagerService.DockerRuntimesManager manager,
                      @NotNull DockerRuntimeContext context) {
    myComposeDeployments = ContainerUtil.newConcurrentMap();
    myExternalComposeApps = ContainerUtil.newConcurrentMap();
    myApplicationId2Runtime = new HashMap<>();
    myManager = manager;
    myRuntimeContext = context;

    myContainersGroup = new DockerGroupRuntime.ContainersGroup(myRuntimeContext);
    myImagesGroup = new DockerGroupRuntime.ImagesGroup(myRuntimeContext);
    myNetworksGroup = new DockerGroupRuntime.NetworksGroup(myRuntimeContext);
    myVolumesGroup = new DockerGroupRuntime.VolumesGroup(myRuntimeContext);
  }

  /**
   * A Dockerfile source with build-only set produces an image and no container, so its runtime
   * goes under the images group; every other task goes under the containers group.
   */
  public @NotNull DockerDeployer createDeployer(@NotNull DeploymentTask<DockerDeploymentConfiguration> task) {
    boolean imageNotContainer =
      task.getSource().getType() instanceof DockerFileDeploymentSourceType && task.getConfiguration().isBuildOnly();
    DockerGroupRuntime parentGroup = imageNotContainer ? myImagesGroup : myContainersGroup;
    return new DockerDeployer(myRuntimeContext, task, parentGroup);
  }

  public @NotNull ComposeDeploymentRuntime createComposeRuntime(@NotNull DeploymentTask<DockerDeploymentConfiguration> task)
    throws ServerRuntimeException {
    // The new runtime is built first only to compute its project name; if that project already has
    // a runtime, the new one is dropped and the task joins the existing one, giving one runtime
    // per compose project.
    ComposeDeploymentRuntime newRuntime = new ComposeDeploymentRuntime(this, task);
    String projectName = newRuntime.getComposeProjectName();
    ComposeDeploymentRuntime existingRuntime = myComposeDeployments.get(projectName);
    if (existingRuntime != null) {
      existingRuntime.appendDeploymentTask(task);
      return existingRuntime;
    }
    myComposeDeployments.put(projectName, newRuntime);
    return newRuntime;
  }

  public DockerApplicationRuntime createRuntimeForExternalUse(@NotNull DockerAgentApplication agentApp) {
    String id = agentApp.getUniqueName();
    // The result is not put in myApplicationId2Runtime, so refreshStructure neither updates nor
    // reports it.
    DockerApplicationRuntime result = newApplicationRuntime(id);
    result.setApplication(agentApp);
    return result;
  }

  // fetches runtimes and validate the cached runtimes
  public @NotNull List<CloudApplicationRuntime> refreshStructure(@NotNull DockerAgentApplication[] agentApps) {
    DeltaImpl delta = new DeltaImpl();

    // Starts with every cached id; each id seen in this pass is removed, and whatever is left at
    // the end is treated as deleted.
    Set<String> deletedIds = new HashSet<>(myApplicationId2Runtime.keySet());

    List<DockerApplicationRuntime> newLeafs = new ArrayList<>(agentApps.length);
    for (DockerAgentApplication nextAgentApp : agentApps) {
      String nextId = nextAgentApp.getUniqueName();
      deletedIds.remove(nextId);
      DockerApplicationRuntime nextRuntime = myApplicationId2Runtime.get(nextId);
      DeploymentStatus nextStatusBefore;
      if (nextRuntime == null) {
        nextRuntime = newApplicationRuntime(nextId);
        myApplicationId2Runtime.put(nextId, nextRuntime);

        delta.markAdded(nextRuntime);
        // A null previous status skips the status comparison below, because a new runtime is
        // already reported as added.
        nextStatusBefore = null;
      }
      else {
        nextStatusBefore = nextRuntime.getStatus();
      }

      // a status change flagged by the runtime itself counts even if the status looks the same now
      boolean changedStatus = nextRuntime.checkAndClearInternalChangeStatus();

      mapAgentApplication(nextRuntime, nextAgentApp);

      if (nextStatusBefore != null && !changedStatus) {
        DeploymentStatus statusAfter = nextRuntime.getStatus();
        // For example, a runtime that was running before mapping and is stopped after counts as
        // changed, while a null status after mapping never does.
        changedStatus = statusAfter != null && !nextStatusBefore.equals(statusAfter);
      }

      if (changedStatus) {
        delta.markChanged(nextRuntime);
      }

      newLeafs.add(nextRuntime);
    }

    // Insertion order puts the two fixed groups first, followed by ancestors in the order they are
    // discovered; the set also removes duplicates when leaves share a parent.
    LinkedHashSet<DockerApplicationRuntime> parents = new LinkedHashSet<>();
    parents.add(myContainersGroup);
    parents.add(myImagesGroup);

    for (DockerApplicationRuntime nextLeaf : newLeafs) {
      DeploymentRuntime parent = nextLeaf.getParent();
      while (parent instanceof DockerApplicationRuntime) {
        boolean unknownParent = parents.add((DockerApplicationRuntime)parent);
        // An ancestor that is already in the set has had its own chain walked, or is a fixed
        // group, so the climb can stop there.
        if (!unknownParent) {
          break;
        }
        parent = parent.getParent();
      }
    }

    // The resulting order is ancestors, leaves, the networks group, networks, the volumes group,
    // then volumes.
    List<CloudApplicationRuntime> result = new ArrayList<>(newLeafs.size() + parents.size());
    result.addAll(parents);
    result.addAll(newLeafs);
    result.add(myNetworksGroup);
    result.addAll(refreshNetworks());
    result.add(myVolumesGroup);
    result.addAll(refreshVolumes());

    for (String next : deletedIds) {
      DockerApplicationRuntime nextRuntime = myApplicationId2Runtime.remove(next);
      // This holds because deletedIds came from the key set and nothing was removed from the map
      // in the loop above.
      assert nextRuntime != null : "for removed id: " + next;
      // Detaching the parent removes the runtime from its group or compose service.
      nextRuntime.setParent(null);

      delta.markDeleted(nextRuntime);
    }

    // No event is published when nothing changed; network and volume changes never go into the
    // delta.
    if (!delta.isEmpty()) {
      fireRuntimesRefreshed(delta);
    }

    return result;
  }

  /**
   * Networks and volumes are kept by name, each under its group; a failed read counts as none.
   */
  private @NotNull List<DockerNetworkRuntimeImpl> refreshNetworks() {
    DockerAgentNetwork[] agentNetworks = myRuntimeContext.getAgent().getNetworks();
    Set<String> deletedNames = new HashSet<>(myNetworks.keySet());
    List<DockerNetworkRuntimeImpl> result = new ArrayList<>();
    // A null agent array is treated as empty, so every cached network is then detached and
    // dropped.
    for (DockerAgentNetwork agentNetwork : agentNetworks == null ? new DockerAgentNetwork[0] : agentNetworks) {
      String name = agentNetwork.getUniqueName();
      deletedNames.remove(name);
      // The network runtime is created only on first sight, and it gets findContainerRuntime so it
      // can resolve container ids to application runtimes when needed.
      DockerNetworkRuntimeImpl runtime =
        myNetworks.computeIfAbsent(name, n -> new DockerNetworkRuntimeImpl(myRuntimeContext, agentNetwork, this::findContainerRuntime));
      // A reused runtime is updated with the latest agent data here.
      runtime.internalSetAgentApplication(agentNetwork);
      runtime.setParent(myNetworksGroup);
      result.add(runtime);
    }
    for (String name : deletedNames) {
      // remove cannot return null here because every name came from the map's own key set.
      myNetworks.remove(name).setParent(null);
    }
    return result;
  }

  private @NotNull List<DockerVolumeRuntimeImpl> refreshVolumes() {
    DockerAgentVolume[] agentVolumes = myRuntimeContext.getAgent().getVolumes();
    Set<String> deletedNames = new HashSet<>(myVolumes.keySet());
    List<DockerVolumeRuntimeImpl> result = new ArrayList<>();
    for (DockerAgentVolume agentVolume : agentVolumes == null ? new DockerAgentVolume[0] : agentVolumes) {
      String name = agentVolume.getUniqueName();
      deletedNames.remove(name);
      // Like networks: created once per name, then refreshed and reattached to the volumes group
      // on each pass.
      DockerVolumeRuntimeImpl runtime = myVolumes.computeIfAbsent(name, n -> new DockerVolumeRuntimeImpl(myRuntimeContext, agentVolume));
      runtime.internalSetAgentApplication(agentVolume);
      runtime.setParent(myVolumesGroup);
      result.add(runtime);
    }
    for (String name : deletedNames) {
      myVolumes.remove(name).setParent(null);
    }
    return result;
  }

  /**
   * Runs a linear scan over the cached leaf runtimes and returns the first one whose container id
   * matches, or null if none does.
   */
  private @Nullable DockerApplicationRuntime findContainerRuntime(@NotNull String containerId) {
    for (DockerApplicationRuntime runtime : myApplicationId2Runtime.values()) {
      if (containerId.equals(runtime.getContainerId())) return runtime;
    }
    return null;
  }

  @NotNull DockerRuntimeContext getRuntimeContext() {
    return myRuntimeContext;
  }

  /**
   * Routing rules: an application with no container id is an image; a container that carries
   * compose labels joins its compose service; any other container goes under the containers group.
   */
  private void mapAgentApplication(@NotNull DockerApplicationRuntime runtime, @NotNull DockerAgentApplication agentApp) {
    runtime.setApplication(agentApp);
    String containerId = agentApp.getContainerId();
    if (containerId == null) {
      runtime.setParent(myImagesGroup);
    }
    else {
      ComposeServiceRuntime composeService = findComposeService(agentApp);
      if (composeService != null) {
        composeService.addContainer(runtime);
      }
      else {
        runtime.setParent(myContainersGroup);
      }
    }
  }

  void composeApplicationUndeployed(@NotNull ComposeDeploymentRuntime undeployed) {
    myComposeDeployments.remove(undeployed.getComposeProjectName());
  }

  private @Nullable ComposeServiceRuntime findComposeService(@NotNull DockerAgentApplication agentApp) {
    Map<String, String> containerLabels = agentApp.getContainerLabels();
    if (containerLabels == null) {
      return null;
    }

    // Both labels are needed to place a container inside a compose service; if either one is
    // missing, the container is treated as a plain container.
    String composeService = containerLabels.get("com.docker.compose.service");
    String composeProject = containerLabels.get("com.docker.compose.project");

    if (composeProject == null || composeService == null) {
      return null;
    }
    // A compose runtime deployed from the IDE takes precedence; otherwise an external runtime is
    // created once per project and reused.
    ComposeApplicationRuntime composeRuntime = findComposeApplicationRuntime(composeProject);
    if (composeRuntime == null) {
      composeRuntime = myExternalComposeApps.computeIfAbsent(composeProject,
                                                             project -> newComposeExternalApplicationRuntime(project));
    }

    return composeRuntime.findOrCreateService(composeService);
  }

  @Nullable ComposeApplicationRuntime findComposeApplicationRuntime(@NotNull String composeProject) {
    // Checks IDE deployments first and falls back to external compose apps; returns null if
    // neither has the project.
    return Optional.<ComposeApplicationRuntime>ofNullable(myComposeDeployments.get(composeProject))
      .orElseGet(() -> myExternalComposeApps.get(composeProject));
  }

  private @NotNull DockerApplicationRuntime newApplicationRuntime(String uniqueName) {
    return new DockerApplicationRuntime(myRuntimeContext, uniqueName, null);
  }

  private @NotNull ComposeExternalRuntime newComposeExternalApplicationRuntime(String composeProject) {
    return new ComposeExternalRuntime(myRuntimeContext, composeProject);
  }

  /**
   * The publisher is synchronous, so listeners see the delta before refreshStructure returns its
   * result.
   */
  private void fireRuntimesRefreshed(@NotNull DeltaImpl delta) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("refreshed: " + this + ": " + delta.toLogString());
    }
    syncPublisher().runtimesRefreshed(myManager, delta);
  }

  private static DockerRuntimesManagerService.DockerRuntimesListener syncPublisher() {
    return ApplicationManager.getApplication().getMessageBus().syncPublisher(DockerRuntimesManagerService.DOCKER_RUNTIMES_MANAGER_TOPIC);
  }

  @Override
  public String toString() {
    // Uses the identity hash so debug log lines can tell cache instances apart.
    return "DockerRuntimeCache@" + Integer.toHexString(System.identityHashCode(this));
  }

  /**
   * Collects one refresh pass's added, deleted and status-changed runtimes in the order they were
   * marked; the getters return read-only views of the live lists.
   */
  private static class DeltaImpl implements DockerRuntimesManagerService.DockerRuntimesListener.Delta {
    private final @NotNull List<DockerApplicationRuntime> myNew;
    private final @NotNull List<DockerApplicationRuntime> myDeleted;
    private final @NotNull List<DockerApplicationRuntime> myStatusChanged;

    public DeltaImpl() {
      myNew = new LinkedList<>();
      myDeleted = new LinkedList<>();
      myStatusChanged = new LinkedList<>();
    }

    public boolean isEmpty() {
      return myDeleted.isEmpty() && myNew.isEmpty() && myStatusChanged.isEmpty();
    }

    @Override
    public @NotNull List<DockerApplicationRuntime> getNewRuntimes() {
      return Collections.unmodifiableList(myNew);
    }

    @Override
    public @NotNull List<DockerApplicationRuntime> getDeleted() {
      return Collections.unmodifiableList(myDeleted);
    }

    @Override
    public @NotNull List<DockerApplicationRuntime> getStatusChanged() {
      return Collections.unmodifiableList(myStatusChanged);
    }

    void markAdded(@NotNull DockerApplicationRuntime newRuntime) {
      myNew.add(newRuntime);
    }

    void markDeleted(@NotNull DockerApplicationRuntime deletedRuntime) {
      myDeleted.add(deletedRuntime);
    }

    void markChanged(@NotNull DockerApplicationRuntime startedOrStopped) {
      myStatusChanged.add(startedOrStopped);
    }

    /**
     * Multi-line summary used only in debug logging; it lists counts and elements for deleted,
     * added and changed runtimes.
     */
    String toLogString() {
      return "\n deleted [" +
             myDeleted.size() +
             "]: " +
             myDeleted +
             ", \n added [" +
             myNew.size() +
             "]: " +
             myNew +
             ", \n changed [" +
             myStatusChanged.size() +
             "]: " +
             myStatusChanged;
    }
  }
}
