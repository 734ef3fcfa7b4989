// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.lang.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The runtime a generated parser calls: sections (a marker with how it ends: a node, nothing, or back to where it
 * began), lookahead, the tokens expected where parsing got furthest for the error message, and recovery, which skips
 * tokens while its condition holds and makes them an error element.
 */
public class GeneratedParserUtilBase {
  /**
   * Only _AND_ and _NOT_ change what the sections below do; _COLLAPSE_, _LEFT_, _LEFT_INNER_ and
   * _UPPER_ are accepted but ignored, while the IDE's runtime uses them to reshape the tree.
   */
  public static final int _NONE_ = 0x0;
  public static final int _COLLAPSE_ = 0x1;
  public static final int _LEFT_ = 0x2;
  public static final int _LEFT_INNER_ = 0x4;
  public static final int _AND_ = 0x8;
  public static final int _NOT_ = 0x10;
  public static final int _UPPER_ = 0x20;

  public interface Parser {
    boolean parse(PsiBuilder builder, int level);
  }

  public static final Parser TRUE_CONDITION = (builder, level) -> true;

  private static final class Frame {
    final int modifiers;
    final String name;
    final int position;

    Frame(int modifiers, String name, int position) {
      this.modifiers = modifiers;
      this.name = name;
      this.position = position;
    }
  }

  private static final class State {
    final Deque<Frame> frames = new ArrayDeque<>();
    int furthest = -1;
    int predicates; // inside lookaheads nothing is expected
    final Set<String> expected = new LinkedHashSet<>();
  }

  private static final Map<PsiBuilder, State> ourStates = new WeakHashMap<>();

  private static synchronized State state(PsiBuilder builder) {
    return ourStates.computeIfAbsent(builder, b -> new State());
  }

  /**
   * Returns the same builder and ignores the root, parser and extends sets; the IDE's version
   * returns a wrapping builder that carries the error state.
   */
  public static PsiBuilder adapt_builder_(IElementType root, PsiBuilder builder, PsiParser parser, TokenSet[] extendsSets) {
    state(builder);
    return builder;
  }

  public static int current_position_(PsiBuilder builder) {
    return ((PsiBuilderImpl)builder).rawTokenIndex();
  }

  public static boolean recursion_guard_(PsiBuilder builder, int level, String funcName) {
    if (level < 1000) return true;
    builder.error("Maximum recursion level (1000) reached in '" + funcName + "'");
    return false;
  }

  public static boolean empty_element_parsed_guard_(PsiBuilder builder, String funcName, int position) {
    if (position != current_position_(builder)) return true;
    builder.error("Empty element parsed in '" + funcName + "' at offset " + builder.getCurrentOffset());
    return false;
  }

  /** Remembers what was wanted where the parser got furthest. */
  private static void expected(PsiBuilder builder, String what) {
    State state = state(builder);
    if (state.predicates > 0) return;
    int position = current_position_(builder);
    if (position > state.furthest) {
      state.furthest = position;
      state.expected.clear();
    }
    if (position == state.furthest) state.expected.add(what);
  }

  public static boolean nextTokenIs(PsiBuilder builder, IElementType type) {
    return builder.getTokenType() == type;
  }

  public static boolean nextTokenIs(PsiBuilder builder, String frameName, IElementType... types) {
    for (IElementType type : types) {
      if (builder.getTokenType() == type) return true;
    }
    if (frameName != null) expected(builder, frameName);
    return false;
  }

  public static boolean consumeToken(PsiBuilder builder, IElementType type) {
    if (builder.getTokenType() == type) {
      builder.advanceLexer();
      return true;
    }
    expected(builder, type.toString());
    return false;
  }

  public static boolean consumeToken(PsiBuilder builder, String text) {
    if (text.equals(builder.getTokenText())) {
      builder.advanceLexer();
      return true;
    }
    expected(builder, "'" + text + "'");
    return false;
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder) {
    return builder.mark();
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers, String frameName) {
    State state = state(builder);
    state.frames.push(new Frame(modifiers, frameName, current_position_(builder)));
    if ((modifiers & (_NOT_ | _AND_)) != 0) state.predicates++;
    return builder.mark();
  }

  public static void exit_section_(PsiBuilder builder, PsiBuilder.Marker marker, IElementType type, boolean result) {
    close(marker, type, result);
  }

  public static void exit_section_(PsiBuilder builder, int level, PsiBuilder.Marker marker, IElementType type, boolean result,
                                   boolean pinned, Parser eatMore) {
    State state = state(builder);
    Frame frame = state.frames.pop();
    if ((frame.modifiers & (_NOT_ | _AND_)) != 0) {
      state.predicates--;
      marker.rollbackTo();
      return;
    }
    // A pinned section that fails is kept here with no error of its own; the IDE's runtime also
    // reports what that section expected.
    boolean kept = result || pinned;
    if (!kept) {
      marker.rollbackTo();
      if (frame.name != null) expected(builder, frame.name);
    }
    if (eatMore != null && !builder.eof() && eatMore.parse(builder, level)) {
      String message = errorMessage(builder);
      PsiBuilder.Marker error = builder.mark();
      do builder.advanceLexer();
      while (!builder.eof() && eatMore.parse(builder, level));
      error.error(message);
    }
    if (kept) close(marker, type, true);
  }

  private static void close(PsiBuilder.Marker marker, IElementType type, boolean result) {
    if (!result) marker.rollbackTo();
    else if (type != null) marker.done(type);
    else marker.drop();
  }

  /** "A, B or C expected, got 'x'" for what was wanted here; "unexpected 'x'" when nothing was. */
  private static String errorMessage(PsiBuilder builder) {
    State state = state(builder);
    String got = "'" + builder.getTokenText() + "'";
    if (state.furthest != current_position_(builder) || state.expected.isEmpty()) return "unexpected " + got;
    String[] wanted = state.expected.toArray(new String[0]);
    String list = wanted.length == 1 ? wanted[0]
                                     : String.join(", ", java.util.Arrays.copyOf(wanted, wanted.length - 1)) + " or " + wanted[wanted.length - 1];
    return list + " expected, got " + got;
  }
}
