/*
 * Declares a public class in the utils package with no members.
 */
package com.dallaza.utils;

public class CrashHandler {

}
