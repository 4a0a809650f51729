/*
 * Works out the next release version from version.properties and the latest git tag, saves it when
 * it changed, and tags it in git. The version name and code come from the project's versioning
 * extension. The next version is then checked against the latest tag from git describe. If the
 * name changed, the task rewrites version.properties, commits it and pushes it to the current
 * branch. In every git case it then creates and pushes an annotated tag for the new version.
 */
package com.telvonix.versioning

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

class UpdateVersionTask extends DefaultTask {

  @TaskAction
  def updateVersion(){
    def versionProps = new Properties()
    def versionFile = project.file('version.properties')
    def versionCode = project.versioning.code
    def versionName = project.versioning.name

    println "Checking current local version..."
    def versionPattern = '(\\d+)\\.(\\d+)\\.(\\d+)'
    // The regex uses find, so only the first three dotted numbers count; "v1.4.2-rc" gives groups
    // 1, 4 and 2.
    def versionMatcher = versionName =~ versionPattern

    if (!versionMatcher) {
      throw new GradleException("Wrong version format $versionName")
    }

    def major= versionMatcher[0][1].toInteger()
    def minor=versionMatcher[0][2].toInteger()
    def patch=versionMatcher[0][3].toInteger()

    println "Current local version: $major.$minor.$patch"

    // Output is empty when the directory is not a work tree, since git's error goes to stderr.
    def isUnderGit = ['sh', '-c', 'git rev-parse --is-inside-work-tree'].execute().text

    if (!isUnderGit) {
      println "This project is not under a git version control. Version must be updated manually."
    }else{
      //calculate new version
      def newVersion = versionName

      println "Checking last deployed version..."

      def tag = ['sh', '-c', 'git describe --abbrev=0'].execute().text.trim()

      if (tag) {

        def tagMatcher = tag =~ versionPattern

        if (!tagMatcher) {
          throw new GradleException("Wrong version format $tag")
        }

        def tagMajor= tagMatcher[0][1].toInteger()
        def tagMinor=tagMatcher[0][2].toInteger()
        def tagPatch=tagMatcher[0][3].toInteger()

        println "Last deployed version: $tagMajor.$tagMinor.$tagPatch"

        // If version on version.properties is less than latest published
        if (major < tagMajor || (major == tagMajor && (minor < tagMinor || (minor == tagMinor && patch < tagPatch)))) {
          throw new GradleException("Please review the version in version.properties (${versionName}) since there is already a newer version deployed (${tag})")
        }

        // Reset patch if major or minor version are different than published, otherwise bump patch
        if (major != tagMajor || minor != tagMinor) {
          newVersion = "$major.$minor.0"
        } else {
          newVersion =  "$tagMajor.$tagMinor.${tagPatch + 1}"
        }
      } else {
        println "Previous deployed version not found."
      }

      // This is true when there is no tag, or when the computed version equals the local name,
      // such as local 1.4.0 over tag 1.3.7; the file is then left untouched.
      def isInitialVersion = versionName == newVersion

      if (isInitialVersion) {
          println "Ok, this is initial version!"
      } else {
        println "New version: ${newVersion}"
        println "Save new version to version file..."

        // The Properties object starts empty, so the file is rewritten with only these two keys.
        versionProps.setProperty('versionName', newVersion)
        versionProps.setProperty('versionCode', "${isInitialVersion ? versionCode: versionCode+1}")
        versionFile.withWriter {
          versionProps.store(it, null)
          println "Version file saved!"
        }

        def branch = ['sh', '-c', 'git rev-parse --abbrev-ref HEAD'].execute().text.trim()
        println "Commit version file change to $branch and push to origin"

        def stdout = new ByteArrayOutputStream()

        // Gradle's exec fails the build if either the commit or the push exits with a nonzero
        // status.
        project.exec {
          commandLine 'sh', '-c', "git commit version.properties -m 'Bump version [ci skip]' && git push origin $branch"
          standardOutput = stdout
        }

        println stdout.toString().trim()
      }

      println "Tag new version..."

      // git rev-parse echoes the name back only when no such tag exists yet
      def currentVersionTag = ['sh', '-c', "git rev-parse $newVersion"].execute().text.trim()

      // An existing tag resolves to a commit hash, which differs from the name.
      if (currentVersionTag != newVersion) {
        throw new GradleException("New version tag already exists")
      }

      project.exec {
        commandLine 'sh', '-c', "git tag -a $newVersion -m 'Tag bot' && git push origin $newVersion"
      }
    }

    println "Done!"
  }
}
