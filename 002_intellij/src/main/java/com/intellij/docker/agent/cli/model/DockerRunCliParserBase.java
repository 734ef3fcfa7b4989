/*
 * Maps docker run style options onto a docker-java CreateContainerCmd. createHandlers supplies one
 * handler per option, each pairing a commons-cli Option with code that writes its value onto the
 * command obtained from getCmd; parse feeds the option tokens to the inherited doParse and
 * rethrows ParseException as ApiTaskException. Flag options go through BooleanOptionHandler,
 * multi-valued ones map their strings into docker-java model arrays via ArrayMapping, and memory
 * sizes and capabilities are converted by static helpers. Several handlers reject malformed values
 * with IllegalOptionException naming the option, and the --log-driver and --log-opt handlers both
 * work on the command's LogConfig.
 */
package com.intellij.docker.agent.cli.model;

import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.model.Capability;
import com.github.dockerjava.api.model.Device;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Link;
import com.github.dockerjava.api.model.LogConfig;
import com.github.dockerjava.api.model.LxcConf;
import com.github.dockerjava.api.model.PortBinding;
import com.github.dockerjava.api.model.RestartPolicy;
import com.github.dockerjava.api.model.VolumesFrom;
import com.intellij.docker.agent.ApiTaskException;
import com.intellij.docker.agent.ArrayMapping;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;

public abstract class DockerRunCliParserBase<T extends CreateContainerCmd> extends CliParserBase<T> {
  /**
   * Only commons-cli's ParseException is wrapped here; runtime exceptions from the handlers, such
   * as NumberFormatException from Integer.parseInt, are not caught by this method.
   */
  public void parse(T cmd, String[] optionsLine) throws ApiTaskException {
    try {
      doParse(cmd, optionsLine);
    }
    catch (ParseException e) {
      throw new ApiTaskException(e);
    }
  }

