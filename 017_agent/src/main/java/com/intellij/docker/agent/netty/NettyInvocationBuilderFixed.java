/*
 * Sends Docker API POST and GET requests over a Netty channel and returns the response body as an
 * InputStream. Each call builds a request provider, takes a channel, appends a response handler
 * and a stream handler that share one result callback, writes the request, then blocks until the
 * callback yields a result. POST reads the whole body into memory before returning, while GET
 * returns the stream as is.
 */
package com.intellij.docker.agent.netty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.netty.ChannelProvider;
import com.github.dockerjava.netty.handler.HttpRequestProvider;
import com.github.dockerjava.netty.handler.HttpResponseHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

class NettyInvocationBuilderFixed extends NettyInvocationBuilderCopy {
  NettyInvocationBuilderFixed(ObjectMapper objectMapper, ChannelProvider channelProvider, String resource) {
    super(objectMapper, channelProvider, resource);
  }

  @Override
  public InputStream post(Object entity) {
    HttpRequestProvider httpPostRequest = httpPostRequestProvider(entity);

    Channel channel = getChannel();

    AsyncResultCallbackCopy<InputStream> resultCallback = new AsyncResultCallbackCopy<>();
    ChannelHandler httpResponseHandler = new HttpResponseHandler(httpPostRequest, resultCallback);
    ChannelHandler httpStreamResponseHandler = new HttpResponseStreamHandlerFixed(resultCallback);

    // Handlers go to the end of the pipeline in this order, so inbound messages reach the response
    // handler before the stream handler.
    channel.pipeline().addLast(httpResponseHandler);
    channel.pipeline().addLast(httpStreamResponseHandler);

    sendRequest(httpPostRequest, channel);


    try {
      // Buffering reads the full body into memory, so the returned stream no longer depends on the
      // channel; a read failure is rethrown unchecked.
      return IOUtils.toBufferedInputStream(resultCallback.awaitResult());
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public InputStream get() {

    HttpRequestProvider httpGetRequest = httpGetRequestProvider();

    Channel channel = getChannel();

    AsyncResultCallbackCopy<InputStream> resultCallback = new AsyncResultCallbackCopy<>();
    ChannelHandler httpResponseHandler = new HttpResponseHandler(httpGetRequest, resultCallback);
    ChannelHandler httpStreamResponseHandler = new HttpResponseStreamHandlerFixed(resultCallback);

    channel.pipeline().addLast(httpResponseHandler);
    channel.pipeline().addLast(httpStreamResponseHandler);

    sendRequest(httpGetRequest, channel);


    // Unlike post, the stream is returned unbuffered, so the caller reads data as it arrives.
    return resultCallback.awaitResult();
  }

  @Override
  protected void sendRequest(HttpRequestProvider httpRequestProvider, Channel channel) {
    ChannelFuture channelFuture = channel.writeAndFlush(httpRequestProvider.getHttpRequest(getResource()));
    // A failed write fires an exception through the pipeline, where the handlers added above can
    // see it, instead of only failing the future.
    channelFuture.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
  }

  @Override
  protected ByteToMessageDecoder createJsonObjectDecoder() {
    // Makes every decoder the parent class asks for an instance of this subclass.
    return new JsonObjectDecoderFixed();
  }
}
