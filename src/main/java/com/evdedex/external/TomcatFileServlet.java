/*
 * Declares the TomcatFileServlet class, which has no fields or methods.
 */
package com.evdedex.external;

public class TomcatFileServlet {

}
