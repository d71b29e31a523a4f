/*
 * Turns javadoc comment trees and type mirrors into HTML fragments for REST documentation pages,
 * using the HtmlWriter helpers link, bold, code and span. The tag getters pull one kind of block
 * tag from an element's doc comment through DocEnv, and asText renders those lists to a string,
 * sending link-bearing parts through appendLink. Type rendering combines asText, asReference and
 * getParametrizedTypes: the shown name loses its package prefixes and becomes a link only when the
 * shared FileCatalog accepts the derived file name.
 */
package com.torrotro.gradle.documentation.restdoc.doclet;

import com.google.common.base.Strings;
import com.sun.source.doctree.DeprecatedTree;
import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.DocTree;
import com.sun.source.doctree.LinkTree;
import com.sun.source.doctree.LiteralTree;
import com.sun.source.doctree.ParamTree;
import com.sun.source.doctree.ReferenceTree;
import com.sun.source.doctree.ReturnTree;
import com.sun.source.doctree.SeeTree;
import com.sun.source.doctree.TextTree;
import com.sun.source.doctree.UnknownBlockTagTree;
import com.torrotro.commons.html.HtmlWriter;
import com.torrotro.gradle.plugins.restdoclet.doclet.DocEnv;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.lang.model.element.Element;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;

public class RestDocWriter extends HtmlWriter {

    /**
     * One catalog shared by every writer; both appendLink and renderType ask it whether a target
     * file name is known before linking.
     */
    private final FileCatalog fileCatalog = FileCatalog.SINGLETON;

    public RestDocWriter(PrintWriter writer) {
        super(writer);
    }

