/*
 * A package-private subtype of docker-java's HTTP response stream handler that passes its result
 * callback to the superclass and adds nothing else.
 */
package com.intellij.docker.agent.netty;

import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.netty.handler.HttpResponseStreamHandler;

import java.io.InputStream;

class HttpResponseStreamHandlerFixed extends HttpResponseStreamHandler {
  HttpResponseStreamHandlerFixed(ResultCallback<InputStream> resultCallback) {
    super(resultCallback);
  }
}
