/*
 * Copies a curve segment by segment, typed to select arrival-curve overloads.
 */
package fr.belsarel.WMaths;

public class WFuncArrival extends WFunc {
    
    public WFuncArrival(WFunc f) {
        super(f);
    }
    
}
