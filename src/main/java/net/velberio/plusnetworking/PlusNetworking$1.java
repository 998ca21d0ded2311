package net.velberio.plusnetworking;

final class PlusNetworking$1 {
    static final int[] $SwitchMap$net$velberio$plusnetworking$Ambiente;
    private static int counterNext;
    private static int counter;

    static {
        counter = 1;
        $SwitchMap$net$velberio$plusnetworking$Ambiente = new int[Ambiente.values().length];
        try {
            Ambiente ambiente = Ambiente.Test;
            int step = counter + 45;
            counterNext = step % 128;
            if (step % 2 != 0) {
                $SwitchMap$net$velberio$plusnetworking$Ambiente[ambiente.ordinal()] = 0;
            } else {
                $SwitchMap$net$velberio$plusnetworking$Ambiente[ambiente.ordinal()] = 1;
            }
            counter = (counterNext + 108 - 1) % 128;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            $SwitchMap$net$velberio$plusnetworking$Ambiente[Ambiente.Stage.ordinal()] = 2;
            counterNext = (counter + 15) % 128;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            $SwitchMap$net$velberio$plusnetworking$Ambiente[Ambiente.Prod.ordinal()] = 3;
            counterNext = (counter + 75) % 128;
        } catch (NoSuchFieldError ignored) {
        }

        counter = (counterNext + 61) % 128;
    }

}
