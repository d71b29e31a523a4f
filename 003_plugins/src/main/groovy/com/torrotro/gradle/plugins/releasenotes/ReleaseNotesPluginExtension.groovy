/*
 * Holds the release-notes settings that the plugin fills with defaults and build scripts may
 * override.
 */
package com.torrotro.gradle.plugins.releasenotes

import org.gradle.api.Project

class ReleaseNotesPluginExtension {
  Project project
  def versionNumber
  String fixVersionTemplate
  def fixVersion
  String markdownOutputPath
  def includedTypesWithHeaders
  String jqlTemplate
  def resolvedStatuses
  String summaryField
}
