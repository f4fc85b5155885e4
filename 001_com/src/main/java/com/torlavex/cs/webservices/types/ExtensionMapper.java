/*
 * Turns a schema type, given as a namespace plus a local name, into a bean object read from an XML
 * stream. The single static method runs through a fixed chain of checks. Each check pairs the
 * shared types namespace with one local name and hands the caller's reader to the first factory
 * that matches. No state is kept between calls, so calls are independent. A pair that matches none
 * of the 31 entries ends in an ADBException.
 */
package com.torlavex.cs.webservices.types;

import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.ADBException;

/**
 * Maps a schema type (namespace and local name) to the parser of the matching bean.
 */
public class ExtensionMapper
{
    /**
     * The result is typed Object, so callers cast it to the bean that matches the type name they
     * passed. This method reads nothing from the reader; it passes the reader on in whatever
     * position the caller left it. The broad throws clause lets any exception from a factory
     * propagate unchanged.
     */
    public static Object getTypeObject(String namespaceURI,
                                       String typeName,
                                       XMLStreamReader reader) throws Exception
    {
        // Calling equals on the literal means a null namespaceURI or typeName does not throw here:
        // every test just fails and control falls through to the final throw. Matching is exact
        // and case-sensitive, so "task" or a name with a trailing space matches nothing.
        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "QueryType".equals(typeName))
        {
            // Each branch returns at once, so at most one factory ever sees the reader.
            return QueryType.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "TransitionLogEntryType".equals(typeName))
        {
            return TransitionLogEntryType.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfDatabaseInfo".equals(typeName))
        {
            return ArrayOfDatabaseInfo.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "TransitionLogEntry".equals(typeName))
        {
            return TransitionLogEntry.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ListboxEntry".equals(typeName))
        {
            return ListboxEntry.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfTransitionLogEntry".equals(typeName))
        {
            return ArrayOfTransitionLogEntry.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "Attribute".equals(typeName))
        {
            return Attribute.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ReportDefinition".equals(typeName))
        {
            return ReportDefinition.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfString".equals(typeName))
        {
            return ArrayOfString.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfSubmitStates".equals(typeName))
        {
            return ArrayOfSubmitStates.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "AttachmentDetail".equals(typeName))
        {
            return AttachmentDetail.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfAttributeDefinition".equals(typeName))
        {
            return ArrayOfAttributeDefinition.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfAttachmentDetail".equals(typeName))
        {
            return ArrayOfAttachmentDetail.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfListboxEntry".equals(typeName))
        {
            return ArrayOfListboxEntry.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "StateDefinition".equals(typeName))
        {
            return StateDefinition.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfAttribute".equals(typeName))
        {
            return ArrayOfAttribute.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "AdminNote".equals(typeName))
        {
            return AdminNote.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ChangeRequest".equals(typeName))
        {
            return ChangeRequest.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfChangeRequest".equals(typeName))
        {
            return ArrayOfChangeRequest.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "StateType".equals(typeName))
        {
            return StateType.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "QueryDefinition".equals(typeName))
        {
            return QueryDefinition.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfStateDefinition".equals(typeName))
        {
            return ArrayOfStateDefinition.Factory.parse(reader);
        }

        // Whole-string equals keeps array names apart from their element names: "ArrayOfTask"
        // stops here and never reaches the "Task" branch further down, and "Task" never matches
        // here.
        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfTask".equals(typeName))
        {
            return ArrayOfTask.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfAdminNote".equals(typeName))
        {
            return ArrayOfAdminNote.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfQueryDefinition".equals(typeName))
        {
            return ArrayOfQueryDefinition.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "ArrayOfReportDefinition".equals(typeName))
        {
            return ArrayOfReportDefinition.Factory.parse(reader);
        }

        // The name here is singular, while the array entry above is the plural
        // "ArrayOfSubmitStates". A caller passing "SubmitStates" matches neither and reaches the
        // throw.
        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "SubmitState".equals(typeName))
        {
            return SubmitState.Factory.parse(reader);
        }

        // Lookup is a linear scan. For the types namespace with "Task", the 27 earlier checks each
        // fail before this one returns. All 31 local names differ, so the order of the branches
        // never changes which factory is chosen, only how many comparisons run.
        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "Task".equals(typeName))
        {
            return Task.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "AttributeDefinition".equals(typeName))
        {
            return AttributeDefinition.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "DatabaseInfo".equals(typeName))
        {
            return DatabaseInfo.Factory.parse(reader);
        }

        if ("http://www.torlavex.com/change/types".equals(namespaceURI)
                && "LoginInfo".equals(typeName))
        {
            return LoginInfo.Factory.parse(reader);
        }

        // Reached when no branch matched, including a known local name under any other namespace,
        // or a null argument. The message concatenates both values, so a null shows up as the text
        // "null". A new type is only recognised once it has its own branch above this line.
        throw new ADBException("Unsupported type "
                + namespaceURI + " " + typeName);
    }
}
