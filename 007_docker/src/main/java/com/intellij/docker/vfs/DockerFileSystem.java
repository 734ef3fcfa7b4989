/*
 * Exposes the file tree of a running Docker container as a read-only virtual file system whose
 * paths have the form server:containerId:/path. Metadata comes from running `ls` inside the
 * container through the runtime: list() caches every child's attributes, and getEntry() runs `ls
 * -d` for a single path on a cache miss. File contents are fetched by downloading the path as a
 * tar archive and reading its first entry. Parsed entries live in a static map keyed by root path
 * and shared by all instances, and refresh() drops the current root's map so later lookups rerun
 * ls. Every write operation throws an IOException.
 */
package com.intellij.docker.vfs;

import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntimeUtil;
import com.intellij.docker.remote.run.runtime.TarCompressionUtil;
import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileAttributes;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.HiddenFileSystem;
import com.intellij.openapi.vfs.NonPhysicalFileSystem;
import com.intellij.openapi.vfs.VFileProperty;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.openapi.vfs.newvfs.NewVirtualFileSystem;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.intellij.openapi.vfs.newvfs.VfsImplUtil;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ArrayUtilRt;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerFileSystem extends NewVirtualFileSystem implements HiddenFileSystem, NonPhysicalFileSystem {

  private static final String PROTOCOL = "docker";

  /**
   * Matches one line of `ls -lgoQ` output: a type char ('-', 'd' or 'l'), nine permission chars and
   * the marker of an SELinux context ('.') or an ACL ('+') when there is one, a link count, the size
   * (group 2), the ISO time with nanoseconds and offset (group 3), then the quoted name and any
   * symlink target (group 4). Other entry types do not match and are skipped.
   */
  private static final Pattern LS_ENTRY_PATTERN = Pattern.compile("^([-dl])(?:.{9})[.+]?(?: +)(?:\\d+)(?: +)(\\d+) " +
                                                                  "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{9}[+\\-]\\d{2}:\\d{2}) (.+)$");
  /**
   * Separates a symlink's quoted name from its quoted target in `ls -Q` output.
   */
  private static final String SYMLINK_DELIMITER = "\" -> \"";

  private static final Logger LOG = Logger.getInstance(DockerFileSystem.class);

  /**
   * Maps a root path (the part up to and including the first '/') to cached entries keyed by the
   * path inside the container. An empty Ref records that a lookup found nothing, so misses are not
   * retried until refresh() removes the root's map.
   */
  private static final Map<String, Map<String, Ref<Entry>>> ourEntries = new ConcurrentHashMap<>();

  private final DockerApplicationRuntime myRuntime;

  public DockerFileSystem(@NotNull DockerApplicationRuntime runtime) {
    myRuntime = runtime;
  }

  @Override
  public @Nullable VirtualFile findFileByPathIfCached(@NotNull String path) {
    return VfsImplUtil.findFileByPathIfCached(this, path);
  }

  @Override
  protected @NotNull String extractRootPath(@NotNull String path) {
    return splitPath(path, index -> path.substring(0, index + 1));
  }

  /**
   * Splits a VFS path at its first '/', which separates the root from the container path. For
   * example, "srv:c1:/etc/hosts" splits at index 7, giving root "srv:c1:/" and container path
   * "/etc/hosts". A path with no '/' is rejected with IllegalArgumentException.
   */
  private static @NotNull String splitPath(@NotNull String path, @NotNull Function<Integer, String> splitter) {
    int index = path.indexOf('/');
    if (index < 0) {
      throw new IllegalArgumentException("Path passed to DockerFileSystem is invalid: " + path);
    }
    else {
      return splitter.apply(index);
    }
  }

  @Override
  public int getRank() {
    return 1;
  }

  @Override
  public @NotNull VirtualFile copyFile(Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile newParent, @NotNull String copyName)
    throws IOException {
    throw createModificationNotSupportedError(file);
  }

  private static @NotNull IOException createModificationNotSupportedError(@NotNull VirtualFile file) {
    return new IOException(DockerBundle.getText("DockerFileSystem.error.modification.not.supported", file.getUrl()));
  }

  @Override
  public byte @NotNull [] contentsToByteArray(@NotNull VirtualFile file) throws IOException {
    // Only a regular file of a deployed container can be read. Directories, symlinks and a runtime
    // that is not deployed fail at once, with the same IOException used for the other read
    // failures.
    if (myRuntime.getStatus() != DeploymentStatus.DEPLOYED || file.isDirectory() || file.is(VFileProperty.SYMLINK)) {
      throw createGettingContentsError(file);
    }
    try {
      Ref<byte[]> contents = Ref.create();
      // The callback receives a downloaded local tar file. Only its first entry is read, and only
      // if its name equals the file's name and it is a regular file.
      RemoteDockerRuntimeUtil.download(myRuntime.getAgentApplication(), myRuntime.getAgentTaskExecutor(),
                                       getPathInsideContainer(file), null, tarFile -> {
          try (TarArchiveInputStream tarInputStream = new TarArchiveInputStream(TarCompressionUtil.uncompressStream(
            new BufferedInputStream(new FileInputStream(tarFile))))) {
            TarArchiveEntry tarEntry = tarInputStream.getNextTarEntry();
            if (tarEntry != null && tarEntry.getName().equals(file.getName()) && tarEntry.isFile()) {
              contents.set(FileUtil.loadBytes(tarInputStream));
            }
          }
        });
      // An unset Ref means the archive was empty or its first entry did not match, and this is
      // reported as a read error rather than as empty content.
      if (contents.isNull()) {
        throw createGettingContentsError(file);
      }
      return contents.get();
    }
    catch (ServerRuntimeException e) {
      throw createGettingContentsError(file, e);
    }
  }

  private static @NotNull IOException createGettingContentsError(@NotNull VirtualFile file) {
    return createGettingContentsError(file, null);
  }

  private static @NotNull IOException createGettingContentsError(@NotNull VirtualFile file, @Nullable Throwable cause) {
    return new IOException(DockerBundle.getText("DockerFileSystem.error.can.not.get.contents", file.getUrl()), cause);
  }

  @Override
  public @NotNull InputStream getInputStream(@NotNull VirtualFile file) throws IOException {
    throw new IOException("Not implemented yet");
  }

  @Override
  public @NotNull OutputStream getOutputStream(@NotNull VirtualFile file, Object requestor, long modStamp, long l) throws IOException {
    throw createModificationNotSupportedError(file);
  }

  @Override
  public long getLength(@NotNull VirtualFile file) {
    // An unknown or missing file reports length 0, as getTimeStamp reports 0, rather than failing.
    // Like exists() and isDirectory(), this may run ls inside the container on a cache miss.
    FileAttributes attributes = getAttributes(file);
    return attributes != null ? attributes.length : 0;
  }

  @Override
  public boolean exists(@NotNull VirtualFile file) {
    return getAttributes(file) != null;
  }

  @Override
  public String @NotNull [] list(@NotNull VirtualFile file) {
    // Uses `ls -A`, so the . and .. entries are excluded. Each parsed child is stored under its
    // full container path, so later attribute queries for the children are served from the cache.
    String path = getPathInsideContainer(file);
    String joinedEntries = execLs('A', path);
    // A failed command or a runtime that is not deployed yields no children rather than an error.
    if (joinedEntries == null) {
      return ArrayUtilRt.EMPTY_STRING_ARRAY;
    }
    // Avoids a doubled slash when joining names: "/" plus "bin" gives "/bin", and "/etc" plus
    // "hosts" gives "/etc/hosts".
    String pathWithSlash = "/".equals(path) ? path : path + '/';
    Map<String, Ref<Entry>> entries = getRootEntries(file);
    List<String> names = new ArrayList<>();
    // Lines the pattern rejects, such as the leading total line or device, pipe and socket
    // entries, are skipped and do not appear in the result.
    for (String entry : StringUtil.splitByLinesDontTrim(joinedEntries)) {
      Pair<String, Entry> parsedEntry = parseLsEntry(entry);
      if (parsedEntry != null) {
        names.add(parsedEntry.first);
        entries.put(pathWithSlash + parsedEntry.first, Ref.create(parsedEntry.second));
      }
    }
    return ArrayUtilRt.toStringArray(names);
  }

  /**
   * Runs ls with the given flag, 'A' to list a directory's contents or 'd' to describe the path
   * itself. It adds long format without owner and group, quoted C-escaped names, an ISO timestamp
   * with nanoseconds and offset, and one entry per line. Returns the output as UTF-8, or null when
   * the runtime is not deployed, no future or output came back, or the exec threw; failures are
   * only logged.
   */
  private @Nullable String execLs(char flag, @NotNull String pathInsideContainer) {
    if (myRuntime.getStatus() == DeploymentStatus.DEPLOYED) {
      try {
        CompletableFuture<byte[]> outputFuture = myRuntime.captureExecOutput(new String[]{
          "ls", "-" + flag + "lgoQ", "--time-style=+%Y-%m-%dT%H:%M:%S.%N%:z", "--tabsize=0", "--width=1", pathInsideContainer
        }, false);
        if (outputFuture != null) {
          // Blocks the caller until the command in the container has finished.
          byte[] output = outputFuture.get();
          if (output != null) {
            return new String(output, StandardCharsets.UTF_8);
          }
        }
      }
      catch (Exception e) {
        LOG.warn(e);
      }
    }
    return null;
  }

  /**
   * Returns null when the line does not match, the size overflows a long, or the timestamp cannot
   * be parsed; callers then skip the line or treat the path as absent.
   */
  private static @Nullable Pair<String, Entry> parseLsEntry(@NotNull String entry) {
    Matcher matcher = LS_ENTRY_PATTERN.matcher(entry);
    if (!matcher.find()) {
      return null;
    }
    // long format: TYPE AND PERMISSIONS, LINK COUNT, SIZE IN BYTES, DATE-TIME, QUOTED NAME (AND SYMLINK TARGET)
    String flags = matcher.group(1);
    char flag = flags.charAt(0);
    boolean isDirectory = flag == 'd';
    boolean isSymlink = flag == 'l';
    String nameAndTarget = matcher.group(4);
    String name = nameAndTarget;
    String target = null;
    if (isSymlink) {
      // For `"a" -> "b"` the delimiter starts at index 2, so the name is `"a"` (indices 0 to 2)
      // and the target starts at index 2+6-1=7, giving `"b"`; both keep their quotes until they
      // are unquoted.
      int delimiterIndex = nameAndTarget.indexOf(SYMLINK_DELIMITER);
      // When the delimiter is absent, the whole text is taken as the name and the target stays
      // null.
      if (delimiterIndex > 0) {
        name = nameAndTarget.substring(0, delimiterIndex + 1);
        target = nameAndTarget.substring(delimiterIndex + SYMLINK_DELIMITER.length() - 1);
        target = unquote(target);
      }
    }
    // Strips the surrounding quotes and undoes the backslash escapes that -Q adds.
    name = unquote(name);
    long length;
    try {
      // The digit group can exceed the range of a long, and such a line is dropped instead of
      // throwing.
      length = Long.parseLong(matcher.group(2));
    }
    catch (NumberFormatException e) {
      return null;
    }
    long lastModified;
    try {
      // The offset in the timestamp makes the conversion to epoch milliseconds independent of the
      // container's time zone.
      lastModified = OffsetDateTime.parse(matcher.group(3)).toInstant().toEpochMilli();
    }
    catch (DateTimeParseException e) {
      return null;
    }
    // The directory and symlink flags come from the type char, and the remaining boolean flags are
    // all passed as false.
    return Pair.create(name, new Entry(new FileAttributes(isDirectory, false, isSymlink, false, length, lastModified, false), target));
  }

  private static @NotNull String unquote(@NotNull String quoted) {
    return StringUtil.unescapeStringCharacters(StringUtil.unquoteString(quoted, '"'));
  }

  private @NotNull Map<String, Ref<Entry>> getRootEntries(@NotNull VirtualFile file) {
    // Keyed by the root part of the file's path. refresh() clears the key from getRootPath(), so
    // both must produce the same string for a refresh to drop this cache.
    return ourEntries.computeIfAbsent(extractRootPath(file), rootPath -> new ConcurrentHashMap<>());
  }

  private @NotNull String extractRootPath(@NotNull VirtualFile file) {
    return extractRootPath(file.getPath());
  }

  @Override
  public boolean isDirectory(@NotNull VirtualFile file) {
    FileAttributes attributes = getAttributes(file);
    return attributes != null && attributes.isDirectory();
  }

  @Override
  public long getTimeStamp(@NotNull VirtualFile file) {
    FileAttributes attributes = getAttributes(file);
    return attributes != null ? attributes.lastModified : 0;
  }

  @Override
  public void setTimeStamp(@NotNull VirtualFile file, long timeStamp) throws IOException {
    throw createModificationNotSupportedError(file);
  }

  @Override
  public boolean isWritable(@NotNull VirtualFile file) {
    return false;
  }

  @Override
  public void setWritable(@NotNull VirtualFile file, boolean writableFlag) throws IOException {
    throw createModificationNotSupportedError(file);
  }

  @Override
  public @NotNull VirtualFile createChildDirectory(Object requestor, @NotNull VirtualFile parent, @NotNull String dir) throws IOException {
    throw createModificationNotSupportedError(parent);
  }

  @Override
  public @NotNull VirtualFile createChildFile(Object requestor, @NotNull VirtualFile parent, @NotNull String file) throws IOException {
    throw createModificationNotSupportedError(parent);
  }

  @Override
  public @NotNull String getProtocol() {
    return PROTOCOL;
  }

  @Override
  public @Nullable VirtualFile findFileByPath(@NotNull String path) {
    return VfsImplUtil.findFileByPath(this, path);
  }

  @Override
  public @NotNull String extractPresentableUrl(@NotNull String path) {
    return path;
  }

  @Override
  public void refresh(boolean asynchronous) {
    refresh(asynchronous, null);
  }

  @Override
  public void refresh(boolean asynchronous, @Nullable Runnable finishRunnable) {
    // Dropping this root's cached entries makes the next attribute and listing queries rerun ls
    // during the recursive refresh that follows.
    ourEntries.remove(getRootPath());

    VirtualFile[] roots = ManagingFS.getInstance().getRoots(this);
    // When no roots are registered for this file system, only the cache is cleared.
    if (roots.length > 0) {
      RefreshQueue.getInstance().refresh(asynchronous, true, finishRunnable, roots);
      VfsUtil.markDirty(true, false, roots);
    }
  }

  @NotNull
  private String getRootPath() {
    // Builds the root as sanitized server name, container id and ":/", for example "srv:c1:/". A
    // runtime without a server fails here with NullPointerException.
    return FileUtil.sanitizeFileName(Objects.requireNonNull(myRuntime.getServer()).getName(), false) + ":" +
           myRuntime.getContainerId() + ":/";
  }

  @Override
  public @Nullable VirtualFile refreshAndFindFileByPath(@NotNull String path) {
    return VfsImplUtil.refreshAndFindFileByPath(this, path);
  }

  @Override
  public void deleteFile(Object requestor, @NotNull VirtualFile file) throws IOException {
    throw createModificationNotSupportedError(file);
  }

  @Override
  public void moveFile(Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile newParent) throws IOException {
    throw createModificationNotSupportedError(file);
  }

  @Override
  public void renameFile(Object requestor, @NotNull VirtualFile file, @NotNull String newName) throws IOException {
    throw createModificationNotSupportedError(file);
  }

  @Override
  public @Nullable FileAttributes getAttributes(@NotNull VirtualFile file) {
    Entry entry = getEntry(file);
    return entry != null ? entry.attributes : null;
  }

  private @Nullable Entry getEntry(@NotNull VirtualFile file) {
    // On a cache miss, runs `ls -d` on the path itself, so a directory describes itself rather
    // than its children. The result is cached even when it is absent or ls failed, so a path
    // missing once stays missing until refresh().
    Ref<Entry> entryRef = getRootEntries(file).computeIfAbsent(getPathInsideContainer(file), path -> {
      String entry = execLs('d', path);
      if (entry != null) {
        Pair<String, Entry> parsedEntry = parseLsEntry(entry);
        if (parsedEntry != null) {
          return Ref.create(parsedEntry.second);
        }
      }
      return Ref.create();
    });
    return entryRef.get();
  }

  @Override
  public boolean isSymLink(@NotNull VirtualFile file) {
    FileAttributes attributes = getAttributes(file);
    return attributes != null && attributes.isSymLink();
  }

  @Override
  public String resolveSymLink(@NotNull VirtualFile file) {
    Entry entry = getEntry(file);
    String target = entry != null ? entry.target : null;
    // A missing target, or one containing ':', is not resolved.
    if (target == null || target.contains(":")) {
      return null;
    }
    else if (target.startsWith("/")) {
      // An absolute target is re-rooted in the same container: "/usr/lib/x" becomes
      // "srv:c1:/usr/lib/x".
      return extractRootPath(file) + target.substring(1);
    }
    else {
      // A relative target starts from the link's parent directory. For link "/usr/bin/py" with
      // target "../lib/x", the parent is [usr, bin], and '..' drops bin, giving
      // "srv:c1:/usr/lib/x".
      List<String> pathComponents = StringUtil.split(getPathInsideContainer(file), "/");
      List<String> resolvedComponents;
      // A link at the top level has no parent components, so resolution starts from the root.
      if (pathComponents.size() < 2) {
        resolvedComponents = new ArrayList<>();
      }
      else {
        resolvedComponents = new ArrayList<>(pathComponents.subList(0, pathComponents.size() - 1));
      }
      for (String targetComponent : StringUtil.split(target, "/")) {
        if ("..".equals(targetComponent)) {
          // A '..' that would climb above the root makes the link unresolvable.
          if (resolvedComponents.isEmpty()) {
            return null;
          }
          else {
            resolvedComponents.remove(resolvedComponents.size() - 1);
          }
        }
        else if (!".".equals(targetComponent)) {
          resolvedComponents.add(targetComponent);
        }
      }

      return extractRootPath(file) + StringUtil.join(resolvedComponents, "/");
    }
  }

  public @Nullable VirtualFile getRoot() {
    // Looks up this runtime's container root and marks it dirty recursively, so the next refresh
    // revisits its whole subtree. Returns null when the root is not found.
    VirtualFile root = findFileByPath(getRootPath());
    if (root != null) {
      VfsUtil.markDirty(true, false, root);
    }
    return root;
  }

  public @NotNull String getPathInsideContainer(@NotNull VirtualFile file) {
    return getPathInsideContainer(file.getPath());
  }

  private static @NotNull String getPathInsideContainer(@NotNull String path) {
    return splitPath(path, path::substring);
  }

  public @NotNull String getSanitizedContainerName() {
    // Trims a leading '/' from the runtime's container name, then sanitizes it for use as a file
    // name. An unknown name gives an empty string.
    String containerName = myRuntime.getContainerName();
    return containerName == null
           ? ""
           : FileUtil.sanitizeFileName(StringUtil.trimStart(containerName, "/"), false);
  }

  /**
   * Holds one parsed ls result: its attributes plus the symlink target. The target is null for
   * non-links and for links whose text lacked the delimiter.
   */
  private static class Entry {
    public final @NotNull FileAttributes attributes;
    public final @Nullable String target;

    Entry(@NotNull FileAttributes attributes, @Nullable String target) {
      this.attributes = attributes;
      this.target = target;
    }
  }
}
