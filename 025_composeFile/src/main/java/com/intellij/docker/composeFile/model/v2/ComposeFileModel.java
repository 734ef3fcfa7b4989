/*
 * Defines the YAML meta-model for Compose files: a root holding a string version plus services,
 * networks and volumes groups, each accepting entries under any key. COMPOSE_META hands this root
 * to the YAML meta framework, building it on first request and returning the same Field for every
 * document afterward. TRACKER always reports 0, so the model never signals a change. The Markers
 * interfaces tag meta classes so other code can recognise the services group, a single service and
 * commands that build a command line.
 */
package com.intellij.docker.composeFile.model.v2;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.ModificationTracker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.meta.model.Field;
import org.jetbrains.yaml.meta.model.ModelAccess;
import org.jetbrains.yaml.meta.model.YamlMetaClass;
import org.jetbrains.yaml.psi.YAMLDocument;
import org.jetbrains.yaml.psi.YAMLKeyValue;

public class ComposeFileModel {

  static final ModelAccess COMPOSE_META = new ModelAccess() {
    private Field myRootMeta;

    @Override
    public Field getRoot(@NotNull final YAMLDocument document) {
      // The document argument is never read, and the meta-class tree is created only on the first
      // call.
      if (myRootMeta == null) {
        myRootMeta = new Field("<root>", new RootMetaClass()).setRequired();
      }
      return myRootMeta;
    }
  };
  static final ModificationTracker TRACKER = () -> 0L;

  private static class RootMetaClass extends YamlMetaClass {
    RootMetaClass() {
      super("<root>");

      addStringFeature("version");
      addObjectFeature(new TopLevelServicesImpl());
      addObjectFeature(new TopLevelNetworks());
      addObjectFeature(new TopLevelVolumes());

      // The x-testing-root group is added only in unit-test mode and is marked non-editable.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        addObjectFeature(new TopLevelTestableModel()).setNonEditable();
      }
    }
  }

  private static class TopLevelServicesImpl extends YamlMetaClass implements Markers.TopLevelServicesGroup {
    TopLevelServicesImpl() {
      super("services");
      addObjectFeature(new Service()).withAnyName();
    }
  }

  private static class TopLevelVolumes extends YamlMetaClass {
    TopLevelVolumes() {
      super("volumes");
      // Unlike services, volumes and networks may be declared with an empty value.
      addObjectFeature(new Volume()).withAnyName().withEmptyValueAllowed(true);
    }
  }

  private static class TopLevelNetworks extends YamlMetaClass {
    TopLevelNetworks() {
      super("networks");
      addObjectFeature(new Network()).withAnyName().withEmptyValueAllowed(true);
    }
  }

  private static class TopLevelTestableModel extends YamlMetaClass {
    TopLevelTestableModel() {
      super("x-testing-root");
      addObjectFeature(new OnlyForTesting()).withAnyName().withEmptyValueAllowed(true);
    }
  }

  public interface Markers {
    interface TopLevelServicesGroup {
    }

    interface SingleComposeService {
    }

    /**
     * Both methods may return null for a key-value they cannot handle.
     */
    interface RemoteCommand {
      @Nullable
      String buildCommandLine(@NotNull YAMLKeyValue cmd);

      @Nullable
      String getServiceName(@NotNull YAMLKeyValue cmd);
    }
  }
}
