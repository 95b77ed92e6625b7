package fr.belsarel.WMaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A piecewise-linear function on [0, +inf[. The segments are in order of x, and several may share
 * one x. Segment i starts at x_i with value y_i and slope grad_i and runs to the next segment's x;
 * the last one runs on for ever. At a breakpoint the value is y_i, unless the segment is leftopen:
 * then that point belongs to the segment before (its end value). A zero-length segment holds the
 * value at one point and carries the slope of the segment after it. Values may be +inf.
 * 
 * Examples: the line of rate r is [(0,0,r)]; the rate-latency curve is [(0,0,0),(T,0,R)]; the token
 * bucket, 0 at 0 then b + r.t, is [(0,0,r),(0,b,r,leftopen)]; the Dirac at T is [(0,0,0),(T,+inf,0)];
 * the Dirac at 0 is the single segment (0,0,0) with is_zero_delay_infinite_burst set; a staircase of
 * L bits every bag seconds is [(0,0,0),(0,L,0,leftopen),(bag,2L,0,leftopen),...].
 */
public class WFunc {
    
    static final double INF = Double.POSITIVE_INFINITY;
    
    public LinearSegment[] segments;
    public boolean is_zero_delay_infinite_burst;
    
    public WFunc(int n) {
        segments = new LinearSegment[n];
        for (int i = 0; i < n; i++) {
            segments[i] = new LinearSegment(0.0, 0.0, 0.0, false);
        }
    }
    
    public WFunc(WFunc f) {
        segments = new LinearSegment[f.segments.length];
        for (int i = 0; i < segments.length; i++) {
            LinearSegment s = f.segments[i];
            segments[i] = new LinearSegment(s.x, s.y, s.grad, s.leftopen);
        }
        is_zero_delay_infinite_burst = f.is_zero_delay_infinite_burst;
    }
    
    public LinearSegment[] getSegments() {
        return segments;
    }
    
    public int getSegmentCount() {
        return segments.length;
    }
    
    public LinearSegment getSegment(int i) {
        return segments[i];
    }
    
    public void addSegment(int i, LinearSegment s) {
        ArrayList<LinearSegment> l = new ArrayList<>(Arrays.asList(segments));
        l.add(i, s);
        segments = l.toArray(new LinearSegment[0]);
    }
    
    public void removeSegment(int i) {
        ArrayList<LinearSegment> l = new ArrayList<>(Arrays.asList(segments));
        l.remove(i);
        segments = l.toArray(new LinearSegment[0]);
    }
    
    public boolean isNullFunction() {
        for (LinearSegment s : segments) {
            if (s.y != 0 || s.grad != 0) {
                return false;
            }
        }
        return !is_zero_delay_infinite_burst;
    }
    
    public double getSustainedRate() {
        return segments[segments.length - 1].grad;
    }
    
    public double getGradientLimitRight(double x) {
        return limit(x, 1)[1];
    }
    
    /**
     * Returns the index of the segment that gives the value at x, or -1 when there is none.
     */
    public int getSegmentDefining(double x) {
        return find(x, 0);
    }
    
    // The last segment starting before x (side -1), at or before x (side 1), or giving the value at x
    // (side 0). Starts within a small relative tolerance of x count as at x.
    private int find(double x, int side) {
        for (int i = segments.length - 1; i >= 0; i--) {
            LinearSegment s = segments[i];
            boolean at = near(s.x, x);
            if ((!at && s.x < x) || (at && (side > 0 || (side == 0 && !s.leftopen)))) {
                return i;
            }
        }
        return -1;
    }
    
    // The value of segment s at x; a segment of infinite slope is infinite after its start.
    private static double at(LinearSegment s, double x) {
        if (near(x, s.x)) {
            return s.y;
        }
        return Double.isInfinite(s.grad) ? s.grad : s.y + s.grad * (x - s.x);
    }
    
    // The value at x, 0 before the first segment.
    double value(double x) {
        int i = find(x, 0);
        return i < 0 ? 0 : at(segments[i], x);
    }
    
    // The limit and the slope just right of x (side 1) or left of x (side -1). Before the first
    // segment the left limit is NaN and the right limit 0.
    double[] limit(double x, int side) {
        int i = find(x, side);
        if (i < 0) {
            return new double[] {side < 0 ? Double.NaN : 0, 0};
        }
        LinearSegment s = segments[i];
        double v = side > 0 && Double.isInfinite(s.grad) ? s.grad : at(s, x);
        return new double[] {v, Double.isInfinite(v) ? 0 : s.grad};
    }
    
    static boolean near(double a, double b) {
        double m = Math.max(Math.abs(a), Math.abs(b));
        return a == b || (m < INF && Math.abs(a - b) <= 1e-9 * m);
    }
    
    /**
     * Puts the curve in its simplest form, in place: a segment that only continues the one before it
     * and a zero-length segment that holds no value of its own are dropped.
     */
    public void beautify() {
        ArrayList<LinearSegment> l = new ArrayList<>();
        for (int i = 0; i < segments.length; i++) {
            LinearSegment s = segments[i];
            LinearSegment p = l.isEmpty() ? null : l.get(l.size() - 1);
            double end = p == null ? Double.NaN : at(p, s.x);
            if (i + 1 < segments.length && segments[i + 1].x == s.x) {
                LinearSegment q = segments[i + 1];
                if (s.leftopen || !q.leftopen || near(s.y, end)) {
                    continue;
                }
                if (near(s.y, q.y)) {
                    q.leftopen = false;
                    continue;
                }
                s.grad = q.grad;
            } else if (p != null && near(p.grad, s.grad) && near(end, s.y)) {
                continue;
            }
            l.add(s);
        }
        segments = l.toArray(new LinearSegment[0]);
    }
    
    // The Dirac at 0 in its two-segment form, any other curve as it is.
    static WFunc norm(WFunc f) {
        if (!f.is_zero_delay_infinite_burst) {
            return f;
        }
        WFunc d = new WFunc(2);
        d.segments[1] = new LinearSegment(0.0, INF, 0.0, true);
        return d;
    }
    
    // The constant curve v.
    static WFunc constant(double v) {
        WFunc f = new WFunc(1);
        f.segments[0].y = v;
        return f;
    }
    
    // Adds x to the breakpoints unless one lies within tolerance of it.
    private static void put(TreeSet<Double> xs, double x) {
        Double a = xs.floor(x);
        Double b = xs.ceiling(x);
        if ((a == null || !near(a, x)) && (b == null || !near(b, x))) {
            xs.add(x + 0.0);
        }
    }
    
    // Builds a curve from rows {x, value at x, limit just right of x, slope right of x}, in order of x
    // from 0, and puts it in its simplest form.
    private static WFunc build(ArrayList<double[]> rows) {
        ArrayList<LinearSegment> l = new ArrayList<>();
        LinearSegment p = null;
        for (double[] w : rows) {
            double k = Double.isInfinite(w[2]) ? 0 : w[3];
            double left = p == null ? Double.NaN : at(p, w[0]);
            if (near(w[1], w[2])) {
                p = new LinearSegment(w[0], w[2], k, false);
            } else {
                if (!near(w[1], left)) {
                    l.add(new LinearSegment(w[0], w[1], k, false));
                }
                p = new LinearSegment(w[0], w[2], k, true);
            }
            l.add(p);
        }
        WFunc f = new WFunc(0);
        f.segments = l.toArray(new LinearSegment[0]);
        f.beautify();
        return f;
    }
    
    // The pointwise maximum (op 1), minimum (op -1) or difference f - g (op 0) of two curves.
    static WFunc combine(WFunc f, WFunc g, int op) {
        f = norm(f);
        g = norm(g);
        TreeSet<Double> xs = new TreeSet<>();
        xs.add(0.0);
        for (LinearSegment s : f.segments) {
            put(xs, s.x);
        }
        for (LinearSegment s : g.segments) {
            put(xs, s.x);
        }
        ArrayList<double[]> rows = new ArrayList<>();
        for (Double x = 0.0; x != null; x = xs.higher(x)) {
            double[] a = f.limit(x, 1);
            double[] b = g.limit(x, 1);
            double fx = f.value(x);
            double gx = g.value(x);
            if (op == 0) {
                rows.add(new double[] {x, fx - gx, a[0] - b[0], a[1] - b[1]});
                continue;
            }
            // Where the two lines cross before the next breakpoint, the interval is split there, and
            // the greater (or lesser) line in its middle holds all of it.
            double t = x + (b[0] - a[0]) / (a[1] - b[1]);
            Double n = xs.higher(x);
            if (Double.isFinite(t) && t > x && (n == null || t < n)) {
                put(xs, t);
                n = xs.higher(x);
            }
            double m = n == null ? 1 : (n - x) / 2;
            double[] w = Double.compare(a[0] + a[1] * m, b[0] + b[1] * m) * op >= 0 ? a : b;
            rows.add(new double[] {x, op * Math.max(op * fx, op * gx), w[0], w[1]});
        }
        return build(rows);
    }
    
    /**
     * The curve t -> c + sign * h(dir * t + d) where h is defined, and out where dir * t + d < 0. At a
     * breakpoint of h it takes h's value (mode 0), its left limit (mode -1, out at 0) or its right
     * limit (mode 1).
     */
    static WFunc moved(WFunc h, double c, int sign, int dir, double d, int mode, double out) {
        h = norm(h);
        TreeMap<Double, Double> xs = new TreeMap<>();
        xs.put(0.0, d);
        if (-d * dir >= 0) {
            xs.put(-d * dir + 0.0, 0.0);
        }
        for (LinearSegment s : h.segments) {
            if ((s.x - d) * dir >= 0) {
                xs.put((s.x - d) * dir + 0.0, s.x);
            }
        }
        ArrayList<double[]> rows = new ArrayList<>();
        for (Map.Entry<Double, Double> e : xs.entrySet()) {
            double u = e.getValue();
            double v = out;
            if (u > 0 || (u == 0 && mode >= 0)) {
                v = c + sign * (mode == 0 ? h.value(u) : h.limit(u, mode)[0]);
            }
            double[] w = {out, 0};
            if (u > 0 || (u == 0 && dir > 0)) {
                w = h.limit(u, dir);
                w = new double[] {c + sign * w[0], sign * dir * w[1]};
            }
            rows.add(new double[] {e.getKey(), v, w[0], w[1]});
        }
        return build(rows);
    }
    
    public static WFunc max(WFunc f, WFunc g) {
        return combine(f, g, 1);
    }
    
    public static WFunc sub(WFunc f, WFunc g) {
        return combine(f, g, 0);
    }
    
    public static WFunc boundAtXAxis(WFunc f) {
        return max(f, new WFunc(1));
    }
    
    public static WFunc shiftRight(WFunc f, double d) {
        return moved(f, 0, 1, 1, -d, 0, 0);
    }
    
    /**
     * Returns the smallest x > 0 where f(x) = g(x) while they differ just left of x, +inf when there
     * is none.
     */
    public static double getXIntersection(WFunc f, WFunc g) {
        LinearSegment[] d = sub(f, g).segments;
        double x = INF;
        for (int i = d.length - 1; i >= 0; i--) {
            LinearSegment s = d[i];
            double t = s.x - s.y / s.grad;
            if (t > s.x && (i + 1 == d.length || t < d[i + 1].x)) {
                x = t;
            }
            if (s.y == 0 && s.x > 0 && i > 0 && at(d[i - 1], s.x) != 0) {
                x = s.x;
            }
        }
        return x;
    }
    
}
