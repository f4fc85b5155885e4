/*
 * Describes one state of the change process as a plain bean. AdbBeans fills it by matching child
 * elements to the property names that introspection derives from these accessors.
 */
package com.torlavex.cs.webservices.types;

/** A state of the change process. */
public class StateDefinition {
    private String name;
    private String label;
    private String description;
    private StateType stateType;
    private boolean canAssociateTasks;
    private boolean canDisassociateTasks;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public StateType getStateType() { return stateType; }
    public void setStateType(StateType stateType) { this.stateType = stateType; }
    /**
     * Introspection turns isCanAssociateTasks and isCanDisassociateTasks into the properties
     * canAssociateTasks and canDisassociateTasks, the child names AdbBeans looks for. Either flag
     * stays false when its child is missing.
     */
    public boolean isCanAssociateTasks() { return canAssociateTasks; }
    public void setCanAssociateTasks(boolean canAssociateTasks) { this.canAssociateTasks = canAssociateTasks; }
    public boolean isCanDisassociateTasks() { return canDisassociateTasks; }
    public void setCanDisassociateTasks(boolean canDisassociateTasks) { this.canDisassociateTasks = canDisassociateTasks; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        /**
         * Delegates to AdbBeans, which builds this bean by reflection, so any property added here
         * needs both a getter and a setter to be filled.
         */
        public static StateDefinition parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(StateDefinition.class, reader);
        }
    }
}
