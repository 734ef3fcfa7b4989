// Stand-in of the host IDE (not the IDE itself): its main. Reads the plug-in's descriptor, opens a
// project directory, then runs commands, one per line, from its
// arguments or from standard input, in one process:
//   services                          print the Services tree: each node's text and status
//   action ID [NODE-PATH[;NODE-PATH...]] [--answer TEXT ...]   run a registered action with those nodes selected
//   show NODE-PATH [TAB]              select a node as the view would and print its content: the tab titles, or
//                                     the text shown in one tab (labels, fields, table rows, a tree's rows: indented by
//                                     depth, a folder marked + or -)
//   click NODE-PATH TAB BUTTON [--row N] [--answer TEXT ...] [--then BUTTON ...]   in a node's tab: select row N of
//                                     its table (or tree), type the answers into the text fields shown, press the button (or
//                                     tick the check box); answers left over are for the dialogs the press opens and
//                                     then go into the fields that it shows, and OK is pressed; then the --then
//                                     buttons are pressed in order (all on the same view of the node); a BUTTON may
//                                     also name a key stroke bound in the tab (e.g. "ctrl ENTER") or its action's text,
//                                     which is then fired, or one bound in the table or tree whose row --row selected
//                                     (a tree's row: "RIGHT" expands it, "ENTER" opens its file); the command ends once
//                                     no busy spinner shows in the tab;
//                                     TAB is "-" for a node whose content has no tabs
//   search TEXT                       complete an image reference as the image field's completion popup does
//                                     (DockerSearch.getSearch(null), 5 s): one line per result, KIND TEXT
//   notification TEXT [--answer TEXT ...]   click the link or action of that text in the newest balloon showing it
//   mv PATH NEW-PATH                  rename (same folder) or move (same name) a file or folder of the project as the
//                                     IDE does: on disk, then the file system's event
//   run NAME [--answer TEXT ...]      run the project's run configuration of that name with the default executor
//   file PATH [--complete LINE:COL]   open a project file as the editor would: its tokens with their colours, its
//                                     parse tree and errors; a YAML file's index keys, references, problems and gutter
//                                     markers, and what completion offers at LINE:COL (FileView); a file of no known
//                                     type: its text; a path of an environment (/docker-<id>/...): which one, and the
//                                     bind mount that holds the path
//   file PATH --click LINE [--answer TEXT ...]  click the gutter icon on the line; a popup's item is the next answer
//   interpreter TYPE [--answer TEXT ...]  add a remote interpreter of that credentials type for the stand-in language:
//                                     its editor filled from the answers in screen order, validated, saved (InterpreterDialog)
//   target new TYPE [--language L] [--answer TEXT ...]   the new-target wizard of that target type (with a language
//                                     runtime to set up): each step's inputs take the answers in their order, then the
//                                     step is awaited until complete and left with Next (Finish on the last); the
//                                     target is kept for the session
//   target run NAME [-v HOST:CONTAINER] [-d ROOT:PATH] [-p PORT] [-l PORT] [-e K=V] -- CMD ...   run a command on a
//                                     kept target: uploads, downloads, target ports to bind, local ports to reach, env
//   chooser [--answer TEXT ...]       the IDE's file chooser: its tabs; answers: a tab (its roots with their mount
//                                     status), a root by its name (mounted), a path in it (a folder's entries) (FileChooser)
//   devcontainer SERVER FOLDER | devcontainer SERVER GIT-URL BRANCH   create a dev container on a connected server from a
//                                     folder's .devcontainer/devcontainer.json, or from a git branch's (fetched first), as
//                                     the dev containers' frontend (not in the plug-in) would (Devcontainers)
//   statistics                        run the registered project usages collectors as the IDE does when it collects
//                                     usage statistics; prints their events: GROUP EVENT [DATA]
// The project is opened as the IDE does: its startup activities run, with the background work they start, first.
// With -Ddocker.hub.url=standin the host starts DockerHubStandIn and points that setting at it.
// A NODE-PATH names the nodes from the top of the Services tree down, joined by '/'; the answers are
// taken in order by the dialogs the action opens.
package com.intellij.host;

