package telmelia;

// this is to simulate passing a "long *".

public class ValueLong 
{
   /**
    * Callee writes here so the caller sees the new long.
    */
   public long value;
   
}
