package telmelia;

import java.util.List;

/**
 * Likelihood of a set of item responses at a given ability.
 */
public class Likelihood {

	public static final int L_OK = 0;
	public static final int L_INVALID_ITEM_TYPE = 2;
	
	private List items;
	private int numItems;
	private int[] item_responses;

	/*
	 * @param items List of Item objects
	 * @param item_responses Ordered list of response ints
	 */
	public Likelihood(List items, int[] item_responses) {

		this.items = items;
		this.numItems = items.size();
		this.item_responses = item_responses;
		
	}

	/**
	 * Computes the likelihood at x into f; returns a status code.
	 */
	public int likelihood(double x, ValueDouble f) {
		
		// The result is a product of raw probabilities, not a sum of logs, so it can underflow
		// toward 0 when there are many items.
		double lik = 1;
		
		for (int i = 0; i < numItems; i++) {
		    
			Item item = (Item) items.get(i);
		    
			// Omitted items and ignored responses contribute a factor of 1.
			if (item.getOmitFlag() == Item.ITEM_OMIT_TRUE
				|| item_responses[i] == Item.LIKELIHOOD_IGNORE_RESPONSE) {
		    	continue;
			}
		
			if (item.getItemType() == Item.ITEM_TYPE_3PL) {
		    	lik *= Irt.respProb3PL(item_responses[i], x, item.getParameters());
			}
			else if (item.getItemType() == Item.ITEM_TYPE_2PPC) {
				lik *= Irt.respProb2PPC(item_responses[i], x, item.getParameters(),
						item.getItemLevels());
			}
			else {
			    // An unknown item type stops the calculation and leaves f unchanged.
			    return(L_INVALID_ITEM_TYPE);
			}
		
		}
		
		f.value = lik;
		return(L_OK);
	}

}
