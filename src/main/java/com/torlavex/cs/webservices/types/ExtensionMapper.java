/*
 * Turns an XML element into a typed object by matching its schema type, given as a namespace URI
 * and a local type name, against a fixed list of pairs in a single namespace. For the matching
 * pair, the nested Factory.parse of the class of that name in this package reads the element from
 * the StAX reader and builds the object. The checks run one after another, and the first match
 * returns at once. The method keeps no state and does not move the reader itself, so the reader
 * must already sit where the chosen parser expects. Any pair not on the list ends in an
 * ADBException that names both strings.
 */
package com.torlavex.cs.webservices.types;

/**
 * Holds only the static lookup method and declares no fields, so separate calls share nothing
 * through this class.
 */
public  class ExtensionMapper{

  public static java.lang.Object getTypeObject(java.lang.String namespaceURI,
                                                             java.lang.String typeName,
                                                             javax.xml.stream.XMLStreamReader reader) throws java.lang.Exception{
  
        // The same namespace literal is repeated in every branch. A correct type name paired with
        // any other namespace, even one that differs only in a trailing slash, matches nothing and
        // reaches the exception.
        if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfTask".equals(typeName)){
                   
                            // The parsed object is returned as is, and the caller must cast it to
                            // the concrete class it expects, because the declared return type is
                            // Object.
                            return  com.torlavex.cs.webservices.types.ArrayOfTask.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfQueryDefinition".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ArrayOfQueryDefinition.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfChangeRequest".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ArrayOfChangeRequest.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfAttachmentDetail".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ArrayOfAttachmentDetail.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfAttributeDefinition".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ArrayOfAttributeDefinition.Factory.parse(reader);
                        

                  }

              // Single-element types and array types are mixed in this list. Each of the 31 type
              // names appears only once, so the order of the branches changes only how many
              // comparisons run, never which parser is chosen.
              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "StateDefinition".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.StateDefinition.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfListboxEntry".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ArrayOfListboxEntry.Factory.parse(reader);
                        

                  }

              // A matching type name selects the single-object parser; the list form goes through
              // the separate ArrayOfAdminNote branch near the end.
              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "AdminNote".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.AdminNote.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfTransitionLogEntry".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ArrayOfTransitionLogEntry.Factory.parse(reader);
                        

                  }

              // StateType and StateDefinition are separate entries, and each name reaches only its
              // own class's parser.
              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "StateType".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.StateType.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "DatabaseInfo".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.DatabaseInfo.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfStateDefinition".equals(typeName)){
                   
                            // This array branch and the StateDefinition branch above stay
                            // independent, because equals never matches on a prefix or a suffix.
                            return  com.torlavex.cs.webservices.types.ArrayOfStateDefinition.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "SubmitState".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.SubmitState.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "AttachmentDetail".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.AttachmentDetail.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "AttributeDefinition".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.AttributeDefinition.Factory.parse(reader);
                        

                  }

              // Each ArrayOf name maps to its own wrapper class in this package, not to its
              // element class.
              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfReportDefinition".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ArrayOfReportDefinition.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ChangeRequest".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ChangeRequest.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "QueryDefinition".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.QueryDefinition.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "LoginInfo".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.LoginInfo.Factory.parse(reader);
                        

                  }

              // Because equals compares whole strings, "ArrayOfTask" never reaches this branch
              // even though it ends with "Task"; it matched its own branch at the top.
              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "Task".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.Task.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "TransitionLogEntryType".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.TransitionLogEntryType.Factory.parse(reader);
                        

                  }

              // TransitionLogEntryType and TransitionLogEntry are separate entries, and the longer
              // name cannot fall into this branch.
              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "TransitionLogEntry".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.TransitionLogEntry.Factory.parse(reader);
                        

                  }

              // This name resolves to the ArrayOfString class in this package like every other
              // entry, so the result comes from that class's parser.
              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfString".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ArrayOfString.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfAttribute".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ArrayOfAttribute.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "Attribute".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.Attribute.Factory.parse(reader);
                        

                  }

              // The list name here ends in "States" while the single type is "SubmitState", so a
              // type name of "ArrayOfSubmitState" matches no branch and is rejected.
              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfSubmitStates".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ArrayOfSubmitStates.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ListboxEntry".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ListboxEntry.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ReportDefinition".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ReportDefinition.Factory.parse(reader);
                        

                  }

              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "QueryType".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.QueryType.Factory.parse(reader);
                        

                  }

              // Like every other branch, this one needs both strings to match exactly; if either
              // differs, control moves on to the next check.
              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfDatabaseInfo".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ArrayOfDatabaseInfo.Factory.parse(reader);
                        

                  }

              // This is the last accepted pair, and anything still unmatched after it reaches the
              // throw below.
              if (
            "http://www.torlavex.com/change/types".equals(namespaceURI) &&
                  "ArrayOfAdminNote".equals(typeName)){
                   
                            return  com.torlavex.cs.webservices.types.ArrayOfAdminNote.Factory.parse(reader);
                        

                  }

             
             // Reached only when none of the 31 pairs matched. The message concatenates both
             // arguments, so ("urn:x", "Foo") gives "Unsupported type urn:x Foo" and two nulls
             // give "Unsupported type null null". The reader is left unread, wherever it was on
             // entry.
             throw new org.apache.axis2.databinding.ADBException("Unsupported type " + namespaceURI + " " + typeName);
          }

        }
