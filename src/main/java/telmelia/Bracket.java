package telmelia;

import java.util.List;

/**
 * Finds the grid intervals that may contain local maxima of the likelihood.
 */
public class Bracket {

    public static final int LIKELIHOOD_IGNORE_RESPONSE = -1;
    public static final int OK = 0;
    public static final int BAD_FN_CALL = 2;
    public static final int NOT_INITIALIZED = 1;
    public static final int INVALID_ITEM_TYPE = 2;
    
	private List items;
    private int numItems;
    private double[][] w;
    private double[][] h;
    private long[] bracket_lo;
    private int[] item_responses;
    private int numGridpoints;
    
	public int n_candidates;
	public double slope1;
	public double slope2;

    public Bracket(List items,
            int[] item_responses,
            double[][] w,
            double[][] h,
            long[] bracket_lo,
            int numGridpoints) {
    	
    	this.items = items;
    	this.numItems = items.size();
    	this.w = w;
    	this.h = h;
    	this.bracket_lo = bracket_lo;
    	this.numGridpoints = numGridpoints;
    	this.item_responses = item_responses;
    	this.n_candidates = 0;
    	this.slope1 = 0;
    	this.slope2 = 0;
    }
    
    /**
     * Fills bracket_lo[] with the bracket low bound
     * indices for each bracket containing maxima, and sets
     * n_candidates to the number of brackets found.
     */
    public void bracket_candidates() {

		n_candidates = 0;
	
		// Bracket 0 is a candidate when the derivative is already falling at the low end, so a
		// maximum may sit at the lower bound or in the first interval.
		slope1 = grid_loglikelihood_deriv(0);
		slope2 = grid_loglikelihood_deriv(1);
		
		if (slope1 < 0 || slope2 <= 0) {
			bracket_lo[n_candidates] = 0;
			n_candidates += 1;
		}
		
		// Interior brackets [i, i+1] run from i = 1 to numGridpoints - 3; a sign change from
		// non-negative to non-positive marks a local maximum. With 20 gridpoints this covers i =
		// 1..17.
		for (int i = 1; i <= numGridpoints - 3; i++) {
		    
			slope1 = grid_loglikelihood_deriv(i);
		    slope2 = grid_loglikelihood_deriv(i+1);
		    
		    if (slope1 >= 0 && slope2 <= 0) {
				bracket_lo[n_candidates] = i;
				n_candidates += 1;
		    }
		    
		}
		
		// The last bracket starts at numGridpoints - 2 and is kept when the derivative is still
		// rising near the upper end, so a maximum may sit at the upper bound.
		slope1 = grid_loglikelihood_deriv(numGridpoints - 2);
		slope2 = grid_loglikelihood_deriv(numGridpoints - 1);
	
		if (slope1 >= 0 || slope2 > 0) {
			bracket_lo[n_candidates] = numGridpoints - 2;
			n_candidates += 1;
		}
		
    }
    
    /*
     *  Use precomputed weights and response probs to compute
     *  loglikelihood derivative at gridpoint j.
     *  
     *  PRECONDITION: w and h have been initialized
     */
    private double grid_loglikelihood_deriv (int gridpoint_index) {

		int j = gridpoint_index;
		
		double loglik = 0;
		
		// Sums over answered, non-omitted items; an item of any other type adds nothing.
		for (int i = 0; i < numItems; i++) {
		    
			Item item = (Item) items.get(i);
			
			if (item.getOmitFlag() == Item.ITEM_OMIT_TRUE || item_responses[i] == LIKELIHOOD_IGNORE_RESPONSE) {
			    continue;
			}
	
			if (item.getItemType() == Item.ITEM_TYPE_3PL) {
				loglik += w[j][i] * item_responses[i] - h[j][i];
			} else if (item.getItemType() == Item.ITEM_TYPE_2PPC) {
				// 2PPC responses are zero-based while category sums start at 1, hence the +1.
				loglik += w[j][i] * (item_responses[i] + 1) - h[j][i];
			}
			
		}
		
		return(loglik);
    }

}
