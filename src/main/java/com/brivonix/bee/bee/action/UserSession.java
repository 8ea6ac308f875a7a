/*
 * Declares UserSession as a public class with no fields or methods.
 */
package com.brivonix.bee.bee.action;

public class UserSession {
}
