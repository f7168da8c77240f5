/*
 * Calls AppTHQsusi's private tilesMatch by reflection. Equal types match and types 5 and 9 match
 * both ways, while types 8 and 0 never match even themselves and different types fail.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

public class MatchRuleTest {
    private static boolean tilesMatch(int a, int b) throws Exception {
        Method m = AppTHQsusi.class.getDeclaredMethod("tilesMatch", int.class, int.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(null, a, b);
    }

    @Test
    public void typesFiveAndNineMatchAndEightNeverDoes() throws Exception {
        assertTrue(tilesMatch(3, 3));
        assertTrue(tilesMatch(5, 9));
        assertTrue(tilesMatch(9, 5));
        assertFalse(tilesMatch(8, 8));
        assertFalse(tilesMatch(0, 0));
        assertFalse(tilesMatch(2, 3));
    }
}
