/*
 * Describes a compose service entry for the YAML meta model. The image field uses the Docker image
 * reference type. The command field uses a type that can turn its value into one command line and
 * find the name of the service that owns it.
 */
package com.intellij.docker.composeFile.model.v2;

import com.intellij.docker.composeFile.DockerImageReferenceType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.meta.model.Field;
import org.jetbrains.yaml.meta.model.YamlMetaClass;
import org.jetbrains.yaml.meta.model.YamlMetaType;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLScalar;
import org.jetbrains.yaml.psi.YAMLSequence;
import org.jetbrains.yaml.psi.YAMLSequenceItem;
import org.jetbrains.yaml.psi.YAMLValue;

/**
 * A service of the compose file: its image and its command.
 */
class Service extends YamlMetaClass implements ComposeFileModel.Markers.SingleComposeService {
  Service() {
    super("service");
    addFeature(new Field("image", new DockerImageReferenceType("image")));
    addFeature(new Field("command", new Command()));
  }

  private static class Command extends YamlMetaType implements ComposeFileModel.Markers.RemoteCommand {
    Command() {
      super("command");
    }

    /**
     * The command as one line: a string as written, a list's items joined by spaces.
     */
    @Override
    public @Nullable String buildCommandLine(@NotNull YAMLKeyValue cmd) {
      YAMLValue value = cmd.getValue();
      // A scalar gives its text value, so command: npm start yields npm start.
      if (value instanceof YAMLScalar) return ((YAMLScalar)value).getTextValue();
      if (!(value instanceof YAMLSequence)) return null;
      List<String> words = new ArrayList<>();
      for (YAMLSequenceItem item : ((YAMLSequence)value).getItems()) {
        // One non-scalar item makes the whole result null rather than a partial line. For example,
        // [npm, start] gives npm start, and an empty list gives an empty string.
        if (!(item.getValue() instanceof YAMLScalar)) return null;
        words.add(((YAMLScalar)item.getValue()).getTextValue());
      }
      return String.join(" ", words);
    }

    @Override
    public @Nullable String getServiceName(@NotNull YAMLKeyValue cmd) {
      // The nearest key-value above the command pair is the service entry, and its key is the
      // service name; null if there is none.
      YAMLKeyValue service = PsiTreeUtil.getParentOfType(cmd, YAMLKeyValue.class);
      return service == null ? null : service.getKeyText();
    }
  }
}
