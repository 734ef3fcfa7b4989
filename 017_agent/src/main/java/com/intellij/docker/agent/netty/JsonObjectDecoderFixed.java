package com.intellij.docker.agent.netty;

import io.netty.handler.codec.json.JsonObjectDecoder;

/**
 * Splits a stream of JSON objects; one object may be up to 3 MB, as in docker-java.
 */
class JsonObjectDecoderFixed extends JsonObjectDecoder {
  JsonObjectDecoderFixed() {
    super(3 * 1024 * 1024);
  }
}
