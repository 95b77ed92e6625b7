/*
 * Copies a curve segment by segment, typed to select service-curve overloads.
 */
package fr.belsarel.WMaths;

public class WFuncService extends WFunc {
    
    public WFuncService(WFunc f) {
        super(f);
    }
    
}
