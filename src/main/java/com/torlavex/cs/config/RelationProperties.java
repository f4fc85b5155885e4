package com.torlavex.cs.config;

/**
 * One relation level of a report: the relation name that leads to it (empty for the top level),
 * the name of its definition and its type (17 problem, 18 task, 19 object).
 */
public class RelationProperties
{
    private final String relationName;
    private String relationDef;
    private final int relationType;

    public RelationProperties(String relationName, String relationDef, int relationType)
    {
        this.relationName = relationName;
        this.relationDef = relationDef;
        this.relationType = relationType;
    }

    public RelationProperties CopyRelation()
    {
        return new RelationProperties(relationName, relationDef, relationType);
    }

    public String GetRelationName()
    {
        return relationName;
    }

    public String GetRelationDef()
    {
        return relationDef;
    }

    public void SetRelationDef(String relationDef)
    {
        this.relationDef = relationDef;
    }

    public int GetRelationType()
    {
        return relationType;
    }
}
