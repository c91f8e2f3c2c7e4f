import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Rule: a Place's record bytes read back to the same place; a cut record is refused. */
public class PlaceRecordTest {

    @Test
    public void recordRoundTripAndCutRecordRefused() {
        Place p = new Place("Nhà tôi", "Lan", "0903", "12 Lê Lợi", "Q1", "x.vn", 10670153, 1077596, 1);
        p.revision = 7;
        p.flags = 2;
        byte[] bytes = p.toBytes();

        Place q = new Place();
        assertTrue(q.readFrom(bytes));
        assertArrayEquals(new Object[] {"Nhà tôi", "Lan", "0903", "12 Lê Lợi", "Q1", "x.vn", 10670153, 1077596, 1, 7, 2},
                new Object[] {q.title, q.name, q.phone, q.address, q.category, q.website, q.latitude, q.longitude,
                    (int) q.format, q.revision, (int) q.flags});
        assertEquals(bytes.length, q.toBytes().length);

        // PlaceManager.loadPlaces deletes records that do not read back.
        assertFalse(new Place().readFrom(Arrays.copyOf(bytes, bytes.length - 3)));
    }
}
