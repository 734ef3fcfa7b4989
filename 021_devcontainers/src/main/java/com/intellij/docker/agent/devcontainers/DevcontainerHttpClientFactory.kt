/*
 * Builds Ktor CIO HTTP clients that route through an optional proxy held in mutable state.
 * setProxyData stores the settings, and each later newClient call reads them at build time: a
 * non-direct proxy type becomes the engine proxy, and supplied credentials add a Basic
 * Proxy-Authorization header to every request. Clients built earlier keep the settings they were
 * built with.
 */
package com.intellij.docker.agent.devcontainers

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

import java.net.InetSocketAddress
import java.net.Proxy

internal class DevcontainerHttpClientFactory {

  /**
   * credentialsProvider is invoked anew on each newClient call, so it can return different
   * credentials each time or null for none.
   */
  data class ProxyData(
    val type: Proxy.Type,
    val host: String,
    val port: Int,
    val credentialsProvider: (() -> ProxyCredentials?)? = null,
  )

  data class ProxyCredentials(
    val login: String,
    val plainPassword: String,
  )

  private var proxyData: ProxyData? = null

  fun setProxyData(proxyData: ProxyData?) {
    this.proxyData = proxyData
  }

  companion object {
    /**
     * Shared instance, so a setProxyData call on it affects every client built from it afterwards.
     */
    val instance: DevcontainerHttpClientFactory = DevcontainerHttpClientFactory()
  }

  fun newClient(): HttpClient {
    return HttpClient(CIO) {
      getProxyConfig()?.let { agentProxy ->
        engine { proxy = agentProxy }
        // The header is only attached when a proxy is configured, so credentials are dropped for
        // the DIRECT type.
        getProxyHeader()?.let { proxyAuthHeader ->
          defaultRequest {
            header(HttpHeaders.ProxyAuthorization, proxyAuthHeader)
          }
        }
      }
      install(HttpTimeout)
    }
  }

  fun getProxyHeader(): String? {
    return proxyData?.credentialsProvider
      ?.invoke()
      ?.let { proxyCredentials ->
        val basicAuth = java.util.Base64.getEncoder().encodeToString("${proxyCredentials.login}:${proxyCredentials.plainPassword}".toByteArray())
        // For example, login "a" and password "b" give "a:b", which encodes to "Basic YTpi".
        return "Basic $basicAuth"
      }
  }

  private fun getProxyConfig(): Proxy? {
    return proxyData?.let { p ->
      val address = InetSocketAddress(p.host, p.port)
      when (p.type) {
        // DIRECT means no proxy, so null leaves the engine unproxied and also suppresses the auth
        // header in newClient.
        Proxy.Type.DIRECT -> null
        else -> Proxy(p.type, address)
      }
    }
  }
}
