// Stand-in for ESRI MapObjects Java (com.esri.mo2), which no registry serves. The project only
// holds coordinate systems in fields; nothing is called on them.
package com.esri.mo2.cs.geod;

public interface CoordinateSystem {
}
