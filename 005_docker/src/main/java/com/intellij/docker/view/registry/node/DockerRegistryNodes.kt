package com.intellij.docker.view.registry.node

import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.ide.rpc.ComponentDirectTransferId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import javax.swing.JPanel

/**
 * A configured registry in the registry tree. Its namespaces, repositories and tags are read from the
 * registry's HTTP API v2 when first asked for and kept until the registry is refreshed.
 */
class DockerRegistryRoot(val configuration: DockerRegistryConfiguration) {
  val registryId: String get() = configuration.name
  val addresses: Addresses get() = Addresses(Address(configuration.address))
  val dockerRegistryRootContext: DockerRegistryRootContext? = DockerRegistryRootContext(this)

  suspend fun getNamespaceNodes(): List<DockerNamespaceNode> =
    dockerRegistryRootContext?.namespaceNodesHolder?.myNamespaces?.getValue() ?: emptyList()

  data class Addresses(val registryAddress: Address) {
    override fun toString(): String = registryAddress.address
  }
  data class Address(val address: String)

  /** GET of a path of the registry's API: the JSON answer, or an error naming the answer's status. */
  internal suspend fun get(path: String): JsonObject = withContext(Dispatchers.IO) {
    val address = configuration.address
    // Like the engine, a registry on this machine is spoken to over plain HTTP, any other over HTTPS.
    val base = if ("://" in address) address
    else if (address.startsWith("localhost") || address.startsWith("127.")) "http://$address" else "https://$address"
    val request = HttpRequest.newBuilder(URI.create("$base/v2/$path"))
    if (configuration.hasUserData()) {
      val credentials = "${configuration.username}:${configuration.password ?: ""}"
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray()))
    }
    val response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
    if (response.statusCode() != 200) throw IllegalStateException("$base/v2/$path: ${response.statusCode()} ${response.body()}")
    Json.parseToJsonElement(response.body()).jsonObject
  }
}

class DockerRegistryRootContext(root: DockerRegistryRoot) {
  val namespaceNodesHolder: DockerNamespaceNodesHolder? = DockerNamespaceNodesHolder(root)
}

/** The namespaces of a registry: the catalog's repository names grouped by what stands before their last '/'. */
class DockerNamespaceNodesHolder(private val root: DockerRegistryRoot) {
  val myNamespaces: Cached<List<DockerNamespaceNode>>? = Cached {
    val names = (root.get("_catalog")["repositories"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
    names.groupBy { it.substringBeforeLast('/', "") }.map { (namespaceName, repositoryNames) ->
      val namespace = DockerRegistryNamespace(root, namespaceName)
      DockerNamespaceNode(namespace, repositoryNames.map { DockerRepositoryNode(DockerRegistryRepository(namespace, it.substringAfterLast('/'))) })
    }
  }
}

/** A value read once, when first asked for. */
class Cached<T : Any>(private val compute: suspend () -> T) {
  private val mutex = Mutex()
  private var value: T? = null

  suspend fun getValue(): T = mutex.withLock { value ?: compute().also { value = it } }
}

class DockerRegistryNamespace(val registry: DockerRegistryRoot, val name: String) {
  val id: String get() = "${registry.registryId}/$name"
}

class DockerRegistryRepository(val namespace: DockerRegistryNamespace, val name: String) {
  /** The repository's name in the registry: namespace/name. */
  val id: String get() = if (namespace.name.isEmpty()) name else "${namespace.name}/$name"
  override fun toString(): String = name
}

class DockerRegistryTag(val repository: DockerRegistryRepository, val name: String) {
  val id: String get() = "${repository.id}:$name"
}

class DockerNamespaceNode(val namespace: DockerRegistryNamespace, private val repositories: List<DockerRepositoryNode>) {
  fun getRepositoryNodes(): List<DockerRepositoryNode> = repositories
}

class DockerRepositoryNode(val repository: DockerRegistryRepository) {
  val nodeId: String get() = repository.id
  val panel: JPanel = JPanel()
  val componentId: ComponentDirectTransferId get() = ComponentDirectTransferId(panel)
  private val tags = Cached {
    val names = (repository.namespace.registry.get("${repository.id}/tags/list")["tags"] as? JsonArray).orEmpty()
    names.map { DockerRegistryTagNode(DockerRegistryTag(repository, it.jsonPrimitive.content)) }
  }

  suspend fun getTagNodes(): List<DockerRegistryTagNode> = tags.getValue()
}

class DockerRegistryTagNode(val tag: DockerRegistryTag) {
  val nodeId: String get() = tag.id
  val panel: JPanel = JPanel()
  val componentId: ComponentDirectTransferId get() = ComponentDirectTransferId(panel)
}
