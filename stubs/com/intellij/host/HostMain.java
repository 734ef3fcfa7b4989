// Stand-in of the host IDE (not the IDE itself): its main. Reads the plug-in's descriptor, opens a
// project directory, then runs commands, one per line, from its
// arguments or from standard input, in one process:
//   services                          print the Services tree: each node's text and status
//   action ID [NODE-PATH[;NODE-PATH...]] [--answer TEXT ...]   run a registered action with those nodes selected
// A NODE-PATH names the nodes from the top of the Services tree down, joined by '/'; the answers are
// taken in order by the dialogs the action opens.
package com.intellij.host;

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
    Project project = new ProjectImpl(Path.of(args[0]));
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
    List<String> words = split(line);
    if (words.isEmpty() || words.get(0).startsWith("#")) return 0;
    System.out.println("> " + line.trim());
    try {
      switch (words.get(0)) {
        case "services" -> printServices(project);
        case "action" -> {
          if (words.size() < 2) throw new IllegalArgumentException("usage: action ID [NODE-PATH] [--answer TEXT ...]");
          String path = words.size() > 2 && !words.get(2).equals("--answer") ? words.get(2) : null;
          Answers.clear(); // the answers of a command are its own
          for (int i = 2; i < words.size(); i++) {
            if (words.get(i).equals("--answer") && i + 1 < words.size()) Answers.add(words.get(++i));
          }
          runAction(project, words.get(1), path);
        }
        default -> throw new IllegalArgumentException("unknown command: " + words.get(0));
      }
      return 0;
    }
    catch (Exception e) {
      System.out.println("error: " + e.getMessage());
      return 1;
    }
  }

  private static List<String> split(String line) {
    List<String> words = new ArrayList<>();
    StringBuilder word = null;
    boolean quoted = false;
    for (char c : line.trim().toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        if (word == null) word = new StringBuilder();
      }
      else if (Character.isWhitespace(c) && !quoted) {
        if (word != null) words.add(word.toString());
        word = null;
      }
      else {
        if (word == null) word = new StringBuilder();
        word.append(c);
      }
    }
    if (word != null) words.add(word.toString());
    return words;
  }

  /** Lets running connects and the deployments' refresh finish, as the view would show them after a moment. */
  public static void settle() {
    for (ServerConnection<?> connection : ServerConnectionManager.getInstance().getConnections()) {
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

  public static void printServices(Project project) {
    settle();
    for (ServiceViewContributor<?> contributor : ServiceViewContributor.CONTRIBUTOR_EP_NAME.getExtensionList()) {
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
    for (ServiceViewContributor<?> contributor : ServiceViewContributor.CONTRIBUTOR_EP_NAME.getExtensionList()) {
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

  private static void runAction(Project project, String id, String path) {
    settle();
    AnAction action = ActionManager.getInstance().getAction(id);
    if (action == null) throw new IllegalArgumentException("no action " + id);
    List<Object> selected = new ArrayList<>();
    if (path != null) {
      for (String one : path.split(";")) selected.add(find(project, one).service());
    }
    DataContext context = dataId -> {
      if (dataId.equals(CommonDataKeys.PROJECT.getName())) return project;
      if (!selected.isEmpty() && dataId.equals(ServersTreeActions.SELECTED_ITEM.getName())) return selected.get(0);
      if (dataId.equals(ServersTreeActions.SELECTED_ITEMS.getName())) return selected.toArray();
      return null;
    };
    AnActionEvent event = AnActionEvent.createFromAnAction(action, null, "Services", context);
    action.update(event);
    if (!event.getPresentation().isEnabled()) throw new IllegalStateException("action " + id + " is not enabled here");
    action.actionPerformed(event);
    settle();
  }
}
