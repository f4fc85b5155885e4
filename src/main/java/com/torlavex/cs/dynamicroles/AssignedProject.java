/*
 * Holds one project that a given user reaches, with the privileges the user gets there, and its
 * matching descendants as children. Privileges and rule attributes are copied into unmodifiable
 * lists when it is constructed. Children start empty and are appended through addChild;
 * getChildren returns the live list, so callers can change it.
 */
package com.torlavex.cs.dynamicroles;

import static com.torlavex.cs.util.Generic.arrayList;

import com.torlavex.cm.annotations.Version;

import java.util.Collections;
import java.util.List;

/**
 * At the moment this represents a Project along with it's privileges to which a specified user belongs.
 */
@Version("%full_filespec: AssignedProject.java,2:java:W#1 %")
public class AssignedProject
{
  private List<AssignedProject> children;
  private String guid;
  private String name;
  /**
   * True for nodes built below a top-level project, false for the roots returned to callers.
   */
  private boolean isChild;
  private List<String> privileges;
  private List<List<RuleAttribute>> attributes;

  public AssignedProject(String guid, String name, boolean isChild, List<String> privileges, List<List<RuleAttribute>> attributes)
  {
    this.guid = guid;
    this.name = name;
    this.isChild = isChild;
    // Copied before wrapping, so later changes to the caller's list do not show through.
    this.privileges = Collections.unmodifiableList(arrayList(privileges));
    this.attributes = Collections.unmodifiableList(arrayList(arrayList(attributes)));
    // Starts empty; the tree builder appends matching children after construction.
    this.children = arrayList();
  }

  public void addChild(AssignedProject child)
  {
    children.add(child);
  }

  public List<AssignedProject> getChildren()
  {
    return children;
  }

  public String getGuid()
  {
    return guid;
  }

  public String getName()
  {
    return name;
  }

  public List<List<RuleAttribute>> getAttributes()
  {
    return attributes;
  }

  public List<String> getPrivileges()
  {
    return privileges;
  }

  public boolean isChild()
  {
    return isChild;
  }
}
