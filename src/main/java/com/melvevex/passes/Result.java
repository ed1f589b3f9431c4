/*
 * Mutable holder for a web service call's success flag and error message, false and null until the
 * caller fills them.
 */
package com.melvevex.passes;

/**
 * Outcome of a pass web service call.
 */
public class Result {
	public boolean success;
	public String errorMessage;
}
