/*
 * Declares an empty public class with no declared fields, methods or superclass.
 */
package com.drariria.websocket;

public class EnhancedWebSocket  {
}
