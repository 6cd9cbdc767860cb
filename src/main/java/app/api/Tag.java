package app.api;

/**
 * Empty body: a Tag is usable wherever a Resettable is expected, nothing more. T is what the
 * tagged backend renders.
 */
public interface Tag<T> extends Resettable {

}
