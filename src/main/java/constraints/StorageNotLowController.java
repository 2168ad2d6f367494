/*
 * Constraint controller with id 6. It marks a work spec as constrained when workSpec.j.i() is
 * true, and it treats a tracked Boolean as satisfied only when the value is false.
 */
package constraints;

import i2.u_2;

public final class StorageNotLowController extends BaseConstraintController {

    public final int constraintId = 6;

    public StorageNotLowController(final g2.h_2 tracker) {
        super(tracker);
    }

    @Override
    public int getConstraintId() {
        return constraintId;
    }

    public boolean invert(final boolean value) {
        return !value;
    }

    @Override
    public boolean isConstrained(final u_2 workSpec) {
        return workSpec.j.i();
    }

    @Override
    public boolean isValueSatisfied(final Object value) {
        // A null value throws on unboxing, and a non-Boolean value throws ClassCastException.
        return invert(((Boolean) value));
    }
}
