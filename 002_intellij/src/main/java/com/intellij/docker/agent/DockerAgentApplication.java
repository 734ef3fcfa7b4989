/*
 * Describes one Docker container and its image as a remote application. Identity and status
 * getters are marked as immediate calls. Other methods act on the container and image, or stream
 * output into named logs. The four constants name those logs and pipes: the base implementation
 * uses them for the followed container log, the inspection and process dumps, and the attached
 * console.
 */
package com.intellij.docker.agent;

import com.intellij.remoteServer.agent.annotation.ImmediateCall;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.CloudRemoteApplication;

public interface DockerAgentApplication extends CloudRemoteApplication {

    static final String LOG_PIPE_NAME = "Log";
    static final String INSPECT_LOG_NAME = "Inspection";
    static final String PROCESSES_LIST_LOG_NAME = "Processes";
    static final String ATTACH_PIPE_NAME = "Attached console";

    @ImmediateCall
    String getContainerStatus();

    @ImmediateCall
    String getContainerId();

    @ImmediateCall
    String getContainerName();

    @ImmediateCall
    String getImageId();

    @ImmediateCall
    String[] getImageRepoTags();

    void startContainer();

    void stopContainer();

    void deleteContainer();

    void deleteImage();

    String createContainer();

    void showLog(CloudAgentLoggingHandler agentLoggingHandler);

    void inspect(CloudAgentLoggingHandler agentLoggingHandler);

    void showProcesses(CloudAgentLoggingHandler agentLoggingHandler);

    void attach(CloudAgentLoggingHandler agentLoggingHandler);

    void exec(CloudAgentLoggingHandler agentLoggingHandler, String[] cmd, String logName);

    void pushImage(DockerAgentRepositoryConfig repositoryConfig, DockerAgentProgressCallback progressCallback);

}
