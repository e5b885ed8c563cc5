package telmelia;

// this is to simulate passing a "double *".

public class ValueDouble 
{
   /**
    * Callee writes here so the caller sees the new double.
    */
   public double value;
   
}
