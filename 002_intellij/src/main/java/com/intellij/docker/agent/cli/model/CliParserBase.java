/*
 * Each parse builds fresh commons-cli Options from the handlers' Option objects, parses the line
 * once, then gives every handler the parsed CommandLine and the same target object to write into.
 * A handler keeps that target for getCmd, so its value callbacks can reach it. Subclasses override
 * handleOptionalValue for flags and single values, or handleEachValue for repeated ones.
 */
package com.intellij.docker.agent.cli.model;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Parses an option line with commons-cli and hands each option's values to its handler.
 */
public abstract class CliParserBase<T> {
  protected void doParse(T cmd, String[] optionsLine) throws ParseException {
    List<ListHandler<T>> handlers = createHandlers();
    Options options = new Options();
    for (ListHandler<T> handler : handlers) {
      options.addOption(handler.getOption());
    }
    CommandLineParser parser = new DefaultParser();
    // Options no handler registered make DefaultParser throw ParseException, which propagates to
    // the caller.
    CommandLine commandLine = parser.parse(options, optionsLine);
    // Handlers run in list order, not command-line order. Where two of them touch the same
    // setting, the later entry wins: -d comes after -a, so it clears any attach flags that -a
    // set.
    for (ListHandler<T> handler : handlers) {
      handler.handle(commandLine, cmd);
    }
  }

  protected abstract List<ListHandler<T>> createHandlers();

  public abstract static class ListHandler<T> {
    private final Option myOption;
    private T myCmd;

    public ListHandler(Option option) {
      myOption = option;
    }

    public Option getOption() {
      return myOption;
    }

    public void handle(CommandLine commandLine, T cmd) {
      // getCmd returns null until a handler's first handle call.
      myCmd = cmd;
      // A handler with only a long name is looked up by it, e.g. "env-file".
      String opt = myOption.getOpt() == null ? myOption.getLongOpt() : myOption.getOpt();
      if (commandLine.hasOption(opt)) {
        String[] values = commandLine.getOptionValues(opt);
        boolean noValues = values == null || values.length == 0;
        // A flag without an argument gets null here. For "-v a -v b", values is ["a", "b"]:
        // handleOptionalValue sees only "a", and handleEachValue then sees "a" and "b".
        handleOptionalValue(noValues ? null : values[0]);
        if (!noValues) {
          handleValueList(values);
        }
      }
    }

    protected void handleOptionalValue(String value) {
    }

    protected void handleValueList(String[] values) {
      for (String value : values) {
        handleEachValue(value);
      }
    }

    protected void handleEachValue(String value) {
    }

    protected T getCmd() {
      return myCmd;
    }
  }

  public static class IllegalOptionException extends IllegalArgumentException {
    public IllegalOptionException(String name, String value) {
      super("Error parsing option '" + name + "' value: '" + value + "'");
    }

    /**
     * Names the option the same way handle looks it up.
     */
    public IllegalOptionException(Option option, String value, Throwable cause) {
      super("Error parsing option '" + (option.getOpt() == null ? option.getLongOpt() : option.getOpt()) + "' value: '" + value + "'", cause);
    }

    public IllegalOptionException(String message) {
      super(message);
    }
  }
}
