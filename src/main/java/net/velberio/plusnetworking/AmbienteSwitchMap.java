/*
 * Fills, once at class load, a table that maps each Ambiente ordinal to the small index
 * PlusNetworking.post switches on. Stage gets 2 and Prod gets 3. Test gets 0 or 1 by counter
 * parity: with counter 1, step is 46, which is even, so Test gets 1. Each entry is guarded, so a
 * constant missing at run time leaves its slot at 0.
 */
package net.velberio.plusnetworking;

final class AmbienteSwitchMap {
    static final int[] INDEX_BY_ORDINAL;
    private static int counterNext;
    private static int counter;

    static {
        counter = 1;
        INDEX_BY_ORDINAL = new int[Ambiente.values().length];
        try {
            Ambiente ambiente = Ambiente.Test;
            int step = counter + 45;
            counterNext = step % 128;
            if (step % 2 != 0) {
                INDEX_BY_ORDINAL[ambiente.ordinal()] = 0;
            } else {
                INDEX_BY_ORDINAL[ambiente.ordinal()] = 1;
            }
            counter = (counterNext + 108 - 1) % 128;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            INDEX_BY_ORDINAL[Ambiente.Stage.ordinal()] = 2;
            counterNext = (counter + 15) % 128;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            INDEX_BY_ORDINAL[Ambiente.Prod.ordinal()] = 3;
            counterNext = (counter + 75) % 128;
        } catch (NoSuchFieldError ignored) {
        }

        counter = (counterNext + 61) % 128;
    }

}
