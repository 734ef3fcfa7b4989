// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui;

import com.intellij.host.Answers;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** A component with a "..." button beside it. */
public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel {
  private final Comp myComponent;
  private final JButton myBrowseButton = new JButton("...");

  public ComponentWithBrowseButton(Comp component, ActionListener browseActionListener) {
    super(new BorderLayout());
    myComponent = component;
    add(component, BorderLayout.CENTER);
    add(myBrowseButton, BorderLayout.EAST);
    if (browseActionListener != null) addActionListener(browseActionListener);
  }

  public final Comp getChildComponent() {
    return myComponent;
  }

  public void addActionListener(ActionListener listener) {
    myBrowseButton.addActionListener(listener);
  }

  /** Chooses a file (the next answer given to the host, or a file chooser on screen) and puts its path into the component. */
  public static class BrowseFolderActionListener<T extends JComponent> implements ActionListener {
    private final String myTitle;
    private final ComponentWithBrowseButton<T> myTextComponent;
    private final FileChooserDescriptor myFileChooserDescriptor;
    private final TextComponentAccessor<? super T> myAccessor;

    /**
     * Ignores description and project; the IDE shows the description in its own file chooser.
     */
    public BrowseFolderActionListener(String title, String description, ComponentWithBrowseButton<T> textField, Project project,
                                      FileChooserDescriptor fileChooserDescriptor, TextComponentAccessor<? super T> accessor) {
      myTitle = title;
      myTextComponent = textField;
      myFileChooserDescriptor = fileChooserDescriptor;
      myAccessor = accessor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      T component = myTextComponent.getChildComponent();
      String path = Answers.next();
      if (path == null && !Answers.given()) {
        // Uses Swing's JFileChooser where the IDE opens its own chooser, which the descriptor's
        // filters drive.
        JFileChooser chooser = new JFileChooser(myAccessor.getText(component));
        chooser.setDialogTitle(myTitle);
        chooser.setFileSelectionMode(myFileChooserDescriptor.isChooseFolders()
                                     ? (myFileChooserDescriptor.isChooseFiles() ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY)
                                     : JFileChooser.FILES_ONLY);
        if (chooser.showOpenDialog(myTextComponent) == JFileChooser.APPROVE_OPTION) path = chooser.getSelectedFile().getPath();
      }
      // A path the descriptor rejects is printed and dropped, where the IDE's chooser does not let
      // such a file be picked.
      if (path != null && !myFileChooserDescriptor.isFileSelectable(com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(path))) {
        System.out.println("[" + myTitle + "] cannot choose " + path);
        return;
      }
      if (path != null) myAccessor.setText(component, path);
    }
  }
}
