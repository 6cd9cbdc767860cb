package app.api;

/**
 * Declares no members of its own, so any implementation only has to satisfy Resettable's contract.
 */
public interface Marker extends Resettable {

}
