// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.lexer;

public abstract class LexerBase extends Lexer {
}
