/*
 * Fetches the block tags of an element's doc comment through the shared DocEnv, giving a new empty
 * list when there is no comment; RestDocWriter's tag getters filter this list.
 */
package com.torrotro.gradle.documentation.restdoc.doclet;

import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.DocTree;
import com.torrotro.gradle.plugins.restdoclet.doclet.DocEnv;

import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.Element;

public class RestDocletUtils {

    protected static List<DocTree> getBlockTagsDocTree(Element service) {
        DocCommentTree commentTree = DocEnv.get().getDocTrees().getDocCommentTree(service);
        return commentTree != null ? (List<DocTree>) commentTree.getBlockTags() : new ArrayList<>();
    }
}
