/*
 * A PointPath subclass that adds no members of its own.
 */
package com.torrolio.path;

public class PlainStroke extends PointPath {
}
