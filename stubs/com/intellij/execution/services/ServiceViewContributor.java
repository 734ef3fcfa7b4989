// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.services;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import java.util.List;

public interface ServiceViewContributor<T> {
  ExtensionPointName<ServiceViewContributor<?>> CONTRIBUTOR_EP_NAME = ExtensionPointName.create("com.intellij.serviceViewContributor");

  ServiceViewDescriptor getViewDescriptor();

  List<T> getServices(Project project);

  ServiceViewDescriptor getServiceDescriptor(T service);
}
