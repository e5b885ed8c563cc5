package telmelia;

import java.util.List;

/**
 * Maximum likelihood scoring by grid search, with exhaustive search as fallback.
 */
public class GridSearch {

	public static final int SCORE_OK = 0;             // scoring successful               
	public static final int SCORE_BAD_ARGS = 1;       // invalid arguments               
	public static final int SCORE_INVALID_TIEBREAK_CODE = 2;
	public static final int SCORE_FAILED = 3;         // error executing scoring method               
	public static final int SCORE_BY_GS = 0;          // gridsearch scoring                                 
	public static final int SCORE_BY_ES = 1;          // exhaustive search scoring               

	public static final int SETUP_GRIDSEARCH_BAD_ARGS = 1;         
	public static final int SETUP_GRIDSEARCH_INVALID_ITEMS = 3; 

	public static final int COMPUTE_WEIGHTS_OK = 0;
    public static final int COMPUTE_WEIGHTS_INVALID_ITEM_TYPE = 2;
	public static final int COMPUTE_WEIGHTS_ALLOC_FAILURE   = 3;         
	public static final double GRIDSEARCH_DEFAULT_NEWTON_ACCURACY = 0.6; // default Newton's method search accuracy
	public static final double GRIDSEARCH_DEFAULT_NEWTON_MAXSTEP = 24.0; // default max Newton's method step
	public static final int GRIDSEARCH_DEFAULT_NEWTON_MAXITER = 30;      // default max Newton's method iterations

	public static final int GRIDSEARCH_OK = 0;                     // scored successfully                     
	public static final int GRIDSEARCH_BAD_ARGS = 1;               // bad arguments passed                     
	public static final int GRIDSEARCH_INVALID_ITEM_RESPONSE = 2;  // invalid (non-Newton) item response                     
	public static final int GRIDSEARCH_INVALID_ROUNDING_CODE = 3;  // bad rounding code                     
	public static final int GRIDSEARCH_INVALID_TIEBREAK_CODE = 4;  // invalid tiebreak code                     
	public static final int GRIDSEARCH_BRACKET_FAILURE = 5;        // failed in bracketing candidates                     
	public static final int GRIDSEARCH_NEWTON_FAILURE = 6;         // failed in hitting local maxima with Newton                     
	public static final int GRIDSEARCH_ROUNDING_FAILURE = 7;       // failed in calling integerMax                     
	public static final int GRIDSEARCH_BAD_FN_CALL = 8;            // failed on internal function call                     

	public static final int GRIDSEARCH_ROUND_NO = 0;               // use no rounding                     
	public static final int GRIDSEARCH_ROUND_INTEGER = 1;          // round to nearest valid integer                     

	public static final int ES_SCORE_OK = 0;                  // scored successfully                      
	public static final int ES_SCORE_BAD_ARGS = 1;            // bad arguments passed in                      
	public static final int ES_SCORE_FN_ERROR = 2;            // an internal function call failed                      
	public static final int ES_INVALID_ITEMS = 3;             // invalid item defns                      
	public static final int ES_INVALID_ITEM_RESPONSES = 4;    // invalid item responses                      

	public static final int SCORE_TIEBREAK_LO = 0;    // tie-break - lower value selected
	public static final int SCORE_TIEBREAK_HI = 1;    // tie-break - higher value selected
	
	private double loss;
	private double hoss;
	private int numGridpoints;
	private int numItems;
	
	private List items;
	private double w[][];
	private double h[][];
	private long bracket_lo[];
	private double candidates[];
	
	private int error;
	private int n_global_maxima;

	/*
	 * @param items List of Item objects
	 * @param loss Minimum possible ability value
	 * @param hoss Maximum possible ability value
	 * @param numGridpoints Number of ability estimates to use
	 */
	public GridSearch(List items, double loss, double hoss, int numGridpoints) throws Exception {
		
		error = setup(items, loss, hoss, numGridpoints);
		
		if (error != 0) {
			throw new Exception("Error on gridsearch setup: " + error);
		}
	
	}

