// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * Declares only these icons; the platform's AllIcons holds many more, in these and in other nested
 * classes.
 */
public final class AllIcons {
  public static final class Actions {
    public static final Icon Download = IconLoader.getIcon("/actions/download.svg", AllIcons.class);
    public static final Icon Export = IconLoader.getIcon("/actions/export.svg", AllIcons.class);
    public static final Icon Copy = IconLoader.getIcon("/actions/copy.svg", AllIcons.class);
    public static final Icon Execute = IconLoader.getIcon("/actions/execute.svg", AllIcons.class);
    public static final Icon Suspend = IconLoader.getIcon("/actions/suspend.svg", AllIcons.class);
    public static final Icon Restart = IconLoader.getIcon("/actions/restart.svg", AllIcons.class);
    public static final Icon StartDebugger = IconLoader.getIcon("/actions/startDebugger.svg", AllIcons.class);
  }

  public static final class General {
    public static final Icon Remove = IconLoader.getIcon("/general/remove.svg", AllIcons.class);
    public static final Icon Balloon = IconLoader.getIcon("/general/balloon.svg", AllIcons.class);
  }

  public static final class RunConfigurations {
    public static final class TestState {
      public static final Icon Run = IconLoader.getIcon("/runConfigurations/testState/run.svg", AllIcons.class);
      public static final Icon Run_run = IconLoader.getIcon("/runConfigurations/testState/run_run.svg", AllIcons.class);
      public static final Icon Yellow2 = IconLoader.getIcon("/runConfigurations/testState/yellow2.svg", AllIcons.class);
    }
  }

  public static final class ToolbarDecorator {
    public static final Icon Import = IconLoader.getIcon("/toolbarDecorator/import.svg", AllIcons.class);
  }
}
