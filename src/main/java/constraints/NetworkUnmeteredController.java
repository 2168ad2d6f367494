/*
 * Constraint controller with id 7 for work specs that require an unmetered network. On API level
 * 30 and above, a temporarily unmetered network also counts. A tracked e2.e_2 value counts as
 * satisfied when a() is false or b() is true.
 */
package constraints;

import android.os.Build;

import i2.u_2;

public final class NetworkUnmeteredController extends BaseConstraintController {

    public final int constraintId = 7;

    public NetworkUnmeteredController(final g2.h_2 tracker) {
        super(tracker);
    }

    @Override
    public int getConstraintId() {
        return this.constraintId;
    }

    public boolean isSatisfiedBy(final e2.e_2 value) {
        // For example, a()=true with b()=false gives false, and a()=false gives true whatever b()
        // returns.
        return !value.a() ||value.b();
    }

    @Override
    public boolean isConstrained(final u_2 workSpec) {
        Z1.u_2 networkType = workSpec.j.f();
        // Below API level 30, TEMPORARILY_UNMETERED does not mark the spec as constrained here.
        return networkType == Z1.u_2.UNMETERED || (Build.VERSION.SDK_INT >= 30 && networkType == Z1.u_2.TEMPORARILY_UNMETERED);
    }

    @Override
    public boolean isValueSatisfied(Object value) {
        return isSatisfiedBy(((e2.e_2) value));
    }

}
