/*
 * Constraint controller with id 7 for work specs whose network type is CONNECTED. It casts a
 * tracked value to e2.e_2 and counts the value as satisfied when either a() or d() is false.
 */
package constraints;

import i2.u_2;

public final class NetworkConnectedController extends BaseConstraintController {

    public final int constraintId = 7;

    public NetworkConnectedController(final g2.h_2 tracker) {
        super(tracker);
    }

    @Override
    public int getConstraintId() {
        return this.constraintId;
    }

    public boolean isSatisfiedBy(final e2.e_2 value) {
        // For example, a()=true with d()=true gives false, and a()=true with d()=false gives true.
        return !value.a() ||!value.d();
    }

    @Override
    public boolean isConstrained(final u_2 workSpec) {
        return workSpec.j.f() == Z1.u_2.CONNECTED;
    }

    @Override
    public boolean isValueSatisfied(Object value) {
        return isSatisfiedBy(((e2.e_2) value));
    }

}
