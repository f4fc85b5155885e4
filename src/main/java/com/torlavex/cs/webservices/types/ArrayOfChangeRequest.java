package com.torlavex.cs.webservices.types;

/** A list of ChangeRequest. */
public class ArrayOfChangeRequest {
    private ChangeRequest[] changeRequest;

    public ChangeRequest[] getChangeRequest() { return changeRequest; }
    public void setChangeRequest(ChangeRequest[] changeRequest) { this.changeRequest = changeRequest; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfChangeRequest parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfChangeRequest.class, reader);
        }
    }
}
