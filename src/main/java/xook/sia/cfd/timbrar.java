/*
 * Declares timbrar, an empty class with no members or behavior.
 */
package xook.sia.cfd;

public class timbrar {
}
