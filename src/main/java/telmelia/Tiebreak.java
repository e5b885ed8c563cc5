package telmelia;

public class Tiebreak
{
	// pick among equal maxima the low x
	public static final int TIEBREAK_LO = 0;
	
	// pick among equal maxima the high x
	public static final int TIEBREAK_HI = 1;
	
	// tie break choice for discrete items (locations with equal log likelihood values)
    public static final int DISCRETE_TIEBREAK_LO = 0;
	
	/**
	 * Values match TIEBREAK_LO and TIEBREAK_HI, so they can be passed to update_max_break_ties.
	 */
	public static final int DISCRETE_TIEBREAK_HI = 1;
    
    // Expected scores (EAP)
	public static final int ES_TIEBREAK_LO = 0;
    
	public static final int ES_TIEBREAK_HI = 1;

    
    // 0 should be tiebreak_lo and 1 should be tiebreak_hi
	public static void update_max_break_ties(double x, double f, ValueDouble xmax, ValueDouble fmax, int tiebreak, ValueLong maxcount)
    {
        // A strictly larger f replaces the maximum and resets the count to one.
        if ( f > fmax.value) 
        {
            maxcount.value = 1;
            xmax.value = x;
            fmax.value = f;
        } // ((*f_value)>(*fmax))
        else if ( f == fmax.value) {
            // The same point seen again is not counted as another maximum.
            if (x == xmax.value)
                return;
            // Every distinct x reaching an equal f raises the count, whether or not xmax moves.
            maxcount.value ++;
            
            if (tiebreak==TIEBREAK_HI && x > xmax.value)
            {
                xmax.value = x;
            }
            else if(tiebreak==TIEBREAK_LO && x < xmax.value)
            {
                xmax.value = x;
            }
        } // ((*f_value) == (*fmax)) 
    
    } // void update_max_break_ties()
}
