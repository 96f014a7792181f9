/*
 * Reads static fields by reflection from the nested classes of R and the library tables in TABLES,
 * and checks three things: R's ids are packed per class, each styleable index points at its named
 * attr, and each library field exists in R with an equal value. The tests share only TABLES and
 * the fields helper, and can run in any order.
 */
package com.synonex.plusshop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

class RTest {

    /** The app's table first, then the libraries' tables. */
    private static final Class<?>[] TABLES = {
        R.class, android.support.v4.R.class, com.google.android.gms.R.class, com.google.android.gms.maps.R.class};

    /** Every field of a resource table, keyed "type.name". */
    private static Map<String, Object> fields(Class<?> table) throws IllegalAccessException {
        // A TreeMap keeps keys sorted, so iteration and failure order are stable from run to run.
        Map<String, Object> fields = new TreeMap<>();
        for (Class<?> type : table.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Reading with a null target works on static fields; ints come back boxed as
                // Integer, and int[] values are told apart later with instanceof.
                fields.put(type.getSimpleName() + "." + field.getName(), field.get(null));
            }
        }
        return fields;
    }

    @Test
    void appIdsAreUniqueAndKeepTheirTypesByte() throws IllegalAccessException {
        Set<Integer> typeBytes = new HashSet<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            if (type == R.styleable.class) {
                continue;
            }
            Field[] fields = type.getDeclaredFields();
            int[] ids = new int[fields.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = fields[i].getInt(null);
            }
            Arrays.sort(ids);
            // Masking keeps the top two bytes of the lowest id: 0x7f040003 gives 0x7f040000, whose
            // top byte must be 0x7f and whose value no other class may use.
            int first = ids[0] & 0xffff0000;
            assertEquals(0x7f, first >>> 24, type.getSimpleName());
            assertTrue(typeBytes.add(first), type.getSimpleName() + " shares its type byte");
            for (int i = 0; i < ids.length; i++) {
                // After sorting, the i-th id must equal first + i, so ids start at entry zero and
                // have no gaps or repeats.
                assertEquals(first + i, ids[i], type.getSimpleName() + " ids are not unique and dense");
            }
        }
    }

    @Test
    void styleableIndexesResolveToTheirAttrsInAscendingArrays() throws IllegalAccessException {
        for (Class<?> table : TABLES) {
            Map<String, Object> fields = fields(table);
            Map<String, int[]> sets = new TreeMap<>();
            fields.forEach((key, value) -> {
                if (value instanceof int[]) {
                    sets.put(key.substring("styleable.".length()), (int[]) value);
                }
            });
            sets.forEach((name, set) -> {
                for (int i = 1; i < set.length; i++) {
                    assertTrue(set[i - 1] < set[i], table.getName() + " styleable " + name + " is not ascending");
                }
            });
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                if (!entry.getKey().startsWith("styleable.") || entry.getValue() instanceof int[]) {
                    continue;
                }
                String index = entry.getKey().substring("styleable.".length());
                String set = null;
                for (String name : sets.keySet()) {
                    // The longest matching set name wins because one name can begin another: with
                    // sets Foo and Foo_Bar, the index Foo_Bar_size picks Foo_Bar and leaves the
                    // attr name size.
                    if (index.startsWith(name + "_") && (set == null || name.length() > set.length())) {
                        set = name;
                    }
                }
                assertNotNull(set, table.getName() + " " + index + " has no attribute set");
                Object attr = fields.get("attr." + index.substring(set.length() + 1));
                assertNotNull(attr, table.getName() + " " + index + " names no attr");
                // The index's Integer value is a position in the set array, and the id stored
                // there must be the attr's id.
                assertEquals(attr, sets.get(set)[(Integer) entry.getValue()], table.getName() + " " + index);
            }
        }
    }

    @Test
    void libraryTablesGiveTheAppsIds() throws IllegalAccessException {
        Map<String, Object> app = fields(R.class);
        // Starting at TABLES[1] checks the library tables against R but not the reverse, so fields
        // found only in R pass.
        for (Class<?> table : Arrays.copyOfRange(TABLES, 1, TABLES.length)) {
            fields(table).forEach((key, value) -> {
                String where = table.getName() + " " + key;
                assertTrue(app.containsKey(key), where + " is not in the app's table");
                if (value instanceof int[]) {
                    // Arrays are compared element by element, since equals on arrays compares
                    // identity.
                    assertArrayEquals((int[]) app.get(key), (int[]) value, where);
                } else {
                    assertEquals(app.get(key), value, where);
                }
            });
        }
    }
}
