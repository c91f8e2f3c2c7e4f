import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the map jobs rest on, run on the built-in map TP HCM #. */
public class MapRulesTest {

    private static Settings map;

    @BeforeClass
    public static void openMap() throws Exception {
        Emulator.startOnMap(0);
        map = MapView.map;
    }

    /** Runs the route search from a point on one segment to a point on another. */
    private static short[] route(int startSeg, int sx, int sy, int endSeg, int ex, int ey) {
        map.startIndex = (short) startSeg;
        map.startX = (short) sx;
        map.startY = (short) sy;
        map.endIndex = (short) endSeg;
        map.endX = (short) ex;
        map.endY = (short) ey;
        map.run();
        return map.pathNodes;
    }

    @Test
    public void shortestPathKeepsToOneWayStreetsSoBothDirectionsDiffer() {
        // Tôn Đức Thắng -> Lê Duẩn goes up Hai Bà Trưng; back, Đồng Khởi (nodes target first).
        assertArrayEquals(new short[] {55, 56, 59, 60, 61, 62, 52, 51, -1}, route(9, 515, -272, 14, -219, 410));
        assertArrayEquals(new short[] {51, 66, 65, 49, 64, 63, 55, -1}, route(14, -219, 410, 9, 515, -272));
        // Target node 42 (end of Tôn Đức Thắng) has one neighbour, settled before it: the route is
        // still found, and its last leg runs from node 52 to the end point at 42.
        assertEquals(52, route(0, -239, -301, 11, 744, -45)[0]);
    }

    @Test
    public void sameSegmentRouteIsStraightOnlyInTheAllowedDirection() {
        // Segment 27 (Đồng Khởi, node 55 -> 63) is one way from its start node.
        short x0 = AppState.mapView.nodeX[55], y0 = AppState.mapView.nodeY[55];
        short x1 = AppState.mapView.nodeX[63], y1 = AppState.mapView.nodeY[63];
        int ax = x0 + (x1 - x0) / 4, ay = y0 + (y1 - y0) / 4, bx = x0 + (x1 - x0) * 3 / 4, by = y0 + (y1 - y0) * 3 / 4;
        assertArrayEquals(new short[] {-1}, route(27, ax, ay, 27, bx, by));
        assertEquals(0, map.pathLength);
        assertTrue(route(27, bx, by, 27, ax, ay).length > 3); // against the flow: around the block
    }

    @Test
    public void labelOffsetSearchFindsTheStreetOwningEachSegment() {
        for (short seg = 0; seg < map.segmentCount; seg++) {
            short label = map.indexOfLabel(seg);
            assertTrue(map.labelOffsets[label] <= seg && seg < map.labelOffsets[label + 1]);
        }
        assertEquals("Pasteur", map.labels[map.indexOfLabel((short) 35)]);
    }

    @Test
    public void concavePolygonIsCutIntoTrianglesCoveringExactlyItsArea() throws Exception {
        // The river polygon, nodes 0-6, is concave at node 3.
        short[] polygon = {0, 1, 2, 3, 4, 5, 6};
        TriangleMesh mesh = new TriangleMesh(AppState.mapView);
        mesh.addPolygon(polygon, (byte) 0);
        assertEquals(5, mesh.count);
        long twiceArea = 0;
        for (int i = 0; i < polygon.length; i++) {
            twiceArea += cross(polygon[i], polygon[(i + 1) % polygon.length], 0);
        }
        short[] a = corners(mesh, "vertA"), b = corners(mesh, "vertB"), c = corners(mesh, "vertC");
        long sum = 0;
        for (int t = 0; t < mesh.count; t++) {
            sum += Math.abs(cross(b[t], c[t], a[t]));
        }
        assertEquals(Math.abs(twiceArea), sum);
    }

    @Test
    public void cursorCoordinatesNearTheEquatorKeepAllTheirDigits() throws Exception {
        // Drags of half the view (under 10000 units at zoom 1) take the cursor south from TP HCM #
        // to below N 0.1 degree, as a GPS fix or position SMS there would.
        int x = AppState.screenWidth / 2, top = AppState.mapView.viewHeight / 4;
        while (AppState.getLatitude() >= 10000) {
            int offset = AppState.mapView.offsetY;
            Emulator.access().pointerPressed(x, 3 * top);
            Emulator.access().pointerDragged(x, top);
            Emulator.access().pointerReleased(x, top);
            Emulator.await(() -> AppState.mapView.offsetY != offset);
        }
        int lon = AppState.getLongitude(), lat = AppState.getLatitude();
        String expected = String.format("E%d.%05d° N0.%05d°", lon / 100000, lon % 100000, lat);
        Emulator.await(() -> expected.equals(MMap.appState.coordText));
        // The arrow keys move the cursor on from there.
        String text = MMap.appState.coordText;
        Emulator.hold(-4, 200);
        Emulator.await(() -> !text.equals(MMap.appState.coordText));
        assertTrue(MMap.appState.coordText, MMap.appState.coordText.matches("E106\\.\\d{5}° N0\\.0\\d{4}°"));
    }

    private static short[] corners(TriangleMesh mesh, String name) throws Exception {
        Field field = TriangleMesh.class.getDeclaredField(name);
        field.setAccessible(true);
        return (short[]) field.get(mesh);
    }

    /** Cross product of nodes p and q taken from node o (o = 0 gives the shoelace term about node 0). */
    private static long cross(int p, int q, int o) {
        short[] x = AppState.mapView.nodeX, y = AppState.mapView.nodeY;
        return (long) (x[p] - x[o]) * (y[q] - y[o]) - (long) (x[q] - x[o]) * (y[p] - y[o]);
    }
}
