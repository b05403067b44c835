// Stand-in for the maker's common library: gives the rotation to show items at.
package com.pf.common.utility;

public interface RotationProvider {
    float getRotation();
}
