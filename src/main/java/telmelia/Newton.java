package telmelia;

import java.util.List;
import java.util.Random;

public class Newton
{
	public static final int NEWTON_MAX_FN_OK = 0;

	public static final int NEWTON_MAX_OK = 0;

	public static final int NEWTON_MAX_BAD_ARGS = 1;

	public static final int NEWTON_MAX_DIVERGE = 2;

	public static final int NEWTON_MAX_OUTSIDE = 3;

	public static final int NEWTON_MAX_MAX_ITER = 4;

	public static final int NEWTON_MAX_BAD_FN_CALL = 5;

	private static final int NEWTON_MAX_RANDOM_SEED = 1;

	private static final int NEWTON_MAX_RAND_LO = 3;

	private static final int NEWTON_MAX_RAND_HI = 12;

	// Return codes of loglikelihood_derivs()

	private static final int LLD_OK = 0;

    /**
     * Returned as soon as an included item has a type other than 1 or 2; df and ddf then hold
     * partial sums.
     */
    private static final int LLD_INVALID_ITEM_TYPE = 2;

    private List items;
    private int[] item_responses;
    private int numItems;
    
    private double df;
    private double ddf;
    
    public double xmax;
    
    
    public Newton(List items, int[] item_responses)
    {
        this.items = items;
        this.numItems = items.size();
        this.item_responses = item_responses;
        this.xmax = 0.0;
    }
    
	/*
     *  Find a local maximum of the log-likelihood using Newton's method.
     * 
     *      initx  =  starting x for iterations (must lie in [xlow, xhigh]).
     * 
     *      max_iter  =  maximum number of Newton iterations to perform.
     * 
     *      accuracy  =  convergence threshold value.
     * 
     *      maxstep  =  maximum size of a single step. 
     *              If the step size proposed by Newton's method exceeds this 
     *              value, then the step is truncated to this size 
     *              (following the sign of the Newton-suggested step size).
     *               
     *  xmax is set to the x value found; a NEWTON_MAX_* code is returned.
     */
    
    public int newton_max(double initx, double xlow, double xhigh, double accuracy, double maxstep, int max_iter)
    {
        double x, step;
        int i;
        int return_code;
        Random rnd = new Random(NEWTON_MAX_RANDOM_SEED);
    
        if (xlow >= xhigh) {
            return NEWTON_MAX_BAD_ARGS;
        }
        if ((initx < xlow) || (initx > xhigh)) {
            return NEWTON_MAX_BAD_ARGS;
        }
        if ((accuracy < 0) || (maxstep < 0) || (max_iter < 0)) {
            return NEWTON_MAX_BAD_ARGS;
        }
        // A maxstep wider than the interval is rejected, as is a zero-width or reversed interval
        // above.
        if (maxstep > (xhigh-xlow)) {
            return NEWTON_MAX_BAD_ARGS;
        }
    
        x = initx;
        for (i=1; i<=max_iter; i++)
        {
            // fills df and ddf for the current x
            return_code = loglikelihood_derivs(x);
            
            if (return_code != LLD_OK)
            {
                xmax = x;
                return NEWTON_MAX_BAD_FN_CALL;
            }
            
            // A zero second derivative would make the step undefined, so the search stops here.
            if (ddf == 0.0)
                return NEWTON_MAX_DIVERGE;
            
            // Dividing by |ddf| keeps the step moving uphill along df, toward a maximum rather
            // than a minimum.
            step = df / Math.abs(ddf);
            
            // outside the range and the step leads further away from it
            if (x < xlow && step < 0.0) {
                xmax = xlow;
                return NEWTON_MAX_OUTSIDE;
            }
            
            if (x > xhigh && step > 0.0) {
                xmax = xhigh;
                return NEWTON_MAX_OUTSIDE;
            }
            
            // For example, a proposed step of -2.5 with maxstep 0.5 becomes -0.5.
            if (Math.abs(step) > maxstep) {
                step = (step >= 0) ? maxstep : -maxstep;
            }
    /* 
     *  Convergence check. A positive second derivative means a minimum
     *  was reached, so it is not reported as the solution.
     */
    
            if (Math.abs(step) < accuracy)
        {
                if (ddf > 0.0)
                {
                    /* Not a maximum: take a random step away from the
                    *   starting point to leave the minimum.
                    */
                    step += accuracy * (rnd.nextInt(NEWTON_MAX_RAND_HI - NEWTON_MAX_RAND_LO) + NEWTON_MAX_RAND_LO);
                    // The random kick is pushed back toward initx: negative when x has moved to or
                    // above initx, positive when below.
                    if (initx <= x)
                        step = (-step);
                }
                else 
                {
                    // The capped step is still applied before clamping, so the result moves past
                    // the last evaluated x.
                    x += step;
                    /* Clamp the final x value to the allowed range. */
                    if (x < xlow)
                        x = xlow;
                    if (x > xhigh)
                        x = xhigh;
                    
                    xmax = x;
                    return NEWTON_MAX_OK;
                }
            } // outer 'if' -
    
            // x may leave [xlow, xhigh] during iteration; only the exit checks above catch a step
            // heading further out.
            x += step;
        } // for loop
    
        // The loop ran out of iterations; xmax is the last x and is not clamped to the range.
        xmax = x;
        return NEWTON_MAX_MAX_ITER;
    }
    

    
	/* 
	   Computes the first (df) and second (ddf) derivatives of the log-likelihood
	   at x, summed over all items that are not omitted and have a response.
	   Returns LLD_OK upon success.
	*/
	    private int loglikelihood_derivs(double x)
	{
	    ValueDouble dp = new ValueDouble();
		    ValueDouble ddp = new ValueDouble();  
	    
	    int i;
	    Item item;
	    
	    df = 0;
	    ddf = 0;
	
	    for (i=0; i<numItems; i++)
	    {
	        item = (Item )items.get(i);
	        // Omitted items and responses of -1 add nothing to either derivative.
	        if ((item.getOmitFlag() != Item.ITEM_OMIT_TRUE) && (item_responses[i] != Item.LIKELIHOOD_IGNORE_RESPONSE))
	        {
	            // 1 = binary item, 2 = polytomous item
	            if (item.getItemType() == Item.ITEM_TYPE_3PL)
	            {
	                Irt.logRespProb3PL_derivs(item_responses[i], x, item.getParameters(), dp, ddp);
	                df += dp.value;
	                ddf += ddp.value;
	            }    
	            else if (item.getItemType() == Item.ITEM_TYPE_2PPC)
	            {
	                Irt.logRespProb2PPC_derivs(item_responses[i], x, item.getParameters(), item.getItemLevels(), dp, ddp);
	                df += dp.value;
	                ddf += ddp.value;
	            }
	            else
	                return LLD_INVALID_ITEM_TYPE;
	        }
	    }
	
	    return LLD_OK;
	
	}

} // 'Newton' class ...
