/*
 * Checks GridSearch scoring against a seven-item bank, loaded fresh before each test from a
 * temporary par file: five one-level items, one three-level item and one omitted item. Scores are
 * compared with a brute-force scan of the likelihood at each integer in the bounds. Further tests
 * cover the debug dump, refused response vectors, and tie-breaking when the likelihood is flat.
 */
package telmelia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class GridSearchTest {

	private List items;

	/**
	 * Item 4, the three-level item, answers 1; item 6 is the omitted item.
	 */
	private final int[] responses = {1, 1, 0, 1, 0, 0, 0};

	@Before
	public void loadItems() throws Exception {
		items = Item.load(ItemTest.par("1 R01 1 0.040 130 0.20", "2 R02 1 0.050 145 0.15",
				"3 R03 1 0.030 150 0.25", "4 P01 3 0.040 5.6 6.4", "5 R04 1 0.060 160 0.20",
				"6 X01 0 0 0", "7 R05 1 0.045 170 0.20"));
	}

	/* The integer in [lo, hi] where the likelihood is highest. */
	private double bestInteger(int[] r, int lo, int hi) {
		Likelihood l = new Likelihood(items, r);
		ValueDouble f = new ValueDouble();
		// The comparison below is strict, so among equal likelihoods the lowest integer is kept,
		// as with SCORE_TIEBREAK_LO.
		double x = lo, fmax = -1;
		for (int i = lo; i <= hi; i++) {
			assertEquals(Likelihood.L_OK, l.likelihood(i, f));
			if (f.value > fmax) {
				fmax = f.value;
				x = i;
			}
		}
		return x;
	}

	/* Scores the ordinary vector and checks the algorithm, the best integer and a single maximum. */
	private void assertScoresBestInteger(int lo, int hi, int algorithm) throws Exception {
		Score result = new Score();
		int status = new GridSearch(items, lo, hi, 21).score(responses, GridSearch.SCORE_TIEBREAK_LO, result);

		assertEquals(GridSearch.SCORE_OK, status);
		assertEquals(algorithm, result.algorithm_type);
		assertEquals(bestInteger(responses, lo, hi), result.score, 0);
		// A single global maximum is required, so a match with bestInteger cannot come from the
		// tiebreak alone.
		assertEquals(1, result.global_maxima);
	}

	@Test
	public void scoresByGridSearch() throws Exception {
		assertScoresBestInteger(100, 200, GridSearch.SCORE_BY_GS);
	}

	@Test
	public void fallsBackToExhaustiveSearchOnNarrowBounds() throws Exception {
		assertScoresBestInteger(140, 160, GridSearch.SCORE_BY_ES);
	}

	@Test
	public void debugDumpPrintsBoundsAndMatrices() throws Exception {
		GridSearch gs = new GridSearch(items, 100, 200, 21);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is restored in finally, so a throwing dump does not leave later tests writing
		// into this buffer.
		System.setOut(new PrintStream(out, true));
		try {
			gs.debugDump();
		} finally {
			System.setOut(stdout);
		}
		String dump = out.toString();

		assertTrue(dump.contains("loss,100.0") && dump.contains("hoss,200.0"));
		String h = dump.substring(dump.indexOf("h_matrix"), dump.indexOf("w_matrix"));
		String w = dump.substring(dump.indexOf("w_matrix"));
		// Index [20][6] is the last cell of a 21-point by 7-item matrix, so each matrix must be
		// printed to its end.
		assertTrue(h.contains("[20][6],") && w.contains("[20][6],"));
		// Every printed cell carries one "][", so the two matrices give 2 × 21 × 7 = 294
		// separators.
		assertEquals(2 * 21 * 7, dump.split("\\]\\[").length - 1);
	}

	@Test
	public void invalidResponsesAreRefusedAndLeaveResultUntouched() throws Exception {
		GridSearch gs = new GridSearch(items, 100, 200, 21);
		// Item 1 answered 2, item 4 answered 3, three responses for seven items, and null.
		int[][] invalid = {{2, 1, 0, 1, 0, 0, 0}, {1, 1, 0, 3, 0, 0, 0}, {1, 1, 0}, null};

		for (int[] r : invalid) {
			Score result = new Score();
			// Preset to -5 so that any write by a refused call shows up.
			result.score = -5;
			result.algorithm_type = -5;
			assertNotEquals(GridSearch.SCORE_OK, gs.score(r, GridSearch.SCORE_TIEBREAK_LO, result));
			assertEquals(-5, result.score, 0);
			assertEquals(-5, result.algorithm_type);
		}

		// -1 is no response, and an omitted item's response is not checked
		assertEquals(GridSearch.SCORE_OK, gs.score(new int[] {-1, 1, 0, 2, -1, 9, 0},
				GridSearch.SCORE_TIEBREAK_LO, new Score()));
	}

	@Test
	public void flatLikelihoodBreaksTiesLowOrHigh() throws Exception {
		GridSearch gs = new GridSearch(items, 140, 160, 21);
		// No item is answered, so the likelihood is equal at all 21 grid points and only the
		// tiebreak picks the score.
		int[] flat = {-1, -1, -1, -1, -1, -1, -1};
		int[] tiebreaks = {GridSearch.SCORE_TIEBREAK_LO, GridSearch.SCORE_TIEBREAK_HI, Tiebreak.ES_TIEBREAK_HI};
		// The low tiebreak takes the lower bound; both high tiebreaks take the upper one.
		double[] expected = {140, 160, 160};

		for (int i = 0; i < tiebreaks.length; i++) {
			Score result = new Score();
			assertEquals(GridSearch.SCORE_OK, gs.score(flat, tiebreaks[i], result));
			assertEquals(expected[i], result.score, 0);
			assertEquals(21, result.global_maxima);
		}
	}

}
