package com.intellij.docker;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

/**
 * Counts changes of YAML (compose) files; the Docker view is reset when the count moved since the
 * last look.
 */
@Service
public final class YamlFilesModificationManager {
  private final SimpleModificationTracker myTracker = new SimpleModificationTracker();
  private final AtomicLong myLastSeen = new AtomicLong(-1);

  public YamlFilesModificationManager() {
    ApplicationManager.getApplication().getMessageBus().connect().subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        if (events.stream().anyMatch(event -> event.getPath().endsWith(".yml") || event.getPath().endsWith(".yaml"))) {
          myTracker.incModificationCount();
        }
      }
    });
  }

  public static YamlFilesModificationManager getInstance() {
    return ApplicationManager.getApplication().getService(YamlFilesModificationManager.class);
  }

  /**
   * True when the count differs from the one seen by the previous call.
   */
  public boolean compareAndUpdateModificationCounter() {
    long current = myTracker.getModificationCount();
    return myLastSeen.getAndSet(current) != current;
  }
}
