/*
 * A per-project persistent service that remembers exec commands grouped by image id. In memory,
 * each image id maps to a set sorted by command text. getState flattens all the sets into one
 * ExecCommandManagerState. loadState clears the map and regroups the saved commands by image id.
 * The State annotation stores this data in the workspace file.
 */
package com.intellij.docker.exec;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Factory;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name="DockerExecCommand", storages = @Storage(file = StoragePathMacros.WORKSPACE_FILE))
public class ExecCommandManager implements PersistentStateComponent<ExecCommandManagerState> {
  /**
   * Each set is a TreeSet ordered by command text. Two commands with equal text for the same image
   * count as duplicates, so adding "ls" twice to image "a" keeps one entry. A command whose text
   * is null throws in compareTo.
   */
  private static final Factory<Set<ExecCommand>> ourCommandListFactory = new Factory<Set<ExecCommand>>() {
    @Override
    public Set<ExecCommand> create() {
      return new TreeSet<>(new Comparator<ExecCommand>() {
        @Override
        public int compare(ExecCommand o1, ExecCommand o2) {
          return o1.getCommand().compareTo(o2.getCommand());
        }
      });
    }
  };

  /**
   * Keyed by image id. Sets are created lazily by doAddCommand, so an image with no commands has
   * no entry.
   */
  private Map<String,Set<ExecCommand>> myImageId2Commands = new HashMap<>();

  public static ExecCommandManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, ExecCommandManager.class);
  }

  public Collection<ExecCommand> getImageCommands(String imageId) {
    Set<ExecCommand> imageCommands = myImageId2Commands.get(imageId);
    // Returns a read-only view, not a copy, so later additions show through it. An unknown id
    // gives an empty set.
    return imageCommands != null ? Collections.unmodifiableSet(imageCommands) : Collections.emptySet();
  }

  /**
   * Always returns the new object. If a command with the same text already exists for that image,
   * the set keeps the old one and the returned object is not stored.
   */
  public ExecCommand addCommand(String imageId, String command) {
    ExecCommand result = new ExecCommand();
    result.setImageId(imageId);
    result.setCommand(command);

    doAddCommand(result);

    return result;
  }

  @Nullable
  @Override
  public ExecCommandManagerState getState() {
    ExecCommandManagerState state = new ExecCommandManagerState();
    // Order follows HashMap iteration across images and command text within each image.
    for (Collection<ExecCommand> commands : myImageId2Commands.values()) {
      state.myCommands.addAll(commands);
    }
    return state;
  }

  @Override
  public void loadState(ExecCommandManagerState state) {
    // Clears first so that commands from an earlier state do not mix with the loaded ones.
    myImageId2Commands.clear();

    for (ExecCommand command : state.myCommands) {
      doAddCommand(command);
    }
  }

  private void doAddCommand(ExecCommand command) {
    // getOrCreate stores a fresh sorted set under the image id the first time that id is seen.
    ContainerUtil.getOrCreate(myImageId2Commands, command.getImageId(), ourCommandListFactory).add(command);
  }
}
