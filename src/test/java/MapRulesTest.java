import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the map jobs rest on, run on the built-in map TP HCM #. */
public class MapRulesTest {

    private static Settings map;

    @BeforeClass
    public static void openMap() throws Exception {
        Emulator.startOnMap(0);
        // animIndex starts at 0 until the frame loop's first update; a route found before that
        // update would be taken for a finished animation and turn the map (auto-rotate is on).
        Emulator.await(() -> AppState.mapView.animIndex == -1);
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
        // Start on Lê Duẩn next to node 54, end on Đồng Khởi, one way from node 55: the path 55, 54
        // loses its source 54 (the way back along Lê Duẩn) and keeps its one node 55.
        assertArrayEquals(new short[] {55, -1, -1}, route(14, -372, 258, 27, -100, 380));
        assertEquals(1, map.pathLength);
    }

    @Test
    public void animationPassesALastLegOfNoLength() throws Exception {
        // The end point lies on node 55, the target, so the last leg has no length.
        MapView view = AppState.mapView;
        assertEquals(55, route(9, 515, -272, 14, view.nodeX[55], view.nodeY[55])[0]);
        offMap();
        view.startAnimation();
        for (int frame = 0; frame < 1000 && view.animIndex > -1; frame++) {
            view.update();
        }
        assertEquals(-1, view.animIndex);
        MMap.display.setCurrent(MMap.appState);
    }

    @Test
    public void aSearchStartedWhileAnotherRunsWaitsForIt() throws Exception {
        // As when start or end is set again at once after a map is opened: each call starts a
        // search thread, and the first search builds the adjacency lists.
        short[] path = route(9, 515, -272, 14, -219, 410);
        offMap();
        Method startSearch = Settings.class.getDeclaredMethod("startSearch");
        startSearch.setAccessible(true);
        Field adjacency = Settings.class.getDeclaredField("adjNodes");
        adjacency.setAccessible(true);
        for (int i = 0; i < 500; i++) {
            map.pathNodes = null;
            adjacency.set(map, null);
            startSearch.invoke(map);
            startSearch.invoke(map);
            // Both searches end in a few milliseconds; a route they spoilt stays spoilt.
            for (long end = System.currentTimeMillis() + 5000; !Arrays.equals(path, map.pathNodes) || map.pathLength != path.length - 1; Thread.sleep(1)) {
                assertTrue("search " + i, System.currentTimeMillis() < end);
            }
        }
        MMap.display.setCurrent(MMap.appState);
    }

    /** Another screen, so that the frame loop leaves the view and the route to this thread. */
    private static void offMap() throws Exception {
        MMap.display.setCurrent(new javax.microedition.lcdui.Form(""));
        Emulator.await(() -> Emulator.current() != MMap.appState);
        Thread.sleep(300);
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
            short label = map.labelOfSegment(seg);
            assertTrue(map.labelOffsets[label] <= seg && seg < map.labelOffsets[label + 1]);
        }
        assertEquals("Pasteur", map.labels[map.labelOfSegment((short) 35)]);
    }

    @Test
    public void concavePolygonIsCutIntoTrianglesCoveringExactlyItsArea() throws Exception {
        // The river polygon, nodes 0-6, is concave at node 3.
        short[] polygon = {0, 1, 2, 3, 4, 5, 6};
        TriangleMesh mesh = new TriangleMesh(AppState.mapView);
        mesh.addPolygon(polygon, (byte) 0);
        assertEquals(5, mesh.triangleCount);
        long twiceArea = 0;
        for (int i = 0; i < polygon.length; i++) {
            twiceArea += cross(polygon[i], polygon[(i + 1) % polygon.length], 0);
        }
        short[] a = corners(mesh, "vertA"), b = corners(mesh, "vertB"), c = corners(mesh, "vertC");
        long sum = 0;
        for (int t = 0; t < mesh.triangleCount; t++) {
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

    @Test
    public void polygonsWhoseTrianglesNoLongerFitAreLeftOut() {
        // The block south of Lê Lợi has 13 corners, so 11 triangles: 91 such blocks need 1001.
        short[] block = {32, 46, 47, 48, 49, 65, 66, 51, 50, 36, 35, 34, 33};
        TriangleMesh mesh = new TriangleMesh(AppState.mapView);
        for (int i = 0; i < 91; i++) {
            mesh.addPolygon(block, (byte) 1);
        }
        assertEquals(90, mesh.polygonTotal);
        assertEquals(990, mesh.triangleCount);
    }

    @Test
    public void mapTextIsReadWholeFromAStreamThatDeliversFewBytesAtATime() throws Exception {
        // A resource read from a compressed jar may return fewer bytes than asked for.
        DataInputStream in = new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/TP HCM #.map")) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 8));
            }
        });
        Method readString = MapView.class.getDeclaredMethod("readString", DataInputStream.class);
        readString.setAccessible(true);
        assertEquals("MMAP DATA 1.0", readString.invoke(null, in));
        assertEquals("TP Hồ Chí Minh - Quận 1", readString.invoke(null, in));
        readString.invoke(null, in);
        assertEquals(100000, in.readInt()); // the scale, the first field after the texts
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
