package app.installer;

/**
 * Marks the parameters a Mac is initialised with.
 */
public interface KeyParameter {
}
