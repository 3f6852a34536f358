package app.epsilon;

import java.util.List;

/** Lists the extra region boxes that collide with a box; NONE lists none. */
@FunctionalInterface
interface RegionLister {
    RegionLister NONE = box -> List.of();

    List<BoundingBox> listRegions(BoundingBox box);
}