import com.intellij.docker.registry.search.DockerSearch;
import com.intellij.docker.registry.search.DockerSearchResult;
import com.intellij.execution.services.ServiceViewContributor;
import com.intellij.execution.services.ServiceViewDescriptor;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.impl.runtime.ui.tree.actions.ServersTreeActions;
import com.intellij.remoteServer.runtime.ConnectionStatus;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.util.execution.ParametersListUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class HostMain {
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("usage: HostMain PROJECT-DIR [COMMAND ...]   (commands also from standard input, one per line)");
      System.exit(2);
    }
    if ("standin".equals(System.getProperty(DockerSearch.HUB_URL_PROPERTY))) {
      System.setProperty(DockerSearch.HUB_URL_PROPERTY, DockerHubStandIn.start());
    }
    Project project = ProjectImpl.open(Path.of(args[0]));
    int failures = 0;
    if (args.length == 1) {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null; ) {
        failures += run(project, line);
      }
    }
    else {
      for (int i = 1; i < args.length; i++) failures += run(project, args[i]);
    }
    System.exit(failures == 0 ? 0 : 1);
  }

  public static int run(Project project, String line) {
    List<String> words = Arrays.asList(ParametersListUtil.parseToArray(line));
    if (words.isEmpty() || words.get(0).startsWith("#")) return 0;
    System.out.println("> " + line.trim());
    try {
      switch (words.get(0)) {
        case "services" -> printServices(project);
        case "rpc" -> RpcStandIn.call(project, words.get(1), words.get(2), words.subList(3, words.size()));
        case "action" -> {
          if (words.size() < 2) throw new IllegalArgumentException("usage: action ID [NODE-PATH] [--answer TEXT ...]");
          String path = words.size() > 2 && !words.get(2).equals("--answer") ? words.get(2) : null;
          Answers.clear(); // the answers of a command are its own
          for (int i = 2; i < words.size(); i++) {
            if (words.get(i).equals("--answer") && i + 1 < words.size()) Answers.add(words.get(++i));
          }
          runAction(project, words.get(1), path);
        }
        case "show" -> {
          if (words.size() < 2) throw new IllegalArgumentException("usage: show NODE-PATH [TAB]");
          showNode(project, words.get(1), words.size() > 2 ? words.get(2) : null);
        }
        case "click" -> {
          if (words.size() < 4) throw new IllegalArgumentException("usage: click NODE-PATH TAB BUTTON [--row N] [--answer TEXT ...]");
          int row = -1;
          List<String> typed = new ArrayList<>();
          List<String> then = new ArrayList<>();
          for (int i = 4; i < words.size(); i++) {
            if (words.get(i).equals("--row") && i + 1 < words.size()) row = Integer.parseInt(words.get(++i));
            else if (words.get(i).equals("--answer") && i + 1 < words.size()) typed.add(words.get(++i));
            else if (words.get(i).equals("--then") && i + 1 < words.size()) then.add(words.get(++i));
          }
          click(project, words.get(1), words.get(2), words.get(3), row, typed, then);
        }
        case "search" -> {
          for (DockerSearchResult result : DockerSearch.getSearch(null).searchForCompletions(words.size() > 1 ? words.get(1) : "").get(5, TimeUnit.SECONDS)) {
            System.out.println(result.getKind() + " " + result.getLookupText());
          }
        }
        case "interpreter" -> {
          if (words.size() < 2) throw new IllegalArgumentException("usage: interpreter TYPE [--answer TEXT ...]");
          Answers.clear();
          for (int i = 2; i < words.size(); i++) {
            if (words.get(i).equals("--answer") && i + 1 < words.size()) Answers.add(words.get(++i));
          }
          InterpreterDialog.show(project, words.get(1));
        }
        case "notification", "run" -> {
          if (words.size() < 2) throw new IllegalArgumentException("usage: " + words.get(0) + " TEXT [--answer TEXT ...]");
          Answers.clear();
          for (int i = 2; i < words.size(); i++) {
            if (words.get(i).equals("--answer") && i + 1 < words.size()) Answers.add(words.get(++i));
          }
          if (words.get(0).equals("run")) runConfiguration(project, words.get(1));
          else if (!com.intellij.notification.Notification.click(words.get(1))) throw new IllegalArgumentException("no balloon shows '" + words.get(1) + "'");
          settle();
        }
        case "file" -> {
          if (words.size() >= 4 && words.get(2).equals("--click")) {
            Answers.clear();
            for (int i = 4; i < words.size(); i++) {
              if (words.get(i).equals("--answer") && i + 1 < words.size()) Answers.add(words.get(++i));
            }
            FileView.click(project, words.get(1), Integer.parseInt(words.get(3)));
          }
          else if (words.size() != 2 && !(words.size() == 4 && words.get(2).equals("--complete"))) {
            throw new IllegalArgumentException("usage: file PATH [--complete LINE:COLUMN | --click LINE]");
          }
          else FileView.print(project, words.get(1), words.size() == 4 ? words.get(3) : null);
        }
        case "target" -> Targets.INSTANCE.command(project, words);
        case "chooser" -> {
          List<String> answers = new ArrayList<>();
          for (int i = 1; i < words.size(); i++) {
            if (words.get(i).equals("--answer") && i + 1 < words.size()) answers.add(words.get(++i));
          }
          FileChooser.show(answers);
        }
        case "devcontainer" -> {
          if (words.size() != 3 && words.size() != 4) throw new IllegalArgumentException("usage: devcontainer SERVER (FOLDER | GIT-URL BRANCH)");
          Devcontainers.create(project, words.get(1), words.get(2), words.size() == 4 ? words.get(3) : null);
          settle();
        }
        case "statistics" -> {
          for (com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector collector
            : new com.intellij.openapi.extensions.ExtensionPointName<com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector>("com.intellij.statistics.projectUsagesCollector").getExtensionList()) {
            for (Object event : collector.getMetrics(project)) System.out.println(event);
          }
        }
        case "mv" -> {
          if (words.size() != 3) throw new IllegalArgumentException("usage: mv PATH NEW-PATH");
          move(project, words.get(1), words.get(2));
        }
        default -> throw new IllegalArgumentException("unknown command: " + words.get(0));
      }
      return 0;
    }
    catch (Exception e) {
      System.out.println("error: " + e.getMessage());
      if (Boolean.getBoolean("host.debug")) e.printStackTrace(System.out);
      return 1;
    }
  }

  private static void runConfiguration(Project project, String name) {
    com.intellij.execution.RunnerAndConfigurationSettings settings = com.intellij.execution.RunManager.getInstance(project).findConfigurationByName(name);
    if (settings == null) throw new IllegalArgumentException("no run configuration '" + name + "'");
    com.intellij.execution.ProgramRunnerUtil.executeConfiguration(project, settings, com.intellij.execution.executors.DefaultRunExecutor.getRunExecutorInstance());
  }

  /** Renames or moves the file on disk, then tells the file system's listeners, on the event thread, as the IDE does. */
  private static void move(Project project, String from, String to) throws java.io.IOException {
    Path source = Path.of(project.getBasePath()).resolve(from).normalize();
    Path target = Path.of(project.getBasePath()).resolve(to).normalize();
    boolean rename = source.getParent().equals(target.getParent());
    if (!rename && !source.getFileName().equals(target.getFileName())) throw new IllegalArgumentException("rename in one folder, or move keeping the name");
    java.nio.file.Files.move(source, target);
    com.intellij.openapi.vfs.VirtualFile file = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(target.toString());
    com.intellij.openapi.vfs.newvfs.events.VFileEvent event = rename
      ? new com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent(file, com.intellij.openapi.vfs.VirtualFile.PROP_NAME, source.getFileName().toString(), target.getFileName().toString())
      : new com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent(file, source.toString());
    ApplicationManager.getApplication().invokeAndWait(
      () -> ApplicationManager.getApplication().getMessageBus().syncPublisher(com.intellij.openapi.vfs.VirtualFileManager.VFS_CHANGES).after(List.of(event)));
  }

  /** Lets running connects and the deployments' refresh finish, as the view would show them after a moment. */
  public static void settle() {
    com.intellij.openapi.progress.Task.Backgroundable.awaitQueued();
    for (ServerConnection<?> connection : ServerConnectionManager.getInstance().getConnections()) {
      if (connection instanceof com.intellij.remoteServer.impl.runtime.ServerConnectionImpl<?> impl) impl.awaitTasks();
      for (int i = 0; i < 600 && connection.getStatus() == ConnectionStatus.CONNECTING; i++) {
        sleep(100);
      }
      if (connection.getStatus() == ConnectionStatus.CONNECTED) {
        // the runtimes' own tasks (start, stop, delete, ...) first, so that the refresh shows where they ended
        if (connection instanceof com.intellij.remoteServer.impl.runtime.ServerConnectionImpl<?> impl) impl.awaitTasks();
        CountDownLatch done = new CountDownLatch(1);
        connection.computeDeployments(done::countDown);
        try {
          done.await(60, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
    ApplicationManager.getApplication().invokeAndWait(() -> { });
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** A node of the Services tree: the service object and the contributor that describes it. */
  private record Node(Object service, ServiceViewDescriptor descriptor, ServiceViewContributor<?> children) {
    String text() {
      ItemPresentation presentation = descriptor.getPresentation();
      return presentation.getPresentableText();
    }

    String status() {
      return descriptor.getPresentation().getLocationString();
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static List<Node> children(Project project, ServiceViewContributor contributor) {
    List<Node> result = new ArrayList<>();
    for (Object service : contributor.getServices(project)) {
      ServiceViewDescriptor descriptor = contributor.getServiceDescriptor(service);
      result.add(new Node(service instanceof com.intellij.execution.services.ServiceViewProvidingContributor<?, ?> p ? p.asService() : service,
                          descriptor, service instanceof ServiceViewContributor<?> c ? c : null));
    }
    return result;
  }

  private static volatile long lastServiceEvent;

  /**
   * The contributors the Services view shows: in the IDE's split mode (registry key ide.split.mode) the frontend's, else
   * the backend's (a contributor registered with split="frontend" or "backend"; one with neither shows in both).
   */
  private static List<ServiceViewContributor<?>> shownContributors() {
    return contributors(com.intellij.openapi.util.registry.Registry.is("ide.split.mode", false) ? "frontend" : "backend");
  }

  private static List<ServiceViewContributor<?>> contributors(String side) {
    List<ServiceViewContributor<?>> all = ServiceViewContributor.CONTRIBUTOR_EP_NAME.getExtensionList();
    List<PluginDescriptor.Extension> registered = PluginDescriptor.getInstance().getExtensions("com.intellij.serviceViewContributor");
    List<ServiceViewContributor<?>> result = new ArrayList<>();
    for (int i = 0; i < all.size(); i++) {
      String split = i < registered.size() ? registered.get(i).attributes.get("split") : null;
      if (split == null || split.equals(side)) result.add(all.get(i));
    }
    return result;
  }

  /** In split mode the frontend's tree follows the backend's: waits until no view event came for half a second (15 s at most). */
  private static void awaitFrontend(Project project) {
    if (!com.intellij.openapi.util.registry.Registry.is("ide.split.mode", false)) return;
    if (lastServiceEvent == 0) {
      lastServiceEvent = System.nanoTime();
      ApplicationManager.getApplication().getMessageBus().connect()
        .subscribe(com.intellij.execution.services.ServiceEventListener.TOPIC, event -> lastServiceEvent = System.nanoTime());
    }
    for (ServiceViewContributor<?> contributor : shownContributors()) children(project, contributor);
    long start = System.nanoTime();
    sleep(300);
    while (System.nanoTime() - lastServiceEvent < 500_000_000L && System.nanoTime() - start < 15_000_000_000L) sleep(100);
  }

  public static void printServices(Project project) {
    settle();
    awaitFrontend(project);
    for (ServiceViewContributor<?> contributor : shownContributors()) {
      System.out.println(contributor.getViewDescriptor().getPresentation().getPresentableText());
      print(project, children(project, contributor), "  ");
    }
  }

  private static void print(Project project, List<Node> nodes, String indent) {
    for (Node node : nodes) {
      String status = node.status();
      System.out.println(indent + node.text() + (status == null || status.isEmpty() ? "" : "  [" + status + "]"));
      if (node.children() != null) print(project, children(project, node.children()), indent + "  ");
    }
  }

  private static Node find(Project project, String path) {
    List<Node> level = new ArrayList<>();
    // a node path names the backend's node also in split mode: the backend's actions act on it
    for (ServiceViewContributor<?> contributor : contributors("backend")) {
      level.addAll(children(project, contributor));
    }
    Node found = null;
    String name = null;
    for (String piece : path.split("/")) {
      // a node's own name may hold '/' (an image of a registry): pieces join until a node has the name
      name = name == null ? piece : name + "/" + piece;
      found = null;
      for (Node node : level) {
        if (name.equals(node.text())) {
          found = node;
          break;
        }
      }
      if (found == null) continue;
      name = null;
      level = found.children() == null ? List.of() : children(project, found.children());
    }
    if (name != null) throw new IllegalArgumentException("no node '" + name + "' in " + path);
    return found;
  }

  /** Shows a node's content component as the Services view would when the node is selected. */
  private static void showNode(Project project, String path, String tab) {
    settle();
    Node node = find(project, path);
    node.descriptor().onNodeSelected();
    javax.swing.JComponent[] content = new javax.swing.JComponent[1];
    ApplicationManager.getApplication().invokeAndWait(() -> content[0] = node.descriptor().getContentComponent());
    settle();
    if (content[0] == null) {
      System.out.println("(no content)");
      return;
    }
    ApplicationManager.getApplication().invokeAndWait(() -> printContent(content[0], tab));
  }

  /**
   * Prints a node's content as the view shows it: the tab titles, or the text of one tab or of a content with none; in
   * one piece, so that no console's line comes between its lines.
   */
  static void printContent(javax.swing.JComponent component, String tab) {
    StringBuilder out = new StringBuilder();
    try {
      javax.swing.JTabbedPane tabs = findTabs(component);
      if (tabs == null) {
        printText(component, "  ", out);
        return;
      }
      if (tab == null) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTitleAt(i));
        out.append("tabs: " + String.join(" | ", titles)).append('\n');
        return;
      }
      int index = tabs.indexOfTab(tab);
      if (index < 0) throw new IllegalArgumentException("no tab '" + tab + "'");
      tabs.setSelectedIndex(index);
      out.append("tab " + tab + ":").append('\n');
      printText((java.awt.Component)tabs.getComponentAt(index), "  ", out);
    }
    finally {
      System.out.print(out);
    }
  }

  /** Works a node's tab as a user would: see the command {@code click}. */
  private static void click(Project project, String path, String tab, String button, int row, List<String> typed, List<String> then) {
    settle();
    Node node = find(project, path);
    javax.swing.JComponent[] content = new javax.swing.JComponent[1];
    ApplicationManager.getApplication().invokeAndWait(() -> content[0] = node.descriptor().getContentComponent());
    settle();
    Deque<String> answers = new ArrayDeque<>(typed);
    RuntimeException[] failure = new RuntimeException[1];
    ApplicationManager.getApplication().invokeAndWait(() -> {
      try {
        javax.swing.JTabbedPane tabs = content[0] == null ? null : findTabs(content[0]);
        int index = tabs == null ? -1 : tabs.indexOfTab(tab);
        // content without tabs is named "-"
        if (index < 0 && !(tabs == null && content[0] != null && tab.equals("-"))) throw new IllegalArgumentException("no tab '" + tab + "'");
        if (index >= 0) tabs.setSelectedIndex(index);
        java.awt.Component page = index >= 0 ? tabs.getComponentAt(index) : content[0];
        // the table's row, else the tree's; selecting it gives that component the focus, so its own key strokes work too
        javax.swing.JComponent focused = null;
        if (row >= 0) {
          javax.swing.JTable table = find(page, javax.swing.JTable.class, null);
          javax.swing.JTree tree = table == null ? find(page, javax.swing.JTree.class, null) : null;
          if (table != null && row < table.getRowCount()) table.setRowSelectionInterval(row, row);
          else if (tree != null && row < tree.getRowCount()) tree.setSelectionRow(row);
          else throw new IllegalArgumentException("no row " + row);
          focused = table != null ? table : tree;
        }
        type(page, answers);
        javax.swing.AbstractButton pressed = find(page, javax.swing.AbstractButton.class, button);
        javax.swing.Action shortcut = pressed == null ? shortcut(page, button) : null;
        java.awt.Component source = page;
        if (pressed == null && shortcut == null && focused != null) {
          shortcut = focusedShortcut(focused, button);
          source = focused;
        }
        if (pressed == null && shortcut == null) throw new IllegalArgumentException("no button '" + button + "'");
        if (pressed != null && !pressed.isEnabled()) throw new IllegalStateException("'" + button + "' is not enabled here");
        // what the fields did not take is for the dialogs the press opens, then for the fields it shows
        answers.forEach(Answers::add);
        answers.clear();
        if (pressed != null) pressed.doClick();
        else shortcut.actionPerformed(new java.awt.event.ActionEvent(source, java.awt.event.ActionEvent.ACTION_PERFORMED, button));
        for (String left; (left = Answers.next()) != null; ) answers.add(left);
        if (!answers.isEmpty()) {
          type(page, answers);
          javax.swing.AbstractButton ok = find(page, javax.swing.AbstractButton.class, "OK");
          if (ok == null) throw new IllegalArgumentException("no OK button");
          ok.doClick();
        }
        for (String next : then) {
          javax.swing.AbstractButton thenPressed = find(page, javax.swing.AbstractButton.class, next);
          if (thenPressed == null) throw new IllegalArgumentException("no button '" + next + "'");
          thenPressed.doClick();
        }
      }
      catch (RuntimeException e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null) throw failure[0];
    for (int i = 0; i < 1200 && busy(content[0]); i++) sleep(100);
    settle();
  }

  /** Whether a busy spinner shows in the component. */
  private static boolean busy(java.awt.Component component) {
    if (!component.isVisible()) return false;
    if (component instanceof javax.swing.JLabel label && label.getIcon() instanceof com.intellij.ui.AnimatedIcon) return true;
    return component instanceof java.awt.Container container && Arrays.stream(container.getComponents()).anyMatch(HostMain::busy);
  }

  /** The action bound in a shown component's own input map to the key stroke (e.g. "ctrl ENTER") or named so. */
  private static javax.swing.Action shortcut(java.awt.Component component, String name) {
    if (!component.isVisible()) return null;
    javax.swing.InputMap keys = component instanceof javax.swing.JComponent c ? c.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) : null;
    if (keys != null && keys.keys() != null) {
      for (javax.swing.KeyStroke key : keys.keys()) {
        javax.swing.Action action = ((javax.swing.JComponent)component).getActionMap().get(keys.get(key));
        if (action != null && (key.equals(javax.swing.KeyStroke.getKeyStroke(name)) || name.equals(action.getValue(javax.swing.Action.NAME)))) return action;
      }
    }
    if (component instanceof java.awt.Container container) {
      for (java.awt.Component child : container.getComponents()) {
        javax.swing.Action found = shortcut(child, name);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The action the focused component binds to the key stroke (e.g. "RIGHT", "ENTER") or names so, its look and feel's included. */
  private static javax.swing.Action focusedShortcut(javax.swing.JComponent component, String name) {
    javax.swing.InputMap keys = component.getInputMap(javax.swing.JComponent.WHEN_FOCUSED);
    if (keys.allKeys() == null) return null;
    for (javax.swing.KeyStroke key : keys.allKeys()) {
      javax.swing.Action action = component.getActionMap().get(keys.get(key));
      if (action != null && (key.equals(javax.swing.KeyStroke.getKeyStroke(name)) || name.equals(action.getValue(javax.swing.Action.NAME)))) return action;
    }
    return null;
  }

  /** Types the next answers into the shown, editable text fields, in their order. */
  private static void type(java.awt.Component component, Deque<String> answers) {
    if (answers.isEmpty() || !component.isVisible()) return;
    if (component instanceof javax.swing.JTable) return;
    if (component instanceof javax.swing.text.JTextComponent field) {
      if (field.isEditable() && field.isEnabled()) field.setText(answers.poll());
      return;
    }
    if (component instanceof java.awt.Container container) {
      for (java.awt.Component child : container.getComponents()) type(child, answers);
    }
  }

  /** The first shown component of a class (with that text, for a button) in a component's tree. */
  private static <T> T find(java.awt.Component component, Class<T> type, String text) {
    if (!component.isVisible()) return null;
    if (type.isInstance(component) &&
        (text == null || component instanceof javax.swing.AbstractButton b && text.equals(b.getText()))) {
      return type.cast(component);
    }
    if (component instanceof java.awt.Container container) {
      for (java.awt.Component child : container.getComponents()) {
        T found = find(child, type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static javax.swing.JTabbedPane findTabs(java.awt.Component component) {
    if (component instanceof javax.swing.JTabbedPane tabs) return tabs;
    if (component instanceof java.awt.Container container) {
      for (java.awt.Component child : container.getComponents()) {
        javax.swing.JTabbedPane found = findTabs(child);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The texts a user would read in a component: labels, buttons, check boxes, text fields and areas, table rows, tree rows, an empty panel's text. */
  private static void printText(java.awt.Component component, String indent, StringBuilder out) {
    if (!component.isVisible()) return;
    String text = null;
    if (component instanceof javax.swing.JCheckBox box) text = (box.isSelected() ? "[x] " : "[ ] ") + box.getText();
    else if (component instanceof javax.swing.AbstractButton button) text = button.getText() == null || button.getText().isEmpty() ? null : "(" + button.getText() + ")";
    else if (component instanceof javax.swing.JLabel label) text = label.getText();
    else if (component instanceof com.intellij.ui.components.JBPanelWithEmptyText panel && panel.getComponentCount() == 0) text = panel.getEmptyText().getText();
    else if (component instanceof javax.swing.text.JTextComponent field) text = "[" + field.getText() + "]";
    else if (component instanceof javax.swing.JComboBox<?> combo) text = "<" + (combo.getSelectedItem() == null ? "" : combo.getSelectedItem()) + ">";
    else if (component instanceof javax.swing.JTable table) {
      List<String> header = new ArrayList<>();
      for (int c = 0; c < table.getColumnCount(); c++) header.add(table.getColumnName(c));
      out.append(indent + "table: " + String.join(" | ", header)).append('\n');
      for (int r = 0; r < table.getRowCount(); r++) {
        List<String> row = new ArrayList<>();
        for (int c = 0; c < table.getColumnCount(); c++) row.add(String.valueOf(table.getValueAt(r, c)));
        out.append(indent + "  " + String.join(" | ", row)).append('\n');
      }
      return;
    }
    else if (component instanceof javax.swing.JTree tree) {
      // a row a line, by the text its renderer shows, indented by its depth; a folder marked + (collapsed) or - (expanded)
      out.append(indent + "tree:").append('\n');
      for (int r = 0; r < tree.getRowCount(); r++) {
        javax.swing.tree.TreePath path = tree.getPathForRow(r);
        boolean leaf = tree.getModel().isLeaf(path.getLastPathComponent());
        java.awt.Component cell = tree.getCellRenderer().getTreeCellRendererComponent(tree, path.getLastPathComponent(), false, tree.isExpanded(r), leaf, r, false);
        String name = cell instanceof javax.swing.JLabel label ? label.getText() : String.valueOf(path.getLastPathComponent());
        int depth = path.getPathCount() - (tree.isRootVisible() ? 1 : 2);
        out.append(indent + "  " + "  ".repeat(depth) + (leaf ? "  " : tree.isExpanded(r) ? "- " : "+ ") + name).append('\n');
      }
      return;
    }
    if (text != null && !text.isBlank()) out.append(indent + text).append('\n');
    if (component instanceof java.awt.Container container && !(component instanceof javax.swing.text.JTextComponent) &&
        !(component instanceof javax.swing.JComboBox<?>)) {
      for (java.awt.Component child : container.getComponents()) printText(child, indent, out);
    }
  }

  private static void runAction(Project project, String id, String path) {
    settle();
    AnAction action = ActionManager.getInstance().getAction(id);
    if (action == null) throw new IllegalArgumentException("no action " + id);
    List<Object> selected = new ArrayList<>();
    List<ServiceViewDescriptor> descriptors = new ArrayList<>();
    if (path != null) {
      for (String one : path.split(";")) {
        Node node = find(project, one);
        selected.add(node.service());
        descriptors.add(node.descriptor());
      }
    }
    DataContext context = dataId -> {
      if (dataId.equals(CommonDataKeys.PROJECT.getName())) return project;
      if (!selected.isEmpty() && dataId.equals(ServersTreeActions.SELECTED_ITEM.getName())) return selected.get(0);
      if (dataId.equals(ServersTreeActions.SELECTED_ITEMS.getName())) return selected.toArray();
      if (dataId.equals(ServersTreeActions.SELECTED_DESCRIPTORS.getName())) return descriptors.toArray(new ServiceViewDescriptor[0]);
      return null;
    };
    AnActionEvent event = AnActionEvent.createFromAnAction(action, null, "Services", context);
    action.update(event);
    if (!event.getPresentation().isEnabled() || !event.getPresentation().isVisible()) throw new IllegalStateException("action " + id + " is not enabled here");
    action.actionPerformed(event);
    settle();
  }
}
