/*
 * Holds one test item: its type, level count, parameter array and omit flag. The static validate
 * and validate_responses methods check an item list and a response array before scoring uses them.
 * The static load method builds items from a whitespace-separated parameter file: it skips one
 * header line, then turns each data line into an omitted, 3PL or PPC item depending on its level
 * column.
 */
package telmelia;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A 3PL or PPC item with its parameters.
 */
public class Item {

	public static final int ITEM_TYPE_3PL = 1;
	
	public static final int ITEM_TYPE_2PPC = 2;

	public static final int VALID_ITEMS = 0;
	public static final int INVALID_ITEMS = 1;
	public static final int VALID_ITEM_RESPONSES = 0;
	public static final int INVALID_ITEM_RESPONSES = 1;
	public static final int LIKELIHOOD_IGNORE_RESPONSE = -1;
	public static final int ITEM_OMIT_FALSE = 0;
	public static final int ITEM_OMIT_TRUE = 1;
	
	private int omit_flag;
	/**
	 * Items loaded with zero levels never set a type, so they keep this default.
	 */
	private int item_type = ITEM_TYPE_2PPC;
	private int item_no;
	private double[] parameters;

	private int item_levels;
	
	public Item() {
		
		this.omit_flag = ITEM_OMIT_FALSE;
		this.parameters = null;
		this.item_no = 0;
				
	}
	
	public int getItemNumber() {
		return item_no;
	}
	public void setItemNumber(int item_no) {
		this.item_no = item_no;
	}

	public int getItemLevels() {
		return item_levels;
	}
	public void setItemLevels(int item_levels) {
		this.item_levels = item_levels;
	}
	
	public double[] getParameters() {
		return parameters;
	}
	
	public void setParameters(double[] parameters) {
		this.parameters = parameters;
	}

	public int getItemType() { return item_type; }
	public void setItemType(int item_type) { this.item_type = item_type; }

	public int getOmitFlag() { return omit_flag; }
	public void setOmitFlag(int omit_flag) { this.omit_flag = omit_flag; }

	/**
	 * @param items
	 * @return
	 */
	public static int validate(List items) {
		
		if (items == null || items.size() < 1) {
			return INVALID_ITEMS;
		}
		
		for (int i = 0; i < items.size(); i++) {
			
			// Non-Item elements are rejected here, so the unchecked casts in the scoring classes
			// cannot fail on a list that passed validation.
			if (!(items.get(i) instanceof Item)) {
				return INVALID_ITEMS;
			}
			
			Item item = (Item) items.get(i);
			
			// Omitted items are skipped by every computation, so they are not checked.
			if (item.getOmitFlag() == ITEM_OMIT_TRUE) {
				continue;
			}
			
			double[] p = item.getParameters();
			
			if (p == null) {
				return INVALID_ITEMS;
			} else if (item.getItemType() == ITEM_TYPE_3PL) {
				// The three entries are slope, threshold and the floor probability that
				// respProb3PL adds to the logistic curve.
				if (p.length != 3) {
					return INVALID_ITEMS;
				}
			} else if (item.getItemType() == ITEM_TYPE_2PPC) {
				// A PPC item needs one slope plus one threshold per category above the first, so
				// the array length equals the level count.
				if (item.getItemLevels() < 2 || p.length != item.getItemLevels()) {
					return INVALID_ITEMS;
				}
			} else {
				// Any other type code is rejected because computeWeights and Likelihood only
				// handle these two.
				return INVALID_ITEMS;
			}
			
		}
		
		return VALID_ITEMS;
		
	}

