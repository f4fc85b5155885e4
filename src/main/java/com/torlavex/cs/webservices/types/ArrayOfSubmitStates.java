package com.torlavex.cs.webservices.types;

/** A list of SubmitState. */
public class ArrayOfSubmitStates {
    private SubmitState[] submitState;

    public SubmitState[] getSubmitState() { return submitState; }
    public void setSubmitState(SubmitState[] submitState) { this.submitState = submitState; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfSubmitStates parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfSubmitStates.class, reader);
        }
    }
}