	private int setup(List items, double loss, double hoss, int numGridpoints) {
	
		if (items == null || items.size() < 1 || numGridpoints < 2 || hoss <= loss) {
	    	return(SETUP_GRIDSEARCH_BAD_ARGS);
		}
		
		if ( Item.validate(items) != Item.VALID_ITEMS) {
	    	return(SETUP_GRIDSEARCH_INVALID_ITEMS);
		}
		
		this.loss = loss;
		this.hoss = hoss;

		this.numGridpoints = numGridpoints;
		
		// Initialize list of items
		
		this.items = items;
		
		// Compute # items passed to us
		
		this.numItems = items.size();
		
		// One row for each grid point
		// One column for each item
		// For example, 20 grid points with 60 items require 20 * 60 = 1200 cells
		// in each of w[][] and h[][]
	
		w = new double[numGridpoints][numItems];
		h = new double[numGridpoints][numItems];
		
		// precompute weights and response probabilities on the grid
	
		computeWeights();
		
		// Now allocate space for bracket ability intervals
		// that may contain maxima
		
		bracket_lo = new long[numGridpoints];
		candidates = new double[numGridpoints];
		
		return(0);
	
	}

	/*
	 *  Write out internal datastructures for debugging
	 */
	public void debugDump() {

		System.out.println("loss," + loss);
		System.out.println("hoss," + hoss);
		System.out.println("numGridpoints," + numGridpoints);
		System.out.println("numItems," + numItems);
		
		System.out.println("***********************************************");
		System.out.println("h_matrix");
		for (int j = 0; j < numGridpoints; j++) {
		    for (int i = 0; i < numItems; i++) {
				System.out.println("[" + j +"][" + i + "]," + String.format("%f", h[j][i]));
		    }
		}
		System.out.println();
		
		System.out.println("***********************************************");
		System.out.println("w_matrix");
		for (int j = 0; j < numGridpoints; j++) {
		    for (int i = 0; i < numItems; i++) {
		    	System.out.println("[" + j +"][" + i + "]," + String.format("%f", w[j][i]));
		    }
		}
		System.out.println();
	
	}

	/**
	 * Given the item types and parameters, precompute weights w and response probs h
	 */
	private int computeWeights() {
		
		// Grid spacing: loss -3, hoss 3 and 7 gridpoints give a step of 1.0, so gridpoint j sits
		// at loss + j.
		double ability_delta = (hoss - loss) / (numGridpoints - 1);
		
		double ability_j = loss;
		
		ValueDouble ksum = new ValueDouble();
		ValueDouble k2sum = new ValueDouble();
			
		for (int j = 0; j < numGridpoints; j++) {

		    // Omitted items keep zero in w and h, and the derivative skips them as well.
		    for (int i = 0; i < numItems; i++) {
		    	
		    	Item item = (Item) items.get(i);
				
				if (item.getOmitFlag() == Item.ITEM_OMIT_TRUE) {
				    continue;
				}
		    				
				if (item.getItemType() == Item.ITEM_TYPE_3PL) {
				    
				    w[j][i] = Irt.derivWeight3PL(ability_j, item.getParameters());
				    // h holds the weight times the probability of a correct answer, so w*response
				    // - h is the item's slope term.
				    h[j][i] = w[j][i] * Irt.respProb3PL(1, ability_j, item.getParameters());
					
				} else if (item.getItemType() == Item.ITEM_TYPE_2PPC) {
					
				    w[j][i] = Irt.derivWeight2PPC(item.getParameters());	
				    Irt.kSum2PPC(ability_j, item.getParameters(), item.getItemLevels(), ksum, k2sum);
				    // h holds the weight times the expected category number (ksum).
				    h[j][i] = w[j][i] * ksum.value;
				    
				} else {
					
				    return COMPUTE_WEIGHTS_INVALID_ITEM_TYPE;
				    
				}

		    }
		    
		    // Ability is advanced by addition, so the last gridpoint may differ slightly from hoss
		    // through rounding.
		    ability_j += ability_delta;

		}
		
		return COMPUTE_WEIGHTS_OK;
	}


