// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.lang.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lexer.Lexer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's builder: the lexer's tokens less white space and comments, and the markers in the order they were made
 * and done; the tree is built from them.
 */
public final class PsiBuilderImpl implements PsiBuilder {
  private final ParserDefinition myDefinition;
  private final CharSequence myText;
  private final List<int[]> myTokens = new ArrayList<>(); // start, end
  private final List<IElementType> myTypes = new ArrayList<>();
  private final List<Event> myEvents = new ArrayList<>();
  private int myCurrent;

  public PsiBuilderImpl(ParserDefinition definition, Lexer lexer, CharSequence text) {
    myDefinition = definition;
    myText = text;
    // White space and comment tokens are dropped here, so the built tree has no leaves for them;
    // the IDE's builder keeps them in the tree.
    for (lexer.start(text); lexer.getTokenType() != null; lexer.advance()) {
      IElementType type = lexer.getTokenType();
      if (definition.getWhitespaceTokens().contains(type) || definition.getCommentTokens().contains(type)) continue;
      myTokens.add(new int[]{lexer.getTokenStart(), lexer.getTokenEnd()});
      myTypes.add(type);
    }
  }

  /** The index of the current token. */
  public int rawTokenIndex() {
    // Counts only the kept tokens, unlike the IDE, whose raw index also counts white space and
    // comments.
    return myCurrent;
  }

  @Override
  public IElementType getTokenType() {
    return eof() ? null : myTypes.get(myCurrent);
  }

  @Override
  public String getTokenText() {
    return eof() ? null : myText.subSequence(myTokens.get(myCurrent)[0], myTokens.get(myCurrent)[1]).toString();
  }

  @Override
  public void advanceLexer() {
    if (!eof()) myCurrent++;
  }

  @Override
  public boolean eof() {
    return myCurrent >= myTokens.size();
  }

  @Override
  public int getCurrentOffset() {
    return eof() ? myText.length() : myTokens.get(myCurrent)[0];
  }

  @Override
  public Marker mark() {
    Start start = new Start(myCurrent);
    myEvents.add(start);
    return start;
  }

  @Override
  public void error(String message) {
    mark().error(message);
  }

  private class Event {
    final int token;

    Event(int token) {
      this.token = token;
    }
  }

  private final class Start extends Event implements Marker {
    private Done myDone;

    Start(int token) {
      super(token);
    }

    @Override
    public void done(IElementType type) {
      myDone = new Done(myCurrent, type, null);
      myEvents.add(myDone);
    }

    @Override
    public void drop() {
      myEvents.remove(this);
    }

    @Override
    public void rollbackTo() {
      int index = myEvents.indexOf(this);
      myEvents.subList(index, myEvents.size()).clear();
      myCurrent = token;
    }

    @Override
    public void error(String message) {
      myDone = new Done(myCurrent, TokenType.ERROR_ELEMENT, message);
      myEvents.add(myDone);
    }
  }

  private final class Done extends Event {
    final IElementType type;
    final String message;

    Done(int token, IElementType type, String message) {
      super(token);
      this.type = type;
      this.message = message;
    }
  }

  @Override
  public ASTNode getTreeBuilt() {
    List<Node> stack = new ArrayList<>();
    Node root = null;
    int leaf = 0;
    for (Event event : myEvents) {
      if (event instanceof Start start) {
        if (start.myDone == null) continue;
        leaf = leaves(stack, leaf, event.token);
        Node node = new Node(start.myDone.type, start.myDone.message, stack.isEmpty() ? null : stack.get(stack.size() - 1));
        node.myComposite = true;
        node.myStart = event.token < myTokens.size() ? myTokens.get(event.token)[0] : myText.length();
        stack.add(node);
      }
      else {
        leaf = leaves(stack, leaf, event.token);
        Node node = stack.remove(stack.size() - 1);
        node.myEnd = node.myChildren.isEmpty() ? node.myStart : ((Node)node.myChildren.get(node.myChildren.size() - 1)).myEnd;
        if (stack.isEmpty()) root = node;
      }
    }
    return root;
  }

  private int leaves(List<Node> stack, int from, int to) {
    for (int i = from; i < to; i++) {
      Node leaf = new Node(myTypes.get(i), null, stack.get(stack.size() - 1));
      leaf.myStart = myTokens.get(i)[0];
      leaf.myEnd = myTokens.get(i)[1];
    }
    return Math.max(from, to);
  }

  private final class Node implements ASTNode {
    private final IElementType myType;
    private final String myMessage;
    private final Node myParent;
    private final List<ASTNode> myChildren = new ArrayList<>();
    private int myStart;
    private int myEnd;
    private PsiElement myPsi;
    private boolean myComposite;

    Node(IElementType type, String message, Node parent) {
      myType = type;
      myMessage = message;
      myParent = parent;
      if (parent != null) parent.myChildren.add(this);
    }

    @Override
    public IElementType getElementType() {
      return myType;
    }

    @Override
    public int getStartOffset() {
      return myStart;
    }

    @Override
    public int getTextLength() {
      return myEnd - myStart;
    }

    @Override
    public String getText() {
      return myText.subSequence(myStart, myEnd).toString();
    }

    @Override
    public ASTNode getTreeParent() {
      return myParent;
    }

    @Override
    public List<ASTNode> getChildren() {
      return myChildren;
    }

    @Override
    public PsiElement getPsi() {
      // Only inner composite nodes get a PSI element, made by the parser definition; leaves, error
      // elements and the root give null here, whereas in the IDE every node has one and the root's
      // is the file.
      if (myPsi == null && myParent != null && myComposite && myType != TokenType.ERROR_ELEMENT) {
        myPsi = myDefinition.createElement(this);
      }
      return myPsi;
    }

    @Override
    public String getErrorMessage() {
      return myMessage;
    }
  }
}
