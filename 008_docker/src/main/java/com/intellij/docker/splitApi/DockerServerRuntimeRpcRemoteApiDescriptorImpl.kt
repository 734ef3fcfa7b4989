/*
 * Describes the DockerServerRuntimeRpc remote API so the RPC layer can call it by method name. On
 * the calling side, clientStub wraps a proxy function in a stub. getSignature gives the
 * serializers for each method's parameters and result. On the serving side, call turns a method
 * name and an argument array back into a typed call on the real implementation. Arguments travel
 * as a positional array, so the parameter order in getSignature and in call must agree.
 */
package com.intellij.docker.splitApi

import com.intellij.platform.project.ProjectId
import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature
import kotlinx.serialization.serializer
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object DockerServerRuntimeRpcRemoteApiDescriptorImpl : RemoteApiDescriptor<DockerServerRuntimeRpc> {
  /**
   * Every method on the returned stub forwards its name and arguments to proxy, so no call reaches
   * an implementation directly.
   */
  override fun clientStub(proxy: suspend (methodName: String, args: Array<out Any?>) -> Any?): DockerServerRuntimeRpc {
    return DockerServerRuntimeRpcClientStub(proxy)
  }

  /**
   * Flow results are described as a flow of serialized items with isCancellable set to false.
   * Methods with no value to return use the Unit serializer. An unknown name fails with
   * IllegalStateException through error.
   */
  override fun getSignature(methodName: String): RpcSignature {
    return when (methodName) {
      "deleteElements" -> RpcSignature(
        "deleteElements",
        arrayOf<ParameterDescriptor>(
          ParameterDescriptor("projectId",RemoteKind.Data(ProjectId.serializer())),
          ParameterDescriptor("runtimeIds",RemoteKind.Data(serializer<List<String>>())),
        ),
        RemoteKind.Data(serializer<Unit>())
      )
      "getServerRuntimeFlow" -> RpcSignature(
        "getServerRuntimeFlow",
        arrayOf<ParameterDescriptor>(
          ParameterDescriptor("projectId",RemoteKind.Data(ProjectId.serializer())),
        ),
        RemoteKind.Flow(RemoteKind.Data(serializer<DockerServerRuntimeEventDto>()), isCancellable = false)
      )
      "connectToKnownDockerServers" -> RpcSignature(
        "connectToKnownDockerServers",
        arrayOf<ParameterDescriptor>(
          ParameterDescriptor("projectId",RemoteKind.Data(ProjectId.serializer())),
        ),
        RemoteKind.Data(serializer<Unit>())
      )
      "getDockerServerRuntimeDisposalStatusFlow" -> RpcSignature(
        "getDockerServerRuntimeDisposalStatusFlow",
        arrayOf<ParameterDescriptor>(
          ParameterDescriptor("serverId",RemoteKind.Data(serializer<String>())),
          ParameterDescriptor("projectId",RemoteKind.Data(ProjectId.serializer())),
        ),
        RemoteKind.Flow(RemoteKind.Data(serializer<Boolean>()), isCancellable = false)
      )
      "getOrCreateConnection" -> RpcSignature(
        "getOrCreateConnection",
        arrayOf<ParameterDescriptor>(
          ParameterDescriptor("projectId",RemoteKind.Data(ProjectId.serializer())),
          ParameterDescriptor("serverId",RemoteKind.Data(serializer<String>())),
        ),
        RemoteKind.Data(serializer<Boolean>())
      )
      else -> error("com.intellij.docker.splitApi.DockerServerRuntimeRpc does not have method $methodName")
    }
  }

  /**
   * Arguments are cast by position, so args must follow getSignature's order.
   * getDockerServerRuntimeDisposalStatusFlow takes serverId at index 0 and projectId at 1, while
   * getOrCreateConnection takes them the other way round.
   */
  override suspend fun call(impl: DockerServerRuntimeRpc, methodName: String, args: Array<out Any?>): Any? {
    return when (methodName) {
      "deleteElements" -> impl.deleteElements(args[0] as ProjectId,args[1] as List<String>)
      "getServerRuntimeFlow" -> impl.getServerRuntimeFlow(args[0] as ProjectId)
      "connectToKnownDockerServers" -> impl.connectToKnownDockerServers(args[0] as ProjectId)
      "getDockerServerRuntimeDisposalStatusFlow" -> impl.getDockerServerRuntimeDisposalStatusFlow(args[0] as String,args[1] as ProjectId)
      "getOrCreateConnection" -> impl.getOrCreateConnection(args[0] as ProjectId,args[1] as String)
      else -> error("com.intellij.docker.splitApi.DockerServerRuntimeRpc does not have method $methodName")
    }
  }

  /**
   * Returns the interface's fully qualified name, the same text used in the error messages above.
   */
  override fun getApiFqn(): String  = "com.intellij.docker.splitApi.DockerServerRuntimeRpc"
}
