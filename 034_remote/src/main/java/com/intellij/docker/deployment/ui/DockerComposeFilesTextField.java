package com.intellij.docker.deployment.ui;

import com.intellij.openapi.project.Project;
import com.intellij.ui.DocumentAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The compose files of a Docker Compose interpreter, separated by ';': one file, several files (the
 * first is the base one), or one folder (its docker-compose.yml and docker-compose.override.yml).
 */
public class DockerComposeFilesTextField extends JTextField {
  private static final String SEPARATOR = ";";

  private final List<ChangeListener> myListeners = new ArrayList<>();

  public DockerComposeFilesTextField(@Nullable Project project) {
    getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        for (ChangeListener listener : myListeners) {
          listener.stateChanged(new ChangeEvent(DockerComposeFilesTextField.this));
        }
      }
    });
  }

  /** Told of each edit of the list. */
  public void addChangeListener(@NotNull ChangeListener listener) {
    myListeners.add(listener);
  }

  /** The entries in order, blank ones left out. */
  public @NotNull List<String> getConfigurationFiles() {
    List<String> files = new ArrayList<>();
    for (String entry : getText().split(SEPARATOR)) {
      if (!entry.isBlank()) files.add(entry.trim());
    }
    return files;
  }

  public void initComposeFilePaths(@NotNull String path) {
    setText(path);
  }

  public void initComposeFilePaths(@NotNull List<String> paths) {
    setText(String.join(SEPARATOR, paths));
  }
}
