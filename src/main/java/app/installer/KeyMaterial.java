package app.installer;

/**
 * Marks key material that KeySpecWrapper carries.
 */
public interface KeyMaterial {
}
