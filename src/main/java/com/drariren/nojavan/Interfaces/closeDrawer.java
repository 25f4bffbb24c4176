/*
 * Declares a single no-argument callback, closeDrawer, for implementers to run when asked.
 */
package com.drariren.nojavan.Interfaces;

public interface closeDrawer {
    public  void closeDrawer();
}
