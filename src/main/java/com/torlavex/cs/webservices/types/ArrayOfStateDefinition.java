package com.torlavex.cs.webservices.types;

/** A list of StateDefinition. */
public class ArrayOfStateDefinition {
    private StateDefinition[] stateDefinition;

    public StateDefinition[] getStateDefinition() { return stateDefinition; }
    public void setStateDefinition(StateDefinition[] stateDefinition) { this.stateDefinition = stateDefinition; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfStateDefinition parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfStateDefinition.class, reader);
        }
    }
}
