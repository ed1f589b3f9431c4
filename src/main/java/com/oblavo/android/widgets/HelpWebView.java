/*
 * Declares a class with no fields or methods.
 */
package com.oblavo.android.widgets;

public class HelpWebView  {
 }
