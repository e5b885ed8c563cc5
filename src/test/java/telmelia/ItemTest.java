/*
 * Tests reading items from par files and the item checks applied during GridSearch setup. The
 * static par helper, also used by GridSearchTest, writes the given lines under a header line into
 * a temporary file and returns its path, so each test builds its item bank inline.
 */
package telmelia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ItemTest {

	/* Writes a par file: a header line, then the given lines. */
	static String par(String... lines) throws Exception {
		File f = File.createTempFile("items", ".par");
		// The file is removed when the JVM exits, not when the test ends.
		f.deleteOnExit();
		List<String> all = new ArrayList<String>(Arrays.asList("item label levels parameters"));
		all.addAll(Arrays.asList(lines));
		Files.write(f.toPath(), all);
		return f.getPath();
	}

	@Test
	public void loadReadsEachItemKindUntilAShortLine() throws Exception {
		List items = Item.load(par("1 A 1 1.0 0.5 0.2", "2 P 3 0.04 5.6 6.4", "3 X 0 0 0",
				"end", "4 B 1 1.0 0.5 0.2"));

		// The one-field "end" line stops loading, so item 4 after it is never read.
		assertEquals(3, items.size());
		Item a = (Item) items.get(0);
		assertEquals(Item.ITEM_TYPE_3PL, a.getItemType());
		// For a one-level item the first two parameters are scaled by 1.7 (1.0 to 1.7, 0.5 to
		// 0.85) and the third is kept as read.
		assertArrayEquals(new double[] {1.7, 0.85, 0.2}, a.getParameters(), 1e-12);
		Item p = (Item) items.get(1);
		assertEquals(Item.ITEM_TYPE_2PPC, p.getItemType());
		assertEquals(3, p.getItemLevels());
		// Parameters of a three-level item are kept as read.
		assertArrayEquals(new double[] {0.04, 5.6, 6.4}, p.getParameters(), 0);
		assertEquals(Item.ITEM_OMIT_TRUE, ((Item) items.get(2)).getOmitFlag());
	}

	@Test(expected = Exception.class)
	public void loadRejectsNegativeLevelCount() throws Exception {
		Item.load(par("1 A -1 1.0 0.5 0.2"));
	}

	private static void assertSetupRejects(List items) {
		// fail throws AssertionError, which catch (Exception) does not catch, so a setup that
		// accepts the items still fails the test.
		try {
			new GridSearch(items, 100, 200, 21);
			fail("setup accepted invalid items");
		} catch (Exception e) {
			assertEquals("Error on gridsearch setup: " + GridSearch.SETUP_GRIDSEARCH_INVALID_ITEMS,
					e.getMessage());
		}
	}

	@Test
	public void invalidItemsMakeSetupThrow() throws Exception {
		assertEquals(Item.INVALID_ITEMS, Item.validate(null));
		assertEquals(Item.INVALID_ITEMS, Item.validate(new ArrayList()));

		String path = par("1 A 1 0.04 130 0.2", "2 P 3 0.04 5.6 6.4", "3 X 0 0 0");
		List items = Item.load(path);
		// The unchanged bank must be accepted, so each rejection below comes from its one change.
		new GridSearch(items, 100, 200, 21);

		items.set(0, "not an item");
		assertSetupRejects(items);

		// Reloaded from the same file each time, so each case carries only one fault.
		items = Item.load(path);
		((Item) items.get(0)).setItemType(7);
		assertSetupRejects(items);

		items = Item.load(path);
		((Item) items.get(0)).setParameters(null);
		assertSetupRejects(items);

		items = Item.load(path);
		((Item) items.get(0)).setParameters(new double[] {0.068, 8.84});
		assertSetupRejects(items);

		items = Item.load(path);
		((Item) items.get(1)).setItemLevels(1);
		((Item) items.get(1)).setParameters(new double[] {0.04});
		assertSetupRejects(items);

		items = Item.load(path);
		((Item) items.get(1)).setParameters(new double[] {0.04, 5.6, 6.4, 7.0});
		assertSetupRejects(items);
	}

}
