/*
 * Prints the version name and code from the project's versioning extension, plus the nearest git
 * tag from git describe, or "Not found" when that output is empty.
 */
package com.telvonix.versioning

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class PrintVersionTask extends DefaultTask {

  @TaskAction
  def version() {
    def versionCode = project.versioning.code
    def versionName = project.versioning.name

    def tag = ['sh', '-c', 'git describe --abbrev=0'].execute().text.trim()

    println "Version Name: ${versionName}"
    println "Version Code: ${versionCode}"
    println "Last git version tag: ${tag?: 'Not found'}"
  }

}
