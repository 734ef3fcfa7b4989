/*
 * Describes DockerServiceViewUiUpdatesRpc to the RPC layer. clientStub builds the calling-side
 * stub, getSignature gives each method's parameter and result serializers, and call dispatches an
 * incoming name and argument array onto a real implementation. In every two-argument method, the
 * id or id list comes first and projectId second, and call's indices follow that order.
 */
package com.intellij.docker.splitApi

import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.platform.project.ProjectId
import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.serializer

object DockerServiceViewUiUpdatesRpcRemoteApiDescriptorImpl : RemoteApiDescriptor<DockerServiceViewUiUpdatesRpc> {
  /**
   * Same wrapping as the other descriptor: the proxy becomes the stub's invocationHandler.
   */
  override fun clientStub(proxy: suspend (methodName: String, args: Array<out Any?>) -> Any?): DockerServiceViewUiUpdatesRpc {
    return DockerServiceViewUiUpdatesRpcClientStub(proxy)
  }

  /**
   * The two details methods share one branch, which reuses methodName as the signature name and
   * picks the result kind from it. getSignature("disposeDetailsPresentation") yields String and
   * ProjectId parameters and a Unit result, while "getDetailsPresentation" yields a nullable
   * ComponentDirectTransferId, matching its nullable return. Flow results use isCancellable =
   * false, and any other name fails through error.
   */
  override fun getSignature(methodName: String): RpcSignature {
    return when (methodName) {
      "getRuntimeStatusFlow" -> RpcSignature(
        "getRuntimeStatusFlow",
        arrayOf<ParameterDescriptor>(
          ParameterDescriptor("runtimeId",RemoteKind.Data(serializer<String>())),
          ParameterDescriptor("projectId",RemoteKind.Data(ProjectId.serializer())),
        ),
        RemoteKind.Flow(RemoteKind.Data(serializer<DockerStatusDto>()), isCancellable = false)
      )
      "getRuntimeChildrenFlow" -> RpcSignature(
        "getRuntimeChildrenFlow",
        arrayOf<ParameterDescriptor>(
          ParameterDescriptor("parentId",RemoteKind.Data(serializer<String>())),
          ParameterDescriptor("projectId",RemoteKind.Data(ProjectId.serializer())),
        ),
        RemoteKind.Flow(RemoteKind.Data(serializer<List<DockerRuntimeDto>>()), isCancellable = false)
      )
      "getUiRequestsFlow" -> RpcSignature(
        "getUiRequestsFlow",
        arrayOf<ParameterDescriptor>(
          ParameterDescriptor("projectId",RemoteKind.Data(ProjectId.serializer())),
        ),
        RemoteKind.Flow(RemoteKind.Data(serializer<DockerUiUpdateRequestDto>()), isCancellable = false)
      )
      "getDetailsPresentation", "disposeDetailsPresentation" -> RpcSignature(
        methodName,
        arrayOf<ParameterDescriptor>(
          ParameterDescriptor("runtimeId",RemoteKind.Data(serializer<String>())),
          ParameterDescriptor("projectId",RemoteKind.Data(ProjectId.serializer())),
        ),
        RemoteKind.Data(if (methodName == "getDetailsPresentation") ComponentDirectTransferId.serializer().nullable else serializer<Unit>())
      )
      "deleteRuntimes" -> RpcSignature(
        "deleteRuntimes",
        arrayOf<ParameterDescriptor>(
          ParameterDescriptor("runtimeIds",RemoteKind.Data(serializer<List<String>>())),
          ParameterDescriptor("projectId",RemoteKind.Data(ProjectId.serializer())),
        ),
        RemoteKind.Data(serializer<Unit>())
      )
      else -> error("com.intellij.docker.splitApi.DockerServiceViewUiUpdatesRpc does not have method $methodName")
    }
  }

  /**
   * Each cast must match what the stub sent. A short args array throws
   * ArrayIndexOutOfBoundsException, and a value of the wrong class fails its cast before reaching
   * impl.
   */
  override suspend fun call(impl: DockerServiceViewUiUpdatesRpc, methodName: String, args: Array<out Any?>): Any? {
    return when (methodName) {
      "getRuntimeStatusFlow" -> impl.getRuntimeStatusFlow(args[0] as String,args[1] as ProjectId)
      "getRuntimeChildrenFlow" -> impl.getRuntimeChildrenFlow(args[0] as String,args[1] as ProjectId)
      "getUiRequestsFlow" -> impl.getUiRequestsFlow(args[0] as ProjectId)
      "getDetailsPresentation" -> impl.getDetailsPresentation(args[0] as String,args[1] as ProjectId)
      "disposeDetailsPresentation" -> impl.disposeDetailsPresentation(args[0] as String,args[1] as ProjectId)
      "deleteRuntimes" -> impl.deleteRuntimes(args[0] as List<String>,args[1] as ProjectId)
      else -> error("com.intellij.docker.splitApi.DockerServiceViewUiUpdatesRpc does not have method $methodName")
    }
  }

  /**
   * Returns the interface's fully qualified name, matching the text in the error messages.
   */
  override fun getApiFqn(): String  = "com.intellij.docker.splitApi.DockerServiceViewUiUpdatesRpc"
}
