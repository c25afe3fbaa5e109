/*
 * Anything that exposes a name through a single getter.
 */
package app.data;

public interface Named {
    String getName();
}
