package telmelia;

import java.util.List;

/**
 * Selects the integer ability of maximum likelihood near the given candidates.
 */
public class IntMax {

	public static final int INTEGER_MAX_OK = 0;
	public static final int DISCRETE_FN_OK = 0;
	public static final int INTEGER_MAX_BAD_ARGS = 1;
	public static final int INTEGER_MAX_BAD_FN_CALL = 2;

	private Likelihood l;
	
	public IntMax(List items, int[] item_responses) {
		
		this.l = new Likelihood(items, item_responses);
		
	}

	/**
	 * Input: candidates, lower and upper ability bounds
	 * 
	 * Output: integer achieving maximum likelihood and number of
	 * maxima found
	 * 
	 * @param candidates
	 *            candidate ability estimates
	 * @param n_candidates
	 *            number of candidates
	 * @param lower
	 *            lowest ability value
	 * @param upper
	 *            upper ability value
	 * @param tiebreak
	 *            code for resolving tiebreaks
	 * @param xmax
	 * @param maxcount
	 */
	public int integer_max(double[] candidates,
			long n_candidates,
			double lower,
			double upper,
			int tiebreak,
			ValueDouble xmax,
			ValueLong maxcount) {
		
		int return_code;
		
		ValueDouble x = new ValueDouble();
		ValueDouble f = new ValueDouble();
		
		ValueDouble curr_fmax = new ValueDouble();
		ValueDouble curr_xmax = new ValueDouble();
		
	   ValueShort n_neighbors = new ValueShort();
	   ValueDouble neighbor1 = new ValueDouble();
	   ValueDouble neighbor2 = new ValueDouble();
	
		// bad args
		if (candidates == null || n_candidates <= 0) {
		    return(INTEGER_MAX_BAD_ARGS);
		}
		
		// Both bounds must be integers so that clamped neighbors stay whole numbers.
		if ( (lower >= upper || Math.floor(lower) != lower) 
				|| Math.floor(upper) != upper) {
		    return INTEGER_MAX_BAD_ARGS;
		}
		
		if ( (tiebreak != GridSearch.SCORE_TIEBREAK_LO && tiebreak != GridSearch.SCORE_TIEBREAK_HI) ) {
			return(INTEGER_MAX_BAD_ARGS);
		}
	
		// The first candidate's neighbors set the starting maximum, and maxcount is reset to 1.
		integer_neighbor(candidates[0], lower, upper, n_neighbors, neighbor1, neighbor2);
		
		maxcount.value = 1;
		
		curr_xmax.value = neighbor1.value;
		
		return_code = l.likelihood(curr_xmax.value, f);
		
		if (return_code != Likelihood.L_OK) {
		    	return(INTEGER_MAX_BAD_FN_CALL);
		}
		
		curr_fmax.value = f.value;
		
		if (n_neighbors.value == 2) {
	    	
			x.value = neighbor2.value;
			
			return_code = l.likelihood(x.value, f);
			
			if (return_code != Likelihood.L_OK) {
	    		return(INTEGER_MAX_BAD_FN_CALL);
			}
			
			// curr_xmax, curr_fmax and maxcount are updated in place
			Tiebreak.update_max_break_ties(x.value, f.value, curr_xmax, curr_fmax,
		           tiebreak, maxcount);
		}

		// Each later candidate's one or two integer neighbors are compared against the running
		// maximum. A neighbor shared by two candidates is counted each time it is evaluated.
		for (int i=1; i<n_candidates; i++) {
			
		    integer_neighbor(candidates[i], lower, upper, n_neighbors, neighbor1, neighbor2);
		    
		    x.value = neighbor1.value;
		    
			return_code = l.likelihood(x.value, f);
			
			if (return_code != Likelihood.L_OK) {
		    	return(INTEGER_MAX_BAD_FN_CALL);
			}
		    
		    Tiebreak.update_max_break_ties(x.value, f.value, curr_xmax, curr_fmax,
		    		tiebreak, maxcount);

		    if (n_neighbors.value == 2) {
				
		    	x.value = neighbor2.value;
				
		    	return_code = l.likelihood(x.value, f);
				
				if (return_code != Likelihood.L_OK) {
				    	return(INTEGER_MAX_BAD_FN_CALL);
				}
				
				Tiebreak.update_max_break_ties(x.value, f.value, curr_xmax, curr_fmax,
						tiebreak, maxcount);

			}
		    
		}
	
		xmax.value = curr_xmax.value;
	
		return(INTEGER_MAX_OK);
	}


	private static void integer_neighbor(double x,
			 double lower,
			 double upper,
			 ValueShort n_neighbors,
			 ValueDouble neighbor1,
			 ValueDouble neighbor2) {
		
		/*
		  Calculate the integer neighbor or neighbors of x on the
		  interval [lower, upper]. Values outside the interval map to
		  the nearest bound, integer values map to themselves, and other
		  values get their floor and ceiling.
		*/
	
		double floor_value;
		
		// Values at or beyond a bound clamp to that bound. With lower 0 and x -0.4, the only
		// neighbor is 0.
		if (x <= lower) {
	
		    n_neighbors.value = 1;
		    neighbor1.value = lower;
		    return;
	
		}
		
		if (x >= upper) {
	
		    n_neighbors.value = 1;
		    neighbor1.value = upper;
		    return;
	
		}
	
		floor_value = Math.floor(x);  // largest integer <= x
		
		if (floor_value == x) {
	    	
			n_neighbors.value = 1;
	    	neighbor1.value = x;
		    return;
	
		}
	
		// For x = 2.3 the neighbors are 2 and 3. Ceiling is strictly greater here because x is not
		// an integer.
		n_neighbors.value = 2;
		neighbor1.value = floor_value;
		neighbor2.value = Math.ceil(x);  // smallest integer > x
	
	}
	
}