    /**
     * Renders the nodes in order into one string; block tags contribute only their description or
     * reference, never the tag name. An empty list yields an empty string.
     */
    protected String asText(List<? extends DocTree> docTreeList) {
        StringBuilder builder = new StringBuilder();
        if (!docTreeList.isEmpty()) {
            for (DocTree docTree : docTreeList) {
                if (docTree instanceof SeeTree) {
                    // A see tag holds a reference, a quoted text or an HTML link; a reference is linked
                    ((SeeTree) docTree).getReference().forEach(part -> {
                        if (part instanceof ReferenceTree) {
                            appendLink(builder, part);
                        } else {
                            // Quoted text and HTML parts of a see tag are appended through their
                            // toString.
                            builder.append(part);
                        }
                    });
                } else if (docTree instanceof ReferenceTree) {
                    // A bare reference prints its signature as plain text, without a link.
                    appendReferenceText(builder, docTree);
                } else if (docTree instanceof ParamTree) {
                    ((ParamTree) docTree).getDescription().stream().filter(Objects::nonNull).forEach(part -> checkAndAppendLink(part, builder));
                } else if (docTree instanceof LiteralTree) {
                    builder.append(code(((LiteralTree) docTree).getBody()));
                } else if (docTree instanceof DeprecatedTree) {
                    builder.append(span("(Deprecated)").cssClass("deprecated"));
                } else if (docTree instanceof UnknownBlockTagTree) {
                    ((UnknownBlockTagTree) docTree).getContent().stream().filter(Objects::nonNull).forEach(part -> checkAndAppendLink(part, builder));
                } else if (docTree instanceof ReturnTree) {
                    ((ReturnTree) docTree).getDescription().stream().filter(Objects::nonNull).forEach(part -> checkAndAppendLink(part, builder));
                } else if (docTree instanceof LinkTree) {
                    // An inline link tag prints only its reference's text; no anchor is built on
                    // this path, unlike appendLink.
                    builder.append(((LinkTree) docTree).getReference());
                } else if (docTree instanceof TextTree) {
                    builder.append(((TextTree) docTree).getBody());
                } else {
                    // Other nodes are dropped while nothing has been written yet, so HTML or
                    // entities at the very start of a list do not appear.
                    if (builder.length() > 0) {
                        // HTML elements and entities are kept as written
                        builder.append(docTree);
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Decides by the node's source text: anything containing the inline link tag goes to
     * appendLink, which reads it as a reference or link tree; any other node is appended as its
     * toString.
     */
    protected void checkAndAppendLink(DocTree docTree, StringBuilder builder) {
        if (docTree.toString().contains("@link")) {
            appendLink(builder, docTree);
        } else {
            builder.append(docTree);
        }
    }

    /**
     * Puts the type arguments after the full type text, so java.util.Map<K,V> gives
     * "java.util.Map<K,V> of K, V"; a type without arguments is returned as its toString alone.
     */
    protected String asText(TypeMirror typeMirror) {
        StringBuilder builder = new StringBuilder();
        builder.append(typeMirror.toString());
        String separator = " of ";
        for (TypeMirror paramType : getParametrizedTypes(typeMirror)) {
            builder.append(separator);
            builder.append(paramType.toString());
            separator = ", ";
        }

        return builder.toString();
    }

    private void appendReferenceText(StringBuilder builder, DocTree docTree) {
        ReferenceTree reference = (ReferenceTree) docTree;
        builder.append(reference.getSignature());
    }

    /**
     * Links to the page of a link tag's or a see tag's reference when the catalog knows the file;
     * otherwise shows the reference in bold.
     */
    private void appendLink(StringBuilder builder, DocTree docTree) {
        // A see tag's part arrives as a ReferenceTree; anything else is read as a link tag.
        ReferenceTree reference = docTree instanceof ReferenceTree ? (ReferenceTree) docTree : ((LinkTree) docTree).getReference();
        String file = RestDoclet.fileNameFor(reference.getSignature());
        String text = reference.getSignature();
        // A null signature is shown as an empty label, so link and bold always receive a string.
        if (Strings.isNullOrEmpty(text)) {
            text = "";
        }

        if (fileCatalog.check(file)) {
            builder.append(link(file, text));
        } else {
            builder.append(bold(text));
        }
    }

    /**
     * Splits on single whitespace characters, e.g. "GET /users" gives "GET"; an empty sentence or
     * one starting with whitespace yields an empty string.
     */
    public static String firstWord(String sentence) {
        return sentence.split("\\s")[0];
    }

    /**
     * Derives the page name from the type kind and the first type argument, e.g. List<String>
     * gives "java.lang.String-DECLARED.html" and a non-generic class gives "DECLARED.html".
     */
    protected String asReference(TypeMirror typeMirror) {
        List<TypeMirror> typeMirrorList = getParametrizedTypes(typeMirror);
        if (typeMirrorList.isEmpty()) {
            return typeMirror.getKind() + ".html";
        }
        return typeMirrorList.get(0) + "-" + typeMirror.getKind().name() + ".html";
    }

    /**
     * Returns a new list on each call; only declared types carry arguments, so arrays, primitives
     * and type variables give an empty list.
     */
    public List<TypeMirror> getParametrizedTypes(TypeMirror typeMirror) {
        List<TypeMirror> types = new ArrayList<>();
        if (typeMirror instanceof DeclaredType) {
            types.addAll(((DeclaredType) typeMirror).getTypeArguments());
        }
        return types;
    }

    protected Object renderType(TypeMirror typeMirror) {
        // Keeps each name without its package, e.g. "java.util.List<java.lang.String> of
        // java.lang.String" becomes "List<String> of String"; names without a dot stay as they are.
        Object returnTypeText = asText(typeMirror).replaceAll("[\\w$]+\\.", "");
        // The link target comes from asReference, while the label is the package-stripped text.
        String externalFile = asReference(typeMirror);
        if (fileCatalog.check(externalFile)) {
            returnTypeText = link(externalFile, returnTypeText);
        }

        // Each type argument's page name is also passed to the catalog; the result is discarded,
        // so only what check itself does has an effect.
        for (TypeMirror paramType : getParametrizedTypes(typeMirror)) {
            fileCatalog.check(asReference(paramType));
        }

        return returnTypeText.toString();
    }

    /**
     * Each tag getter below returns the element's block-tag list itself when it is empty and
     * otherwise a new filtered list; this one and the return, see and param getters match on tag
     * kind.
     */
    protected List<DocTree> getDeprecatedTags(Element service) {
        List<DocTree> docTreeList = RestDocletUtils.getBlockTagsDocTree(service);
        if(docTreeList.isEmpty()) {
            return docTreeList;
        }
        List<DocTree> deprecatedTreeList = new  ArrayList<DocTree>(docTreeList);
        return deprecatedTreeList.stream().filter(ele -> ele.getKind().equals(DocTree.Kind.DEPRECATED)).collect(Collectors.toList());
    }

    protected List<DocTree> getRestDetailsTags(Element service) {
        List<DocTree> docTreeList = RestDocletUtils.getBlockTagsDocTree(service);
        if(docTreeList.isEmpty()) {
            return docTreeList;
        }
        List<DocTree> restDetailsDocTreeList = new  ArrayList<>(docTreeList);
        return restDetailsDocTreeList.stream().filter(ele -> ele.toString().contains("@restDetails")).collect(Collectors.toList());
    }

    protected List<? extends DocTree> getPermissionTags(Element service) {
        // Reads the block tags straight from DocEnv instead of through RestDocletUtils, with an
        // empty list when the element has no doc comment.
        DocCommentTree commentsTree = DocEnv.get().getDocTrees().getDocCommentTree(service);
        List<? extends DocTree> blockTags = commentsTree != null ? commentsTree.getBlockTags() : new ArrayList<>();
        if(blockTags.isEmpty()) {
            return blockTags;
        }
        return blockTags.stream().filter(tag -> tag.toString().contains("@permission")).collect(Collectors.toList());
    }

    protected List<DocTree> getHeadersTags(Element service) {
        List<DocTree> docTreeList = RestDocletUtils.getBlockTagsDocTree(service);
        if(docTreeList.isEmpty()) {
            return docTreeList;
        }
        List<DocTree> headersDocTreeList = new  ArrayList<>(docTreeList);
        return headersDocTreeList.stream().filter(ele -> ele.toString().contains("@headers")).collect(Collectors.toList());
    }

    protected List<DocTree> getReturnTags(Element service) {
        List<DocTree> docTreeList = RestDocletUtils.getBlockTagsDocTree(service);
        if(docTreeList.isEmpty()) {
            return docTreeList;
        }
        List<DocTree> returnTreeList = new ArrayList<>(docTreeList);
        return returnTreeList.stream().filter(ele -> ele.getKind().equals(DocTree.Kind.RETURN)).collect(Collectors.toList());
    }

    protected List<DocTree> getSeeTags(Element service) {
        List<DocTree> docTreeList = RestDocletUtils.getBlockTagsDocTree(service);
        if(docTreeList.isEmpty()) {
            return docTreeList;
        }
        List<DocTree> seeTreeList = new ArrayList<>(docTreeList);
        return seeTreeList.stream().filter(ele -> ele.getKind().equals(DocTree.Kind.SEE)).collect(Collectors.toList());
    }

    protected List<DocTree> getParamTags(Element service) {
        List<DocTree> docTreeList = RestDocletUtils.getBlockTagsDocTree(service);
        if(docTreeList.isEmpty()) {
            return docTreeList;
        }
        List<DocTree> paramTreeList = new ArrayList<>(docTreeList);
        return paramTreeList.stream().filter(ele -> ele.getKind().equals(DocTree.Kind.PARAM)).collect(Collectors.toList());
    }

    /**
     * Adds any DEPRECATED-kind nodes of the full body to the first-sentence list itself, so asText
     * prints the summary followed by the deprecation marker; without a comment or first sentence
     * the result is empty.
     */
    protected List<DocTree> getDocTree(Element element) {
        DocCommentTree docCommentTree = DocEnv.get().getDocTrees().getDocCommentTree(element);
        if(docCommentTree != null && docCommentTree.getFirstSentence() != null) {
            List<DocTree> firstSentenceTree = (List<DocTree>) docCommentTree.getFirstSentence();
            if(docCommentTree.getFullBody() != null){
                firstSentenceTree.addAll(docCommentTree.getFullBody().stream().filter(dt -> DocTree.Kind.DEPRECATED.equals(dt.getKind())).collect(Collectors.toList()));
            }
            return firstSentenceTree;
        }
        return Collections.emptyList();
    }

    /**
     * Returns the full description body, without block tags, or an empty list when the element has
     * no comment.
     */
    protected List<DocTree> getEntireComment(Element element) {
        DocCommentTree docCommentTree = DocEnv.get().getDocTrees().getDocCommentTree(element);
        if(docCommentTree != null && docCommentTree.getFullBody() != null) {
            return (List<DocTree>) docCommentTree.getFullBody();
        }
        return Collections.emptyList();
    }

}
