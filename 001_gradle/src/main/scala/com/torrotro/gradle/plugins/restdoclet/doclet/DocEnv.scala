/*
 * Keeps one shared DocletEnvironment that set stores and get returns.
 */
package com.torrotro.gradle.plugins.restdoclet.doclet

import jdk.javadoc.doclet.DocletEnvironment

object DocEnv {
  /**
   * Null until set is first called.
   */
  var instance: DocletEnvironment = _
  def get() = instance
  def set(docEnvir: DocletEnvironment) = instance = docEnvir
}
