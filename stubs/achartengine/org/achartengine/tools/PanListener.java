/*
 * Stand-in for the chart library (achartengine), which no registry here serves: only the classes
 * and members that the app calls, written from its calls.
 */
package org.achartengine.tools;

/** Told after every pan of a chart. */
public interface PanListener {
    void panApplied();
}
