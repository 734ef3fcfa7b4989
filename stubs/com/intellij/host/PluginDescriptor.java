// Stand-in of the host IDE (not the IDE itself): reads the plug-in's descriptor, META-INF/plugin.xml,
// and creates the services, extensions, listeners and actions it registers, the way the IDE would.
package com.intellij.host;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.*;

public final class PluginDescriptor {
  public static final class Extension {
    public final String epName;
    public final Map<String, String> attributes;
    public final Element element;

    Extension(String epName, Map<String, String> attributes, Element element) {
      this.epName = epName;
      this.attributes = attributes;
      this.element = element;
    }

    /** The class the extension names, under whichever attribute the extension point uses. */
    public String implementationClass() {
      for (String name : new String[]{"implementation", "implementationClass", "instance", "serviceImplementation", "factoryClass",
        "provider", "class", "fieldClass", "beanClass", "implementationClassName"}) {
        String value = attributes.get(name);
        if (value != null) return value;
      }
      return null;
    }
  }

  private static volatile PluginDescriptor ourInstance;

  public final Map<String, String> applicationServices = new LinkedHashMap<>();
  public final Map<String, String> projectServices = new LinkedHashMap<>();
  public final List<Extension> extensions = new ArrayList<>();
  /** listener class name -> topic class name */
  public final List<String[]> applicationListeners = new ArrayList<>();
  public final List<String[]> projectListeners = new ArrayList<>();
  public final List<Element> actions = new ArrayList<>();
  /** extension point name -> the interface (or bean class) it declares */
  public final Map<String, String> extensionPoints = new LinkedHashMap<>();

  /** Whether the descriptor has been read. */
  public static boolean isLoaded() {
    return ourInstance != null;
  }

  public static synchronized PluginDescriptor getInstance() {
    if (ourInstance == null) {
      ourInstance = load();
    }
    return ourInstance;
  }

  private static PluginDescriptor load() {
    PluginDescriptor descriptor = new PluginDescriptor();
    // Only the first META-INF/plugin.xml the class loader finds is read, so nothing registered by
    // other plug-ins or by the platform's own descriptors appears here, unlike the IDE, which
    // loads every enabled plug-in. If the file is absent, an empty descriptor is returned.
    try (InputStream in = PluginDescriptor.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
      if (in == null) return descriptor;
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      for (Element child : children(root)) {
        switch (child.getTagName()) {
          case "extensions" -> {
            String ns = child.getAttribute("defaultExtensionNs");
            for (Element ext : children(child)) {
              String name = ns.isEmpty() ? ext.getTagName() : ns + "." + ext.getTagName();
              Map<String, String> attributes = new LinkedHashMap<>();
              for (int i = 0; i < ext.getAttributes().getLength(); i++) {
                Node a = ext.getAttributes().item(i);
                attributes.put(a.getNodeName(), a.getNodeValue());
              }
              if (name.equals("com.intellij.applicationService") || name.equals("com.intellij.projectService")) {
                String impl = attributes.get("serviceImplementation");
                String iface = attributes.getOrDefault("serviceInterface", impl);
                (name.equals("com.intellij.applicationService") ? descriptor.applicationServices : descriptor.projectServices).put(iface, impl);
              }
              descriptor.extensions.add(new Extension(name, attributes, ext));
            }
          }
          case "applicationListeners", "projectListeners" -> {
            for (Element listener : children(child)) {
              (child.getTagName().equals("applicationListeners") ? descriptor.applicationListeners : descriptor.projectListeners)
                .add(new String[]{listener.getAttribute("class"), listener.getAttribute("topic")});
            }
          }
          case "actions" -> descriptor.actions.addAll(children(child));
          case "extensionPoints" -> {
            for (Element point : children(child)) {
              String type = point.getAttribute("interface");
              descriptor.extensionPoints.put(point.getAttribute("qualifiedName"), type.isEmpty() ? point.getAttribute("beanClass") : type);
            }
          }
          // Other top-level tags, such as depends or an xi:include, are skipped in this stub,
          // whereas the IDE resolves dependencies and includes.
          default -> { }
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read META-INF/plugin.xml", e);
    }
    return descriptor;
  }

  public List<Extension> getExtensions(String epName) {
    List<Extension> result = new ArrayList<>();
    for (Extension extension : extensions) {
      if (extension.epName.equals(epName)) result.add(extension);
    }
    return result;
  }

  public static List<Element> children(Element element) {
    List<Element> result = new ArrayList<>();
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i) instanceof Element e) result.add(e);
    }
    return result;
  }
}
