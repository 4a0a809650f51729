/*
 * Holds the version code and name the plugin reads from version.properties.
 */
package com.telvonix.versioning

class VersioningPluginExtension {
  Integer code
  String name

  VersioningPluginExtension(def code, def name) {
    this.code = code
    this.name = name
  }
}
