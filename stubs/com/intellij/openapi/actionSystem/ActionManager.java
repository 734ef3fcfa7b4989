// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.actionSystem;

import com.intellij.host.PluginDescriptor;
import com.intellij.ide.DataManager;
import com.intellij.openapi.util.IconLoader;
import com.intellij.remoteServer.impl.runtime.ui.tree.actions.ServersTreeActions;
import org.w3c.dom.Element;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.HashMap;
import java.util.Map;

/**
 * The actions and groups of the plug-in's descriptor, {@code <action id class>} and {@code <group id class?>} with
 * their children, {@code <reference ref>} and {@code <add-to-group group-id>}: each created once, on first request.
 */
public class ActionManager {
  private static ActionManager ourInstance;

  private final Map<String, Element> myElements = new HashMap<>();
  private final Map<String, AnAction> myActions = new HashMap<>();

  public static synchronized ActionManager getInstance() {
    if (ourInstance == null) ourInstance = new ActionManager();
    return ourInstance;
  }

  private ActionManager() {
    for (Element element : PluginDescriptor.getInstance().actions) collect(element);
    // the host's own actions on the servers of the Services view
    myActions.put("RemoteServers.AddServer", new ServersTreeActions.AddServer());
    myActions.put("RemoteServers.ConnectServer", new ServersTreeActions.ConnectServer());
    myActions.put("RemoteServers.DisconnectServer", new ServersTreeActions.DisconnectServer());
    // Here the platform ids $Delete and EditSource resolve to the servers tree's own delete and
    // jump-to-source actions; in the IDE they name the general delete and navigate-to-source
    // actions.
    myActions.put("$Delete", new ServersTreeActions.Delete());
    myActions.put("EditSource", new ServersTreeActions.JumpToSource());
  }

  private void collect(Element element) {
    if (!element.getAttribute("id").isEmpty()) myElements.put(element.getAttribute("id"), element);
    for (Element child : PluginDescriptor.children(element)) collect(child);
  }

  public synchronized AnAction getAction(String id) {
    AnAction action = myActions.get(id);
    if (action != null) return action;
    Element element = myElements.get(id);
    if (element == null) return null;
    action = create(element);
    myActions.put(id, action);
    if (action instanceof DefaultActionGroup group) {
      for (Element child : PluginDescriptor.children(element)) {
        String childId = child.getTagName().equals("reference") ? child.getAttribute("ref") : child.getAttribute("id");
        AnAction childAction = childId.isEmpty() ? null : getAction(childId);
        if (childAction != null) group.add(childAction);
      }
      // actions declared elsewhere that add themselves to this group
      for (Element other : myElements.values()) {
        for (Element child : PluginDescriptor.children(other)) {
          if (child.getTagName().equals("add-to-group") && child.getAttribute("group-id").equals(id)) {
            AnAction member = getAction(other.getAttribute("id"));
            if (member != null) group.add(member);
          }
        }
      }
    }
    return action;
  }

  private static AnAction create(Element element) {
    String className = element.getAttribute("class");
    AnAction action;
    if (className.isEmpty()) {
      action = new DefaultActionGroup();
    }
    else {
      try {
        var constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        action = (AnAction)constructor.newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create action " + className, e);
      }
    }
    Presentation presentation = action.getTemplatePresentation();
    if (presentation.getText() == null && !element.getAttribute("text").isEmpty()) presentation.setText(element.getAttribute("text"));
    if (!element.getAttribute("description").isEmpty()) presentation.setDescription(element.getAttribute("description"));
    if (!element.getAttribute("icon").isEmpty()) presentation.setIcon(IconLoader.getIcon(element.getAttribute("icon"), ActionManager.class));
    return action;
  }

  /** A row (or column) of buttons, one for each action of the group, run in the data context of the target component. */
  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
    JComponent[] target = {panel};
    // Buttons are built once from each action's template presentation, and no action's update
    // method is called, so they never enable, disable or hide; the IDE's toolbar updates its
    // actions' presentations as the context changes.
    for (AnAction action : group.getChildren(AnActionEvent.createFromAnAction(group, null, place, DataContext.EMPTY_CONTEXT))) {
      Presentation presentation = action.getTemplatePresentation();
      JButton button = new JButton(presentation.getIcon() != null ? null : presentation.getText(), presentation.getIcon());
      button.setToolTipText(presentation.getText());
      button.addActionListener(e -> action.actionPerformed(
        AnActionEvent.createFromAnAction(action, null, place, DataManager.getInstance().getDataContext(target[0]))));
      panel.add(button);
    }
    return new ActionToolbar() {
      @Override
      public JComponent getComponent() {
        return panel;
      }

      @Override
      public void setTargetComponent(JComponent component) {
        target[0] = component;
      }
    };
  }
}
