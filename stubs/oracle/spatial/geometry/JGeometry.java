// Stand-in for Oracle Spatial's JGeometry (sdoapi), which Maven Central does not serve: the Java
// form of an MDSYS.SDO_GEOMETRY value. load reads the attributes of the STRUCT the Oracle driver
// (ojdbc8) returns; store builds one through the driver.
package oracle.spatial.geometry;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.jdbc.OracleConnection;
import oracle.sql.STRUCT;

public class JGeometry {

	private final int gtype;      // SDO_GTYPE, e.g. 2001 point, 2002 line, 2003 polygon
	private final int srid;
	private final double[] point; // SDO_POINT x, y (and z), or null
	private final int[] elemInfo;
	private final double[] ordinates;

	/** A 2D point. */
	public JGeometry(double x, double y, int srid) {
		this(2001, srid, new double[] { x, y }, null, null);
	}

	/** A geometry of the given type (2 line, 3 polygon, or a full SDO_GTYPE) in two dimensions. */
	public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
		this(gtype < 1000 ? 2000 + gtype : gtype, srid, null, elemInfo, ordinates);
	}

	private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
		this.gtype = gtype;
		this.srid = srid;
		this.point = point;
		this.elemInfo = elemInfo;
		this.ordinates = ordinates;
	}

	public static JGeometry load(STRUCT st) throws SQLException {
		Object[] a = st.getAttributes();
		double[] pt = null;
		if (a[2] != null) {
			Object[] p = ((Struct) a[2]).getAttributes();
			int n = p.length > 2 && p[2] != null ? 3 : 2;
			pt = new double[n];
			for (int i = 0; i < n; i++) {
				pt[i] = ((Number) p[i]).doubleValue();
			}
		}
		double[] ord = doubles(a[4]);
		double[] info = doubles(a[3]);
		int[] ei = null;
		if (info != null) {
			ei = new int[info.length];
			for (int i = 0; i < info.length; i++) {
				ei[i] = (int) info[i];
			}
		}
		return new JGeometry(((Number) a[0]).intValue(), a[1] == null ? 0 : ((Number) a[1]).intValue(), pt, ei, ord);
	}

	public static STRUCT store(JGeometry g, Connection con) throws SQLException {
		OracleConnection oc = con.unwrap(OracleConnection.class);
		Object pt = null;
		if (g.point != null) {
			pt = oc.createStruct("MDSYS.SDO_POINT_TYPE",
					new Object[] { g.point[0], g.point[1], g.point.length > 2 ? g.point[2] : null });
		}
		Object info = null;
		Object ord = null;
		if (g.elemInfo != null) {
			Object[] ei = new Object[g.elemInfo.length];
			for (int i = 0; i < ei.length; i++) {
				ei[i] = g.elemInfo[i];
			}
			info = oc.createOracleArray("MDSYS.SDO_ELEM_INFO_ARRAY", ei);
			Object[] o = new Object[g.ordinates.length];
			for (int i = 0; i < o.length; i++) {
				o[i] = g.ordinates[i];
			}
			ord = oc.createOracleArray("MDSYS.SDO_ORDINATE_ARRAY", o);
		}
		return (STRUCT) oc.createStruct("MDSYS.SDO_GEOMETRY", new Object[] { g.gtype, g.srid, pt, info, ord });
	}

	private static double[] doubles(Object array) throws SQLException {
		if (array == null) {
			return null;
		}
		Object[] v = (Object[]) ((Array) array).getArray();
		double[] d = new double[v.length];
		for (int i = 0; i < v.length; i++) {
			d[i] = ((Number) v[i]).doubleValue();
		}
		return d;
	}

	private int dims() {
		return gtype / 1000 > 0 ? gtype / 1000 : 2;
	}

	public int getSRID() {
		return srid;
	}

	public boolean isPoint() {
		return gtype % 100 == 1;
	}

	/** The point's coordinates, from SDO_POINT or else from the first ordinates. */
	public double[] getPoint() {
		if (point != null || ordinates == null) {
			return point;
		}
		double[] p = new double[Math.min(dims(), ordinates.length)];
		System.arraycopy(ordinates, 0, p, 0, p.length);
		return p;
	}

	public double[] getOrdinatesArray() {
		return ordinates;
	}

	/** The ordinates of each element of SDO_ELEM_INFO (one triplet per element), in order. */
	public Object[] getOrdinatesOfElements() {
		if (elemInfo == null || ordinates == null) {
			return point == null ? new Object[0] : new Object[] { point };
		}
		int n = elemInfo.length / 3;
		Object[] out = new Object[n];
		for (int i = 0; i < n; i++) {
			int from = elemInfo[i * 3] - 1;
			int to = i + 1 < n ? elemInfo[(i + 1) * 3] - 1 : ordinates.length;
			double[] e = new double[to - from];
			System.arraycopy(ordinates, from, e, 0, e.length);
			out[i] = e;
		}
		return out;
	}

	/** Minimum bounding rectangle: the minima of each dimension, then the maxima. */
	public double[] getMBR() {
		double[] src = ordinates != null ? ordinates : point;
		int d = point != null && ordinates == null ? point.length : dims();
		double[] mbr = new double[2 * d];
		for (int k = 0; k < d; k++) {
			mbr[k] = Double.MAX_VALUE;
			mbr[d + k] = -Double.MAX_VALUE;
		}
		for (int i = 0; src != null && i + d <= src.length; i += d) {
			for (int k = 0; k < d; k++) {
				mbr[k] = Math.min(mbr[k], src[i + k]);
				mbr[d + k] = Math.max(mbr[d + k], src[i + k]);
			}
		}
		return mbr;
	}
}
