/*
 * Builds the netty connections that docker-java commands use to reach the engine. init reads the
 * scheme of the host URI, picks a unix domain socket or a TCP initializer, lets it set up the
 * bootstrap and the event loop group, and builds the base resource with the API version path. Each
 * time a command asks for a channel, channelProvider connects through the chosen initializer and
 * adds a logging handler. init must run before any channel is requested and before close, since
 * both use the state it sets.
 */
package com.intellij.docker.agent.netty;

import com.github.dockerjava.core.AbstractDockerCmdExecFactory;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.SSLConfig;
import com.github.dockerjava.core.WebTarget;
import com.github.dockerjava.netty.ChannelProvider;
import com.github.dockerjava.netty.NettyWebTarget;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollDomainSocketChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DuplexChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.channel.unix.UnixChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import java.io.IOException;

/**
 * docker-java's netty exec factory (3.2.14) with its connection steps open to subclasses: the
 * unix socket initializer, the base resource and the logging handler.
 */
public class NettyDockerCmdExecFactoryCopy extends AbstractDockerCmdExecFactory {
  /**
   * Name prefix for the event loop threads of both initializers.
   */
  protected static final String threadPrefix = "dockerjava-netty";

  private Bootstrap bootstrap;
  private EventLoopGroup eventLoopGroup;
  private NettyInitializer nettyInitializer;
  private WebTarget baseResource;

  /**
   * Opens a new connection on each call. The logging handler is added last, after the HTTP codec
   * and decompressor that the initializer installed, and after any TLS handler, which the TCP
   * connect puts first.
   */
  protected final ChannelProvider channelProvider = () -> {
    DuplexChannel channel = connect();
    channel.pipeline().addLast(newLoggingHandler());
    return channel;
  };

  @Override
  public void init(DockerClientConfig dockerClientConfig) {
    super.init(dockerClientConfig);

    bootstrap = new Bootstrap();

    String scheme = dockerClientConfig.getDockerHost().getScheme();
    String host;
    switch (scheme) {
      case "unix":
        nettyInitializer = createUnixDomainSocketInitializer();
        // The host string here is a fixed literal; the unix initializer's connect reads the socket
        // path from the URI instead.
        host = "DUMMY";
        break;
      case "tcp":
        nettyInitializer = new InetSocketInitializer();
        host = dockerClientConfig.getDockerHost().getHost() + ":" + dockerClientConfig.getDockerHost().getPort();
        break;
      default:
        throw new IllegalArgumentException("Unsupported protocol scheme: " + dockerClientConfig.getDockerHost());
    }

    // The returned group is kept so that close can shut it down.
    eventLoopGroup = nettyInitializer.init(bootstrap, dockerClientConfig);
    // The base resource already ends with the API version segment, so every target derived from
    // it, and getBaseResource, starts below that segment.
    baseResource = createBaseResource(host).path(dockerClientConfig.getApiVersion().asWebPathPart());
  }

  /**
   * Subclasses can return another WebTarget type here. It is called once, from init, after
   * super.init, so getDockerClientConfig is already set.
   */
  protected WebTarget createBaseResource(String host) {
    return new NettyWebTarget(getDockerClientConfig().getObjectMapper(), channelProvider, host);
  }

  /**
   * Subclasses can replace the unix socket setup here; the TCP initializer cannot be replaced.
   */
  protected NettyInitializer createUnixDomainSocketInitializer() {
    return new UnixDomainSocketInitializer();
  }

  protected static LoggingHandler newLoggingHandler() {
    return new LoggingHandler(NettyDockerCmdExecFactoryCopy.class);
  }

