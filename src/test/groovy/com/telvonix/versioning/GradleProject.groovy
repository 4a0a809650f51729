/*
 * Test helper: a temporary project that applies the built plugin by its id, run with the real
 * gradle command. As a git project it has a configured user, one commit and a bare origin.
 */
package com.telvonix.versioning

class GradleProject {
  final File root = File.createTempDir()
  final File dir = new File(root, 'work')
  final File origin = new File(root, 'origin.git')
  int exitCode

  GradleProject(String properties, boolean git = true) {
    dir.mkdirs()
    def classes = new File('target/classes').absolutePath
    file('build.gradle').text = "buildscript { dependencies { classpath files('$classes') } }\n" +
        "apply plugin: 'com.telvonix.versioning'\n"
    if (properties != null) {
      file('version.properties').text = properties
    }
    if (git) {
      sh "git init -q --bare '$origin' && git init -q && git config user.name Test && " +
          "git config user.email test@telvonix.com && git add . && git commit -qm Initial && " +
          "git remote add origin '$origin'"
    }
  }

  File file(String name) {
    new File(dir, name)
  }

  String sh(String command) {
    def process = new ProcessBuilder('sh', '-c', command).directory(dir).redirectErrorStream(true).start()
    def output = process.text
    assert process.waitFor() == 0: output
    output.trim()
  }

  String gradle(String... arguments) {
    def process = new ProcessBuilder(['gradle'] + arguments.toList()).directory(dir).redirectErrorStream(true).start()
    def output = process.text
    exitCode = process.waitFor()
    output
  }

  boolean originHasTag(String tag) {
    sh("git --git-dir='$origin' tag -l '$tag'") as boolean
  }
}
