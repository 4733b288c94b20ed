/*
 * Tests the plug-in's Octree directly: which points insert accepts or refuses, how it fills its
 * children after a split, and how calculateApproximateArea follows the points rather than the box.
 */
package org.melrozo.adsaatiray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class OctreeTest {
    private static ADSAatiray.Octree tree() {
        return new ADSAatiray.Octree(new ADSAatiray.BoundingBox(-500, 500, 0, 256, -500, 500), 10, 10);
    }

    @Test
    void areaAfterSubdividingComesFromThePointsNotTheBox() {
        ADSAatiray.Octree octree = tree();
        // i % 5 gives x 10 to 14 and i / 5 gives z 3 or 5, so the ten points form a 5 by 2 grid at
        // y 10.
        for (int i = 0; i < 10; i++) {
            octree.insert(new Location(null, 10 + i % 5, 10, 3 + 2 * (i / 5)));
        }
        // Before the split, the area is the points' own extent: x 10 to 14 and z 3 to 5 give 5 × 3
        // = 15 blocks, far below the 1000 by 1000 box.
        assertEquals(15, octree.calculateApproximateArea());
        octree.insert(new Location(null, 12, 10, 4));
        assertEquals(11, octree.getPointCount());
        // Split at x 11.7 and z 3.9, the four filled children span 2 + 3 + 2 + 6 blocks.
        assertEquals(13, octree.calculateApproximateArea());
    }

    @Test
    void midplanePointsGoToOneChildAndOutsidePointsAreRefused() {
        ADSAatiray.Octree octree = new ADSAatiray.Octree(new ADSAatiray.BoundingBox(0, 10, 0, 10, 0, 10), 2, 3);
        // x 5 lies on the middle plane of 0 to 10, and z 10 lies on the box's upper face; insert
        // accepts both.
        assertTrue(octree.insert(new Location(null, 5, 0, 0)));
        assertTrue(octree.insert(new Location(null, 5, 0, 10)));
        assertTrue(octree.insert(new Location(null, 0, 0, 0)));
        // x 11 lies outside the box, so insert returns false and the count stays at 3.
        assertFalse(octree.insert(new Location(null, 11, 0, 0)));
        assertEquals(3, octree.getPointCount());
        // x 0..5 at z 0 in the first child, the lone z 10 point in the upper-z child.
        assertEquals(6 + 1, octree.calculateApproximateArea());
    }
}
