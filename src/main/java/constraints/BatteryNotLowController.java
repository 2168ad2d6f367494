/*
 * Constraint controller with id 9. It marks a work spec as constrained when workSpec.j.k() is
 * true, and it treats a tracked Boolean as satisfied only when the value is false.
 */
package constraints;

import i2.u_2;

public final class BatteryNotLowController extends BaseConstraintController {

    public final int constraintId = 9;

    public BatteryNotLowController(final g2.h_2 tracker) {
        super(tracker);
    }

    @Override
    public int getConstraintId() {
        return this.constraintId;
    }

    public boolean invert(final boolean value) {
        return !value;
    }

    @Override
    public boolean isValueSatisfied(final Object value) {
        // A null value throws on unboxing, and a non-Boolean value throws ClassCastException.
        return invert(((Boolean) value));
    }

    @Override
    public boolean isConstrained(final u_2 workSpec) {
       return workSpec.j.k();
    }

}
