/*
 * Extends a Netty-based docker-java command factory so it can reach the daemon over a Unix socket
 * through either epoll or kqueue, and checks TLS certificate files before connecting over TCP. It
 * also supplies its own executors for starting, creating, inspecting and resizing containers, all
 * built from the factory's base resource and client config. Inspect responses are parsed into a
 * subclass that reads the container exit code as a long and narrows it to an int, logging when the
 * value did not fit.
 */
package com.intellij.docker.agent.fix;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.InspectContainerCmd;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.StartContainerCmd;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.LocalDirectorySSLConfig;
import com.github.dockerjava.core.MediaType;
import com.github.dockerjava.core.WebTarget;
import com.github.dockerjava.core.exec.InspectContainerCmdExec;
import com.github.dockerjava.core.exec.StartContainerCmdExec;
import com.github.dockerjava.core.util.CertificateUtils;
import com.google.common.base.Preconditions;
import com.intellij.docker.agent.netty.NettyDockerCmdExecFactoryCopy;
import com.intellij.docker.agent.netty.NettyWebTargetFixed;
import com.intellij.docker.agent.tty.ResizeContainerCmd;
import com.intellij.docker.agent.tty.ResizeContainerCmdExec;
import com.intellij.docker.agent.tty.ResizeExecCmd;
import com.intellij.docker.agent.tty.ResizeExecCmdExec;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.kqueue.KQueue;
import io.netty.channel.kqueue.KQueueDomainSocketChannel;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.socket.DuplexChannel;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedDockerCmdExecNettyFactoryCopyImpl extends NettyDockerCmdExecFactoryCopy {
  
  /**
   * Epoll is checked first, so it wins if both transports are available; when neither is, the
   * exception carries the kqueue unavailability cause, not the epoll one.
   */
  @Override
  protected NettyInitializer createUnixDomainSocketInitializer() {
    // as kevent/epoll interfaces vary between operation systems, we use conditional instantiation
    if (Epoll.isAvailable()) {
      return new UnixDomainSocketInitializer();
    } else if (KQueue.isAvailable()) {
      return new KQueueDomainSocketInitializer();
    } else {
      throw new IllegalStateException("Neither Epoll nor KQueue support available for Unix domain socket connection", KQueue.unavailabilityCause());
    }
  }

  @Override
  public void init(DockerClientConfig dockerClientConfig) {
    URI targetUri = Preconditions.checkNotNull(dockerClientConfig.getDockerHost(), "Docker host is not specified");
    // Only a tcp host paired with a LocalDirectorySSLConfig is checked; unix hosts and other SSL
    // config types go straight to super.init. Running the check first makes missing certificates
    // fail with their directory named in the message.
    if ("tcp".equals(targetUri.getScheme()) && dockerClientConfig.getSSLConfig() instanceof LocalDirectorySSLConfig) {
      LocalDirectorySSLConfig sslConfigImpl = (LocalDirectorySSLConfig)dockerClientConfig.getSSLConfig();
      String certificatesPath = Preconditions.checkNotNull(sslConfigImpl.getDockerCertPath(), "Certificates path is not specified");
      if (!CertificateUtils.verifyCertificatesExist(certificatesPath)) {
        throw new IllegalArgumentException("Can't locate certificate files under " + certificatesPath);
      }
    }

    super.init(dockerClientConfig);
  }

  @Override
  protected WebTarget createBaseResource(String host) {
    // createCreateContainerCmdExec casts the base resource to NettyWebTargetFixed, so that cast
    // relies on the base resource having this type.
    return new NettyWebTargetFixed(channelProvider, host);
  }

  /**
   * Kqueue-based transport for systems without epoll. init stores the socket path and connect
   * reads it; the field is volatile so a connect on another thread sees the stored value.
   */
  private static class KQueueDomainSocketInitializer implements NettyDockerCmdExecFactoryCopy.NettyInitializer {

    private volatile String mySocketPath;

    public KQueueDomainSocketInitializer() {
    }

    @Override
    public EventLoopGroup init(Bootstrap bootstrap, final DockerClientConfig dockerClientConfig) {
      // An opaque URI such as "unix:docker.sock" has no path component, so getPath returns null
      // and no socket could be located.
      if (dockerClientConfig.getDockerHost().getPath() == null) {
        throw new IllegalStateException("Path must not be null");
      }
      mySocketPath = dockerClientConfig.getDockerHost().getPath();
      // A thread count of 0 lets Netty pick its default number of event loop threads.
      final EventLoopGroup nioEventLoopGroup = new KQueueEventLoopGroup(0, new DefaultThreadFactory(threadPrefix));
      bootstrap
        .group(nioEventLoopGroup)
        .channel(KQueueDomainSocketChannel.class)
        .handler(new ChannelInitializer<KQueueDomainSocketChannel>() {
          @Override
          protected void initChannel(KQueueDomainSocketChannel channel) throws Exception {
            // The logging handler sits ahead of the codec, so inbound data is logged before HTTP
            // decoding and outbound data after HTTP encoding.
            channel.pipeline().addLast(newLoggingHandler());
            channel.pipeline().addLast(new HttpClientCodec());
          }
        });
      return nioEventLoopGroup;
    }

    @Override
    public DuplexChannel connect(Bootstrap bootstrap) throws InterruptedException {
      // connect works only after init has set the path.
      if (mySocketPath == null) {
        throw new IllegalStateException("socket path is not initialized");
      }

      // A missing socket file fails here with its path in the message, before any connect attempt.
      if (!Files.exists(Paths.get(mySocketPath))) {
        throw new RuntimeException("socket not found: " + mySocketPath);
      }
      DomainSocketAddress address = new DomainSocketAddress(mySocketPath);
      // sync blocks until the connect completes and rethrows its failure; the cast holds because
      // the channel class set in init is a domain socket channel.
      return (DuplexChannel)bootstrap.connect(address).sync().channel();
    }

  }

  public StartContainerCmd.Exec createStartContainerCmdExec() {
    return new FixedStartContainerCmdExec(getBaseResource(), getDockerClientConfig());
  }
  
  private static class FixedStartContainerCmdExec extends StartContainerCmdExec {
    /**
     * The logger is named after the parent executor class, so logging settings for that class also
     * cover this one.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StartContainerCmdExec.class);
    
    FixedStartContainerCmdExec(
      WebTarget baseResource, DockerClientConfig dockerClientConfig
    ) {
      super(baseResource, dockerClientConfig);
    }
  
    @Override
    protected Void execute(StartContainerCmd command) {
      // Sends a POST with no body and returns null for the Void result; no response content is
      // read.
      WebTarget webResource = getBaseResource().path("/containers/{id}/start")
                                .resolveTemplate("id", command.getContainerId());
  
      LOGGER.trace("POST: {}", webResource);
      webResource.request().accept(MediaType.APPLICATION_JSON).post(null);
      return null;
    }  
  }
  

  public CreateContainerCmd.Exec createCreateContainerCmdExec() {
    NettyWebTargetFixed baseResourceImpl = (NettyWebTargetFixed)getBaseResource();
    String host = baseResourceImpl.getHost();
    // The executor receives a freshly built resource for the same host as well as the existing
    // base resource.
    return new FixedCreateContainerCmdExecWithAutoRemove(createBaseResource(host), baseResourceImpl, getDockerClientConfig());
  }


  public InspectContainerCmd.Exec createInspectContainerCmdExec() {
    return new FixedInspectContainerCmdExec(getBaseResource(), getDockerClientConfig());
  }

  private static class FixedInspectContainerCmdExec extends InspectContainerCmdExec {

    private static final Logger LOGGER = LoggerFactory.getLogger(InspectContainerCmdExec.class);

    FixedInspectContainerCmdExec(
      WebTarget baseResource, DockerClientConfig dockerClientConfig
    ) {
      super(baseResource, dockerClientConfig);
    }

    @Override
    protected InspectContainerResponse execute(InspectContainerCmd command) {
      WebTarget webResource = getBaseResource().path("/containers/{id}/json").resolveTemplate("id", command.getContainerId());
      // The size flag becomes a boolean query parameter on the inspect URL.
      webResource = booleanQueryParam(webResource, "size", command.getSize());

      LOGGER.debug("GET: {}", webResource);
      FixedInspectContainerResponse result =
        webResource.request().accept(MediaType.APPLICATION_JSON).get(new TypeReference<FixedInspectContainerResponse>() { });

      // A null response or a response without State skips the exit-code check and is returned
      // unchanged.
      FixedInspectContainerResponse.FixedContainerState state = Optional.ofNullable(result).map(FixedInspectContainerResponse::getState).orElse(null);
      if (state != null) {
        Long longExitCode = state.getLongExitCode();
        // Compares the long with its int narrowing: 4294967295 narrows to -1, so the two differ
        // and the debug line reports -1 as the reduced value.
        if (longExitCode != null && longExitCode != longExitCode.intValue()) {
          LOGGER.debug("Too big long exit code {} reduced to valid int value: {}", longExitCode, state.getExitCode());
        }
      }

      return result;
    }

  }

  /**
   * Reads "ExitCode" as a long, so values outside the int range can still be parsed.
   */
  public static class FixedInspectContainerResponse extends InspectContainerResponse {
    
    /**
     * These fields take the State and HostConfig JSON, and the overridden getters return them, so
     * callers see these typed values.
     */
    @JsonProperty("State")
    private FixedContainerState myFixedState;
    @JsonProperty("HostConfig")
    private FixedHostConfig myHostConfig;

    @Override
    public FixedHostConfig getHostConfig() {
      return myHostConfig;
    }

    @Override
    public FixedContainerState getState() {
      return myFixedState;
    }

    /**
     * Unknown properties inside State are skipped rather than failing deserialization. The class
     * is inner, so each state is bound to its enclosing response, which the constructor passes to
     * ContainerState.
     */
    @JsonIgnoreProperties(
      ignoreUnknown = true
    )
    public class FixedContainerState extends ContainerState {
      @JsonProperty("ExitCode")
      private Long myFixedExitCode;

      public FixedContainerState() { super(FixedInspectContainerResponse.this); }

      @Override
      public Integer getExitCode() {
        // intValue keeps the low 32 bits, so 4294967297 becomes 1 and 4294967295 becomes -1.
        return myFixedExitCode == null ? null : myFixedExitCode.intValue();
      }

      /**
       * Gives access to the parent class's exit code, which is separate from the long value held
       * here.
       */
      public Integer getSuperExitCode() { return super.getExitCode(); }

      public Long getLongExitCode() { return myFixedExitCode; }
    }
  }

  /**
   * The resize executors for containers and execs are built from the same base resource and config
   * as the others.
   */
  public ResizeContainerCmd.Exec createResizeContainerCmdExec() {
    return new ResizeContainerCmdExec(getBaseResource(), getDockerClientConfig());
  }

  public ResizeExecCmd.Exec createResizeExecCmdExec() {
    return new ResizeExecCmdExec(getBaseResource(), getDockerClientConfig());
  }
}
