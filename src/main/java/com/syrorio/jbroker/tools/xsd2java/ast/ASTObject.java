package com.syrorio.jbroker.tools.xsd2java.ast;

/**
 * A node of the schema AST built by the xsd2java CodeGenerator.
 */
public abstract class ASTObject implements Cloneable
{
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone is shallow: lists and other referenced objects are shared between copy and
		// original.
		return super.clone();
	}
}
