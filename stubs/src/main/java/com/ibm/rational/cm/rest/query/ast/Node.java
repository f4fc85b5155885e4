/*
 * Stand-in for the outside OSLC library's simple-query AST node.
 */
package com.ibm.rational.cm.rest.query.ast;

public interface Node
{
}
