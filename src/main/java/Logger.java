/**
 * Prints each message as a line on standard output.
 */
public final class Logger {
    
    public static final void print(String s) {
        System.out.println(s);
        
    }
}
