/*
 * Holds Docker-related icons as public constants, each loaded once from a bundled SVG resource
 * path through the IDE icon manager when the class is first initialized.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class DockerIcons {
    /**
     * The fields are initialized in declaration order during class initialization, so every icon
     * is requested from the icon manager before code outside this class can read any one of them.
     */
    @NotNull
    public final static Icon ContainersList_2 = load("/icons/ContainersList_2.svg");
    @NotNull
    public final static Icon ContainersList_3 = load("/icons/ContainersList_3.svg");
    @NotNull
    public final static Icon Docker = load("/icons/Docker.svg");
    @NotNull
    public final static Icon Docker_toolwin = load("/icons/Docker_toolwin.svg");
    @NotNull
    public final static Icon DockerCompose = load("/icons/DockerCompose.svg");
    @NotNull
    public final static Icon DockerComposeFile = load("/icons/DockerComposeFile.svg");
    @NotNull
    public final static Icon DockerFile_1 = load("/icons/DockerFile_1.svg");
    @NotNull
    public final static Icon ImagesList_2 = load("/icons/ImagesList_2.svg");
    @NotNull
    public final static Icon PullImage = load("/icons/PullImage.svg");
    @NotNull
    public final static Icon PushImage = load("/icons/PushImage.svg");
    @NotNull
    public final static Icon SingleImage = load("/icons/SingleImage.svg");
    @NotNull
    public final static Icon SingleRunningContainer = load("/icons/SingleRunningContainer.svg");
    @NotNull
    public final static Icon SingleStoppedContainer = load("/icons/SingleStoppedContainer.svg");

    @NotNull
    private static Icon load(@NotNull String path) {
        // Passes DockerIcons.class along with the path, tying each resource lookup to this class
        // rather than to whichever code first touches an icon.
        return IconManager.getInstance().getIcon(path, DockerIcons.class);
    }

}
