/*
 * Maps Docker container, server and Compose statuses to Swing icons. The container and server
 * lookups call ExperimentalUI.isNewUI() each time, so the new UI gets badge-decorated icons and
 * the classic UI gets layered overlays or plain icons. The Compose project and service icons
 * ignore the UI mode and are extension functions on ComposeServiceStatus. The only shared state is
 * the lazily built animated icon for containers whose health check is pending; every other icon is
 * built or looked up per call.
 */
package com.intellij.docker.ui.utils

import com.intellij.docker.DockerContainerStatus
import com.intellij.docker.DockerIcons
import com.intellij.docker.DockerServerStatus
import com.intellij.docker.runtimes.ComposeServiceStatus
import com.intellij.icons.AllIcons
import com.intellij.openapi.util.IconLoader
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.BadgeIconSupplier
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.LayeredIcon.Companion.layeredIcon
import icons.RemoteServersIcons
import javax.swing.Icon

// Blinking live indicator: three frames with the badge, one without
private val checkHealthyAnimatedIcon: AnimatedIcon by lazy {
  val liveIndicatorIcon = BadgeIconSupplier(DockerIcons.SingleRunningContainer).liveIndicatorIcon
  // AnimatedIcon takes a frame delay in milliseconds followed by the frames, so each frame shows
  // for 270 ms and one four-frame cycle lasts 1080 ms.
  AnimatedIcon(270, liveIndicatorIcon, liveIndicatorIcon, liveIndicatorIcon, DockerIcons.SingleRunningContainer)
}

fun getContainerIcon(status: DockerContainerStatus): Icon {
  // The UI mode is read on each call, so a UI switch takes effect the next time an icon is
  // requested.
  return if (ExperimentalUI.isNewUI()) getContainerIconNewUi(status) else getContainerIconOldUi(status)
}

private fun getContainerIconNewUi(status: DockerContainerStatus): Icon {
  // The when has no else branch, so the compiler requires every status subtype to be listed;
  // Running and Healthy share the live badge.
  return when (status) {
    is DockerContainerStatus.Up.Running -> BadgeIconSupplier(DockerIcons.SingleRunningContainer).liveIndicatorIcon
    is DockerContainerStatus.Up.Healthy -> BadgeIconSupplier(DockerIcons.SingleRunningContainer).liveIndicatorIcon
    is DockerContainerStatus.Up.Unhealthy -> BadgeIconSupplier(DockerIcons.SingleRunningContainer).warningIcon
    is DockerContainerStatus.Up.CheckHealthy -> checkHealthyAnimatedIcon
    is DockerContainerStatus.Stopped -> DockerIcons.SingleStoppedContainer
    is DockerContainerStatus.Paused -> AllIcons.RunConfigurations.TestPaused
  }
}

private fun getContainerIconOldUi(status: DockerContainerStatus): Icon {
  // The classic UI tells apart only stopped and paused; every Up variant, CheckHealthy included,
  // falls through to the plain running icon.
  return when (status) {
    is DockerContainerStatus.Stopped -> DockerIcons.SingleStoppedContainer
    is DockerContainerStatus.Paused -> AllIcons.RunConfigurations.TestPaused
    else -> DockerIcons.SingleRunningContainer
  }
}

fun getServerIcon(status: DockerServerStatus): Icon {
  // Connected, Disconnected and Connecting are compared by equality, while Error is matched by
  // type, so any Error instance matches.
  return when {
    status == DockerServerStatus.Connected -> {
      if (ExperimentalUI.isNewUI()) {
        BadgeIconSupplier(DockerIcons.Docker).liveIndicatorIcon
      }
      else {
        layeredIcon { arrayOf(DockerIcons.Docker, RemoteServersIcons.ResumeScaled) }
      }
    }
    status is DockerServerStatus.Error -> layeredIcon {
      arrayOf(DockerIcons.Docker, AllIcons.RunConfigurations.InvalidConfigurationLayer)
    }
    status == DockerServerStatus.Disconnected -> layeredIcon {
      arrayOf(DockerIcons.Docker, RemoteServersIcons.SuspendScaled)
    }
    // Connecting shows the platform's default spinner; any other status gets the bare Docker icon.
    status == DockerServerStatus.Connecting -> AnimatedIcon.Default.INSTANCE
    else -> DockerIcons.Docker
  }
}

fun ComposeServiceStatus.getComposeProjectIcon(): Icon {
  return when (this) {
    ComposeServiceStatus.ERROR -> layeredIcon(DockerIcons.ContainersList_2_grey, AllIcons.RunConfigurations.InvalidConfigurationLayer)
    // A project without containers gets the grey icon at 50% opacity, which sets it apart from a
    // stopped one.
    ComposeServiceStatus.WITHOUT_CONTAINERS -> IconLoader.getTransparentIcon(DockerIcons.ContainersList_2_grey, 0.5f)
    ComposeServiceStatus.STOPPED -> DockerIcons.ContainersList_2_grey
    ComposeServiceStatus.UP, ComposeServiceStatus.HEALTHY -> BadgeIconSupplier(DockerIcons.ContainersList_2).liveIndicatorIcon
    ComposeServiceStatus.UNHEALTHY -> BadgeIconSupplier(DockerIcons.ContainersList_2).warningIcon
  }
}

fun ComposeServiceStatus.getComposeServiceIcon(scaledService: Boolean): Icon {
  // scaledService picks the artwork. The disabled variant serves ERROR, WITHOUT_CONTAINERS and
  // STOPPED, and the enabled one serves only the badged running states.
  val iconScaled = if (scaledService) DockerIcons.DockerComposeScaledService else DockerIcons.DockerComposeService
  val iconScaledDisabled = if (scaledService) DockerIcons.DockerComposeScaledServiceStopped else DockerIcons.DockerComposeServiceStopped
  return when (this) {
    ComposeServiceStatus.ERROR -> layeredIcon(iconScaledDisabled, AllIcons.RunConfigurations.InvalidConfigurationLayer)
    ComposeServiceStatus.WITHOUT_CONTAINERS -> IconLoader.getTransparentIcon(iconScaledDisabled, 0.5f)
    ComposeServiceStatus.STOPPED -> iconScaledDisabled
    ComposeServiceStatus.UP, ComposeServiceStatus.HEALTHY -> BadgeIconSupplier(iconScaled).liveIndicatorIcon
    ComposeServiceStatus.UNHEALTHY -> BadgeIconSupplier(iconScaled).warningIcon
  }
}
