package com.torlavex.cs.lifecycle;

import com.torlavex.cs.util.Named;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Attribute definition from a CR process definition.
 */
public class AttributeDefinition implements Comparable<AttributeDefinition>, Named
{
    /**
     * SCCS_ID
     */
    public static final String SCCS_ID = "@(#) %full_filespec: AttributeDefinition.java,11:java:W#1 %";

    /**
     * Instances are immutable once built, and the dependents list is copied and read-only. Only
     * name takes part in hashCode, compareTo and toString.
     */
    private final String name;
    private final String type;
    private final String webType;
    private final String alias;
    private final String description;
    private final List<String> dependents;
    private final String postTrigger;
    private final boolean postModifyOnlyTrigger;
    private final String postRelationTriggerType;
    private final boolean queryAttribute;
    private final boolean reportAttribute;
    private final String iconName;
    private final boolean enabledInBrowseQueries;

    /**
     * Builder class for <tt>AttributeDefinition</tt>.
     */
    public static class Builder
    {
        private final String name;
        private String type;
        /**
         * Every String property except name and type defaults to an empty string. Properties not
         * set on the builder are therefore empty rather than null. Type has no default and stays
         * null unless type() is called.
         */
        private String webType = ""; //$NON-NLS-1$
        private String alias = ""; //$NON-NLS-1$
        private String description = ""; //$NON-NLS-1$
        /**
         * The empty default means a definition built without dependents() reports an empty list.
         */
        private List<String> dependents = Collections.emptyList();
        private String postTrigger = ""; //$NON-NLS-1$
        private boolean postModifyOnlyTrigger;
        private String postRelationTriggerType = ""; //$NON-NLS-1$
        private boolean queryAttribute;
        private boolean reportAttribute;
        private String iconName = ""; //$NON-NLS-1$
    	private boolean enabledInBrowseQueries;


        /**
         * Create Builder.
         * 
         * @param name name
         */
        public Builder(String name)
        {
            // hashCode, equals and compareTo all read name, so it must not be null.
            this.name = name;
        }

        /**
         * Set type.
         * 
         * @param type type
         * @return reference to builder
         */
        public Builder type(String type)
        {
            this.type = type;
            return this;
        }

        /**
         * Set webType.
         * 
         * @param webType webType
         * @return reference to builder
         */
        public Builder webType(String webType)
        {
            this.webType = webType;
            return this;
        }

        /**
         * Set alias.
         * 
         * @param alias alias
         * @return reference to builder
         */
        public Builder alias(String alias)
        {
            this.alias = alias;
            return this;
        }

        /**
         * Set description.
         * 
         * @param description description
         * @return reference to builder
         */
        public Builder description(String description)
        {
            this.description = description;
            return this;
        }

        /**
         * Set dependents.
         * 
         * @param dependents dependents
         * @return reference to builder
         */
        public Builder dependents(List<String> dependents)
        {
            // The list is kept by reference until build(). Changes made to it before build() are
            // seen, and changes made after are not, because the constructor copies it.
            this.dependents = dependents;
            return this;
        }

        /**
         * Set postTrigger.
         * 
         * @param postTrigger postTrigger
         * @return reference to builder
         */
        public Builder postTrigger(String postTrigger)
        {
            this.postTrigger = postTrigger;
            return this;
        }

        /**
         * Set postModifyOnlyTrigger.
         * 
         * @param postModifyOnlyTrigger postModifyOnlyTrigger
         * @return reference to builder
         */
        public Builder postModifyOnlyTrigger(boolean postModifyOnlyTrigger)
        {
            this.postModifyOnlyTrigger = postModifyOnlyTrigger;
            return this;
        }

        /**
         * Set postRelationTriggerType.
         * 
         * @param postRelationTriggerType postRelationTriggerType
         * @return reference to builder
         */
        public Builder postRelationTriggerType(String postRelationTriggerType)
        {
            this.postRelationTriggerType = postRelationTriggerType;
            return this;
        }

        /**
         * Set queryAttribute.
         * 
         * @param queryAttribute queryAttribute
         * @return reference to builder
         */
        public Builder queryAttribute(boolean queryAttribute)
        {
            this.queryAttribute = queryAttribute;
            return this;
        }

        /**
         * Set reportAttribute.
         * 
         * @param reportAttribute reportAttribute
         * @return reference to builder
         */
        public Builder reportAttribute(boolean reportAttribute)
        {
            this.reportAttribute = reportAttribute;
            return this;
        }

        /**
         * Set iconName.
         * 
         * @param iconName iconName
         * @return reference to builder
         */
        public Builder iconName(String iconName)
        {
            this.iconName = iconName;
            return this;
        }

        /**
         * Set enabledInBrowseQueries.
         * 
         * @param enabledInBrowseQueries false if attribute is hidden in browsing
         * @return reference to builder
         */
        public Builder enabledInBrowseQueries(boolean enabledInBrowseQueries)
        {
            this.enabledInBrowseQueries = enabledInBrowseQueries;
            return this;
        }

        
        /**
         * @return instance of <tt>AttributeDefinition</tt>
         */
        public AttributeDefinition build()
        {
            // The argument order is name, alias, type, webType. This matches the constructor,
            // which takes alias before type, unlike the field order.
            return new AttributeDefinition(name, alias, type, webType, description, dependents, 
                postTrigger, postModifyOnlyTrigger, postRelationTriggerType, queryAttribute, reportAttribute, iconName,
                enabledInBrowseQueries);
        }
    }

