package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AngleIndexTest {
    @Test
    void keyBucketSendsOnlyTheMatchingPairToSecondary() {
        List<KeyBucket> buckets = new ArrayList<>();
        KeyBucket.addTo(buckets, 3, 5, 6, FloatIndexSegment.DEFAULT, 10, 20);
        KeyBucket.addTo(buckets, 3, 5, 7, FloatIndexSegment.DEFAULT, 30, 40);

        assertEquals(1, buckets.size());
        assertEquals(20, buckets.get(0).primary.build().size());
        assertTrue(buckets.get(0).secondary.build().contains(19));
        assertFalse(buckets.get(0).secondary.build().contains(30));
    }

    @Test
    void splitNodeBucketsARangeByBin() {
        // Two floats before bin 182 starts and three from its start on.
        int start = DoubleMath.lowerIndex(182) - 1;
        SplitNode node = new SplitNode(0, null);
        node.split(FloatIndexSegment.DEFAULT, start, start + 5);

        assertEquals(List.of(181, 182), node.keys);
        assertEquals(2, ((IndexSink) node.buckets.get(0)).build().size());
        assertEquals(3, ((IndexSink) node.buckets.get(1)).build().size());
    }

    @Test
    void binEdgesAndCellsAgree() {
        // upperIndex is the first float of a bin, lowerIndex the last float before it.
        float first = Float.intBitsToFloat(DoubleMath.upperIndex(182));
        assertEquals(182, DoubleMath.binOf(first, 0));
        assertEquals(181, DoubleMath.binOf(Float.intBitsToFloat(DoubleMath.lowerIndex(182)), 0));
        assertEquals(-1, DoubleMath.lowerIndex(0));
        assertEquals(0, DoubleMath.upperIndex(0));
        // A cell's value lies in that cell, also below zero.
        for (int level : new int[] {-5, 0, 7, 40000}) {
            int cell = DoubleMath.cell(level);
            assertEquals(cell, DoubleMath.cellOfFloat(DoubleMath.valueAt(cell)));
        }
        // A turn apart: other bins, the same key.
        assertEquals(DoubleMath.keyOf(10f, 2), DoubleMath.keyOf(370f, 2));
        assertTrue(DoubleMath.binOf(10f, 2) < DoubleMath.binOf(370f, 2));
    }

    @Test
    void positionsOrderPitchFromUpToDown() {
        double previous = Double.POSITIVE_INFINITY;
        for (int position = 0; position <= DoubleMath.SLOTS / 2; position += 1024) {
            int slot = DoubleMath.angleAt(position);
            assertEquals(position, DoubleMath.positionOf(slot));
            assertTrue(DoubleMath.halfWidthAt(slot) < previous);
            previous = DoubleMath.halfWidthAt(slot);
        }
    }

    @Test
    void runsOfASetInASegment() {
        IndexRangeSet set = new IndexSink().addRange(110, 120).addRange(130, 140).build();
        FloatIndexSegment segment = FloatIndexSegment.plain(100, 35);

        assertEquals(10, segment.nextStart(set, 0, 35));
        assertEquals(20, segment.runEnd(set, 12));
        assertEquals(30, segment.nextStart(set, 20, 35));
        assertEquals(35, segment.runEnd(set, 30));
        assertEquals(-1, segment.nextStart(set, 20, 30));
    }

    @Test
    void agentStopsAtTheFirstBoxOnTheRay() {
        ReachRegion box = new ReachRegion(null);
        box.setOrigin(0.5, 0.5, 0.5, 1);
        box.expand(0, 0, 0);
        box.expand(5, 0, 0);
        box.addGroup(3, 0, 0, new double[] {3, 0, 0, 4, 1, 1}, 1, null, 0);
        Agent agent = new Agent();

        assertTrue(agent.blocks(box, 1, 0, 0));
        assertFalse(agent.blocked);
        assertEquals(3, agent.x);
        assertEquals(3.0, agent.targetX);
        assertFalse(agent.blocks(box, -1, 0, 0));

        box.addEntity(7, true, true, 1.5, 0, 0, 2, 1, 1);
        assertTrue(agent.blocks(box, 1, 0, 0));
        assertTrue(agent.blocked);
        assertEquals(1.5, agent.targetX);
    }
}
