// Stand-in of the host IDE (not the IDE itself): the new-interpreter dialog of a remote SDK, for the
// command "interpreter TYPE [--answer TEXT ...]". It shows the credentials type's editor for the
// stand-in language, fills it from the answers in screen order (each answer typed once the screen has
// done what the one before started), validates, saves the credentials into the SDK's additional data,
// prints the handler's id and details, and keeps the credentials as the SDK table would: to XML and back.
package com.intellij.host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.ext.CredentialsEditor;
import com.intellij.remote.ext.CredentialsTypeEx;
import com.intellij.remote.ext.RemoteCredentialsHandler;
import com.jetbrains.plugins.remotesdk.ui.CredentialsEditorProvider;
import com.jetbrains.plugins.remotesdk.ui.StatusPanel;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class InterpreterDialog {
  /** The SDK the last interpreter command made. */
  public static RemoteSdkAdditionalData lastSdk;

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void show(Project project, String typeName) throws Exception {
    StandInLanguage.load();
    CredentialsTypeEx type = null;
    for (CredentialsTypeEx candidate : CredentialsTypeEx.EP_NAME.getExtensionList()) {
      if (candidate.getName().equals(typeName)) type = candidate;
    }
    if (!(type instanceof CredentialsEditorProvider provider)) throw new IllegalArgumentException("no credentials type with an editor named '" + typeName + "'");
    if (!provider.isAvailable(StandInLanguage.CONTRIBUTION)) throw new IllegalStateException(typeName + " is not offered for the language");
    List<String> answers = new ArrayList<>();
    for (String answer; (answer = Answers.next()) != null; ) answers.add(answer);
    System.out.println("[New Interpreter: " + typeName + "]");
    StatusPanel status = new StatusPanel();
    CredentialsEditor[] editor = new CredentialsEditor[1];
    ApplicationManager.getApplication().invokeAndWait(() -> {
      editor[0] = provider.createEditor(project, StandInLanguage.CONTRIBUTION, status);
      editor[0].onSelected();
    });
    JComponent panel = editor[0].getMainPanel();
    showing(panel, status);
    for (int i = 0; i < answers.size(); i++) {
      Answers.clear();
      for (int skip = 0; skip < i; skip++) Answers.add("-");
      Answers.add(answers.get(i));
      ApplicationManager.getApplication().invokeAndWait(() -> ShowSettingsUtil.fill(panel, false));
      showing(panel, status);
    }
    ValidationInfo[] invalid = new ValidationInfo[1];
    ApplicationManager.getApplication().invokeAndWait(() -> {
      ShowSettingsUtil.print(panel);
      printChoices(panel);
      invalid[0] = editor[0].validate();
    });
    if (invalid[0] != null) {
      System.out.println("[New Interpreter: " + typeName + "] error: " + invalid[0].message);
      return;
    }
    Object credentials = type.createCredentials();
    ApplicationManager.getApplication().invokeAndWait(() -> editor[0].saveCredentials(credentials));
    RemoteSdkAdditionalData sdk = new RemoteSdkAdditionalData();
    sdk.setCredentials(type, credentials);
    lastSdk = sdk;
    String interpreterPath = provider.getDefaultInterpreterPath(StandInLanguage::message);
    RemoteCredentialsHandler handler = type.getHandler(credentials);
    System.out.println("id: " + handler.getId());
    System.out.println("details: " + handler.getPresentableDetails(interpreterPath));
    Element saved = new Element("credentials");
    handler.save(saved);
    String xml = new XMLOutputter().outputString(saved);
    System.out.println("saved: " + xml);
    Object loaded = type.createCredentials();
    RemoteCredentialsHandler loadedHandler = type.getHandler(loaded);
    loadedHandler.load(new SAXBuilder().build(new StringReader(xml)).getRootElement());
    Element again = new Element("credentials");
    loadedHandler.save(again);
    System.out.println("loaded: id " + loadedHandler.getId() + (new XMLOutputter().outputString(again).equals(xml) ? ", the same credentials" : ", other credentials"));
  }

  /**
   * The dialog is on screen: what waits for the panel to show hears it (the host has no screen,
   * so it tells it again after each answer), and what that starts ends.
   */
  private static void showing(JComponent panel, StatusPanel status) throws InterruptedException {
    ApplicationManager.getApplication().invokeAndWait(() -> {
      HierarchyEvent shown = new HierarchyEvent(panel, HierarchyEvent.HIERARCHY_CHANGED, panel, panel.getParent(), HierarchyEvent.SHOWING_CHANGED);
      for (HierarchyListener listener : panel.getHierarchyListeners()) listener.hierarchyChanged(shown);
    });
    ApplicationManager.getApplication().invokeAndWait(() -> { });
    if (!status.awaitIdle(60_000)) System.out.println("[status] still under way after 60 s");
    Thread.sleep(200);
    ApplicationManager.getApplication().invokeAndWait(() -> { });
  }

  /** Each combo box's items, as its popup would list them. */
  private static void printChoices(Component component) {
    if (!component.isVisible()) return;
    if (component instanceof JComboBox<?> combo) {
      List<String> items = new ArrayList<>();
      for (int i = 0; i < combo.getItemCount(); i++) items.add(String.valueOf(combo.getItemAt(i)));
      System.out.println("  choices: " + items);
    }
    else if (component instanceof Container container) {
      for (Component child : container.getComponents()) printChoices(child);
    }
  }
}
