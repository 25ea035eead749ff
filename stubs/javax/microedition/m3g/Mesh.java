/*
 * Stand-in for the M3G renderer (JSR 184), javax.microedition.m3g.Mesh: the type only.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
}
