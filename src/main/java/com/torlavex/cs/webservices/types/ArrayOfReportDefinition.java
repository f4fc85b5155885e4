package com.torlavex.cs.webservices.types;

/** A list of ReportDefinition. */
public class ArrayOfReportDefinition {
    private ReportDefinition[] reportDefinition;

    public ReportDefinition[] getReportDefinition() { return reportDefinition; }
    public void setReportDefinition(ReportDefinition[] reportDefinition) { this.reportDefinition = reportDefinition; }

    /** Reads this type from the element at the reader's position (see ExtensionMapper). */
    public static class Factory {
        public static ArrayOfReportDefinition parse(javax.xml.stream.XMLStreamReader reader) throws Exception {
            return AdbBeans.parse(ArrayOfReportDefinition.class, reader);
        }
    }
}
