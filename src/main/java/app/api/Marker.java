package app.api;

import java.util.List;

/**
 * Renders the input items gathered for one streaming step into an O; implementations also have to
 * satisfy Resettable's contract.
 */
public interface Marker<I, O> extends Resettable {
    O render(DiagramSnapshot snapshot, List<I> input, long seq, boolean isFinal);
}
