/*
 * Annotation with one type string; lacking @Retention, reflection can't read it at runtime.
 */
package com.torrolio.core.network;

public @interface NetworkAdapterType {

    public String type();
}
