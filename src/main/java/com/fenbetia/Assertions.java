package com.fenbetia;

/**
 * <code>Assertions</code> is a simple class for managing assertions.
 * An assertion is a check that certain conditions are satisfied.
 */
public abstract class Assertions {
    /**
     * Read once at class load and reflects the assertion status of this class, which can differ
     * from the status of the calling class.
     */
    private static final boolean assertionsOff = !Assertions.class.desiredAssertionStatus();
    
    /**
     * Checks a condition and throws if it does not hold.
     * 
     * @param b condition to test
     * @throws AssertionError <code>b</code> is false
     * @see #isAssertEnabled
     * @see #assertMustBeEnabled
     */
    public static void assertTrue(final boolean b) {
        if (!b) {
            // The message is the boolean itself, so it reads "false".
            throw new AssertionError(b);
        }
    }

    /**
     * Checks a condition and throws if it does not hold.
     * 
     * @param b condition to test
     * @param message object associated with the assertion error
     * @throws AssertionError <code>b</code> is false
     */
    public static void assertTrue(final boolean b, final Object message) {
        if (!b) {
            throw new AssertionError(message);
        }
    }

    /**
     * Checks obj1 and obj2 for equality, and throws an exception if they are not equal.
     * In the event that one of them is null, checks for referential equality.
     * @param obj1 first object
     * @param obj2 second object
     * @throws AssertionError if <code>obj1</code> and <code>obj2</code> are not equal
     */
    public static void assertEqual(final Object obj1, final Object obj2) {
        // equals is used only when both are non-null; two nulls pass, a single null fails.
        if (obj1 != null && obj2 != null) {
            if (!obj1.equals(obj2)) {
                throw new AssertionError(obj1  + " == " + obj2);                    
            }
        } else if (obj1 != obj2) {
            throw new AssertionError(obj1  + " == " + obj2);
        }           
    }

    /**
     * Checks obj1 and obj2 for equality, and throws an exception if they are equal.
     * In the event that one of them is null, checks for referential equality.
     * @param obj1 first object
     * @param obj2 second object
     * @throws AssertionError if <code>obj1</code> and <code>obj2</code> are equal
     */
    public static void assertNotEqual(final Object obj1, final Object obj2) {
        // Two nulls count as equal and throw; non-null pairs are compared with equals.
        if (obj1 != null && obj2 != null) {
            if (obj1.equals(obj2)) {
                throw new AssertionError(obj1  + " != " + obj2);                    
            }
        } else if (obj1 == obj2) {
            throw new AssertionError(obj1  + " != " + obj2);
        }       
    }
    
    /**
     * This method MUST be used to verify that code expecting assertions
     * are actually enabled.
     * 
     * @throws IllegalStateException assertions are not enabled
     */
    public static void assertMustBeEnabled() {
        // Guards helpers meant only as assert expressions, so code relying on them fails loudly
        // instead of silently when assertions are off.
        if (!isAssertEnabled()) {
            throw new IllegalStateException("attempted to use debug-mode function without assert enabled");
        }
    }

    /**
     * Is this command running in mode that will verify assertions?
     * 
     * @return true if assertions are enabled
     */
    public static boolean isAssertEnabled() {
        return !assertionsOff;
    }
}
