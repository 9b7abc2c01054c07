/*
 * Empty interface that declares no methods for implementers.
 */
package com.pelrerix.app;

public interface HitListener {
}
