package telmelia;

/**
 * Item response theory functions for 3PL and PPC items.
 */
public class Irt {

	public static class k2value {
		public double ksum;
		public double k2sum;
	}

	/** 
	 * Given parameters and ability level,
	 * returns weight
	 */
	public static double derivWeight3PL(double ability,
			double[] parameters) {

		double logit = logit3PL(ability, parameters[0], parameters[1]);
		// parameters are [a, b, c]. The weight a / (1 + c*exp(-logit)) is the factor that turns
		// response - p into the slope of the log-likelihood.
		double w = parameters[0] / (1 + parameters[2] * Math.exp(-logit));
		return(w);

	}

	/**
	 * 3PL response probability
	 */
	public static double respProb3PL(int response, double ability,
			double[] parameters) {

		double logit = logit3PL(ability, parameters[0], parameters[1]);
		// c is the lower asymptote: p runs from c up to 1 as logit grows.
		double probCorrect = parameters[2] + (1 - parameters[2]) /
			(1 + Math.exp(-logit));

		// Any response other than 0 is treated as correct.
		if (response == 0) {

		    return(1 - probCorrect);

		}
		
		else {

		    return(probCorrect);
		    
		}

	}
	
	public static double derivWeight2PPC(double[] parameters) {
		
		return(parameters[0]);
	
	}

	/**
	 * Calculates ksum and k2sum (sums occurring in PPC likelihood
	 * derivatives)
	 * 
	 * @param ability
	 * @param parameters
	 * @param numCategories Number of choices
	 * @param ksum
	 * @param k2sum
	 */
	public static void kSum2PPC(double ability,
			double[] parameters,
			int numCategories,
			ValueDouble ksum,
			ValueDouble k2sum) {

		double[] prob = allRespProb2PPC(ability, parameters, numCategories);

		ksum.value = 0;
		k2sum.value = 0;

		// Categories are numbered 1..numCategories, and prob[k-1] holds category k. ksum is the
		// expected category and k2sum its second moment.
		for (int k = 1; k <= numCategories; k++) {

		    ksum.value += k * prob[k-1];
		    k2sum.value += k * k * prob[k-1];

		}
		
	}
	
	
	/*
	 * Response probabilities of all PPC categories
	 */
	public static double[] allRespProb2PPC(double ability,
			double[] parameters,
			int numCategories) {

		double[] probabilities = new double[numCategories];
	
		// Category 1 is the reference with an unnormalized weight of 1, so denom starts at 1.
		probabilities[0] = 1;
		double denom = 1;
		double ez = 0;
	
		for (int k = 2; k <= numCategories; k++) {

		    ez = expCalculation(k, ability, parameters);

		    probabilities[k-1] = ez;

		    denom += ez;

		}
	
		for (int k = 1; k <= numCategories; k++) {

		    probabilities[k-1] /= denom;

		}
	
		return(probabilities);

	}

	/**
	 * PPC response probability
	 */
	public static double respProb2PPC(int response,
			double ability,
			double[] parameters,
			int numCategories) {

		double numer = 1;
		double denom = 1;
		double ez;
	
		for (int k = 2; k <= numCategories; k++) {

		    ez = expCalculation(k, ability, parameters);

		    // Response r is zero-based and matches category r + 1; response 0 keeps a numerator of
		    // 1.
		    if (k == response + 1) {
				numer = ez;
		    }
		    
		    denom += ez;

		}

		return(numer / denom);
		
	}
	
	/**
	 * First and second derivatives of the 3PL log response probability
	 */
	public static void logRespProb3PL_derivs(int response,
			double ability,
			double[] parameters,
			ValueDouble dl,
			ValueDouble ddl) {
		
		double p = respProb3PL(1, ability, parameters);
		double w = derivWeight3PL(ability, parameters);
		
		double logit = logit3PL(ability, parameters[0], parameters[1]);
	
		dl.value = w * (response - p);
		
		ddl.value = w * w * Math.exp(-logit) * (parameters[2] * response - p*p);

	}
	
	/**
	 * First and second derivatives of the PPC log response probability
	 */
	public static void logRespProb2PPC_derivs (int response,
			double ability,
			double[] parameters,
			int numCategories,
			ValueDouble dl, 
			ValueDouble ddl) {

		ValueDouble ksum = new ValueDouble();
		ValueDouble k2sum = new ValueDouble();
		
		double w = derivWeight2PPC(parameters);

		kSum2PPC(ability, parameters, numCategories, ksum, k2sum);

		dl.value = w * (response + 1 - ksum.value);
		// The second derivative is minus w squared times the variance of the category number, so
		// it is never positive.
		ddl.value = -(w * w * (k2sum.value - ksum.value * ksum.value));
		
	}
	
	/**
	 * Note that logit does not include D (scaling const)
	 */
	public static double logit3PL(double ability, double a, double b) {
		
		double logit = (a * ability - b);
		return(logit);
		
	}
	
	/**
	 * exp((category - 1) * a * ability - sum of the category thresholds)
	 */
	public static double expCalculation(int category, double ability, double[] parameters) {
	
		double bSum = 0;
		
		// Thresholds are parameters[1..category-1]; parameters[0] is the slope. Category 3 uses
		// parameters[1] + parameters[2].
		for (int j = 2; j <= category; j++) {
		    
			bSum += parameters[j-1];
		
		}
		
		double z = (category - 1) * (parameters[0] * ability) - bSum;
		double ez = Math.exp(z);
		
		return(ez);

	}


}
