package com.intellij.docker;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.util.SimpleModificationTracker;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts changes of YAML (compose) files; the Docker view is reset when the count moved since the
 * last look.
 */
@Service
public final class YamlFilesModificationManager {
  private final SimpleModificationTracker myTracker = new SimpleModificationTracker();
  private final AtomicLong myLastSeen = new AtomicLong(-1);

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
