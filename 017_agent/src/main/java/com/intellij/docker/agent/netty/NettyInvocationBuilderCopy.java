/*
 * Builds the HTTP requests of docker-java's netty invocation builder. It keeps its own copies of
 * the constructor arguments and of every header, so subclasses can get channels, build GET and
 * POST requests, send them and create the JSON stream decoder. Headers given through header are
 * recorded here and laid over the defaults of each request built.
 */
package com.intellij.docker.agent.netty;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.netty.ChannelProvider;
import com.github.dockerjava.netty.NettyInvocationBuilder;
import com.github.dockerjava.netty.handler.HttpRequestProvider;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * docker-java's netty invocation builder with the steps of a request open to subclasses: the
 * channel, the GET and POST requests, sending, and the JSON stream decoder.
 */
class NettyInvocationBuilderCopy extends NettyInvocationBuilder {
  private final ObjectMapper myObjectMapper;
  private final ChannelProvider myChannelProvider;
  private final String myResource;
  /**
   * Filled by header; a later value for the same name replaces the earlier one.
   */
  private final Map<String, String> myHeaders = new HashMap<>();

  NettyInvocationBuilderCopy(ObjectMapper objectMapper, ChannelProvider channelProvider, String resource) {
    super(objectMapper, channelProvider, resource);
    myObjectMapper = objectMapper;
    myChannelProvider = channelProvider;
    myResource = resource;
  }

  @Override
  public NettyInvocationBuilder header(String name, String value) {
    // Recorded here as well as passed to the superclass, so setDefaultHeaders can apply it to the
    // requests this class builds.
    myHeaders.put(name, value);
    return super.header(name, value);
  }

  protected Channel getChannel() {
    return myChannelProvider.getChannel();
  }

  protected String getResource() {
    return myResource;
  }

  protected HttpRequestProvider httpGetRequestProvider() {
    return uri -> {
      FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri);
      setDefaultHeaders(request);
      return request;
    };
  }

  protected HttpRequestProvider httpPostRequestProvider(Object entity) {
    return uri -> {
      HttpRequest request;
      // A non-null entity is written as JSON, so a 42-byte body gives Content-Length 42. A null
      // entity gives a request that is not a full request, with Content-Length 0.
      if (entity != null) {
        byte[] bytes;
        try {
          bytes = myObjectMapper.writeValueAsBytes(entity);
        }
        catch (JsonProcessingException e) {
          throw new RuntimeException(e);
        }
        // The serialized bytes are copied into a new unpooled buffer for the request body.
        FullHttpRequest fullRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri, Unpooled.copiedBuffer(bytes));
        fullRequest.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
        fullRequest.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
        request = fullRequest;
      }
      else {
        request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri);
        request.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
      }
      setDefaultHeaders(request);
      return request;
    };
  }

  private void setDefaultHeaders(HttpRequest request) {
    // The defaults are an empty Host, keep-alive and gzip. The recorded headers are applied after
    // them, so a Host header given through header replaces the empty one.
    request.headers().set(HttpHeaderNames.HOST, "");
    request.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
    request.headers().set(HttpHeaderNames.ACCEPT_ENCODING, HttpHeaderValues.GZIP);
    myHeaders.forEach((name, value) -> request.headers().set(name, value));
  }

  protected void sendRequest(HttpRequestProvider httpRequestProvider, Channel channel) {
    // The provider receives the stored resource, that is, the path together with any query string.
    channel.writeAndFlush(httpRequestProvider.getHttpRequest(myResource));
  }

  protected ByteToMessageDecoder createJsonObjectDecoder() {
    // The decoder limits one JSON object to 3 MB.
    return new JsonObjectDecoderFixed();
  }
}
