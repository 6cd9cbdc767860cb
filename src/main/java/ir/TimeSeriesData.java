package ir;

import java.util.List;

/** A time series: named lanes, and items that may depend on other items. */
public record TimeSeriesData(List<Lane> lanes, List<Item> items) {
    public record Lane(String name) {}

    /**
     * dependencies name other items by id, and the list may be empty.
     */
    public record Item(String id, List<Dependency> dependencies) {}

    /** The item an item waits for. */
    public record Dependency(String itemId) {}
}
