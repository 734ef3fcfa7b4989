package com.intellij.docker.splitApi.registry

import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.docker.view.registry.node.DockerNamespaceNode
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import com.intellij.docker.view.registry.node.DockerRegistryTagNode
import com.intellij.docker.view.registry.node.DockerRepositoryNode
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object DockerRegistryLookup {

    /**
     * Finds and returns the Docker registry root by the given ID.
     *
     * Returns null if no registry with the given ID exists.
     */
    fun findDockerRegistryRootById(id: String): DockerRegistryRoot? {
        return DockerRegistryManager.getInstance().findRegistryRootById(id)
    }

    /**
     * Finds and returns a Docker namespace node by registry and namespace IDs.
     *
     * Returns null if no namespace with the given ID and parent registry ID exists.
     */
    suspend fun findDockerNamespaceNodeByIds(rootId: String, namespaceId: String): DockerNamespaceNode? {
        val registryRoot = findDockerRegistryRootById(rootId) ?: return null
        // Each link in this chain may be null: a missing context, holder or namespace value gives
        // null, the same result as an unknown namespace ID. If IDs repeat, the first namespace in
        // list order wins.
        return registryRoot.dockerRegistryRootContext?.namespaceNodesHolder?.myNamespaces
            ?.getValue()?.firstOrNull { it.namespace.id == namespaceId }
    }

    /**
     * Finds and returns a Docker repository node by registry, namespace and repository IDs.
     *
     * Returns null if the namespace or the repository does not exist.
     */
    suspend fun findDockerRepositoryNodeByIds(rootId: String, namespaceId: String, repoId: String): DockerRepositoryNode? {
        val namespaceNode = findDockerNamespaceNodeByIds(rootId, namespaceId) ?: return null
        // A null repository list gives null, the same as no matching repository.
        return namespaceNode.getRepositoryNodes()?.firstOrNull { it.repository.id == repoId }
    }

    /**
     * Finds and returns a Docker repository tag node by its ID.
     *
     * Returns null if the tag node does not exist.
     */
    suspend fun findTagNodeById(registryRoot: DockerRegistryRoot, selectedNodeId: String): DockerRegistryTagNode? {
        // Builds full lists of every repository and tag under every namespace before searching, so
        // the cost grows with the whole registry. It matches nodeId, not a tag's own ID, and the
        // first match wins.
        return registryRoot.getNamespaceNodes()
            .flatMap { it.getRepositoryNodes() }
            .flatMap { it.getTagNodes() }
            .find { it.nodeId == selectedNodeId }
    }

    /**
     * Finds and returns a Docker registry tag node by registry and tag IDs.
     *
     * Returns null if registry root or tag does not exist.
     */
    suspend fun findTagNodeById(registryId: String, tagId: String): DockerRegistryTagNode? {
        // An unknown registry ID returns null before any tree walk.
        val registryRoot = findDockerRegistryRootById(registryId) ?: return null
        return findTagNodeById(registryRoot, tagId)
    }

    /**
     * Finds and returns a Docker registry repository node by its ID.
     *
     * Returns null if the repository node does not exist.
     */
    suspend fun findRepositoryNodeById(
        registryRoot: DockerRegistryRoot,
        selectedNodeId: String,
    ): DockerRepositoryNode? {
        // Searches across all namespaces, so no namespace ID is needed. The first repository whose
        // nodeId matches wins.
        return registryRoot.getNamespaceNodes()
            .flatMap { it.getRepositoryNodes() }
            .find { it.nodeId == selectedNodeId }
    }

    /**
     * Finds and returns a Docker repository node by registry ID and repository node ID.
     *
     * Returns null if registry root or repository does not exist.
     */
    suspend fun findRepositoryNodeById(registryId: String, selectedNodeId: String): DockerRepositoryNode? {
        val registryRoot = findDockerRegistryRootById(registryId) ?: return null
        return findRepositoryNodeById(registryRoot, selectedNodeId)
    }

}