	/**
	 * Scores the responses by grid search; falls back to exhaustive
	 * search over integer abilities if grid search fails.
	 */
	public int score(int[] item_responses, int tiebreak, Score result) {
		
		double newton_acc = GRIDSEARCH_DEFAULT_NEWTON_ACCURACY;
		double newton_maxstep = GRIDSEARCH_DEFAULT_NEWTON_MAXSTEP;
		int newton_maxiter = GRIDSEARCH_DEFAULT_NEWTON_MAXITER;
		int rounding_type = GRIDSEARCH_ROUND_INTEGER;
		
		int return_code;
		int es_return_code;
	
		if (Item.validate_responses(items, item_responses) != Item.VALID_ITEM_RESPONSES) {
	    	return(SCORE_BAD_ARGS);
		}

		if (tiebreak != SCORE_TIEBREAK_LO && tiebreak != SCORE_TIEBREAK_HI) {
		   	return(SCORE_INVALID_TIEBREAK_CODE);
		}
		
		return_code = gridsearch_score(item_responses,
				rounding_type,
				newton_acc,
				newton_maxstep,
				newton_maxiter,
				tiebreak,
				result);
		
		// Argument and response errors are returned at once; only a failure inside the search
		// itself moves on to exhaustive search.
		if (return_code == GRIDSEARCH_OK) {
	    	return(SCORE_OK);
		} else if (return_code == GRIDSEARCH_BAD_ARGS
			|| return_code == GRIDSEARCH_INVALID_ITEM_RESPONSE
			|| return_code == GRIDSEARCH_INVALID_TIEBREAK_CODE) {
	    	return(return_code);
		}
		
		// Otherwise, we try exhaustive search
		
		if (Math.floor(loss) != loss	|| Math.floor(hoss) != hoss) {
		    
		    // only call exhaustive search for integer abilities
	
			return(SCORE_BAD_ARGS);
		    
		}
	
		es_return_code = es_score(item_responses,
				tiebreak,
				result);
		
		if (es_return_code == ES_SCORE_OK) {
	    	return(SCORE_OK);
		} else if (es_return_code == ES_SCORE_BAD_ARGS
			|| es_return_code == ES_INVALID_ITEMS
			|| es_return_code == ES_INVALID_ITEM_RESPONSES) {
	    	return(SCORE_BAD_ARGS);
		} else {
	    	return(SCORE_FAILED);
		}
		
	}

	private int gridsearch_score(int[] item_responses,
			int rounding_type,
			double newton_acc,
			double newton_maxstep,
			int newton_maxiter,
			int tiebreak,
			Score result) {
	
		int return_code;
	
		result.algorithm_type = SCORE_BY_GS;
	
		// sanity check args
		if (item_responses == null) {
		    return(GRIDSEARCH_BAD_ARGS);
		}
	
		// check some args
	
		if (rounding_type != GRIDSEARCH_ROUND_NO && rounding_type != GRIDSEARCH_ROUND_INTEGER) {
		    	return(GRIDSEARCH_INVALID_ROUNDING_CODE);
		}
	
		if (tiebreak != SCORE_TIEBREAK_LO && tiebreak != SCORE_TIEBREAK_HI) {
		    	return(GRIDSEARCH_INVALID_TIEBREAK_CODE);
		}
	
		return_code = Item.validate_responses(items, item_responses);
		
		if (return_code != Item.VALID_ITEM_RESPONSES) {
		    	return(GRIDSEARCH_INVALID_ITEM_RESPONSE);
		}
	
		// Step 1. compute log likelihood derivitive on grid
		// Step 2. select brackets for grid local max candidates
	
		Bracket b = new Bracket(items,
				item_responses,
				w,
				h,
				bracket_lo,
				numGridpoints);
	
		// bracket_lo and candidates are shared arrays of length numGridpoints, so only one call to
		// score may use this object at a time.
		b.bracket_candidates();
	
		// We'll also return the number of local maxima found
		result.local_maxima = b.n_candidates;
	
		// Step 3. call newton's method on each candidate  interval
	
	    double grid_delta = (hoss - loss) / (numGridpoints - 1);
	
	    Newton n = new Newton(items, item_responses);
	    
	    for (int i=0; i<b.n_candidates; i++) {
	
			// Newton starts at the middle of each bracket: with loss -3, step 1.0 and bracket_lo
			// 4, the start is -3 + 4.5 = 1.5.
			double initx = loss + grid_delta * (bracket_lo[i] + 0.5);
			
			int newton_status = n.newton_max(initx, loss, hoss, newton_acc, newton_maxstep, newton_maxiter);
			
		    // Newton statuses 0 and 3 are both accepted, and xmax is used as the candidate in
		    // either case.
		    if (newton_status != Newton.NEWTON_MAX_OK && newton_status != Newton.NEWTON_MAX_OUTSIDE) {
		    	return GRIDSEARCH_NEWTON_FAILURE;
		    }
		    
		    // n.xmax holds the candidate maximum
		    
			candidates[i] = n.xmax;
	
	    }
	    
	    if (rounding_type == GRIDSEARCH_ROUND_NO) {
	
		// Step 4a. if not rounding, select real maximum candidate
			
			ValueDouble curr_xmax = new ValueDouble();
			ValueDouble curr_fmax = new ValueDouble();
			ValueDouble x = new ValueDouble();
			ValueDouble f = new ValueDouble();
			
			n_global_maxima = 1;
			
			// Starts from the first candidate; this relies on at least one bracket having been
			// found.
			curr_xmax.value = candidates[0];
	
			Likelihood l = new Likelihood(items, item_responses);
			
			return_code = l.likelihood(curr_xmax.value, f);
			
			if (return_code != Likelihood.L_OK) {
			    return(GRIDSEARCH_BAD_FN_CALL);
			}
			
			curr_fmax.value = f.value;
		
		for (int i = 1; i < b.n_candidates; i++) {
		    
		    x.value = candidates[i];
				
			return_code = l.likelihood(x.value, f);
			
		    if (return_code != Likelihood.L_OK) {
				return(GRIDSEARCH_BAD_FN_CALL);
		    }
		    
		    ValueLong lval = new ValueLong();
		    lval.value = n_global_maxima;
		    
		    // curr_xmax and curr_fmax are updated in place
		    Tiebreak.update_max_break_ties(x.value,
		    		f.value,
		    		curr_xmax,
		    		curr_fmax,
		    		tiebreak,
		    		lval);
		    
		}
			
		result.score = curr_xmax.value;
		return(GRIDSEARCH_OK);
		
    } else if (rounding_type == GRIDSEARCH_ROUND_INTEGER) {
	
		// Step 4b. select/ integer xmax from the candidate list
		
		ValueDouble integer_xmax = new ValueDouble();
		ValueLong gm = new ValueLong();
		
		IntMax im = new IntMax(items, item_responses);

		// The maxima count goes to integer_max as the starting count, and integer_max replaces it.
		gm.value = n_global_maxima;
		
		int integer_max_status = im.integer_max(candidates,
					b.n_candidates,
					loss,
					hoss,
					tiebreak,
					integer_xmax,
					gm);
		
		if (integer_max_status != IntMax.INTEGER_MAX_OK) { 
		    return(GRIDSEARCH_ROUNDING_FAILURE);
		}
		
		result.score = integer_xmax.value;
		result.global_maxima = gm.value;
		
		return(GRIDSEARCH_OK);
    }
	
	return(GRIDSEARCH_INVALID_ROUNDING_CODE);
	
}

