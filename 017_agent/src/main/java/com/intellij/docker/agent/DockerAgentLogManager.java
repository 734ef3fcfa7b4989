/*
 * Impl maps each PipeKey to the close action of its pipe. Starting a pipe first swaps in the new
 * closer and runs the old one, then opens the new pipe, so a pipe under a reused key is closed
 * before its successor opens. dispose closes every registered pipe and empties the map.
 */
package com.intellij.docker.agent;

import com.intellij.remoteServer.agent.util.log.LogPipe;
import com.intellij.remoteServer.agent.util.log.TerminalPipe;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps the open log, attach and exec pipes of an agent, one per key: a new pipe under a key
 * closes the one before it.
 */
public interface DockerAgentLogManager {
  void startListeningPipe(PipeKey key, LogPipe pipe);

  void startListeningPipe(PipeKey key, TerminalPipe pipe);

  void dispose();

  enum PipeKind {LOG, ATTACH, EXEC}

  final class PipeKey {
    private final String myId;
    private final PipeKind myKind;
    private final String myProjectHash;

    public PipeKey(String id, PipeKind kind, String projectHash) {
      myId = id;
      myKind = kind;
      myProjectHash = projectHash;
    }

    @Override
    public boolean equals(Object o) {
      // Two keys are equal when id, kind and project hash all match; any of the strings may be
      // null.
      if (!(o instanceof PipeKey)) return false;
      PipeKey key = (PipeKey)o;
      return Objects.equals(myId, key.myId) && myKind == key.myKind && Objects.equals(myProjectHash, key.myProjectHash);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myId, myKind, myProjectHash);
    }
  }

  class Impl implements DockerAgentLogManager {
    private final Map<PipeKey, Runnable> myClosers = new HashMap<>();

    @Override
    public void startListeningPipe(PipeKey key, LogPipe pipe) {
      replace(key, pipe::close);
      pipe.open();
    }

    @Override
    public void startListeningPipe(PipeKey key, TerminalPipe pipe) {
      replace(key, pipe::close);
      pipe.open();
    }

    /**
     * Synchronized, so two starts under one key cannot both miss each other's closer; the old pipe
     * closes while the lock is held.
     */
    private synchronized void replace(PipeKey key, Runnable closer) {
      Runnable previous = myClosers.put(key, closer);
      if (previous != null) {
        previous.run();
      }
    }

    @Override
    public synchronized void dispose() {
      myClosers.values().forEach(Runnable::run);
      myClosers.clear();
    }
  }
}
