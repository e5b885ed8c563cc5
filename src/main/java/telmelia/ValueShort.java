package telmelia;

// this is to simulate passing a "short *".

public class ValueShort 
{
   /**
    * Declared long despite the class name, so it holds any long value.
    */
   public long value;
   
}
