import java.util.List;

import telmelia.GridSearch;
import telmelia.Item;
import telmelia.Score;

/**
 * Scores response vectors against the items of a par file:
 * java -cp target/classes example/ScoreExample.java PARFILE LOSS HOSS GRIDPOINTS VECTOR...
 * where each VECTOR is one comma-separated response vector, such as 1,0,2,-1.
 */
public class ScoreExample {

	/**
	 * Arguments are PARFILE, LOSS, HOSS, GRIDPOINTS, then one or more response vectors from index
	 * 4 on.
	 */
	public static void main(String[] args) throws Exception {

		List items = Item.load(args[0]);

		GridSearch gs = new GridSearch(items,
				Double.parseDouble(args[1]),
				Double.parseDouble(args[2]),
				Integer.parseInt(args[3]));

		for (int v = 4; v < args.length; v++) {

			String[] parts = args[v].split(",");
			int[] responses = new int[parts.length];

			for (int i = 0; i < parts.length; i++) {
				// Spaces around commas are trimmed, but a non-integer part throws and ends the
				// run.
				responses[i] = Integer.parseInt(parts[i].trim());
			}

			Score result = new Score();
			// Ties go to the low end. A refused vector prints its non-OK status beside Score
			// fields left as constructed.
			int status = gs.score(responses, GridSearch.SCORE_TIEBREAK_LO, result);

			System.out.println(args[v] + " status=" + status + " score=" + result.score
					+ " algorithm=" + result.algorithm_type + " local_maxima=" + result.local_maxima
					+ " global_maxima=" + result.global_maxima);
		}

	}

}
