package app.api;

/**
 * Empty body: a Tag is usable wherever a Resettable is expected, nothing more.
 */
public interface Tag extends Resettable {

}