    /**
     * Construct new instance of AttributeDefinition.
     * 
     * @param name attribute name
     * @param alias attribute alias
     * @param type type for attribute
     * @param webType the "webtype" for the attribute
     * @param description attribute description
     * @param dependentNames dependents
     * @param postTrigger post-trigger
     * @param postModifyOnlyTrigger post-modify-only-trigger
     * @param postRelationTriggerType post-relation-trigger-type
     * @param queryAttribute true if attribute may be used in queries
     * @param reportAttribute true if attribute may be used in reports
     * @param iconName filename for icon
     * @param enabledInBrowseQueries true if attribute may be used in browsing queries
     */
    public AttributeDefinition(
        String name, String alias, String type, String webType,
        String description,
        List<String> dependentNames, String postTrigger, boolean postModifyOnlyTrigger, String postRelationTriggerType,
        boolean queryAttribute, boolean reportAttribute, String iconName,
        boolean enabledInBrowseQueries)
    {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.webType = webType;
        this.description = description;
        // The copy isolates this instance from later changes to the caller's list. A null list
        // throws NullPointerException here.
        this.dependents = Collections.unmodifiableList(new ArrayList<String>(dependentNames));
        this.postTrigger = postTrigger;
        this.postModifyOnlyTrigger = postModifyOnlyTrigger;
        this.postRelationTriggerType = postRelationTriggerType;
        this.queryAttribute = queryAttribute;
        this.reportAttribute = reportAttribute; 
        this.iconName = iconName;
        this.enabledInBrowseQueries = enabledInBrowseQueries;
    }

    /**
     * @return Returns the alias.
     */
    public String getAlias()
    {
        return alias;
    }

    /**
     * @return Returns the dependents.
     */
    public List<String> getDependents()
    {
        // The list is read-only, so add or remove calls throw UnsupportedOperationException.
        return dependents;
    }

    /**
     * @see com.torlavex.cs.util.Named#getName()
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * @return Returns the description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @return Returns the type.
     */
    public String getType()
    {
        return type;
    }
    
    /**
     * @return the webType for this attribute.  This determines how it is treated
     *         by the base CCM Web UI.
     */
    public String getWebType()
    {
        return webType;
    }

    /**
     * @return Returns the postTrigger.
     */
    public String getPostTrigger()
    {
        return postTrigger;
    }

    /**
     * @return Returns the postModifyOnlyTrigger.
     */
    public boolean isPostModifyOnlyTrigger()
    {
        return postModifyOnlyTrigger;
    }

    /**
     * @return Returns the postRelationTriggerType.
     */
    public String getPostRelationTriggerType()
    {
        return postRelationTriggerType;
    }

    /**
     * @return Returns the queryAttribute.
     */
    public boolean isQueryAttribute()
    {
        return queryAttribute;
    }
    
    /**
     * @return true if the attribute is to be used in reports
     */
    public boolean isReportAttribute()
    {
        return reportAttribute;
    }
    
    /**
     * @return Returns the iconName and if null then use default iconName.
     */
    public String getIconName()
    {
    	// The default is used only for null. A definition from the Builder without iconName()
    	// returns an empty string, not the default.
    	return iconName == null ? "built-in/default.gif" : iconName;
    }
    
    @Override
    public int hashCode()
    {
        // Hashing on name alone stays consistent with equals, which requires equal names.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj instanceof AttributeDefinition)
        {
            AttributeDefinition def = (AttributeDefinition) obj;
            // Description, queryAttribute, reportAttribute, iconName and enabledInBrowseQueries do
            // not take part in equality.
            result =
                name.equals(def.name)
                && alias.equals(def.alias)
                && dependents.equals(def.dependents)
                && (postModifyOnlyTrigger == def.postModifyOnlyTrigger)
                && postRelationTriggerType.equals(def.postRelationTriggerType)
                && postTrigger.equals(def.postTrigger)
                && (type == null ? def.type == null : type.equals(def.type))
                && webType.equals(def.webType);
        }
        return result;
    }

    /**
     * Compares only the attribute names, since they are unique.
     * 
     * @param o second attribute
     * @return int
     */
    @Override
    public int compareTo(AttributeDefinition o)
    {
        // Two definitions with the same name but different alias compare as 0 while equals returns
        // false. A sorted set keeps only one of them.
        return name.compareTo(o.name);
    }
    
    @Override
    public String toString()
    {
        return name;
    }

	/**
	 * @return true if the attribute may be used in browsing queries
	 */
	public boolean isEnabledInBrowseQueries() {
		return enabledInBrowseQueries;
	}


    /** Set on the built-in definitions that the process definition does not define. */
    boolean synthetic;

    public boolean isSynthetic()
    {
        return synthetic;
    }

    public boolean isRelationship()
    {
        return "child".equals(type) || "sibling".equals(type);
    }

    public boolean isRemoteLink()
    {
        return "OSLC_LINK".equals(webType);
    }

    public boolean isUser()
    {
        return "CCM_USER".equals(webType);
    }

    public boolean isDate()
    {
        return "date".equals(type) || "time".equals(type);
    }
}