	/**
	 * @param items
	 * @param responses
	 * @return
	 */
	public static int validate_responses(List items, int[] responses) {

		if (responses == null || responses.length != items.size()) {
			return INVALID_ITEM_RESPONSES;
		}
		
		for (int i = 0; i < responses.length; i++) {
			
			Item item = (Item) items.get(i);
			
			// Omitted items and ignore-coded responses are not range-checked, matching how
			// Likelihood and Bracket skip them.
			if (item.getOmitFlag() == ITEM_OMIT_TRUE || responses[i] == LIKELIHOOD_IGNORE_RESPONSE) {
				continue;
			}
			
			// 0 or 1 for a 3PL item, 0..levels-1 for a PPC item
			int max = (item.getItemType() == ITEM_TYPE_3PL) ? 1 : item.getItemLevels() - 1;
			
			// For example, a PPC item with 4 levels accepts 0 to 3, and a 3PL item accepts only 0
			// or 1.
			if (responses[i] < 0 || responses[i] > max) {
				return INVALID_ITEM_RESPONSES;
			}
			
		}
		
		return VALID_ITEM_RESPONSES;
		
	}
	
	/*
	 * Loads from par file
	 */
	public static List load(String parFile) throws Exception {
		
		List items = new ArrayList();
		BufferedReader r = null;
		
		r = new BufferedReader(new FileReader(parFile));
		
		try {

			// First read header line
			String line = r.readLine();
			
			int item_no = 0;
			
			while ((line = r.readLine()) != null) {

				// Split on whitespace
				String[] parts = line.trim().split("\\s+");
				
				// A short line ends loading and returns the items read so far; the finally block
				// still closes the reader.
				if (parts.length < 5) {
					return items;
				}
				
				Item item = new Item();
				
				// Sequence number for our program
				item_no++;
				// The number counts accepted data lines from 1 and is independent of the file's
				// own first column.
				item.setItemNumber(item_no);
				
				// item number column must parse as an integer
				Integer.parseInt(parts[0]);
				
				int item_levels = Integer.parseInt(parts[2]);
				
				if (item_levels < 0)  {
					throw new Exception("Invalid item level " + item_levels +
							" for item " + item_no);
				} else if (item_levels == 0) {
					// Omitted items may keep null parameters because validate skips them before
					// its null check.
					item.setOmitFlag(ITEM_OMIT_TRUE);
					item.setItemLevels(item_levels);
					item.setParameters(null);
					
				} else if (item_levels == 1) { 
					// 3PL item
	
		            double ad = Double.parseDouble(parts[3]);
		            double b  = Double.parseDouble(parts[4]);
		            double c  = Double.parseDouble(parts[5]);
		            
		            int n5 = 5;

		            item.setItemType(ITEM_TYPE_3PL);
		            item.setItemLevels(item_levels);
		            
		            if (n5 == -1) {
		            	item.setOmitFlag(ITEM_OMIT_TRUE);
		            } else {
		            	item.setOmitFlag(ITEM_OMIT_FALSE);
		            }
	
		            // This folds the 1.7 constant into the slope and stores slope times threshold.
		            // logit3PL then gives 1.7a(ability - b). For example, a = 1 and b = 0.5 become
		            // 1.7 and 0.85.
		            if (n5 == 5) {
		            	ad *= 1.7;
		            	b = ad * b;
		            }
		            
		            double[] p = new double[3];
		            p[0] = ad;
		            p[1] = b;
		            p[2] = c;
		            
		            item.setParameters(p);
		            
				} else {
					// PPC item
	
					item.setOmitFlag(ITEM_OMIT_FALSE);
					item.setItemType(ITEM_TYPE_2PPC);
					item.setItemLevels(item_levels);
					
					// One param per choice
					
					double[] p = new double[item_levels];

					// For example, 3 levels read parts[3] to parts[5].
					for (int i=0; i<item_levels; i++) {
						
						// PPC parameters come from parts[3] onward: p[0] is the slope and
						// p[1..item_levels-1] the thresholds. An item with item_levels levels
						// needs item_levels + 3 fields.
						p[i] = Double.parseDouble(parts[i+3]);
						
					}

					item.setParameters(p);
					
				}
	
				items.add(item);
	
			}
		} catch (Exception exc) {
			
			throw exc;
			
		} finally {
			
			if (r != null) { r.close(); }
			
		}

		return items;
			
	}
	

}
