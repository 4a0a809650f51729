/*
 * Runs each job of the plugin through the real gradle command on temporary projects.
 */
package com.telvonix.versioning

import org.junit.After
import org.junit.Test

class VersioningPluginTest {
  List<GradleProject> projects = []

  GradleProject project(String properties, boolean git = true) {
    def project = new GradleProject(properties, git)
    projects << project
    project
  }

  @After
  void deleteProjects() {
    // Each root holds both the working directory and the bare origin, so one delete clears both.
    projects*.root*.deleteDir()
  }

  @Test
  void applyingAddsExtensionAndTasks() {
    def project = project('versionCode=1\nversionName=1.0.0\n', false)
    def output = project.gradle('tasks', '--all', 'properties')
    assert project.exitCode == 0: output
    // The (?m) flag makes ^ and $ match at each line, so the task names must stand alone on a
    // line.
    assert output =~ /(?m)^version$/ && output =~ /(?m)^updateVersion$/
    assert output.contains('versioning: com.telvonix.versioning.VersioningPluginExtension')
  }

  @Test
  void applyingFailsOnBadProperties() {
    // The parenthesised null key is a real null rather than the string 'null', so no
    // version.properties file is written for that case.
    [
        (null): 'version.properties file not found',
        'versionName=1.0.0\n': 'versionCode not found. Define versionCode in the version.properties file.',
        'versionCode=1\n': 'versionName not found. Define versionName in the version.properties file.',
        'versionCode=1.2\nversionName=1.0.0\n': 'For input string: "1.2"',
    ].each { properties, message ->
      def project = project(properties, false)
      // Any task makes Gradle apply the plugin, so a bad properties file fails this plain tasks
      // run.
      def output = project.gradle('tasks')
      assert project.exitCode != 0 && output.contains(message)
    }
  }

  @Test
  void versionPrintsNameCodeAndLastTag() {
    def project = project('versionCode=3\nversionName=1.2.0\n')
    assert project.gradle('version').contains('Last git version tag: Not found')
    project.sh 'git tag -a 1.1.0 -m Release'
    def output = project.gradle('version')
    assert output.contains('Version Name: 1.2.0\nVersion Code: 3\nLast git version tag: 1.1.0')
  }

  @Test
  void updateVersionTagsInitialVersion() {
    def properties = 'versionCode=1\nversionName=1.0.0\n'
    def project = project(properties)
    def output = project.gradle('updateVersion')
    assert project.exitCode == 0 && output.contains('Ok, this is initial version!'): output
    // An initial version is tagged and pushed but leaves the properties text unchanged.
    assert project.file('version.properties').text == properties
    assert project.originHasTag('1.0.0')
    // A tag push that origin can't take fails the task.
    def unpushed = this.project(properties)
    // With the bare repository gone, the push of the new tag has nowhere to go.
    unpushed.origin.deleteDir()
    output = unpushed.gradle('updateVersion')
    assert unpushed.exitCode != 0 && !output.contains('Done!'): output
  }

  @Test
  void updateVersionSavesCommitsAndTagsNewVersion() {
    // The same major.minor bumps the tag's patch, not the local one; a newer minor resets it.
    ['1.3.9': '1.3.8', '1.4.2': '1.4.0'].each { local, next ->
      def project = project("versionCode=5\nversionName=$local\n")
      // 1.3.9 shares major.minor with tag 1.3.7, so the next version is 1.3.8. 1.4.2 has a newer
      // minor, so its patch resets to 1.4.0. Code goes from 5 to 6 in both cases.
      project.sh 'git tag -a 1.3.7 -m Release'
      def output = project.gradle('updateVersion')
      assert project.exitCode == 0: output
      def saved = new Properties()
      project.file('version.properties').withReader { saved.load(it) }
      assert saved == [versionName: next, versionCode: '6']
      def branch = project.sh('git rev-parse --abbrev-ref HEAD')
      // The branch name is read rather than assumed, since git init may pick different default
      // names.
      assert project.sh("git --git-dir='$project.origin' log -1 --format=%s $branch") == 'Bump version [ci skip]'
      assert project.originHasTag(next)
    }
  }

  @Test
  void updateVersionFailsOnBadVersions() {
    [
        ['1.2.9', 'git tag -a 1.3.7 -m Release', 'Please review the version in version.properties (1.2.9)'],
        ['one.two', 'true', 'Wrong version format one.two'],
        // A lightweight tag is not seen by git describe, yet it holds the new version's name.
        ['1.0.0', 'git tag 1.0.0', 'New version tag already exists'],
    ].each { name, setUp, message ->
      def project = project("versionCode=1\nversionName=$name\n")
      // The 'true' setup command does nothing, leaving that case without a tag.
      project.sh setUp
      def output = project.gradle('updateVersion')
      assert project.exitCode != 0 && output.contains(message): output
    }
  }

  @Test
  void updateVersionOutsideGitChangesNothing() {
    def properties = 'versionCode=1\nversionName=1.0.0\n'
    def project = project(properties, false)
    def output = project.gradle('updateVersion')
    assert project.exitCode == 0 && output.contains('Version must be updated manually.'): output
    // Outside git, the plugin neither rewrites the file nor creates a repository.
    assert project.file('version.properties').text == properties && !project.file('.git').exists()
  }
}
