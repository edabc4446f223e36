// Stand-in for ESRI MapObjects Java (com.esri.mo2), which no registry serves. The project only
// holds a transformation in a field; nothing is called on it.
package com.esri.mo2.cs.geod;

public interface CoordinateTransformation {
}
