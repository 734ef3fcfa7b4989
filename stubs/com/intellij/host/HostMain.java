// Stand-in of the host IDE (not the IDE itself): its main. Reads the plug-in's descriptor, opens a
// project directory, runs the startup activities, then runs commands, one per line, from its
// arguments or from standard input, in one process.
package com.intellij.host;

import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class HostMain {
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("usage: HostMain PROJECT-DIR [COMMAND ...]   (commands also from standard input, one per line)");
      System.exit(2);
    }
    Project project = new ProjectImpl(Path.of(args[0]));
    List<String> commands = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
    int failures = 0;
    if (commands.isEmpty()) {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null; ) {
        failures += run(project, line);
      }
    }
    else {
      for (String command : commands) failures += run(project, command);
    }
    System.exit(failures == 0 ? 0 : 1);
  }

  private static int run(Project project, String line) {
    String command = line.trim();
    if (command.isEmpty() || command.startsWith("#")) return 0;
    System.out.println("> " + command);
    System.err.println("unknown command: " + command);
    return 1;
  }
}
