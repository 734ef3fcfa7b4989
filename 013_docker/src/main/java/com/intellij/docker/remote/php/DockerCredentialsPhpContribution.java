/*
 * Connects Docker credentials to PHP remote interpreter support. One instance is both the
 * contribution registered for the Docker credentials type and the PHP-specific contribution, so
 * getLanguageContribution hands back itself. The PHP callbacks read the holder's account and image
 * names to build a settings summary and a connection label.
 */
package com.intellij.docker.remote.php;

import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerCredentialsType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.remote.ext.CredentialsTypeEx;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.settingsSummary.util.PhpCredentialsContribution;
import com.jetbrains.php.settingsSummary.util.PhpSettingsCollector;

public class DockerCredentialsPhpContribution extends CredentialsLanguageContribution<PhpCredentialsContribution>
  implements PhpCredentialsContribution<DockerCredentialsHolder> {

  public CredentialsTypeEx getType() {
    return DockerCredentialsType.getInstance();
  }

  public Class<PhpCredentialsContribution> getLanguageContributionClass() {
    return PhpCredentialsContribution.class;
  }

  @Override
  public PhpCredentialsContribution getLanguageContribution() {
    // Returning itself means the PHP callbacks below run on this same registered instance.
    return this;
  }

  @Override
  public void collectSettings(DockerCredentialsHolder cred, StringBuilder output) {
    // StringUtil.isEmpty treats null and "" alike, so the account entry is left out in both cases.
    // The image entry after it is always appended.
    if (!StringUtil.isEmpty(cred.getAccountName())) {
      PhpSettingsCollector.appendEntry("Docker Account Name", cred.getAccountName(), output);
    }
    PhpSettingsCollector.appendEntry("Docker Image", cred.getImageName(), output);
  }

  @Override
  public String validate(DockerCredentialsHolder credentials) {
    // The credentials are ignored, so every holder gets the same bundle message.
    return PhpBundle.message("remote.interpreter.docker.is.not.supported");
  }

  @Override
  public String getConnectionPresentableName(DockerCredentialsHolder credentials) {
    return credentials.getImageName();
  }
}
