/*
 * Gives the OS, OS version and architecture through getters. The nested Impl fixes all three at
 * construction; it checks none of them, so any may be null.
 */
package com.intellij.docker.agent.settings;

/**
 * Operating system and architecture of an image.
 */
public interface DockerSystemInfo {
  String getOs();

  String getOsVersion();

  String getArch();

  class Impl implements DockerSystemInfo {
    private final String myOs;
    private final String myOsVersion;
    private final String myArch;

    public Impl(String os, String osVersion, String arch) {
      myOs = os;
      myOsVersion = osVersion;
      myArch = arch;
    }

    @Override
    public String getOs() {
      return myOs;
    }

    @Override
    public String getOsVersion() {
      return myOsVersion;
    }

    @Override
    public String getArch() {
      return myArch;
    }
  }
}
