/*
 * Contract for checking a work spec's constraint and obtaining a tracker for a listener.
 */
package constraints;

import i2.u_2;

public interface ConstraintController {
    boolean hasConstraint(final u_2 workSpec);

    w4.e_2 getTracker(final Z1.d_2 listener);

    boolean isConstrained(final u_2 workSpec);
}
