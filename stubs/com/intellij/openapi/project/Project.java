// Stand-in for the host's project: a named project.
package com.intellij.openapi.project;

public class Project {
  private final String name;

  public Project(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
