/*
 * XORs each byte of a with b repeated cyclically and returns a new array as long as a; for
 * example, a = {1,2,3} and b = {1} give {0,3,2}. An empty b throws.
 */
package net.velberio.plugins.KeyKeeper;

public class CiceroEvaluator {
    public static byte[] get(byte[] a, byte[] b)
    {
        byte[] result= new byte[a.length];
        int k = 0;
        if (b.length > 0)
        {
            for (int i = 0; i < a.length; i++)
            {
                result[i] =  (byte) (a[i] ^ b[k]);
                k+=1;
                if (k >= b.length)
                    k = 0;
            }
        }
        else
            throw new IllegalArgumentException("empty security key");
        return result;
    }

}
