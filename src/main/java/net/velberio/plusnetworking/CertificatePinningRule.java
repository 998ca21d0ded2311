/*
 * Pairs one hostname with its pin strings, kept as passed for package-level readers.
 */
package net.velberio.plusnetworking;

public class CertificatePinningRule {
    final String hostname;
    final String[] pins;

    public CertificatePinningRule(String hostname, String... pins) {
        this.hostname = hostname;
        // Stores the varargs array itself without copying it.
        this.pins = pins;
    }
}
