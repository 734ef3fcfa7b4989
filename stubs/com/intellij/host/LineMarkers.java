// Stand-in of the host IDE (not the IDE itself): the gutter markers of a file, as the editor shows them. Each element
// of the file's PSI tree is offered to the line marker providers of the file's language (extension
// com.intellij.codeInsight.lineMarkerProvider, attribute language); a marker's icon is clicked as the editor does: its
// renderer's click action runs, or, with none, its popup shows and the item named by the next answer runs.
package com.intellij.host;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

public final class LineMarkers {
  private static final String EP = "com.intellij.codeInsight.lineMarkerProvider";

  /** Prints each marker: line:column, icon, tooltip, then the click action's text or the popup's items. */
  public static void print(PsiFile file) {
    for (LineMarkerInfo<?> marker : markers(file)) {
      GutterIconRenderer renderer = marker.createGutterRenderer();
      AnAction click = renderer.getClickAction();
      List<String> items = new ArrayList<>();
      for (AnAction item : click != null ? new AnAction[]{click} : popup(renderer)) items.add(item.getTemplatePresentation().getText());
      System.out.println("  " + at(file, marker) + " " + marker.getIcon() + " '" + marker.getLineMarkerTooltip() + "' " +
                         (click != null ? "click: " : "popup: ") + String.join(" | ", items));
    }
  }

  /** Clicks the icon of the marker on the line (from 1): its click action, else the item of its popup the next answer names. */
  public static void click(PsiFile file, int line) {
    for (LineMarkerInfo<?> marker : markers(file)) {
      if (!at(file, marker).startsWith(line + ":")) continue;
      GutterIconRenderer renderer = marker.createGutterRenderer();
      AnAction action = renderer.getClickAction();
      if (action == null) {
        String answer = Answers.next();
        for (AnAction item : popup(renderer)) {
          if (item.getTemplatePresentation().getText().equals(answer)) action = item;
        }
        if (action == null) throw new IllegalArgumentException("no popup item '" + answer + "' on line " + line);
      }
      DataContext context = dataId -> dataId.equals(CommonDataKeys.PROJECT.getName()) ? file.getProject() : null;
      action.actionPerformed(AnActionEvent.createFromAnAction(action, null, "EditorGutter", context));
      HostMain.settle();
      return;
    }
    throw new IllegalArgumentException("no marker on line " + line);
  }

  private static AnAction[] popup(GutterIconRenderer renderer) {
    ActionGroup group = renderer.getPopupMenuActions();
    return group == null ? AnAction.EMPTY_ARRAY : group.getChildren(null);
  }

  /** The markers of the file, in the order of its elements (depth first). */
  private static List<LineMarkerInfo<?>> markers(PsiFile file) {
    String language = ((LanguageFileType)file.getFileType()).getLanguage().getID();
    List<PluginDescriptor.Extension> extensions = PluginDescriptor.getInstance().getExtensions(EP);
    List<LineMarkerProvider> providers = new ArrayList<>();
    List<LineMarkerProvider> all = ExtensionPointName.<LineMarkerProvider>create(EP).getExtensionList();
    for (int i = 0; i < extensions.size(); i++) {
      if (language.equals(extensions.get(i).attributes.get("language"))) providers.add(all.get(i));
    }
    List<LineMarkerInfo<?>> result = new ArrayList<>();
    collect(file, providers, result);
    return result;
  }

  private static void collect(PsiElement element, List<LineMarkerProvider> providers, List<LineMarkerInfo<?>> result) {
    for (LineMarkerProvider provider : providers) {
      LineMarkerInfo<?> marker = provider.getLineMarkerInfo(element);
      if (marker != null) result.add(marker);
    }
    for (PsiElement child : element.getChildren()) collect(child, providers, result);
  }

  /** line:column of the marker, from 1. */
  private static String at(PsiFile file, LineMarkerInfo<?> marker) {
    String text = file.getText();
    int offset = marker.getRange().getStartOffset();
    long line = text.substring(0, offset).chars().filter(c -> c == '\n').count() + 1;
    return line + ":" + (offset - text.lastIndexOf('\n', offset - 1));
  }
}
