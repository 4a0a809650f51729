/*
 * Gradle plugin that, when applied, loads version.properties from the project directory, requires
 * its versionCode and versionName keys, publishes them as the versioning extension and registers
 * the version and updateVersion tasks. A missing file or key fails the build before the extension
 * or any task exists.
 */
package com.telvonix.versioning

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project

class VersioningPlugin implements Plugin<Project> {
  @Override
  void apply(Project project) {
    // Read version.properties or throw an exception.
    println 'Checking version properties file'
    def versionProps = new Properties()
    def versionFile = project.file('version.properties')

    if (versionFile.exists()) {
      versionFile.withReader {
        versionProps.load(it)
      }
    } else {
      throw new GradleException('version.properties file not found')
    }

    // Check if versionCode exists in the properties file and extract its value.
    def versionCode = versionProps.getProperty('versionCode')
    if (versionCode == null) {
      throw new GradleException('versionCode not found. Define versionCode in the version.properties file.')
    }

    // Check if versionName exists in the properties file and extract its value.
    def versionName = versionProps.getProperty('versionName')
    if (versionName == null) {
      throw new GradleException('versionName not found. Define versionName in the version.properties file.')
    }

    // versionCode must parse as an integer: "12" becomes 12, while "1.2" makes toInteger throw
    // before either task is registered.
    project.extensions.create('versioning', VersioningPluginExtension, versionCode.toInteger(), versionName)

    project.task(type: PrintVersionTask, 'version')
    project.task(type: UpdateVersionTask, 'updateVersion')
  }
}
