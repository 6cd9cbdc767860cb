package app.api;

/**
 * Adds nothing beyond Resettable; it stays a separate type from Marker and Tag.
 */
public interface Flag extends Resettable {

}
