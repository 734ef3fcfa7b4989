/*
 * Holds one OkHttp client and a Jackson mapper with Kotlin support, so search code can run
 * requests asynchronously and decode JSON from responses or bundled resources. executeLater turns
 * OkHttp's callback into a CompletableFuture. Transport errors, non-successful status codes and
 * exceptions from the caller's body mapper all complete that future exceptionally.
 */
package com.intellij.docker.registry.search

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.diagnostic.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException
import java.net.URL
import java.util.concurrent.CompletableFuture
import kotlin.reflect.KClass

class DockerSearchContext(internal val client: OkHttpClient = OkHttpClient()) {
  /**
   * Keeps the failed call and response for callers; the message includes the status code and
   * request URL.
   */
  class BadResponseException(val call: Call, val response: Response) : IOException(
    DockerBundle.message("DockerSearchContext.BadResponseException.message", response.code(), call.request().url())
  )

  /**
   * Built on first use and then reused by every parse through this context.
   */
  private val mapper: ObjectMapper by lazy {
    ObjectMapper().registerModule(KotlinModule())
  }

  internal fun <T: Any> parseJSON(json: String, clazz: KClass<T>): T? {
    return mapper.readValue(json, clazz.java)
  }

  internal fun <T: Any> parseJSONResource(resourcePath: String, clazz: KClass<T>): T? {
    return try {
      val resource: URL? = DockerSearchContext::class.java.getResource(resourcePath)
      // A resource path that isn't found gives null rather than an error.
      resource?.readText()?.let { parseJSON(it, clazz) }
    } catch (e: IOException) {
      // Jackson's parse errors are IOExceptions, so malformed bundled JSON is also logged here and
      // returns null.
      LOG.error("Can't read bundled resource: $resourcePath", e)
      null
    }
  }

  internal fun <T> executeLater(request: Request, mapper: (ResponseBody) -> T): CompletableFuture<T> {
    val call: Call = client.newCall(request)
    val promise = CompletableFuture<T>()
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        promise.completeExceptionally(e)
      }

      override fun onResponse(call: Call, response: Response) {
        try {
          if (!response.isSuccessful) {
            // Closed here because this path never reads the body.
            response.close()
            promise.completeExceptionally(BadResponseException(call, response))
            return
          }
          // Runs on OkHttp's callback thread; any exception from the mapper, or from a missing
          // body, lands in the catch below.
          promise.complete(mapper(response.body()!!))
        }
        catch (e: Exception) {
          promise.completeExceptionally(e)
        }
      }
    })
    // Returned before the request finishes; a callback completes it later.
    return promise
  }

  companion object {
    private val LOG: Logger by lazy { Logger.getInstance(DockerSearchContext::class.java) }
  }
}
