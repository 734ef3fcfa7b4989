// Stand-in of the host IDE's API (not the IDE itself).
// A YAML file parsed with SnakeYAML: its documents, mappings, pairs, sequences and scalars, with their offsets; a
// syntax error ends the file with an error element.
package org.jetbrains.yaml.psi.impl;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;

import java.io.StringReader;
import java.util.List;

import org.jetbrains.yaml.YAMLElementTypes;
import org.jetbrains.yaml.YAMLFileType;
import org.jetbrains.yaml.YAMLTokenTypes;
import org.jetbrains.yaml.psi.YAMLDocument;
import org.jetbrains.yaml.psi.YAMLFile;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;

/**
 * Unlike the IDE, which builds its PSI with its own lexer and parser and keeps every token, this
 * stub composes the text with SnakeYAML and keeps only documents, mappings, pairs, key tokens,
 * sequences, items, scalars and one error element, so whitespace, comments, colons, dashes and
 * quotes get no elements of their own.
 */
public class YAMLFileImpl extends YAMLPsiElementImpl implements YAMLFile {
  private final FileViewProvider myViewProvider;
  final String myText;

  public YAMLFileImpl(FileViewProvider viewProvider) {
    super(YAMLElementTypes.FILE, 0, viewProvider.getContents().length());
    myViewProvider = viewProvider;
    myText = viewProvider.getContents().toString();
    try {
      for (Node node : new Yaml(new LoaderOptions()).composeAll(new StringReader(myText))) {
        YAMLPsiElementImpl value = build(node);
        add(new Document(value.myStart, value.myEnd).add(value));
      }
    }
    catch (YAMLException e) {
      // The IDE's parser recovers and goes on after a syntax error, but here the first SnakeYAML
      // error ends the tree with one zero-length error element, and no document after it is built.
      Mark mark = e instanceof MarkedYAMLException marked ? marked.getProblemMark() : null;
      add(new Error(mark == null ? myText.length() : offset(mark), e instanceof MarkedYAMLException marked ? marked.getProblem() : e.getMessage()));
    }
  }

  private YAMLPsiElementImpl build(Node node) {
    int start = offset(node.getStartMark());
    if (node instanceof MappingNode mapping) {
      List<NodeTuple> tuples = mapping.getValue();
      YAMLPsiElementImpl result = new Mapping(start, tuples.isEmpty() ? offset(node.getEndMark()) : end(tuples.get(tuples.size() - 1)));
      for (NodeTuple tuple : tuples) {
        if (!(tuple.getKeyNode() instanceof ScalarNode key)) continue;
        YAMLPsiElementImpl value = isEmpty(tuple.getValueNode()) ? null : build(tuple.getValueNode());
        int keyStart = offset(key.getStartMark());
        result.add(new KeyValue(keyStart, end(tuple), key.getValue())
                     .add(new YAMLPsiElementImpl(YAMLTokenTypes.SCALAR_KEY, keyStart, offset(key.getEndMark())))
                     .add(value));
      }
      return result;
    }
    if (node instanceof SequenceNode sequence) {
      List<Node> items = sequence.getValue();
      YAMLPsiElementImpl result = new Sequence(start, items.isEmpty() ? offset(node.getEndMark()) : end(items.get(items.size() - 1)));
      for (Node item : items) {
        YAMLPsiElementImpl value = build(item);
        // a block item starts at its dash
        int itemStart = value.myStart;
        while (itemStart > 0 && myText.charAt(itemStart - 1) == ' ') itemStart--;
        if (itemStart > 0 && myText.charAt(itemStart - 1) == '-') itemStart--;
        else itemStart = value.myStart;
        result.add(new SequenceItem(itemStart, value.myEnd).add(value));
      }
      return result;
    }
    ScalarNode scalar = (ScalarNode)node;
    int end = offset(node.getEndMark());
    DumperOptions.ScalarStyle style = scalar.getScalarStyle();
    if (style == DumperOptions.ScalarStyle.DOUBLE_QUOTED || style == DumperOptions.ScalarStyle.SINGLE_QUOTED) {
      return new QuotedText(start, end, scalar.getValue());
    }
    return new Scalar(style == DumperOptions.ScalarStyle.PLAIN ? YAMLElementTypes.SCALAR_PLAIN_VALUE : YAMLElementTypes.SCALAR_TEXT_VALUE,
                      start, trimEnd(start, end), scalar.getValue());
  }

  /** A key with nothing after its colon. */
  private static boolean isEmpty(Node node) {
    return node instanceof ScalarNode scalar && scalar.getScalarStyle() == DumperOptions.ScalarStyle.PLAIN &&
           scalar.getValue().isEmpty() && node.getStartMark().getIndex() == node.getEndMark().getIndex();
  }

  private int end(NodeTuple tuple) {
    Node value = tuple.getValueNode();
    if (isEmpty(value)) {
      int colon = myText.indexOf(':', offset(tuple.getKeyNode().getEndMark()));
      return colon < 0 ? offset(tuple.getKeyNode().getEndMark()) : colon + 1;
    }
    return end(value);
  }

  private int end(Node node) {
    if (node instanceof MappingNode mapping && !mapping.getValue().isEmpty()) {
      return end(mapping.getValue().get(mapping.getValue().size() - 1));
    }
    if (node instanceof SequenceNode sequence && !sequence.getValue().isEmpty()) {
      return end(sequence.getValue().get(sequence.getValue().size() - 1));
    }
    int start = offset(node.getStartMark());
    int end = offset(node.getEndMark());
    return node instanceof ScalarNode ? trimEnd(start, end) : end;
  }

  /** Block scalars end after their line break; the element ends at its last character. */
  private int trimEnd(int start, int end) {
    while (end > start && Character.isWhitespace(myText.charAt(end - 1))) end--;
    return end;
  }

  /** SnakeYAML counts code points; the PSI counts chars. */
  private int offset(Mark mark) {
    return myText.offsetByCodePoints(0, Math.min(mark.getIndex(), myText.codePointCount(0, myText.length())));
  }

  @Override
  YAMLFileImpl file() {
    return this;
  }

  @Override
  public List<YAMLDocument> getDocuments() {
    return children(YAMLDocument.class);
  }

  @Override
  public FileType getFileType() {
    return YAMLFileType.YML;
  }

  @Override
  public FileViewProvider getViewProvider() {
    return myViewProvider;
  }

  /**
   * A PsiFile in the IDE has its containing directory as its parent, but this stub file has no
   * parent.
   */
  @Override
  public com.intellij.psi.PsiElement getParent() {
    return null;
  }
}
