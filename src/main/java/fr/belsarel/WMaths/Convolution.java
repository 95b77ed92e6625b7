package fr.belsarel.WMaths;

import java.util.HashSet;
import java.util.Set;

/**
 * The min-plus convolution (f * g)(t) = inf over 0 <= s <= t of f(s) + g(t - s). Between breakpoints
 * f(s) + g(t - s) is linear in s, so the infimum is reached, or approached, where s is a breakpoint
 * of f or t - s one of g: the result is the lower envelope of the copies of g moved right by each
 * breakpoint of f and raised by f's value there, or by its one-sided limits, and the same with f
 * and g swapped.
 */
public class Convolution {
    
    public static WFuncService convolve(WFuncService f, WFuncService g) {
        return new WFuncService(convolve((WFunc) f, g));
    }
    
    public static WFuncArrival convolve(WFuncArrival f, WFuncArrival g) {
        return new WFuncArrival(convolve((WFunc) f, g));
    }
    
    public static Set<WFuncArrival> convolve_ACs_MSC(Set<WFuncArrival> acs, WFuncServiceMax msc) {
        HashSet<WFuncArrival> res = new HashSet<>();
        for (WFuncArrival ac : acs) {
            res.add(convolve(ac, new WFuncArrival(msc)));
        }
        return res;
    }
    
    private static WFunc convolve(WFunc f, WFunc g) {
        WFunc r = WFunc.constant(WFunc.INF);
        r = envelope(r, f, g, 1, 1, 1, -1, -1);
        return envelope(r, g, f, 1, 1, 1, -1, -1);
    }
    
    /**
     * Folds into r, by minimum (op -1) or maximum (op 1), the curves c + sign * h(dir * t + ds * x)
     * for each breakpoint x of f, where c is cs times f's value at x or one of its one-sided limits.
     * h is taken at the same side as f for the maximum, at the other side for the minimum.
     */
    static WFunc envelope(WFunc r, WFunc f, WFunc h, int cs, int sign, int dir, int ds, int op) {
        f = WFunc.norm(f);
        for (LinearSegment s : f.segments) {
            for (int side = -1; side <= 1; side++) {
                double c = cs * (side == 0 ? f.value(s.x) : f.limit(s.x, side)[0]);
                if (Double.isFinite(c)) {
                    r = WFunc.combine(r, WFunc.moved(h, c, sign, dir, ds * s.x, op * side, -op * WFunc.INF), op);
                }
            }
        }
        return r;
    }
    
}
