package com.intellij.docker.splitApi

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

/** The tree filter's RPC interface; no caller asks it anything yet. */
@Rpc
interface DockerTreeFilterRpc : RemoteApi<Unit>

internal class BackendDockerTreeFilterRpc : DockerTreeFilterRpc
