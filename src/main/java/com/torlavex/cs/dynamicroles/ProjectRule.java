/*
 * Holds a list of rule attributes that is built only from within this package and exposed as an
 * unmodifiable list, so callers of getRuleAttributes cannot add or remove attributes.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;

import java.util.Collections;
import java.util.List;

@Version("%full_filespec: ProjectRule.java,1:java:W#1 %")
public class ProjectRule {
	private final List<RuleAttribute> attributes;

    ProjectRule(List<RuleAttribute> attributes) {
        this.attributes = Collections.unmodifiableList(Generic.arrayList(attributes));
    }

	public List<RuleAttribute> getRuleAttributes() {
		return this.attributes;
	}
}
