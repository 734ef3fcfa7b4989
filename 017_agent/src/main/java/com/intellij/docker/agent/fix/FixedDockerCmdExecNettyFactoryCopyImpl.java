/*
 * Extends a Netty-based docker-java command executor factory. It picks epoll or kqueue for Unix
 * socket connections and checks that TLS certificate files exist before initialising. Base
 * resources are built as NettyWebTargetFixed, and the class supplies executors for the start,
 * create, inspect and resize commands. The inspect executor reads the response into a subclass
 * that stores the container exit code as a Long and reports it as an Integer.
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



  @Override
  protected NettyInitializer createUnixDomainSocketInitializer() {
        // Epoll is tried first, so kqueue is used only when epoll is unavailable; with neither,
        // setup fails.
        if (Epoll.isAvailable()) {
            return new UnixDomainSocketInitializer();
        }
        if (KQueue.isAvailable()) {
            return new KQueueDomainSocketInitializer();
        }
        // The kqueue unavailability cause is attached to explain the failure.
        throw new IllegalStateException("Neither Epoll nor KQueue support available for Unix domain socket connection", KQueue.unavailabilityCause());
  }

  @Override
  public void init(DockerClientConfig dockerClientConfig) {
    URI targetUri = Preconditions.checkNotNull(dockerClientConfig.getDockerHost(), "Docker host is not specified");
    // The certificate check applies only to tcp hosts using LocalDirectorySSLConfig; other schemes
    // or SSL configs go straight to the parent init.
    if ("tcp".equals(targetUri.getScheme()) && dockerClientConfig.getSSLConfig() instanceof LocalDirectorySSLConfig) {
      LocalDirectorySSLConfig sslConfigImpl = (LocalDirectorySSLConfig) dockerClientConfig.getSSLConfig();
      String certificatesPath = Preconditions.checkNotNull(sslConfigImpl.getDockerCertPath(), "Certificates path is not specified");
      if (!CertificateUtils.verifyCertificatesExist(certificatesPath)) {
        throw new IllegalArgumentException("Can't locate certificate files under " + certificatesPath);
      }
    }
    // Parent initialisation runs only after the checks pass, so a missing certificate directory
    // fails before any channel setup.
    super.init(dockerClientConfig);
  }

  @Override
  protected WebTarget createBaseResource(String host) {
    return new NettyWebTargetFixed(getDockerClientConfig().getObjectMapper(), channelProvider, host);
  }

  /**
   * init must run before connect, because connect reads the socket path that init stores.
   */
  private static class KQueueDomainSocketInitializer implements NettyInitializer {
    /**
     * volatile makes the path written in init visible to a connect on another thread.
     */
    private volatile String mySocketPath;

    @Override
    public EventLoopGroup init(final Bootstrap bootstrap, final DockerClientConfig dockerClientConfig) {
      if (dockerClientConfig.getDockerHost().getPath() == null) {
        throw new IllegalStateException("Path must not be null");
      }

      this.mySocketPath = dockerClientConfig.getDockerHost().getPath();

      // A thread count of 0 lets Netty choose its default number of event loop threads.
      EventLoopGroup nioEventLoopGroup = new KQueueEventLoopGroup(0, new DefaultThreadFactory(threadPrefix));
      bootstrap.group(nioEventLoopGroup)
        .channel(KQueueDomainSocketChannel.class)
        .handler(new ChannelInitializer<KQueueDomainSocketChannel>() {

          @Override
          protected void initChannel(KQueueDomainSocketChannel channel) throws Exception {
            channel.pipeline().addLast(newLoggingHandler());
            channel.pipeline().addLast(new HttpClientCodec());
          }
        });
      return nioEventLoopGroup;
    }

    @Override
    public DuplexChannel connect(Bootstrap bootstrap) throws InterruptedException {
      if (mySocketPath == null) {
        throw new IllegalStateException("socket path is not initialized");
      }

      // Checking for the socket file first turns a missing socket into a clear "socket not found"
      // error.
      if (Files.exists(Paths.get(mySocketPath))) {
        DomainSocketAddress address = new DomainSocketAddress(mySocketPath);
        // sync blocks until the connection attempt completes and may throw InterruptedException.
        return (DuplexChannel) bootstrap.connect(address).sync().channel();
      }
      else {
        throw new RuntimeException("socket not found: " + mySocketPath);
      }
    }
  }



  public StartContainerCmd.Exec createStartContainerCmdExec() {
    return new FixedStartContainerCmdExec(getBaseResource(), getDockerClientConfig());
  }

  /**
   * Fixed version of similar class from original docker-java library.
   */
  private static class FixedStartContainerCmdExec extends StartContainerCmdExec {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartContainerCmdExec.class);

    FixedStartContainerCmdExec(WebTarget baseResource, DockerClientConfig dockerClientConfig) {
      super(baseResource, dockerClientConfig);
    }

    @Override
    protected Void execute(StartContainerCmd command) {
      // Sends a POST with a null entity and does not read a response body; the Void result is
      // always null.
      WebTarget webResource = getBaseResource()
                                .path("/containers/{id}/start")
                                .resolveTemplate("id", command.getContainerId());

      LOGGER.trace("POST: {}", webResource);
      webResource.request().accept(MediaType.APPLICATION_JSON).post(null);
      return null;
    }
  }

  public CreateContainerCmd.Exec createCreateContainerCmdExec() {
    // The cast relies on the base resource having come from createBaseResource, which always
    // returns NettyWebTargetFixed; any other WebTarget would throw ClassCastException.
    NettyWebTargetFixed baseResourceImpl = (NettyWebTargetFixed)getBaseResource();
    String host = baseResourceImpl.getHost();

    // The executor gets a newly built base resource for the same host as well as the existing one.
    return new FixedCreateContainerCmdExecWithAutoRemove(createBaseResource(host), baseResourceImpl, getDockerClientConfig());
  }

  public InspectContainerCmd.Exec createInspectContainerCmdExec() {
    return new FixedInspectContainerCmdExec(getBaseResource(), getDockerClientConfig());
  }

  /**
   * Fixed version of similar class from original docker-java library.
   */
  private static class FixedInspectContainerCmdExec extends InspectContainerCmdExec {

    private static final Logger LOGGER = LoggerFactory.getLogger(InspectContainerCmdExec.class);

    FixedInspectContainerCmdExec(WebTarget baseResource, DockerClientConfig dockerClientConfig) {
      super(baseResource, dockerClientConfig);
    }

    @Override
    protected InspectContainerResponse execute(InspectContainerCmd command) {
      WebTarget webResource = getBaseResource()
                                .path("/containers/{id}/json")
                                .resolveTemplate("id", command.getContainerId());

      // Adds the size query parameter from the command's size flag.
      webResource = booleanQueryParam(webResource, "size", command.getSize());
      LOGGER.debug("GET: {}", webResource);

      // Reading into FixedInspectContainerResponse makes the State object a FixedContainerState,
      // so exit codes beyond int range parse as Long.
      FixedInspectContainerResponse result = webResource.request().accept(MediaType.APPLICATION_JSON)
                                                          .get(new TypeReference<FixedInspectContainerResponse>() {
                                                          });
      FixedInspectContainerResponse.FixedContainerState state =
        Optional.ofNullable(result)
          .map(FixedInspectContainerResponse::getState)
          .orElse(null);
      if (state != null) {
        Long longExitCode = state.getLongExitCode();
        // The exit code is only logged when it does not fit in an int; for example 4294967295
        // becomes -1 through getExitCode. The response itself is returned unchanged.
        if (longExitCode != null && longExitCode.intValue() != longExitCode.longValue()) {
          LOGGER.debug("Too big long exit code {} reduced to valid int value: {}", longExitCode, state.getExitCode());
        }
      }
      return result;
    }
  }

  public static class FixedInspectContainerResponse extends InspectContainerResponse {
    /**
     * These fields take the State, HostConfig and Node JSON properties, and the overridden getters
     * below return them instead of the parent's values.
     */
    @JsonProperty("State")
    private FixedContainerState myFixedState;

    @JsonProperty("HostConfig")
    private FixedHostConfig myHostConfig;

    @JsonProperty("Node")
    private NodeCopy myNode;

    @Override
    public FixedHostConfig getHostConfig() {
      return myHostConfig;
    }

    @Override
    public FixedContainerState getState() {
      return myFixedState;
    }

    @Override
    public NodeCopy getNode() {
      return myNode;
    }

    /**
     * Unknown JSON properties in State are ignored rather than failing deserialisation.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class FixedContainerState extends ContainerState {
      @JsonProperty("ExitCode")
      private Long myFixedExitCode;

      public FixedContainerState() {
        super();
      }

      @Override
      public Integer getExitCode() {
        // intValue keeps only the low 32 bits: 4294967296 gives 0 and 4294967295 gives -1.
        return myFixedExitCode == null ? null : myFixedExitCode.intValue();
      }

      /**
       * Returns the exit code held by the parent class's field, which is separate from
       * myFixedExitCode.
       */
      public Integer getSuperExitCode() {
        return super.getExitCode();
      }

      public Long getLongExitCode() {
        return myFixedExitCode;
      }
    }

    public class NodeCopy extends Node {
      public NodeCopy() {
        super();
      }
    }
  }

  /**
   * Both resize executors share this factory's base resource and client config.
   */
  public ResizeContainerCmd.Exec createResizeContainerCmdExec() {
    return new ResizeContainerCmdExec(getBaseResource(), getDockerClientConfig());
  }

  public ResizeExecCmd.Exec createResizeExecCmdExec() {
    return new ResizeExecCmdExec(getBaseResource(), getDockerClientConfig());
  }
}
