/*
 * Declares an empty subclass of midlet.android.J2MEProxy in this package; it adds no members of
 * its own.
 */
package c2ma.android.gogoislandrescue;

public class J2MEProxy extends midlet.android.J2MEProxy
{

}
