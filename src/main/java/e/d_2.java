/*
 * Declares an annotation type with no elements, usable only as a marker.
 */
package e;

public @interface d_2 {
}
