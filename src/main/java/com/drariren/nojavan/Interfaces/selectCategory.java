/*
 * Declares a single callback that hands an implementer an integer category id.
 */
package com.drariren.nojavan.Interfaces;

public interface selectCategory {
    public void selectCategory(int catID);
}