  @Override
  protected List<ListHandler<T>> createHandlers() {
    // List.of returns an immutable list, so the set of handled options is fixed by this method and
    // cannot be extended by adding to the returned list.
    return List.of(new OptionHandler(Option.builder("h").longOpt("hostname").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        getCmd().withHostName(value);
      }
    }, new OptionHandler(Option.builder("u").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        getCmd().withUser(value);
      }
    }, new OptionHandler(Option.builder("m").longOpt("memory").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        // Accepts a byte count with an optional b/k/m/g suffix, e.g. "512m" becomes 512 * 1048576
        // = 536870912; --memory-swap uses the same conversion.
        getCmd().withMemory(parseMemory(value));
      }
    }, new OptionHandler(Option.builder().longOpt("memory-swap").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        getCmd().withMemorySwap(parseMemory(value));
      }
    }, new OptionHandler(Option.builder().longOpt("cpuset-cpus").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        getCmd().withCpusetCpus(value);
      }
    }, new OptionHandler(Option.builder("c").longOpt("cpu-shares").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        // Integer.parseInt accepts only a plain integer and throws NumberFormatException
        // otherwise; --cpu-period and --blkio-weight behave the same way.
        getCmd().withCpuShares(Integer.parseInt(value));
      }
    }, new OptionHandler(Option.builder().longOpt("cpu-period").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        getCmd().withCpuPeriod(Integer.parseInt(value));
      }
    }, new OptionHandler(Option.builder().longOpt("cpuset-mems").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        getCmd().withCpusetMems(value);
      }
    }, new OptionHandler(Option.builder().longOpt("blkio-weight").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        getCmd().withBlkioWeight(Integer.parseInt(value));
      }
    }, new BooleanOptionHandler(Option.builder().longOpt("oom-kill-disable").hasArg().optionalArg(true)) {
      @Override
      protected void handleBooleanValue(boolean value) {
        getCmd().withOomKillDisable(value);
      }
    }, new OptionHandler(Option.builder("a").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        // Stream names match in any case, so "STDOUT" attaches stdout; any other name is rejected
        // with the short option name.
        if ("stdin".equalsIgnoreCase(value)) {
          getCmd().withAttachStdin(true);
        }
        else if ("stdout".equalsIgnoreCase(value)) {
          getCmd().withAttachStdout(true);
        }
        else if ("stderr".equalsIgnoreCase(value)) {
          getCmd().withAttachStderr(true);
        }
        else {
          throw new IllegalOptionException(getOption().getOpt(), value);
        }
      }
    }, new BooleanOptionHandler(Option.builder("d").optionalArg(true)) {
      @Override
      protected void handleBooleanValue(boolean value) {
        // Only a true value detaches all three streams; -d=false leaves whatever -a set untouched.
        if (value) {
          getCmd().withAttachStdin(false).withAttachStdout(false).withAttachStderr(false);
        }
      }
    }, new BooleanOptionHandler(Option.builder("t").optionalArg(true)) {
      @Override
      protected void handleBooleanValue(boolean value) {
        getCmd().withTty(value);
      }
    }, new BooleanOptionHandler(Option.builder("i").optionalArg(true)) {
      @Override
      protected void handleBooleanValue(boolean value) {
        getCmd().withStdinOpen(value);
      }
    }, new OptionHandler(Option.builder("e").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        getCmd().withEnv(values);
      }
    }, new OptionHandler(Option.builder().longOpt("entrypoint").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        // The value becomes a one-element array and is not split on spaces, so "sh -c" stays a
        // single entrypoint element.
        getCmd().withEntrypoint(new String[]{value});
      }
    }, new OptionHandler(Option.builder("w").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        getCmd().withWorkingDir(value);
      }
    }, new OptionHandler(Option.builder().longOpt("expose").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        // ArrayMapping converts each string with mapElement into an array of the given class; the
        // same pattern serves --link, --lxc-conf, -p, --volumes-from, --device and the capability
        // options.
        getCmd().withExposedPorts(new ArrayMapping<String, ExposedPort>() {
          @Override
          protected ExposedPort mapElement(String source) {
            return ExposedPort.parse(source);
          }
        }.map(values, ExposedPort.class));
      }
    }, new OptionHandler(Option.builder().longOpt("add-host").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        getCmd().withExtraHosts(values);
      }
    }, new OptionHandler(Option.builder().longOpt("link").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        getCmd().withLinks(new ArrayMapping<String, Link>() {
          @Override
          protected Link mapElement(String source) {
            // "db:alias" yields Link("db", "alias"), a bare "db" uses the name as its own alias,
            // and three or more colon-separated parts are rejected.
            String[] parts = source.split(":");
            if (parts.length == 1) {
              return new Link(source, source);
            }
            else if (parts.length == 2) {
              return new Link(parts[0], parts[1]);
            }
            else {
              throw new IllegalOptionException(getOption().getLongOpt(), source);
            }
          }
        }.map(values, Link.class));
      }
    }, new OptionHandler(Option.builder().longOpt("lxc-conf").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        getCmd().withLxcConf(new ArrayMapping<String, LxcConf>() {
          @Override
          protected LxcConf mapElement(String source) {
            // Splits at the first '=' only and trims both sides, e.g. "lxc.utsname = box" gives
            // key "lxc.utsname" and value "box"; a value without '=' is rejected.
            String[] parts = source.split("=", 2);
            if (parts.length == 2) {
              return new LxcConf(parts[0].trim(), parts[1].trim());
            }
            else {
              throw new IllegalOptionException(getOption().getLongOpt(), source);
            }
          }
        }.map(values, LxcConf.class));
      }
    }, new OptionHandler(Option.builder().longOpt("log-driver").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        // Compares each LoggingType's type string exactly, case included, and stops at the first
        // match; an unknown driver name falls through to the exception.
        for (LogConfig.LoggingType loggingType : LogConfig.LoggingType.values()) {
          if (loggingType.getType().equals(value)) {
            getOrCreateLogConfig().setType(loggingType);
            return;
          }
        }
        throw new IllegalOptionException(getOption().getLongOpt(), value);
      }
    }, new OptionHandler(Option.builder().longOpt("log-opt").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        LogConfig logConfig = getOrCreateLogConfig();
        Map<String, String> logOptions = logConfig.getConfig();
        // The option map is created on first use and stored on the log config, so later --log-opt
        // values add to the same map.
        if (logOptions == null) {
          logOptions = new HashMap<String, String>();
          logConfig.setConfig(logOptions);
        }
        // Splitting at the first '=' lets values contain '=', e.g. "labels=a=b" gives key "labels"
        // and value "a=b"; a repeated key keeps the last value put.
        String[] parts = value.split("=", 2);
        if (parts.length == 2) {
          logOptions.put(parts[0].trim(), parts[1].trim());
        }
        else {
          throw new IllegalOptionException(getOption().getLongOpt(), value);
        }
      }
    }, new OptionHandler(Option.builder().longOpt("mac-address").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        getCmd().withMacAddress(value);
      }
    }, new OptionHandler(Option.builder("p").longOpt("publish").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        getCmd().withPortBindings(new ArrayMapping<String, PortBinding>() {
          @Override
          protected PortBinding mapElement(String source) {
            return PortBinding.parse(source);
          }
        }.map(values, PortBinding.class));
      }
    }, new BooleanOptionHandler(Option.builder("P").longOpt("publish-all").optionalArg(true)) {
      @Override
      protected void handleBooleanValue(boolean value) {
        getCmd().withPublishAllPorts(value);
      }
    }, new BooleanOptionHandler(Option.builder().longOpt("privileged").hasArg().optionalArg(true)) {
      @Override
      protected void handleBooleanValue(boolean value) {
        getCmd().withPrivileged(value);
      }
    }, new BooleanOptionHandler(Option.builder().longOpt("rm").optionalArg(true)) {
      @Override
      protected void handleBooleanValue(boolean value) {
        getCmd().getHostConfig().withAutoRemove(value);
      }
    }, new OptionHandler(Option.builder().longOpt("security-opt").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        getCmd().getHostConfig().withSecurityOpts(List.of(values));
      }
    }, new OptionHandler(Option.builder().longOpt("dns").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        getCmd().withDns(values);
      }
    }, new OptionHandler(Option.builder().longOpt("dns-search").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        getCmd().withDnsSearch(values);
      }
    }, new OptionHandler(Option.builder().longOpt("volumes-from").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        getCmd().withVolumesFrom(new ArrayMapping<String, VolumesFrom>() {
          @Override
          protected VolumesFrom mapElement(String source) {
            return VolumesFrom.parse(source);
          }
        }.map(values, VolumesFrom.class));
      }
    }, new OptionHandler(Option.builder().longOpt("cidfile").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        getCmd().withContainerIDFile(value);
      }
    }, new OptionHandler(Option.builder().longOpt("cap-add").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        getCmd().withCapAdd(parseCaps(values));
      }
    }, new OptionHandler(Option.builder().longOpt("cap-drop").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        getCmd().withCapDrop(parseCaps(values));
      }
    }, new OptionHandler(Option.builder().longOpt("restart").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        getCmd().withRestartPolicy(RestartPolicy.parse(value));
      }
    }, new OptionHandler(Option.builder().longOpt("net").hasArg()) {
      @Override
      protected void handleEachValue(String value) {
        // "none", in any case, disables networking instead of setting a mode; any other value,
        // e.g. "host", is passed on as the network mode.
        if ("none".equalsIgnoreCase(value)) {
          getCmd().withNetworkDisabled(true);
        }
        else {
          getCmd().withNetworkMode(value);
        }
      }
    }, new OptionHandler(Option.builder().longOpt("device").hasArg()) {
      @Override
      protected void handleValueList(String[] values) {
        getCmd().withDevices(new ArrayMapping<String, Device>() {
          @Override
          protected Device mapElement(String source) {
            // The text reads host path, container path and optional permissions, e.g.
            // "/dev/sda:/dev/xvda:rwm" becomes Device("rwm", "/dev/xvda", "/dev/sda"); with two
            // parts the permissions are empty, and other part counts are rejected.
            String[] parts = source.split(":");
            if (parts.length == 2 || parts.length == 3) {
              return new Device(parts.length == 2 ? "" : parts[2], parts[1], parts[0]);
            }
            else {
              throw new IllegalOptionException(getOption().getLongOpt(), source);
            }
          }
        }.map(values, Device.class));
      }
    });
  }

  /**
   * Binary multipliers keyed by lowercase suffix; parseMemory lowercases the last character before
   * the lookup, so "G" and "g" match alike.
   */
  private static Map<String, Long> MEMORY_UNIT_2_RATIO = new HashMap<String, Long>();

  static {
    MEMORY_UNIT_2_RATIO.put("b", 1L);
    MEMORY_UNIT_2_RATIO.put("k", 1024L);
    MEMORY_UNIT_2_RATIO.put("m", 1024L * 1024);
    MEMORY_UNIT_2_RATIO.put("g", 1024L * 1024 * 1024);
  }

  private static long parseMemory(String value) {
    // Trace: "2G" gives unit "g", so 2 * 1073741824 = 2147483648; "1024" ends in a digit with no
    // ratio, so the whole string is parsed as bytes. An empty string makes substring(-1) throw
    // StringIndexOutOfBoundsException.
    String unit = value.substring(value.length() - 1).toLowerCase();
    Long ratio = MEMORY_UNIT_2_RATIO.get(unit);
    // A suffix with no number before it, such as "m" alone, leaves an empty string and
    // Long.parseLong throws NumberFormatException.
    return ratio == null ? Long.parseLong(value) : Long.parseLong(value.substring(0, value.length() - 1)) * ratio;
  }

  private static Capability[] parseCaps(String[] values) {
    return new ArrayMapping<String, Capability>() {
      @Override
      protected Capability mapElement(String source) {
        // Enum valueOf needs the exact constant name, e.g. "NET_ADMIN"; lowercase or unknown names
        // throw IllegalArgumentException.
        return Capability.valueOf(source);
      }
    }.map(values, Capability.class);
  }

  /**
   * A handler built from an option builder; the log handlers share the command's log config.
   */
  private abstract class OptionHandler extends ListHandler<T> {
    public OptionHandler(Option.Builder builder) {
      super(builder.build());
    }

    /**
     * Reads the command's LogConfig and hands that same object back to withLogConfig before
     * returning it, so both log handlers edit the instance the command holds.
     */
    protected LogConfig getOrCreateLogConfig() {
      LogConfig result = getCmd().getLogConfig();
      getCmd().withLogConfig(result);
      return result;
    }
  }

  private abstract class BooleanOptionHandler extends OptionHandler {
    public BooleanOptionHandler(Option.Builder builder) {
      super(builder);
    }

    @Override
    protected void handleOptionalValue(String value) {
      // A null value counts as true; otherwise Boolean.parseBoolean applies, so only "true" in any
      // case is true and "yes" or "1" is false.
      boolean boolValue = value == null ? true : Boolean.parseBoolean(value);
      handleBooleanValue(boolValue);
    }

    protected abstract void handleBooleanValue(boolean value);
  }

  /**
   * Hands each --env-file value to handleEnvFile with the file it names.
   */
  public abstract class EnvFileListHandler extends ListHandler<T> {
    public EnvFileListHandler(Option option) {
      super(option);
    }

    @Override
    protected void handleEachValue(String value) {
      // The File is made from the raw text unchanged, so a relative path resolves against the
      // process's working directory when used.
      handleEnvFile(value, new File(value));
    }

    protected abstract void handleEnvFile(String optionValue, File file);
  }

  /**
   * Hands each --label-file value to handleLabelsFile with the file it names.
   */
  public abstract class LabelFileListHandler extends ListHandler<T> {
    public LabelFileListHandler(Option option) {
      super(option);
    }

    @Override
    protected void handleEachValue(String value) {
      // As with env files, the handler gets both the raw option text and a File built from it
      // unchanged.
      handleLabelsFile(value, new File(value));
    }

    protected abstract void handleLabelsFile(String optionValue, File file);
  }
}
