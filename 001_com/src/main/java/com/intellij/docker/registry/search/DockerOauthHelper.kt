/*
 * Fetches a pull-scoped token for a Docker Hub repository from the Docker auth service and
 * delivers the parsed token through a CompletableFuture. It can optionally send Basic credentials.
 * The HTTP call and JSON decoding go through the DockerSearchContext, and OauthToken is the
 * Jackson target for the token response.
 */
package com.intellij.docker.registry.search

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.intellij.util.Base64
import okhttp3.Request
import okhttp3.ResponseBody
import java.util.concurrent.CompletableFuture

class DockerOauthHelper(basicAuthBytes: ByteArray? = null, private val context: DockerSearchContext = DockerSearchContext()) {
  /**
   * Encoded once at construction; when null, the token request is sent without an Authorization
   * header.
   */
  private val basicAuth: String? = basicAuthBytes?.let { Base64.encode(it) }

  @JsonIgnoreProperties(ignoreUnknown = true)
  class OauthToken {
    @JsonProperty("token") var token: String = ""
    @JsonProperty("access_token") var accessToken: String = ""
    @JsonProperty("issued_at") var issuedAt: String? = null
    @JsonProperty("expires_in") var expiresIn: Int = 0
  }

  internal fun obtainTokenLater(repository: String, service: String = "registry.docker.io"): CompletableFuture<OauthToken> {
    // Names without an owner are resolved in the 'library' namespace
    val repoFQN = if (repository.contains("/")) repository else "library/$repository"
    val url = DockerSearch.hubUrl("https://auth.docker.io", "/token")
      .newBuilder()
      .addQueryParameter("scope", "repository:$repoFQN:pull")
      .addQueryParameter("service", service)
      .build()
    val builder = Request.Builder().url(url)
    if (basicAuth != null) {
      builder.addHeader("Authorization", "Basic $basicAuth")
    }
    return builder.build().let { request ->
      context.executeLater(request) { body: ResponseBody ->
        val response = body.string()
        // A null parse result fails the future, and the raw response text goes into the exception
        // message.
        context.parseJSON(response, OauthToken::class) ?: throw NullPointerException("Can't parse token response: $response")
      }
    }
  }
}
