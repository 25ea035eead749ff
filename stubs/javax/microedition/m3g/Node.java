/*
 * Stand-in for the M3G renderer (JSR 184), javax.microedition.m3g.Node: the type Graphics3D.render takes.
 */
package javax.microedition.m3g;

public abstract class Node {
}
