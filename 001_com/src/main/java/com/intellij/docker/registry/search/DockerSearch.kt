package com.intellij.docker.registry.search

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import okhttp3.HttpUrl
import okhttp3.Request
import java.util.concurrent.CompletableFuture

/**
 * Completions of an image reference from Docker Hub: a name is looked up by the hub's search, "name:prefix" lists the
 * repository's tags from the hub's registry with a pull token of [DockerOauthHelper].
 */
class DockerSearch(private val basicAuthBytes: ByteArray? = null, private val context: DockerSearchContext = DockerSearchContext()) {
  @JsonIgnoreProperties(ignoreUnknown = true)
  class SearchResponse {
    @JsonProperty("results") var results: List<Repository> = emptyList()
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  class Repository {
    @JsonProperty("name") var name: String = ""
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  class TagList {
    @JsonProperty("tags") var tags: List<String>? = null
  }

  fun searchForCompletions(prefix: String): CompletableFuture<MutableList<DockerSearchResult>> {
    val colon = prefix.lastIndexOf(':')
    // a colon in the domain part ("host:port/name") is no tag separator
    if (colon < 0 || colon < prefix.lastIndexOf('/')) {
      return searchImages(prefix)
    }
    return searchTags(prefix.substring(0, colon), prefix.substring(colon + 1))
  }

  private fun searchImages(query: String): CompletableFuture<MutableList<DockerSearchResult>> {
    val url = hubUrl("https://index.docker.io", "/v1/search").newBuilder().addQueryParameter("q", query).build()
    return context.executeLater(Request.Builder().url(url).build()) { body ->
      context.parseJSON(body.string(), SearchResponse::class)?.results.orEmpty().mapTo(mutableListOf()) { DockerSearchResult(DockerSearchResult.Kind.IMAGE, it.name) }
    }
  }

  private fun searchTags(repository: String, tagPrefix: String): CompletableFuture<MutableList<DockerSearchResult>> {
    val repoFQN = if (repository.contains("/")) repository else "library/$repository"
    return DockerOauthHelper(basicAuthBytes, context).obtainTokenLater(repository).thenCompose { token ->
      val request = Request.Builder()
        .url(hubUrl("https://registry-1.docker.io", "/v2/$repoFQN/tags/list"))
        .addHeader("Authorization", "Bearer ${token.token}")
        .build()
      context.executeLater(request) { body ->
        context.parseJSON(body.string(), TagList::class)?.tags.orEmpty()
          .filter { it.startsWith(tagPrefix) }
          .mapTo(mutableListOf()) { DockerSearchResult(DockerSearchResult.Kind.TAG, "$repository:$it") }
      }
    }
  }

  companion object {
    /**
     * The system property that points the hub's search, token service and registry at another address (one base URL).
     */
    const val HUB_URL_PROPERTY = "docker.hub.url"

    @JvmStatic
    fun getSearch(basicAuthBytes: ByteArray?): DockerSearch = DockerSearch(basicAuthBytes)

    internal fun hubUrl(defaultBase: String, path: String): HttpUrl = HttpUrl.parse((System.getProperty(HUB_URL_PROPERTY) ?: defaultBase) + path)!!
  }
}
