/*
 * Describes an engine endpoint as an immutable value: a host, path segments and query parameters.
 * Each builder method returns a new target and leaves this one unchanged, so a base target can be
 * shared and extended. request turns the path and the parameters into a resource string and gives
 * it, with the object mapper and channel provider, to an invocation builder, with the target's
 * host as its Host header.
 */
package com.intellij.docker.agent.netty;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.WebTarget;
import com.github.dockerjava.netty.ChannelProvider;
import com.google.common.collect.ImmutableSet;
import io.netty.handler.codec.http.HttpConstants;
import org.apache.commons.lang3.StringUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * docker-java's netty web target (3.2.14) whose requests go through NettyInvocationBuilderFixed.
 */
public class NettyWebTargetFixed implements WebTarget {

    /**
     * Passed unchanged to each derived target and each invocation builder.
     */
    private final ChannelProvider channelProvider;

    /**
     * Sent as the Host header by request. It is not part of equals or hashCode.
     */
    private final String host;

    /**
     * Path segments without separators, built up by path and rewritten by resolveTemplate.
     */
    private final ImmutableList<String> path;

    /**
     * One value per name. Guava's builder rejects a repeated key at build, so calling queryParam
     * twice with the same name throws IllegalArgumentException.
     */
    private final ImmutableMap<String, String> queryParams;

    /**
     * Multiple values for the same name param.
     */
    private final ImmutableMap<String, Set<String>> queryParamsSet;

    private static final String PATH_SEPARATOR = "/";

    public String getHost() {
        return host;
    }

    private final ObjectMapper objectMapper;

    /**
     * Starts with an empty path and no query parameters.
     */
    public NettyWebTargetFixed(ObjectMapper objectMapper, ChannelProvider channelProvider, String host) {
        this(
                objectMapper,
                channelProvider,
                host,
                ImmutableList.of(),
                ImmutableMap.of(),
                ImmutableMap.of()
        );
    }

    private NettyWebTargetFixed(
            ObjectMapper objectMapper,
            ChannelProvider channelProvider,
            String host,
            ImmutableList<String> path,
            ImmutableMap<String, String> queryParams,
            ImmutableMap<String, Set<String>> queryParamsSet
    ) {
        this.objectMapper = objectMapper;
        this.channelProvider = channelProvider;
        this.host = host;
        this.path = path;
        this.queryParams = queryParams;
        this.queryParamsSet = queryParamsSet;
    }

    public NettyWebTargetFixed path(String... components) {
        // Each component is split on "/" and empty pieces are dropped: on an empty path,
        // path("/v1.24/", "containers/json") gives the segments v1.24, containers and json.
        ImmutableList.Builder<String> newPath = ImmutableList.<String>builder().addAll(this.path);

        for (String component : components) {
            newPath.addAll(Arrays.asList(StringUtils.split(component, PATH_SEPARATOR)));
        }

        return new NettyWebTargetFixed(objectMapper, channelProvider, host, newPath.build(), queryParams, queryParamsSet);
    }

    public NettyInvocationBuilderFixed request() {
        // With the segments containers and json and all=true, the resource is
        // "/containers/json?all=true"; an empty path gives "/".
        String resource = PATH_SEPARATOR + StringUtils.join(path, PATH_SEPARATOR);

        List<String> params = new ArrayList<>();
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            params.add(entry.getKey() + "=" + encodeComponent(entry.getValue(), HttpConstants.DEFAULT_CHARSET));
        }

        // Set parameters come after the single-valued ones, with each value as its own name=value
        // pair. An empty set adds no pair at all.
        for (Map.Entry<String, Set<String>> entry : queryParamsSet.entrySet()) {
            for (String entryValueValue : entry.getValue()) {
                params.add(entry.getKey() + "=" + encodeComponent(entryValueValue, HttpConstants.DEFAULT_CHARSET));
            }
        }

        if (!params.isEmpty()) {
            resource = resource + "?" + StringUtils.join(params, "&");
        }

        NettyInvocationBuilderFixed builder = new NettyInvocationBuilderFixed(objectMapper, channelProvider, resource);
        // The Host header is added through the invocation builder's header method.
        builder.header("Host", host);
        return builder;
    }

    /**
     * @see io.netty.handler.codec.http.QueryStringEncoder
     */
    private static String encodeComponent(String s, Charset charset) {
            try {
            // URLEncoder writes spaces as "+", which is then changed to "%20". A literal "+" is
            // already "%2B" at that point, so "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(s, charset.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException ignored) {
            throw new UnsupportedCharsetException(charset.name());
        }
    }

    public NettyWebTargetFixed resolveTemplate(String name, Object value) {
        ImmutableList.Builder<String> newPath = ImmutableList.builder();
        for (String component : path) {
            // Each occurrence of "{name}" in each segment is replaced: the segments containers,
            // {id}, json with id "abc" give containers, abc, json.
            component = component.replaceAll("\\{" + name + "\\}", value.toString());
            newPath.add(component);
        }
        return new NettyWebTargetFixed(objectMapper, channelProvider, host, newPath.build(), queryParams, queryParamsSet);
    }

    public NettyWebTargetFixed queryParam(String name, Object value) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder().putAll(queryParams);
        // A null value leaves the parameters unchanged, though a new target is still returned.
        if (value != null) {
            builder.put(name, value.toString());
        }
        return new NettyWebTargetFixed(objectMapper, channelProvider, host, path, builder.build(), queryParamsSet);
    }

    public NettyWebTargetFixed queryParamsSet(String name, Set<?> values) {
        ImmutableMap.Builder<String, Set<String>> builder = ImmutableMap.<String, Set<String>>builder().putAll(queryParamsSet);
        if (values != null) {
            // Each value becomes a string, and the set keeps only one copy of each, so the values
            // 1 and "1" give a single "1". A null set leaves the parameters unchanged.
            ImmutableSet.Builder<String> valueBuilder = ImmutableSet.builder();
            for (Object value : values) {
                valueBuilder.add(value.toString());
            }
            builder.put(name, valueBuilder.build());
        }
        return new NettyWebTargetFixed(objectMapper, channelProvider, host, path, queryParams, builder.build());
    }

    public NettyWebTargetFixed queryParamsJsonMap(String name, Map<String, String> values) {
        // A null or empty map returns this same target. Otherwise the whole map goes out as one
        // JSON string under the given name, for example {"label":"a"}.
        if (values != null && !values.isEmpty()) {
            try {
                // when param value is JSON string
                return queryParam(name, objectMapper.writeValueAsString(values));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            return this;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two targets are equal when their channel provider, path and both parameter maps are
        // equal; the object mapper is not compared.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        NettyWebTargetFixed webTarget = (NettyWebTargetFixed) o;

        if (!Objects.equals(channelProvider, webTarget.channelProvider)) {
            return false;
        }
        if (!Objects.equals(path, webTarget.path)) {
            return false;
        }
        if (!Objects.equals(queryParams, webTarget.queryParams)) {
            return false;
        }
        if (!Objects.equals(queryParamsSet, webTarget.queryParamsSet)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal targets get equal hash codes.
        int result = channelProvider != null ? channelProvider.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (queryParams != null ? queryParams.hashCode() : 0);
        result = 31 * result + (queryParamsSet != null ? queryParamsSet.hashCode() : 0);
        return result;
    }
}
