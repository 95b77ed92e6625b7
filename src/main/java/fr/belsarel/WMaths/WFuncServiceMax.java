/*
 * Copies a curve segment by segment, typed as a maximal service curve.
 */
package fr.belsarel.WMaths;

public class WFuncServiceMax extends WFunc {
    
    public WFuncServiceMax(WFunc f) {
        super(f);
    }
    
}
