/*
 * Turns an XML schema type, given as a namespace URI and a local type name, into a parsed Java
 * object by handing the stream reader to that type's Factory.parse method. The single static
 * method tests each known pair in turn with exact, case-sensitive string equality. The first match
 * returns whatever that factory builds from the reader. Every recognised name shares one
 * namespace, so a type from any other namespace never matches. When nothing matches, including
 * when either argument is null, the method throws an ADBException rather than returning null.
 */
package com.torlavex.cs.webservices.types;

/**
 * Has no fields, so the result depends only on the arguments and on what the chosen factory reads.
 */
public class ExtensionMapper {

  /**
   * The reader is passed on as it is, so it must already be positioned where the chosen factory
   * expects to start. Exceptions from that factory reach the caller through the declared throws
   * clause.
   */
  public static Object getTypeObject(java.lang.String namespaceURI,
      java.lang.String typeName,
      javax.xml.stream.XMLStreamReader reader)
      throws java.lang.Exception {



    // The literal is the receiver of equals, so a null namespaceURI or typeName gives false here
    // instead of a NullPointerException. It then falls through every test to the final throw.
    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfAttributeDefinition".equals(typeName)) {

      // Returns at once. Each type name appears in only one test, so the order of the tests never
      // changes which factory is chosen, only how many comparisons run first.
      return ArrayOfAttributeDefinition.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ListboxEntry".equals(typeName)) {

      return ListboxEntry.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfAttachmentDetail".equals(typeName)) {

      return ArrayOfAttachmentDetail.Factory.parse(reader);


    }



    // Matches only the singular name. "ArrayOfSubmitStates" further down is a separate key with a
    // plural ending, so any other spelling of either reaches the exception.
    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "SubmitState".equals(typeName)) {

      return SubmitState.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ReportDefinition".equals(typeName)) {

      return ReportDefinition.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "DatabaseInfo".equals(typeName)) {

      return DatabaseInfo.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "QueryDefinition".equals(typeName)) {

      return QueryDefinition.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "AdminNote".equals(typeName)) {

      return AdminNote.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfChangeRequest".equals(typeName)) {

      return ArrayOfChangeRequest.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "TransitionLogEntry".equals(typeName)) {

      return TransitionLogEntry.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "AttachmentDetail".equals(typeName)) {

      return AttachmentDetail.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfDatabaseInfo".equals(typeName)) {

      return ArrayOfDatabaseInfo.Factory.parse(reader);


    }



    // equals compares whole strings, so "ArrayOfTask" never reaches this branch.
    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "Task".equals(typeName)) {

      return Task.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "TransitionLogEntryType".equals(typeName)) {

      return TransitionLogEntryType.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfStateDefinition".equals(typeName)) {

      return ArrayOfStateDefinition.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfListboxEntry".equals(typeName)) {

      return ArrayOfListboxEntry.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "LoginInfo".equals(typeName)) {

      return LoginInfo.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfReportDefinition".equals(typeName)) {

      return ArrayOfReportDefinition.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "AttributeDefinition".equals(typeName)) {

      return AttributeDefinition.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ChangeRequest".equals(typeName)) {

      return ChangeRequest.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "QueryType".equals(typeName)) {

      return QueryType.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfTask".equals(typeName)) {

      return ArrayOfTask.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfAttribute".equals(typeName)) {

      return ArrayOfAttribute.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfAdminNote".equals(typeName)) {

      return ArrayOfAdminNote.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "Attribute".equals(typeName)) {

      return Attribute.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfQueryDefinition".equals(typeName)) {

      return ArrayOfQueryDefinition.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "StateType".equals(typeName)) {

      return StateType.Factory.parse(reader);


    }



    // A new type needs another test of this shape placed before the final throw. Java rejects any
    // statement after that throw as unreachable.
    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfString".equals(typeName)) {

      return ArrayOfString.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "StateDefinition".equals(typeName)) {

      return StateDefinition.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfSubmitStates".equals(typeName)) {

      return ArrayOfSubmitStates.Factory.parse(reader);


    }



    if ("http://www.torlavex.com/change/types".equals(namespaceURI) &&
        "ArrayOfTransitionLogEntry".equals(typeName)) {

      return ArrayOfTransitionLogEntry.Factory.parse(reader);


    }



    // Example: namespaceURI "urn:x" with typeName "Task" ends here because the namespace differs,
    // giving the message "Unsupported type urn:x Task". A null argument appears in the message as
    // the text null.
    throw new org.apache.axis2.databinding.ADBException("Unsupported type " + namespaceURI + " " + typeName);

  }

}
