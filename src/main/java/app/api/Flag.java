package app.api;

/**
 * Adds nothing beyond Resettable. I is what a backend is fed and O what each feed returns.
 */
public interface Flag<I, O> extends Resettable {

}
