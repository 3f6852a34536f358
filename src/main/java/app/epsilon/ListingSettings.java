package app.epsilon;

import java.util.List;

public record ListingSettings(boolean enabledL, boolean enabledE, Shape shape, double radius, Vec3 anchorM, boolean visibleH, boolean visibleP, boolean flagN, boolean flagO, List items, Vec3 anchorI, Vec3 anchorJ, List tags, int level, Integer limit, boolean active) {
    /**
     * Both lists become immutable copies. A null list or a null element throws
     * NullPointerException, and later changes to the caller's lists do not show through.
     */
    public ListingSettings(boolean enabledL, boolean enabledE, Shape shape, double radius, Vec3 anchorM, boolean visibleH, boolean visibleP, boolean flagN, boolean flagO, List items, Vec3 anchorI, Vec3 anchorJ, List tags, int level, Integer limit, boolean active) {
        items = List.copyOf(items);
        tags = List.copyOf(tags);
        this.enabledL = enabledL;
        this.enabledE = enabledE;
        this.shape = shape;
        this.radius = radius;
        this.anchorM = anchorM;
        this.visibleH = visibleH;
        this.visibleP = visibleP;
        this.flagN = flagN;
        this.flagO = flagO;
        this.items = items;
        this.anchorI = anchorI;
        this.anchorJ = anchorJ;
        this.tags = tags;
        this.level = level;
        this.limit = limit;
        this.active = active;
    }
}
