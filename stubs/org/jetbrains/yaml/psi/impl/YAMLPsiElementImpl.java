// Stand-in of the host IDE's API (not the IDE itself).
// The YAML PSI: a plain tree with offsets (YAMLFileImpl builds it from SnakeYAML's nodes).
package org.jetbrains.yaml.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.yaml.YAMLElementTypes;
import org.jetbrains.yaml.YAMLTokenTypes;
import org.jetbrains.yaml.psi.YAMLDocument;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLMapping;
import org.jetbrains.yaml.psi.YAMLPsiElement;
import org.jetbrains.yaml.psi.YAMLQuotedText;
import org.jetbrains.yaml.psi.YAMLScalar;
import org.jetbrains.yaml.psi.YAMLSequence;
import org.jetbrains.yaml.psi.YAMLSequenceItem;
import org.jetbrains.yaml.psi.YAMLValue;

public class YAMLPsiElementImpl implements YAMLPsiElement {
  private final IElementType myType;
  final int myStart;
  final int myEnd;
  YAMLPsiElementImpl myParent;
  final List<YAMLPsiElementImpl> myChildren = new ArrayList<>();

  YAMLPsiElementImpl(IElementType type, int start, int end) {
    myType = type;
    myStart = start;
    myEnd = end;
  }

  YAMLPsiElementImpl add(YAMLPsiElementImpl child) {
    if (child != null) {
      child.myParent = this;
      myChildren.add(child);
    }
    return this;
  }

  <T> List<T> children(Class<T> type) {
    List<T> result = new ArrayList<>();
    for (YAMLPsiElementImpl child : myChildren) {
      if (type.isInstance(child)) result.add(type.cast(child));
    }
    return result;
  }

  YAMLFileImpl file() {
    return myParent.file();
  }

  @Override
  public PsiElement getParent() {
    return myParent;
  }

  @Override
  public PsiElement[] getChildren() {
    return myChildren.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public String getText() {
    return file().myText.substring(myStart, myEnd);
  }

  /**
   * The IDE returns the same ASTNode for an element on every call, but this stub builds a new node
   * view each time, so two calls on one element give nodes that are not the same object.
   */
  @Override
  public ASTNode getNode() {
    YAMLPsiElementImpl psi = this;
    return new ASTNode() {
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
        return psi.getText();
      }

      @Override
      public ASTNode getTreeParent() {
        return myParent == null ? null : myParent.getNode();
      }

      @Override
      public List<ASTNode> getChildren() {
        List<ASTNode> nodes = new ArrayList<>();
        for (YAMLPsiElementImpl child : myChildren) nodes.add(child.getNode());
        return nodes;
      }

      @Override
      public PsiElement getPsi() {
        return psi;
      }

      @Override
      public String getErrorMessage() {
        return psi instanceof Error error ? error.myMessage : null;
      }
    };
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  static class Document extends YAMLPsiElementImpl implements YAMLDocument {
    Document(int start, int end) {
      super(YAMLElementTypes.DOCUMENT, start, end);
    }

    @Override
    public YAMLValue getTopLevelValue() {
      List<YAMLValue> values = children(YAMLValue.class);
      return values.isEmpty() ? null : values.get(0);
    }
  }

  static class Mapping extends YAMLPsiElementImpl implements YAMLMapping {
    Mapping(int start, int end) {
      super(YAMLElementTypes.MAPPING, start, end);
    }

    @Override
    public Collection<YAMLKeyValue> getKeyValues() {
      return children(YAMLKeyValue.class);
    }

    @Override
    public YAMLKeyValue getKeyValueByKey(String keyText) {
      for (YAMLKeyValue keyValue : getKeyValues()) {
        if (keyText.equals(keyValue.getKeyText())) return keyValue;
      }
      return null;
    }
  }

  static class KeyValue extends YAMLPsiElementImpl implements YAMLKeyValue {
    private final String myKeyText;

    KeyValue(int start, int end, String keyText) {
      super(YAMLElementTypes.KEY_VALUE_PAIR, start, end);
      myKeyText = keyText;
    }

    @Override
    public PsiElement getKey() {
      for (YAMLPsiElementImpl child : myChildren) {
        if (child.getNode().getElementType() == YAMLTokenTypes.SCALAR_KEY) return child;
      }
      return null;
    }

    @Override
    public String getKeyText() {
      return myKeyText;
    }

    @Override
    public YAMLValue getValue() {
      List<YAMLValue> values = children(YAMLValue.class);
      return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public String toString() {
      return "KeyValue(" + myKeyText + ")";
    }
  }

  static class Sequence extends YAMLPsiElementImpl implements YAMLSequence {
    Sequence(int start, int end) {
      super(YAMLElementTypes.SEQUENCE, start, end);
    }

    @Override
    public List<YAMLSequenceItem> getItems() {
      return children(YAMLSequenceItem.class);
    }
  }

  static class SequenceItem extends YAMLPsiElementImpl implements YAMLSequenceItem {
    SequenceItem(int start, int end) {
      super(YAMLElementTypes.SEQUENCE_ITEM, start, end);
    }

    @Override
    public YAMLValue getValue() {
      List<YAMLValue> values = children(YAMLValue.class);
      return values.isEmpty() ? null : values.get(0);
    }
  }

  static class Scalar extends YAMLPsiElementImpl implements YAMLScalar {
    private final String myValue;

    Scalar(IElementType type, int start, int end, String value) {
      super(type, start, end);
      myValue = value;
    }

    @Override
    public String getTextValue() {
      return myValue;
    }
  }

  static class QuotedText extends Scalar implements YAMLQuotedText {
    QuotedText(int start, int end, String value) {
      super(YAMLElementTypes.SCALAR_QUOTED_STRING, start, end, value);
    }

    @Override
    public boolean isSingleQuote() {
      return getText().startsWith("'");
    }
  }

  /**
   * The IDE's error elements implement PsiErrorElement with getErrorDescription, but this one
   * implements neither, always has zero length, and its message can only be read through its
   * node's getErrorMessage.
   */
  static class Error extends YAMLPsiElementImpl {
    private final String myMessage;

    Error(int offset, String message) {
      super(TokenType.ERROR_ELEMENT, offset, offset);
      myMessage = message;
    }
  }
}
