/*
 * Plain public-field holder for a score, an algorithm type code and two maxima counts.
 */
package telmelia;

public class Score
{
    public double score;
    
    public int algorithm_type;
    
    public long local_maxima;
    public long global_maxima;
}