  /**
   * Blocks until the initializer has connected. An interrupt during that wait is rethrown
   * unchecked, so the provider lambda can call this method.
   */
  private DuplexChannel connect() {
    try {
      return nettyInitializer.connect(bootstrap);
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * init configures the bootstrap and returns the event loop group that close later shuts down;
   * connect then opens one channel per call on that bootstrap.
   */
  protected interface NettyInitializer {
    EventLoopGroup init(Bootstrap bootstrap, DockerClientConfig dockerClientConfig);

    DuplexChannel connect(Bootstrap bootstrap) throws InterruptedException;
  }

  protected class UnixDomainSocketInitializer implements NettyInitializer {
    public UnixDomainSocketInitializer() {
    }

    @Override
    public EventLoopGroup init(Bootstrap bootstrap, DockerClientConfig dockerClientConfig) {
      // Zero threads lets netty choose its default thread count. Unix domain sockets are served
      // here by netty's native epoll transport.
      EventLoopGroup epollEventLoopGroup = new EpollEventLoopGroup(0, new DefaultThreadFactory(threadPrefix));
      bootstrap.group(epollEventLoopGroup).channel(EpollDomainSocketChannel.class).handler(new ChannelInitializer<UnixChannel>() {
        @Override
        protected void initChannel(UnixChannel channel) {
          // The HTTP codec is followed by a decompressor, so gzip bodies, which the request
          // builder asks for through Accept-Encoding, reach later handlers already decoded.
          channel.pipeline().addLast(new HttpClientCodec());
          channel.pipeline().addLast(new HttpContentDecompressor());
        }
      });
      return epollEventLoopGroup;
    }

    @Override
    public DuplexChannel connect(Bootstrap bootstrap) throws InterruptedException {
      String path = getDockerClientConfig().getDockerHost().getPath();
      // sync waits for the connection and rethrows its failure. The socket path is taken from the
      // path part of the host URI.
      return (DuplexChannel)bootstrap.connect(new DomainSocketAddress(path)).sync().channel();
    }
  }

  private class InetSocketInitializer implements NettyInitializer {
    @Override
    public EventLoopGroup init(Bootstrap bootstrap, DockerClientConfig dockerClientConfig) {
      // The same pipeline as for unix sockets, but on NIO TCP channels.
      EventLoopGroup nioEventLoopGroup = new NioEventLoopGroup(0, new DefaultThreadFactory(threadPrefix));
      bootstrap.group(nioEventLoopGroup).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
        @Override
        protected void initChannel(SocketChannel channel) {
          channel.pipeline().addLast(new HttpClientCodec());
          channel.pipeline().addLast(new HttpContentDecompressor());
        }
      });
      return nioEventLoopGroup;
    }

    @Override
    public DuplexChannel connect(Bootstrap bootstrap) throws InterruptedException {
      DockerClientConfig dockerClientConfig = getDockerClientConfig();
      String host = dockerClientConfig.getDockerHost().getHost();
      int port = dockerClientConfig.getDockerHost().getPort();
      if (port == -1) {
        throw new RuntimeException("no port configured for " + host);
      }

      DuplexChannel channel = (DuplexChannel)bootstrap.connect(host, port).sync().channel();
      // TLS is added at the head of the pipeline after connecting, so it handles raw bytes before
      // the HTTP codec sees them.
      SslHandler ssl = initSsl(dockerClientConfig, host, port);
      if (ssl != null) {
        channel.pipeline().addFirst(ssl);
        // The engine never sends after TLS ends, so the channel is closed with the TLS session.
        ssl.sslCloseFuture().addListener(future -> channel.eventLoop().execute(channel::close));
      }
      return channel;
    }

    private SslHandler initSsl(DockerClientConfig dockerClientConfig, String host, int port) {
      try {
        SSLConfig sslConfig = dockerClientConfig.getSSLConfig();
        // Without an SSL config or SSL context the connection stays plain TCP.
        if (sslConfig == null || sslConfig.getSSLContext() == null) {
          return null;
        }
        SSLEngine engine = sslConfig.getSSLContext().createSSLEngine(host, port);
        engine.setUseClientMode(true);
        SSLParameters sslParameters = engine.getSSLParameters();
        // HTTPS endpoint identification makes the handshake check that the server certificate
        // matches the host name.
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        engine.setSSLParameters(sslParameters);
        return new SslHandler(engine);
      }
      catch (Exception e) {
        // Any failure while building the engine is rethrown unchecked, so connect fails with it.
        throw new RuntimeException(e);
      }
    }
  }

  protected WebTarget getBaseResource() {
    return baseResource;
  }

  @Override
  public void close() throws IOException {
    // Stops the event loop threads that init created; calling this before init fails because the
    // group is still null.
    eventLoopGroup.shutdownGracefully();
  }
}
