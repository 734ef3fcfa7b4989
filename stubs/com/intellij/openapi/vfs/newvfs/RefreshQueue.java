// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the dirty files of a NewVirtualFileSystem again (NewVirtualFile), then tells the file system's listeners what
 * came and went (VFS_CHANGES) and runs the finishing code, on the event thread. An asynchronous refresh runs there
 * later, once what the caller does now is done.
 */
public class RefreshQueue {
  private static final RefreshQueue ourInstance = new RefreshQueue();

  public static RefreshQueue getInstance() {
    return ourInstance;
  }

  public void refresh(boolean async, boolean recursive, Runnable finishRunnable, VirtualFile... files) {
    Runnable session = () -> {
      List<VFileEvent> events = new ArrayList<>();
      for (VirtualFile file : files) {
        if (file instanceof NewVirtualFile newFile) newFile.refresh(recursive, events);
      }
      ApplicationManager.getApplication().invokeAndWait(() -> {
        if (!events.isEmpty()) ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES).after(events);
        if (finishRunnable != null) finishRunnable.run();
      });
    };
    if (async) ApplicationManager.getApplication().invokeLater(session);
    else session.run();
  }
}
