/*
 * A package-private subtype of docker-java's async result callback that adds no members of its
 * own.
 */
package com.intellij.docker.agent.netty;

import com.github.dockerjava.core.InvocationBuilder;

class AsyncResultCallbackCopy<T> extends InvocationBuilder.AsyncResultCallback<T> {
}