	/*
	 * Returns in result the integer of maximum likelihood
	 * based on exhaustive enumeration at each point; if the
	 * maximum is based on ties then resolve according to tiebreak
	 * type
	 */
	private int es_score(int[] item_responses, int tiebreak, Score result) {
		
		ValueLong maxcount = new ValueLong();
		ValueDouble scoremax = new ValueDouble();
		ValueDouble lik = new ValueDouble();
		ValueDouble likmax = new ValueDouble();
		
		int return_code;
		
		result.algorithm_type = SCORE_BY_ES;
		
		if (loss > hoss) {
		    	return(ES_SCORE_BAD_ARGS);
		}
		
		if (tiebreak != SCORE_TIEBREAK_LO && tiebreak != SCORE_TIEBREAK_HI) {
	    	return(ES_SCORE_BAD_ARGS);
		}
		
		Likelihood l = new Likelihood(items, item_responses);
		
		// The search starts with loss as the current best; each following integer up to hoss is
		// compared against it.
		scoremax.value = loss;
			
		return_code = l.likelihood(loss, likmax);
		
		if (return_code == Likelihood.L_OK) {
	    	// success
		} else {
			return(ES_SCORE_FN_ERROR);
		}
		
		// answer has at least one tie already:
		
		maxcount.value = 1;
				
		// With loss -2 and hoss 2 the likelihood is evaluated at -2, -1, 0, 1 and 2.
		for (int i=(int) loss+1; i<=hoss; i++) {
		    
			double score = i;
			
			return_code = l.likelihood(score, lik);
			
		    if (return_code == Likelihood.L_OK) { 
			    // success
		    } 
		    else {
		    	return(ES_SCORE_FN_ERROR);
		    }
		    
		    // scoremax, likmax and maxcount are updated in place
		    
		    Tiebreak.update_max_break_ties(score,
		    		lik.value,
		    		scoremax,
		    		likmax,
		    		tiebreak,
		    		maxcount);
			
		}
		
		// The score is cast to int, which is exact because only integer abilities were evaluated.
		result.score = (int) scoremax.value;
		result.global_maxima = maxcount.value;
		return(ES_SCORE_OK);
		
	}

}
