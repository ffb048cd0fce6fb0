/*
 * Declares an empty class with no fields or methods.
 */
package com.solsatra.android.ANMP.GloftZRHM.support;

public class SupportPlaceholder {
    
}
