// Stand-in of a language plug-in (not the plug-in itself): its part in remote interpreters, which
// takes Docker interpreters, and its extension of the Docker plug-in's editor point, which lists the
// engine's images but the Docker plug-in's own helper images, and of its compose editor point, which reads the
// compose project's services as the Docker plug-in does.
package com.intellij.host;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remote.DockerComposeCredentialsEditorLanguageContribution;
import com.intellij.docker.remote.DockerCredentialsEditorLanguageContribution;
import com.intellij.docker.remote.DockerEditableCredentialsContribution;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.util.List;
import java.util.Map;

public final class StandInLanguage {
  public static final Contribution CONTRIBUTION = new Contribution();

  static {
    DockerCredentialsEditorLanguageContribution.EP_NAME.getPoint().registerExtension(new DockerImages(), ApplicationManager.getApplication());
    DockerComposeCredentialsEditorLanguageContribution.EP_NAME.getPoint().registerExtension(new ComposeServices(), ApplicationManager.getApplication());
  }

  /** Loads the plug-in once: its extensions are registered. */
  public static void load() {
  }

  /** The language's bundle. */
  public static String message(String key) {
    return Map.of("remote.interpreter.docker.default.interpreter.path", "/usr/local/bin/lang").getOrDefault(key, key);
  }

  public static final class Contribution extends CredentialsLanguageContribution<Contribution> implements DockerEditableCredentialsContribution {
    @Override
    public Contribution getLanguageContribution() {
      return this;
    }
  }

  public static final class DockerImages extends DockerCredentialsEditorLanguageContribution<Contribution> {
    @Override
    public Contribution getLanguageContribution() {
      return CONTRIBUTION;
    }

    @Override
    public List<String[]> getImages(DockerCloudConfiguration configuration) throws ServerRuntimeException {
      return DockerUtil.getNotTemplateImages(configuration);
    }
  }

  public static final class ComposeServices extends DockerComposeCredentialsEditorLanguageContribution<Contribution> {
    @Override
    public Contribution getLanguageContribution() {
      return CONTRIBUTION;
    }
  }
}
