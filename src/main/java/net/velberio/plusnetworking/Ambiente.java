package net.velberio.plusnetworking;

/**
 * The server environment PlusNetworking posts to.
 */
public enum Ambiente {
    /**
     * Order matters: AmbienteSwitchMap indexes its table by ordinal.
     */
    Test,
    Stage,
    Prod
}
