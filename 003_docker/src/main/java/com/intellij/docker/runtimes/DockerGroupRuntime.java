package com.intellij.docker.runtimes;

import com.intellij.docker.DockerDeploymentStatus;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.docker.agent.DockerAuthConfig;
import com.intellij.docker.agent.DockerRepoTag;
import com.intellij.docker.registry.DockerRegistryConfiguration;
import com.intellij.docker.registry.DockerRegistryManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A fixed group node of a connection's tree; the runtimes of its kind lie under it.
 */
public abstract class DockerGroupRuntime extends DockerApplicationRuntime implements DockerParentRuntime {
  private final List<DockerRuntimeBase> myChildren = new CopyOnWriteArrayList<>();

  protected DockerGroupRuntime(@NotNull DockerRuntimeContext context, @NotNull String name) {
    super(context, name, null);
    silentlySetStatus(DockerDeploymentStatus.DEPLOYED);
  }

  @Override
  public @NotNull List<DockerRuntimeBase> getChildRuntimes() {
    return myChildren;
  }

  @Override
  public @NotNull DockerRuntimeBase asDockerRuntime() {
    return this;
  }

  @Override
  protected void internalSetAgentApplication(@NotNull DockerAgentApplication application) {
    throw new IllegalStateException("A group has no agent application: " + getApplicationName());
  }

  @Override
  public String toString() {
    return getApplicationName();
  }

  public static class ContainersGroup extends DockerGroupRuntime {
    public ContainersGroup(@NotNull DockerRuntimeContext context) {
      super(context, "Containers");
    }
  }

  public static class ImagesGroup extends DockerGroupRuntime {
    private JComponent myDetails;

    public ImagesGroup(@NotNull DockerRuntimeContext context) {
      super(context, "Images");
    }

    /**
     * The details its node shows, made when first shown; they go with this runtime.
     */
    public synchronized @NotNull JComponent getDetails(@NotNull Supplier<? extends JComponent> create) {
      if (myDetails == null) myDetails = create.get();
      return myDetails;
    }

    /**
     * Pulls the image through the agent, signed in as the registry configuration that owns the reference (if one
     * does): the pull's messages as they come, see {@code PromisingSerializedItemsCallback}.
     */
    public @NotNull CompletableFuture<BlockingQueue<byte[]>> asyncPullImage(@NotNull DockerRepoTag repoTag) {
      return getContext().getAgent().asyncPullImage(repositoryConfig(repoTag));
    }

    /**
     * The reference to pull, with the credentials of the registry configuration that owns it (if one does).
     */
    public static @NotNull DockerAgentRepositoryConfig repositoryConfig(@NotNull DockerRepoTag repoTag) {
      DockerRegistryConfiguration registry = ContainerUtil.find(DockerRegistryManager.getInstance().getRegistries(), repoTag::isOwnedBy);
      return new DockerAgentRepositoryConfig() {
        @Override
        public String getQualifiedRepository() {
          return repoTag.getQualifiedRepository();
        }

        @Override
        public String getTag() {
          return repoTag.getTagNotNull();
        }

        @Override
        public String getQualifiedTag() {
          return repoTag.getQualifiedRepoTag();
        }

        @Override
        public DockerAuthConfig getAuthConfig() {
          return registry == null ? null : registry.getAuthConfig();
        }
      };
    }
  }

  public static class NetworksGroup extends DockerGroupRuntime {
    public NetworksGroup(@NotNull DockerRuntimeContext context) {
      super(context, "Networks");
    }
  }

  public static class VolumesGroup extends DockerGroupRuntime {
    public VolumesGroup(@NotNull DockerRuntimeContext context) {
      super(context, "Volumes");
    }
  }
}
