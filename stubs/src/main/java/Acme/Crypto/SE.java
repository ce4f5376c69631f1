/*
 * Stand-in for the maker's password cipher, which no registry serves. The project's owner forbids
 * a working decoder here: ds() returns its argument unchanged.
 */
package Acme.Crypto;

public class SE
{
    private static final SE s_instance = new SE();

    public static SE getInstance()
    {
        return s_instance;
    }

    /** Returns the given text unchanged (no decoding in this stand-in). */
    public String ds(String a_text)
    {
        return a_text;
    }
}
